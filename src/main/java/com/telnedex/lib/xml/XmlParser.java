/*
 * Tokenizes XML from a character reader, one token per call, growing a char buffer as needed.
 * getNextToken and getNextTokenRaw each reset the per-token state first. bufferOneToken then reads
 * until a complete tag, or the non-blank text before the next '<', is buffered, and
 * classifyBufferedToken picks the token type from the delimiters. In getNextToken only,
 * parseBufferedToken then validates the tag, collects attributes and decodes the five predefined
 * entity references in place. Consumed characters are shifted out afterwards, so the next token
 * always starts at index 0 of mBuffer. getName, getText, the attribute accessors and
 * isEmptyElementTag describe only the most recent token.
 */
package com.telnedex.lib.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * One instance serves one reader; every token result lives in fields that the next token call
 * overwrites.
 */
public final class XmlParser {

    /**
     * Growth step for mBuffer: when a scan reaches the end of the array, findDelimiter enlarges it
     * by this many chars, for example from 256 to 512.
     */
    private static final int BUFFER_ALLOC_INCREMENT = 256;

    private static final char CHAR_AMPERSAND = '&';
    private static final char CHAR_APOSTROPHE = '\'';
    private static final char CHAR_EQUALS_SIGN = '=';
    private static final char CHAR_EXCLAMATION_POINT = '!';
    private static final char CHAR_FORWARD_SLASH = '/';
    private static final char CHAR_GREATER_THAN = '>';
    private static final char CHAR_HYPHEN = '-';
    private static final char CHAR_LESS_THAN = '<';
    private static final char CHAR_QUESTION_MARK = '?';
    private static final char CHAR_QUOTE = '"';
    private static final char CHAR_SEMICOLON = ';';

    /**
     * Scratch range for the current attribute name; parseName compares its target with this object
     * by identity so that attribute names may start with xml.
     */
    private final ItemPosition mAttrPos;

    /**
     * Range of the current attribute value between its quotes, after entity decoding.
     */
    private final ItemPosition mAttrValuePos;

    /**
     * Attribute names of the current start tag, matched by index with mAttributeValues; null until
     * the first token call.
     */
    private Vector mAttributeNames;

    private Vector mAttributeValues;

    /**
     * Characters read but not yet consumed; after each token call the unconsumed rest sits at
     * index 0.
     */
    private char[] mBuffer;

    /**
     * Equals mBuffer.length and is kept in step when findDelimiter grows the array.
     */
    private int mBufferAllocLen;

    /**
     * Count of valid chars in mBuffer; it shrinks when a token is consumed or an entity reference
     * is decoded in place.
     */
    private int mBufferLen;

    private final InputStreamReader mInputStream;

    /**
     * True when the current tag ends in "/>", as set by classifyBufferedToken.
     */
    private boolean mIsEmptyElementTag;

    private final ItemPosition mNamePos;

    private String mTagName;

    /**
     * The current token spans mTagStart up to but excluding mTagEnd; mTagEnd is also where
     * bufferOneToken starts its next search, and it is 0 between calls.
     */
    private int mTagStart;

    /**
     * Becomes true once getNextToken parses a processing instruction whose body starts with "xml
     * ", and stays true.
     */
    private boolean mXMLDeclFound;

    private final ItemPosition mTextPos;

    /**
     * Set once getNextToken has produced a comment, text, tag or end of document; after that, a
     * processing instruction or DOCTYPE throws a Mispositioned exception.
     */
    private boolean mElementFound;

    private int mTagEnd;

    /**
     * Range of the token body between its opening and closing delimiters, such as the content of a
     * comment or the attribute area of a tag.
     */
    private final ItemPosition mTokenPos;

    private XmlTokenType mType;

    /**
     * Body of the latest comment, PI, CDATA, DOCTYPE or text token, or the whole token as written
     * when getNextTokenRaw is used.
     */
    private String mText;

