package com.telnedex.lib.datastore;

import java.io.IOException;

/**
 * Holder for the Reader and Writer interfaces that entities and entries use to store their
 * attributes.
 */
public final class DataStoreAttribute {

    /**
     * Defines a reader of attributes.
     * This is the way to get access to attributes in the data store.
     */
    public interface Reader {

        /**
         * Reads a boolean from the attribute reader.
         * @return boolean.
         * @throws IOException
         */
        public boolean readBoolean() throws IOException;

        /**
         * Reads a byte buffer from the attribute reader.
         * @param buffer.
         * @throws IOException
         */
        public void readByteArray( byte[] buffer ) throws IOException;

        /**
         * Reads a byte buffer from the attribute reader.
         * @throws IOException
         */
        public void readByteArray( byte[] buffer, int offset, int length )
            throws IOException;

        /**
         * Reads a double from the attribute reader.
         * @return double.
         * @throws IOException
         */
        public double readDouble() throws IOException;

        /**
         * Reads a int from the attribute reader.
         * @return int.
         * @throws IOException
         */
        public int readInt() throws IOException;

        /**
         * Reads a long from the attribute reader.
         * @return long.
         * @throws IOException
         */
        public long readLong() throws IOException;

        /**
         * Reads a String from the attribute reader.
         * @return String.
         * @throws IOException
         */
        public String readString() throws IOException;

        /**
         * Skip attributes.
         * @param n number of bytes to skip.
         * @throws IOException
         */
        public int skipBytes( int n ) throws IOException;
    }

    /**
     * Writes attributes in sequence with no names or markers. Each value must be read back with
     * the matching Reader call, in the same order. Byte arrays carry no length, and a null String
     * comes back as "".
     */
    public interface Writer {
        public void write( double value ) throws IOException;

        public void write( int value ) throws IOException;

        public void write( long value ) throws IOException;

        public void write( String value ) throws IOException;

        public void write( boolean value ) throws IOException;

        public void write( byte[] buffer ) throws IOException;

        public void write( byte[] buffer, int offset, int length ) throws IOException;
    }
}
