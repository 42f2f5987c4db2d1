package com.telnedex.lib.xml;

/**
 * Kinds of token read from an XML document. XmlTokenizer hands on only START_TAG, END_TAG,
 * TEXT and END_DOCUMENT, plus UNKNOWN for a token the parser rejected; XmlParser also reports
 * the others.
 */
public enum XmlTokenType {
    UNKNOWN,
    START_TAG,
    END_TAG,
    TEXT,
    END_DOCUMENT,
    COMMENT,
    PROCESSING_INSTRUCTION,
    CDSECT,
    DOCDECL
}
