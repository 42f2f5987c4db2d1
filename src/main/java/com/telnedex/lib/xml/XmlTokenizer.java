package com.telnedex.lib.xml;

import com.telnedex.lib.xml.XmlParserExceptions.XmlParserException;
import com.telnedex.lib.xml.XmlTokenizerExceptions.ParserMemberIsNullException;
import com.telnedex.lib.xml.XmlTokenizerExceptions.UnbalancedStartEndTagException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

/**
 * Reads XmlTokens from a character stream through XmlParser. Comments, processing instructions
 * and DOCTYPEs are skipped and CDATA sections come as text.
 */
public final class XmlTokenizer {

    private static final String[] NONE = new String[0];

    /** Set to null once the stream can't be read further. */
    private XmlParser mParser;

    public XmlTokenizer(final InputStreamReader inputStream) {
        // XmlParser throws IllegalArgumentException on a null stream.
        mParser = new XmlParser(inputStream);
    }

    /**
     * Returns the next token. A tag the parser rejects comes as an UNKNOWN token holding the
     * error, and reading goes on after it; after an error that ends the document (a missing '>'
     * or a read failure) the next call throws.
     */
    public XmlToken getNextToken() throws ParserMemberIsNullException {
        while (true) {
            if (mParser == null) {
                throw new ParserMemberIsNullException();
            }

            final XmlTokenType type;
            try {
                type = mParser.getNextToken();
            } catch (final XmlParserExceptions.MissingTagEndDelimiterException e) {
                mParser = null;
                return new XmlToken(XmlTokenType.UNKNOWN, null, NONE, NONE, null, false, e);
            } catch (final XmlParserException e) {
                return new XmlToken(XmlTokenType.UNKNOWN, null, NONE, NONE, null, false, e);
            } catch (final IOException e) {
                mParser = null;
                return new XmlToken(XmlTokenType.UNKNOWN, null, NONE, NONE, null, false, e);
            }

            if (type == XmlTokenType.START_TAG || type == XmlTokenType.END_TAG) {
                final int count = mParser.getAttributeCount();
                final String[] names = new String[count];
                final String[] values = new String[count];
                for (int i = 0; i < count; ++i) {
                    names[i] = mParser.getAttributeName(i);
                    values[i] = mParser.getAttributeValue(i);
                }
                return new XmlToken(type, mParser.getName(), names, values, null,
                                    mParser.isEmptyElementTag(), null);
            } else if (type == XmlTokenType.TEXT || type == XmlTokenType.CDSECT) {
                return new XmlToken(XmlTokenType.TEXT, null, NONE, NONE, mParser.getText(), false,
                                    null);
            } else if (type == XmlTokenType.END_DOCUMENT) {
                return new XmlToken(type, null, NONE, NONE, null, false, null);
            }
            // Comments, processing instructions and DOCTYPEs are skipped.
        }
    }

    /**
     * Returns the text of the element that startTok begins, from its start tag through its
     * matching end tag as written, and moves past the element. startTok must be the start tag
     * last returned by getNextToken.
     */
    public StringBuffer tokensToString(final XmlToken startTok)
        throws UnbalancedStartEndTagException, XmlParserException, IOException {
        if (startTok == null || startTok.type() != XmlTokenType.START_TAG) {
            throw new IllegalArgumentException();
        }

        final StringBuffer text = new StringBuffer();
        text.append('<').append(startTok.mName);
        for (int i = 0; i < startTok.mAttrNames.length; ++i) {
            text.append(' ').append(startTok.mAttrNames[i]).append("=\"")
                .append(escape(startTok.mAttrValues[i])).append('"');
        }

        if (startTok.emptyElementTag()) {
            return text.append("/>");
        }
        text.append('>');

        if (mParser == null) {
            throw new UnbalancedStartEndTagException();
        }

        final Stack open = new Stack();
        open.push(startTok.mName);

        while (!open.empty()) {
            final XmlTokenType type = mParser.getNextTokenRaw();

            if (type == XmlTokenType.END_DOCUMENT) {
                throw new UnbalancedStartEndTagException();
            }

            text.append(mParser.getText());

            if (type == XmlTokenType.START_TAG && !mParser.isEmptyElementTag()) {
                open.push(mParser.getName());
            } else if (type == XmlTokenType.END_TAG && !open.pop().equals(mParser.getName())) {
                throw new UnbalancedStartEndTagException();
            }
        }

        return text;
    }

    /** Writes an attribute value back in quoted form. */
    private static String escape(final String value) {
        final StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