    /**
     * Starts with an empty buffer of 256 chars; a null reader throws IllegalArgumentException
     * before the reader field is assigned.
     */
    public XmlParser(InputStreamReader inputStream) {

    	this.mXMLDeclFound = false;
    	this.mElementFound = false;
    	this.mBuffer = new char[256];
    	this.mBufferAllocLen = 256;
    	this.mBufferLen = 0;
    	this.mTagStart = 0;
    	this.mTagEnd = 0;
    	this.mTokenPos = new ItemPosition();
    	this.mNamePos = new ItemPosition();
    	this.mTextPos = new ItemPosition();
    	this.mAttrPos = new ItemPosition();
    	this.mAttrValuePos = new ItemPosition();

        if (inputStream == null) {
            throw new IllegalArgumentException();
        }

        mInputStream = inputStream;
    }

    /**
     * Returns -1 when no further '<' can be read. Returns 1 when non-blank text comes before the
     * next '<'; the range then ends just before it. Returns 0 when a complete tag has been
     * buffered; the range then runs through its '>'. Whitespace-only gaps before a tag are not
     * reported: the tag range simply starts at the '<'.
     */
    private int bufferOneToken()
    	throws XmlParserExceptions.MissingTagEndDelimiterException, IOException {

        // Fill the buffer with one token (tag or text), starting at mTagEnd.

        // Find the next '<'.
        int ltPos = findDelimiter(mTagEnd, CHAR_LESS_THAN);
        if (ltPos < 0) {
        	return -1;          // end of document encountered
        }

        // Find the next non-white space character.
        int nwsPos = skipWhiteSpace(mTagEnd);
        if (nwsPos < 0) {
            throw new IllegalArgumentException();
        }

        if (nwsPos < ltPos) {
            // We've found text embedded with white space.
            mTagStart = mTagEnd;
            mTagEnd = ltPos;
            return 1;
        }

        // Find the end of the tag which contains the '<'.
        int gtPos = findDelimiter(ltPos + 1, CHAR_GREATER_THAN);
        if (gtPos < 0) {
            // The document ended before the tag was closed.
            throw new XmlParserExceptions.MissingTagEndDelimiterException();
        }

        // The test holds only when the tag opens with "<!--"; gtPos - ltPos >= 3 guarantees the
        // three chars after '<' lie inside the tag.
        if (!((gtPos - ltPos < 3) || (mBuffer[ltPos+1] != CHAR_EXCLAMATION_POINT) ||
              (mBuffer[ltPos+2] != CHAR_HYPHEN) || (mBuffer[ltPos+3] != CHAR_HYPHEN))) {

            // We're dealing with a comment.  A '>' only ends it when preceded
            // by "--", and the comment must be at least "<!---->" long.
            do {
                // For "<!-- a>b -->" the first '>' follows 'a', so the search moves on to the last
                // '>', which two hyphens precede. In "<!-->", gtPos - ltPos is 4, which is below
                // 6, so the search also continues.
                if (!((gtPos - ltPos < 6) || (mBuffer[gtPos-1] != CHAR_HYPHEN) ||
                      (mBuffer[gtPos-2] != CHAR_HYPHEN))) {
                    break;
                }

                gtPos = findDelimiter(gtPos + 1, CHAR_GREATER_THAN);
                if (gtPos < 0) {
                    // The document ended before the comment was closed.
                    throw new XmlParserExceptions.MissingTagEndDelimiterException();
                }

            } while (true);
        }

        // For "<a>" buffered at index 0, this gives mTagStart 0 and mTagEnd 3.
        mTagStart = ltPos;
        mTagEnd = (gtPos + 1);

        return 0;
    }

