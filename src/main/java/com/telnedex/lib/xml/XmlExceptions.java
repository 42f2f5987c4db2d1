package com.telnedex.lib.xml;

/**
 * Container for the exception thrown when an attribute value fails validation.
 */
public final class XmlExceptions {

    private XmlExceptions() {
        // Do not instantiate
    }

    public static class XmlException extends Exception {

        private static final long serialVersionUID = 1L;

        public XmlException(final String detailMessage) {
            super(detailMessage);
        }
    }
}
