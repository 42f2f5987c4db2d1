package com.telnedex.lib.xml;

import java.util.Hashtable;

/**
 * One token handed on by XmlTokenizer: a start or end tag with its tag and attributes, a text
 * run, the end of the document, or an UNKNOWN token carrying the parser's error.
 */
public final class XmlToken {

    private final XmlTokenType mType;

    private final XmlTag mTag;

    /** The element name as written, which tokensToString writes back. */
    final String mName;

    /** Attribute names and values as written, in document order. */
    final String[] mAttrNames;

    final String[] mAttrValues;

    /** Known attributes keyed by XmlTag; callers may remove entries. */
    private final Hashtable mAttributes = new Hashtable();

    private final String mText;

    private final boolean mEmptyElementTag;

    private final Exception mException;

    XmlToken(final XmlTokenType type, final String name, final String[] attrNames,
             final String[] attrValues, final String text, final boolean emptyElementTag,
             final Exception exception) {
        mType = type;
        mName = name;
        mTag = XmlTag.get(name);
        mAttrNames = attrNames;
        mAttrValues = attrValues;
        mText = text;
        mEmptyElementTag = emptyElementTag;
        mException = exception;

        // Unknown attribute names are left out of the table.
        for (int i = 0; i < attrNames.length; ++i) {
            final XmlTag attr = XmlTag.get(attrNames[i]);
            if (attr != XmlTag.TAG_UNKNOWN) {
                mAttributes.put(attr, attrValues[i]);
            }
        }
    }

    public XmlTag tag() {
        return mTag;
    }

    public XmlTokenType type() {
        return mType;
    }

    public boolean emptyElementTag() {
        return mEmptyElementTag;
    }

    public Hashtable attributes() {
        return mAttributes;
    }

    public String attribute(final XmlTag attr) {
        return (String) mAttributes.get(attr);
    }

    public String text() {
        return mText;
    }

    /** The parser error behind an UNKNOWN token, else null. */
    public Exception exception() {
        return mException;
    }
}