    /**
     * Sets the token type from the tag delimiters and points mTokenPos at the body; for tags it
     * also parses the name into mNamePos and mTagName. Requires a tag range produced by
     * bufferOneToken returning 0, and leaves attributes untouched.
     */
    private void classifyBufferedToken()
    	throws XmlParserExceptions.InvalidNameException,
               XmlParserExceptions.MalformedDTDException,
               XmlParserExceptions.MalformedPIException,
               XmlParserExceptions.MispositionedDTDException,
               XmlParserExceptions.MispositionedPIException  {

        // Set the type to ensure something is set.  Setting the type
        // to UNKNOWN enables us to detect errors using an assertion.
        mType = XmlTokenType.UNKNOWN;

        final int MIN_CDSTART_LEN = 12; // "<![CDATA[]]>"
        final int MIN_DTD_LEN = 11; // "<!DOCTYPE >"
        final int MIN_PI_LEN = 4; // "<??>"
        final int tagLen = mTagEnd - mTagStart;

        // The char before '>' decides first: '-' means comment, '/' means empty-element tag, '?'
        // means processing instruction. Any other char is tested for CDATA, DOCTYPE, end tag and
        // start tag, in that order.
        switch (mBuffer[mTagEnd - 2]) {
            case CHAR_HYPHEN:
                mType = XmlTokenType.COMMENT;
                // The body lies between "<!--" and "-->": for "<!--x-->" at index 0, start is 4
                // and end is 5.
                mTokenPos.mStart = mTagStart + 4;
                mTokenPos.mEnd = mTagEnd - 3;

                break;

            case CHAR_FORWARD_SLASH:
                mType = XmlTokenType.START_TAG;
                mIsEmptyElementTag = true;
                parseName((mTagStart + 1), mNamePos);
                mTagName = new String(mBuffer, mNamePos.mStart, mNamePos.mLength);
                mTokenPos.mStart = mNamePos.mEnd;
                // The body runs from the end of the name to the '>', so it still includes the
                // trailing '/' that parseBufferedToken checks for.
                mTokenPos.mEnd = mTagEnd - 1;

                break;

            case CHAR_QUESTION_MARK:
                if (tagLen < MIN_PI_LEN || mBuffer[mTagStart + 1] != CHAR_QUESTION_MARK) {
                    throw new XmlParserExceptions.MalformedPIException();
                }
                if (mElementFound) {
                    throw new XmlParserExceptions.MispositionedPIException();
                }
                mType = XmlTokenType.PROCESSING_INSTRUCTION;
                // The body excludes "<?" and "?>": "<?xml a?>" gives "xml a".
                mTokenPos.mStart = mTagStart + 2;
                mTokenPos.mEnd = mTagEnd - 2;

                break;

            default:
                // cds holds at most the first 10 chars and cde at most the last 3; both are
                // limited by tagLen, so a short tag like "<a>" is never read beyond its own range.
                final String cds = new String(mBuffer, mTagStart, Math.min(tagLen, 10));
                final String cde = new String(mBuffer, mTagEnd - Math.min(tagLen, 3), Math.min(tagLen, 3));

                // The CDATA body excludes "<![CDATA[" (9 chars) and "]]>" (3 chars).
                if (tagLen >= MIN_CDSTART_LEN && cds.startsWith("<![CDATA[") && cde.compareTo("]]>") == 0) {
                    mType = XmlTokenType.CDSECT;
                    mTokenPos.mStart = mTagStart + 9;
                    mTokenPos.mEnd = mTagEnd - 3;
                    break;
                }

                if (mBuffer[mTagStart + 1] == CHAR_EXCLAMATION_POINT) {

                    // Any other tag opening with "<!" must begin with "<!DOCTYPE ", including the
                    // space, and must be at least 11 chars long.
                    if (tagLen < MIN_DTD_LEN || cds.compareTo("<!DOCTYPE ") != 0) {
                        throw new XmlParserExceptions.MalformedDTDException();
                    }
                    if (mElementFound) {
                        throw new XmlParserExceptions.MispositionedDTDException();
                    }
                    mType = XmlTokenType.DOCDECL;
                    mTokenPos.mStart = mTagStart + 10;
                    mTokenPos.mEnd = mTagEnd - 1;

                    break;
                }

                // End tag names start after "</"; parseBufferedToken checks later that only
                // whitespace follows the name.
                if (mBuffer[mTagStart + 1] == CHAR_FORWARD_SLASH) {
                    mType = XmlTokenType.END_TAG;
                    parseName((mTagStart + 2), mNamePos);
                    mTagName = new String(mBuffer, mNamePos.mStart, mNamePos.mLength);
                    mTokenPos.mStart = mNamePos.mEnd;
                    mTokenPos.mEnd = mTagEnd - 1;

                } else {
                    mType = XmlTokenType.START_TAG;
                    parseName((mTagStart + 1), mNamePos);
                    mTagName = new String(mBuffer, mNamePos.mStart, mNamePos.mLength);
                    mTokenPos.mStart = mNamePos.mEnd;
                    mTokenPos.mEnd = mTagEnd - 1;
                }
        }

        mTokenPos.mLength = mTokenPos.mEnd - mTokenPos.mStart;
    }

