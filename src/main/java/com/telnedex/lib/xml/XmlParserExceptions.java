/*
 * Groups the errors raised on rejected markup. Each is a final subclass of the checked
 * XmlParserException, with a fixed message and no fields. XmlTokenizer.getNextToken catches them
 * as the base type, turns each into an UNKNOWN token carrying the exception, and keeps reading.
 * MissingTagEndDelimiterException is caught first and stops the tokenizer, so its next call throws
 * ParserMemberIsNullException.
 */
package com.telnedex.lib.xml;

/**
 * Container for the exceptions thrown by XmlParser.
 */
public final class XmlParserExceptions {

    private XmlParserExceptions() {
        // Do not instantiate
    }

    /**
     * Catching this type catches every exception below. Its protected constructor leaves the
     * message to each subclass, so code that throws one cannot change the wording.
     */
    public static class XmlParserException extends Exception {

        private static final long serialVersionUID = 1L;

        protected XmlParserException(final String detailMessage) {
            super(detailMessage);
        }
    }

    public static final class DuplicateAttributeNameException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public DuplicateAttributeNameException() {
            super("Duplicate attribute name");
        }
    }

    public static final class InvalidNameException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public InvalidNameException() {
            super("Invalid name");
        }
    }

    public static final class InvalidNameValDelimiterException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public InvalidNameValDelimiterException() {
            super("Missing = between attribute name and value");
        }
    }

    public static final class MalformedAttributeValueException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MalformedAttributeValueException() {
            super("Malformed attribute value");
        }
    }

    public static final class MalformedDTDException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MalformedDTDException() {
            super("Malformed DOCTYPE");
        }
    }

    public static final class MalformedEmptyElementTagException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MalformedEmptyElementTagException() {
            super("Malformed empty element tag");
        }
    }

    /**
     * A malformed processing instruction and a misplaced one both reach the tokenizer's caller as
     * UNKNOWN tokens, while a well-formed processing instruction is skipped.
     */
    public static final class MalformedPIException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MalformedPIException() {
            super("Malformed processing instruction");
        }
    }

    public static final class MalformedTagException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MalformedTagException() {
            super("Malformed tag");
        }
    }

    /**
     * The messages set this apart from MalformedDTDException: here the DOCTYPE comes after the
     * first element, while there it cannot be read. A DOCTYPE that raises neither is skipped by
     * the tokenizer.
     */
    public static final class MispositionedDTDException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MispositionedDTDException() {
            super("DOCTYPE after the first element");
        }
    }

    public static final class MispositionedPIException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MispositionedPIException() {
            super("Processing instruction after the first element");
        }
    }

    public static final class MissingTagEndDelimiterException extends XmlParserException {

        private static final long serialVersionUID = 1L;

        public MissingTagEndDelimiterException() {
            super("Missing > at end of tag");
        }
    }
}
