package com.telnedex.lib.xml;

/**
 * Container for the exceptions thrown by XmlTokenizer.
 */
public final class XmlTokenizerExceptions {

    private XmlTokenizerExceptions() {
        // Do not instantiate
    }

    public static class XmlTokenizerException extends Exception {

        private static final long serialVersionUID = 1L;

        protected XmlTokenizerException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /** The tokenizer can read no further, after a fatal parse or read error. */
    public static final class ParserMemberIsNullException extends XmlTokenizerException {

        private static final long serialVersionUID = 1L;

        public ParserMemberIsNullException() {
            super("Tokenizer has no parser");
        }
    }

    /** An element's end tag is missing or names another element. */
    public static final class UnbalancedStartEndTagException extends XmlTokenizerException {

        private static final long serialVersionUID = 1L;

        public UnbalancedStartEndTagException() {
            super("Unbalanced start and end tags");
        }
    }
}