    /**
     * Scans forward from startPos for the delimiter. Whenever the scan passes the buffered chars
     * it reads more from the reader, first growing mBuffer if the scan has also passed the end of
     * the array. Returns the index found, or -1 once the reader reports end of input; chars read
     * up to then stay buffered.
     */
    private int findDelimiter(int startPos, char delimiter) throws IOException {

        do {
            // Once past the buffered contents, load more data from the stream.
            if (startPos >= mBufferLen) {
                if (startPos >= mBufferAllocLen) {
                    // Expand the size of the buffer.
                    char[] oldBuf = mBuffer;
                    mBuffer = new char[mBufferAllocLen + BUFFER_ALLOC_INCREMENT];
                    mBufferAllocLen += BUFFER_ALLOC_INCREMENT;
                    // Only the mBufferLen valid chars are copied; the rest of the new array is
                    // free space for the read that follows.
                    System.arraycopy(oldBuf, 0, mBuffer, 0, mBufferLen);
                }

                // Buffer some more of the XML document.
                final int bytesRead = mInputStream.read(mBuffer, startPos, mBufferAllocLen - mBufferLen);

                if (bytesRead < 0) {
                    return -1;
                }

                // A read may return fewer chars than requested; when the scan reaches this new
                // end, the loop reads again.
                mBufferLen = (startPos + bytesRead);
            }

            if (mBuffer[startPos] == delimiter) {
                return startPos;
            }

            ++ startPos;

        } while (true);
    }

    /**
     * Parses name="value" pairs from p.mStart up to the first '/' or '>', and returns that
     * position. Decoding values in place shortens the buffer and moves p.mEnd left. Names and
     * decoded values are appended in document order.
     */
    private int parseAttributes(ItemPosition p)
    	throws XmlParserExceptions.DuplicateAttributeNameException,
               XmlParserExceptions.InvalidNameException,
               XmlParserExceptions.InvalidNameValDelimiterException,
               XmlParserExceptions.MalformedAttributeValueException {

        int lnwsPos = skipWhiteSpace(p.mStart);

        // Loop until termination ('>' or '/') encountered.
        while (mBuffer[lnwsPos] != CHAR_FORWARD_SLASH && mBuffer[lnwsPos] != CHAR_GREATER_THAN) {
            // Passing mAttrPos, rather than mNamePos, is what exempts attribute names from the
            // xml-prefix rule in parseName.
            parseName(lnwsPos, mAttrPos);
            // mAttrValuePos, the value, is a byproduct of parsing.
            parseQuotedValue(skipNameValDelimiter(mAttrPos.mEnd), mAttrValuePos, p);
            String name = new String(mBuffer, mAttrPos.mStart, mAttrPos.mLength);
            // Ensure no duplicates.
            if (mAttributeNames.contains(name)) {
                throw new XmlParserExceptions.DuplicateAttributeNameException();
            }
            mAttributeNames.add(name);
            mAttributeValues.add(new String(mBuffer, mAttrValuePos.mStart, mAttrValuePos.mLength));

            // mAttrValuePos.mEnd is the closing quote, so the scan resumes one char past it.
            lnwsPos = skipWhiteSpace(mAttrValuePos.mEnd + 1);
        }

        return lnwsPos;
    }

    /**
     * Validates the buffered tag and extracts its content. Each branch leaves currentPos at a
     * point where only whitespace may remain before the closing '>'. The final check throws
     * MalformedTagException for anything else.
     */
    private void parseBufferedToken()
    	throws XmlParserExceptions.DuplicateAttributeNameException,
    		   XmlParserExceptions.InvalidNameException,
               XmlParserExceptions.InvalidNameValDelimiterException,
               XmlParserExceptions.MalformedAttributeValueException,
               XmlParserExceptions.MalformedDTDException,
               XmlParserExceptions.MalformedEmptyElementTagException,
               XmlParserExceptions.MalformedPIException,
               XmlParserExceptions.MalformedTagException,
               XmlParserExceptions.MispositionedDTDException,
               XmlParserExceptions.MispositionedPIException {

        classifyBufferedToken();

        int currentPos = mTagEnd - 1; // position of the closing '>'

        if (mType == XmlTokenType.COMMENT) {
            mText = new String(mBuffer, mTokenPos.mStart, mTokenPos.mLength);
            mElementFound = true;

        } else if (mType == XmlTokenType.PROCESSING_INSTRUCTION) {
            mText = new String(mBuffer, mTokenPos.mStart, mTokenPos.mLength);
            // The body must be longer than 3 chars and begin with "xml ", as in "<?xml a?>".
            mXMLDeclFound = mXMLDeclFound ||
            				(mTokenPos.mLength > 3 && mBuffer[mTokenPos.mStart] == 'x' &&
            				 mBuffer[mTokenPos.mStart + 1] == 'm' && mBuffer[mTokenPos.mStart + 2] == 'l' &&
            				 mBuffer[mTokenPos.mStart + 3] == ' ');

        } else if (mType == XmlTokenType.START_TAG && mIsEmptyElementTag) {
            currentPos = parseAttributes(mTokenPos);
            currentPos = skipWhiteSpace(currentPos);

            // The attributes must end exactly at the '/' just before '>'. In "<a/b/>",
            // parseAttributes stops at the first '/', which is not at mEnd - 1, so the tag throws.
            if (currentPos != mTokenPos.mEnd - 1 || mBuffer[currentPos] != CHAR_FORWARD_SLASH) {
                throw new XmlParserExceptions.MalformedEmptyElementTagException();
            }

            // Steps from the '/' to the '>' so that the shared final check passes.
            ++ currentPos;
            mElementFound = true;

        } else if (mType == XmlTokenType.CDSECT) {
            mText = new String(mBuffer, mTokenPos.mStart, mTokenPos.mLength);
            // mTokenPos.mEnd is the first ']' of "]]>", so adding 2 lands on the '>'.
            currentPos = mTokenPos.mEnd + 2; // advance past the two ']'s

        } else if (mType == XmlTokenType.DOCDECL) {
            mText = new String(mBuffer, mTokenPos.mStart, mTokenPos.mLength);
            currentPos = mTokenPos.mEnd; // stop before the '>'

        } else if (mType == XmlTokenType.END_TAG) {
            mElementFound = true;
            // Only whitespace may follow an end-tag name: "</a >" passes and "</a b>" fails.
            currentPos = mTokenPos.mStart; // stop just after the name

        } else if (mType == XmlTokenType.START_TAG) {
            // This tag does not end in "/>", so if parseAttributes stops at a '/', that position
            // is not the '>' and the final check fails.
            currentPos = parseAttributes(mTokenPos);
            mElementFound = true;

        } else {
            assert false : "Unhandled token type in parseBufferedToken()!";
        }

        currentPos = skipWhiteSpace(currentPos);

        if (currentPos != mTagEnd-1 || mBuffer[currentPos] != CHAR_GREATER_THAN) {
            throw new XmlParserExceptions.MalformedTagException();
        }
    }

    /**
     * Decodes one entity reference at startPos, which must hold '&'. The search for ';' goes no
     * further than mTagEnd and stops early at term. Only &amp;, &lt;, &gt;, &quot; and &apos; are
     * replaced; any other reference, numeric ones included, stays as written.
     */
    private int parseEntityRef(int startPos, char term) {

    	// Entity references must start and end with an ampersand and a
    	// semicolon respectively.

        int length = 0;
        // Bounds the search to the current token; mTagEnd itself moves left whenever a reference
        // is decoded.
        final int lBufferLen = mTagEnd;

        if (mBuffer[startPos] != CHAR_AMPERSAND) {
            throw new IllegalArgumentException();
        }

        int i = startPos;
        boolean valid = false;

        // Advance until a terminator or the end of the buffer found.
        while (i < lBufferLen) {
            // Stopping at term keeps the search inside the current value: in the value 'a&b' the
            // closing quote ends the search before any later ';', so the '&' stays literal.
            if ((mBuffer[i] == CHAR_SEMICOLON) || (mBuffer[i] == term)) {
                if (mBuffer[i] == CHAR_SEMICOLON) {
                    valid = true;
                }
                break;
            }
            ++ i;
        }

        if (valid) {
            // length counts from '&' through ';', for example 4 for "&lt;".
            length = 1 + i - startPos;
            String entityRef = new String(mBuffer, startPos, length);

            int entityChar = 0;

            if (entityRef.compareTo("&amp;") == 0) {
                entityChar = CHAR_AMPERSAND;
            } else if (entityRef.compareTo("&lt;") == 0) {
                entityChar = CHAR_LESS_THAN;
            } else if (entityRef.compareTo("&gt;") == 0) {
                entityChar = CHAR_GREATER_THAN;
            } else if (entityRef.compareTo("&quot;") == 0) {
                entityChar = CHAR_QUOTE;
            } else if (entityRef.compareTo("&apos;") == 0) {
                entityChar = CHAR_APOSTROPHE;
            }

            if (entityChar > 0) {
                mBuffer[startPos] = (char)entityChar;
                // Decoding happens in place. The reference becomes one character and everything
                // buffered after it shifts left, so mBufferLen and mTagEnd shrink by length - 1:
                // "a&lt;b" becomes "a<b", a shrink of 3.
                System.arraycopy(mBuffer, startPos + length, mBuffer, startPos + 1, mBufferLen - startPos - length);
                mBufferLen -= (length - 1);
                mTagEnd -= (length - 1);
            } else {
                length = 1; // entity ref we do not handle, skip over just the ampersand with caller.
            }

            // Returns the number of characters removed, for example 4 for "&amp;". An unknown
            // reference, or one with no ';' before term or mTagEnd, is left as written and returns
            // 0.
            --length;  // The caller already accounts to one additional place holding char replacement.
        }

        return length;
    }

    /**
     * Records in p a name that starts at the first non-white char from startPos and ends before
     * the first whitespace, '=', '>' or '/'. Only the first char is validated, and only the ASCII
     * letters count as letters there.
     */
    private void parseName(int startPos, ItemPosition p)
    	throws XmlParserExceptions.InvalidNameException {

        // A name must begin with a letter, ':' or '_', and an element name must not begin
        // with "xml" in any case (attributes may: xmlns, xml:lang); it ends at whitespace, '=',
        // '>' or '/'.

        final int lnwsPos = skipWhiteSpace(startPos);

        // Find the end of the name; 0 if no terminator is buffered.
        int nameEndPos = lnwsPos;

        while (true) {
            if (nameEndPos >= mBufferLen) {
                nameEndPos = 0;
                break;
            }

            char c = mBuffer[nameEndPos];

            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == CHAR_EQUALS_SIGN ||
                c == CHAR_GREATER_THAN || c == CHAR_FORWARD_SLASH) {
                break;
            }

            ++ nameEndPos;
        }

        char c = mBuffer[lnwsPos];

        if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != ':' && c != '_') {
            throw new XmlParserExceptions.InvalidNameException();
        }

        // An identity comparison with mAttrPos tells attribute names from element names. For
        // example, "XmlDoc" is rejected as an element name, while "xm" is accepted because it is
        // shorter than 3.
        if (p != mAttrPos && nameEndPos - lnwsPos >= 3 && (mBuffer[lnwsPos] == 'x' || mBuffer[lnwsPos] == 'X') &&
                                         (mBuffer[lnwsPos+1] == 'm' || mBuffer[lnwsPos+1] == 'M') &&
                                         (mBuffer[lnwsPos+2] == 'l' || mBuffer[lnwsPos+2] == 'L')) {
            throw new XmlParserExceptions.InvalidNameException();
        }

        p.mStart = lnwsPos;
        p.mEnd = nameEndPos;
        p.mLength = p.mEnd - p.mStart;
    }

    /**
     * Reads a value quoted with ' or " that starts at the first non-white char from startPos,
     * decoding references in place until the matching quote, which must lie before mTagEnd. vp
     * receives the decoded range between the quotes, and tp.mEnd moves left by the chars removed.
     * Example: "a&amp;b" becomes a&b, vp.mLength is 3 and tp.mEnd drops by 4.
     */
    private void parseQuotedValue(int startPos, ItemPosition vp, ItemPosition tp)
    	throws XmlParserExceptions.MalformedAttributeValueException {

        final int lnwsPos = skipWhiteSpace(startPos);

        // Next character must be a quote or single quote.
        char nextChar = mBuffer[lnwsPos];
        if (nextChar != CHAR_APOSTROPHE && nextChar != CHAR_QUOTE) {
            throw new XmlParserExceptions.MalformedAttributeValueException();
        }

        int quotePos = lnwsPos + 1;
        boolean validTermFound = false;

        // Local copy of mTagEnd, reduced in step with it as decoding shrinks the token.
        int lBufferLen = mTagEnd;

        // There's a need to decode any entity refs.
        while (quotePos < lBufferLen) {

            if (mBuffer[quotePos] == nextChar) {
                validTermFound = true;
                break;
            }

            if (mBuffer[quotePos] == CHAR_AMPERSAND) {
                // The decoded character is stepped over by the increment below, so a quote
                // produced by &quot; or &apos; never ends the value. The scan bound and the
                // caller's token end both shrink by the characters removed.
                int decodedLength = parseEntityRef(quotePos, nextChar);
                lBufferLen -= decodedLength;
                tp.mEnd -= decodedLength;
            }

            ++quotePos;
        }

        // A value whose closing quote is missing from the tag, as in a='x>, throws here.
        if (!validTermFound) {
            throw new XmlParserExceptions.MalformedAttributeValueException();
        }

        vp.mStart = lnwsPos + 1;
        vp.mEnd = quotePos;
        vp.mLength = vp.mEnd - vp.mStart;
    }

    /**
     * Decodes references in place across a text token and records the resulting range in p. endPos
     * is passed as mTagEnd, and both shrink together: "x &lt; y" (8 chars) becomes "x < y", so
     * p.mLength is 5.
     */
    private void parseText(int startPos, int endPos, ItemPosition p) {

        int readPos = startPos;
        while (readPos < endPos) {
            if (mBuffer[readPos] == '&') {
                // The decoded character is stepped over, so a '<' produced by &lt; is not scanned
                // again. endPos shrinks in step with mTagEnd.
                int decodedLength = parseEntityRef(readPos, '<');
                endPos -= decodedLength;
            }
            ++ readPos;
        }

        p.mStart = startPos;
        p.mEnd = readPos;
        p.mLength = p.mEnd - p.mStart;
    }

    /**
     * Clears the per-token results before each token call. The vectors are created on the first
     * call and then reused, so the attribute accessors need a prior token call.
     */
    private void setTokenDefaultValues() {

        mType = XmlTokenType.UNKNOWN;
        mTagName = null;
        mText = null;

        if (mAttributeNames == null) {
            mAttributeNames = new Vector();
        } else {
            mAttributeNames.clear();
        }
        if (mAttributeValues == null) {
            mAttributeValues = new Vector();
        } else {
            mAttributeValues.clear();
        }

        mIsEmptyElementTag = false;
    }

    /**
     * Skips whitespace, requires '=' and returns the index just after it: a='1' and a = '1' both
     * pass, while a '1' throws.
     */
    private int skipNameValDelimiter(int startPos)
    	throws XmlParserExceptions.InvalidNameValDelimiterException {
        // after the skip, we should be at an equals sign.
        startPos = skipWhiteSpace(startPos);

        if (mBuffer[startPos] != CHAR_EQUALS_SIGN) {
            throw new XmlParserExceptions.InvalidNameValDelimiterException();
        }

        return startPos + 1;
    }

    /**
     * Returns the first non-white index at or after startPos among the buffered chars, or -1 if
     * only whitespace remains. It reads no new input, and startPos must lie inside mBuffer because
     * the first char is read before any bound is checked.
     */
    private int skipWhiteSpace(int startPos) {
    	char nextChar;
        do {
            nextChar = mBuffer[startPos];
            if (nextChar != ' ' && nextChar != '\t' && nextChar != '\r' &&
                nextChar != '\n' && nextChar != '\f') {
                return startPos;
            }

            ++ startPos;

        } while (startPos < mBufferLen);

        // All the remaining characters are white space.
        return -1;
    }


	/////////////////////////////////////////////////////////////////////////////
    // Public Methods
	/////////////////////////////////////////////////////////////////////////////


    public final int getAttributeCount() {
        return mAttributeNames.size();
    }

    /**
     * index must be below getAttributeCount(); indices follow the order in which attributes appear
     * in the tag.
     */
    public final String getAttributeName(int index) {
        if (index >= mAttributeNames.size()) {
            throw new IllegalArgumentException();
        }

        return (String)mAttributeNames.elementAt(index);
    }

    public final String getAttributeValue(int index) {
        if (index >= mAttributeValues.size()) {
            throw new IllegalArgumentException();
        }

        return (String)mAttributeValues.elementAt(index);
    }

    public final String getName() {
        return mTagName;
    }

    /**
     * Returns the next fully validated token. Tags are checked and their attributes parsed, and
     * references in text and attribute values are decoded. Comment, PI, CDATA and DOCTYPE bodies,
     * and text, are returned through getText. When no further '<' can be read, the call returns
     * END_DOCUMENT.
     */
    public final XmlTokenType getNextToken()
    	throws XmlParserExceptions.DuplicateAttributeNameException,
               XmlParserExceptions.InvalidNameException,
               XmlParserExceptions.InvalidNameValDelimiterException,
               XmlParserExceptions.MalformedAttributeValueException,
               XmlParserExceptions.MalformedDTDException,
               XmlParserExceptions.MalformedEmptyElementTagException,
               XmlParserExceptions.MalformedPIException,
               XmlParserExceptions.MalformedTagException,
               XmlParserExceptions.MispositionedDTDException,
               XmlParserExceptions.MispositionedPIException,
               XmlParserExceptions.MissingTagEndDelimiterException,
               IOException {

        setTokenDefaultValues();

        final int bufferResult = bufferOneToken();

        if (bufferResult == -1) {
            mType = XmlTokenType.END_DOCUMENT;
            mElementFound = true;
        } else if (bufferResult == 1) {
            mType = XmlTokenType.TEXT;
            parseText(mTagStart, mTagEnd, mTextPos);
            mText = new String(mBuffer, mTextPos.mStart, mTextPos.mLength);
            // Text counts as content, so a processing instruction or DOCTYPE after it is rejected.
            mElementFound = true;
            // mTextPos.mEnd is the position of the '<' after decoding; the '<' and everything
            // after it move to index 0 for the next call.
            mBufferLen -= mTextPos.mEnd;
            System.arraycopy(mBuffer, mTextPos.mEnd, mBuffer, 0, mBufferLen);
            mTagStart = mTagEnd = 0;
        } else {
            parseBufferedToken();
            // Drops the consumed tag, including its '>', while keeping any read-ahead chars at the
            // start of mBuffer.
            mBufferLen -= mTagEnd;
            System.arraycopy(mBuffer, mTagEnd, mBuffer, 0, mBufferLen);
            mTagStart = mTagEnd = 0;
        }

        return mType;
    }

    /**
     * Returns the next token without validation or decoding: getText gives the whole token as
     * written, delimiters included. Tags get their name parsed but no attributes. mElementFound is
     * never updated here, so raw tokens never make a later PI or DOCTYPE mispositioned.
     */
    public final XmlTokenType getNextTokenRaw()
    	throws XmlParserExceptions.InvalidNameException,
               XmlParserExceptions.MalformedDTDException,
               XmlParserExceptions.MalformedPIException,
               XmlParserExceptions.MispositionedDTDException,
               XmlParserExceptions.MispositionedPIException,
               XmlParserExceptions.MissingTagEndDelimiterException,
               IOException {

        setTokenDefaultValues();

        final int bufferResult = bufferOneToken();

        if (bufferResult == -1) {
            mType = XmlTokenType.END_DOCUMENT;
        } else if (bufferResult == 1) {
            mType = XmlTokenType.TEXT;
            // Raw text keeps entity references and surrounding whitespace exactly as read.
            mText = new String(mBuffer, mTagStart, mTagEnd-mTagStart);

            mBufferLen -= mTagEnd;
            System.arraycopy(mBuffer, mTagEnd, mBuffer, 0, mBufferLen);

            mTagStart = mTagEnd = 0;
        } else {
            classifyBufferedToken();
            mText = new String(mBuffer, mTagStart, mTagEnd-mTagStart);
            mBufferLen -= mTagEnd;
            System.arraycopy(mBuffer, mTagEnd, mBuffer, 0, mBufferLen);
            mTagStart = mTagEnd = 0;
        }

        return mType;
    }

    public final String getText() {
        return mText;
    }

    public final boolean isEmptyElementTag() {
        return mIsEmptyElementTag;
    }

    /**
     * Range [mStart, mEnd) into mBuffer, with mLength normally equal to mEnd - mStart. The indices
     * lose their meaning once the buffer is compacted at the end of a token call.
     */
    static final class ItemPosition {

        public int mEnd;
        public int mLength;
        public int mStart;

        public ItemPosition() {}
    }

}
