package com.telnedex.lib.datastore;

/**
 * Exceptions for the data store.
 */
public final class DataStoreExceptions
{
    /**
     * This class cannot be instantiated.
     */
    private DataStoreExceptions() {
        // Not meant to be instantiated.
    }

    /**
     * Base exception for data store exceptions.
     */
    public static class DataStoreException extends Exception {

        /**
         * Constructs an exception.
         */
        protected DataStoreException( String message )
        {
            // Each subclass passes a fixed message. The protected constructor limits creation to
            // subclasses.
            super( message );
        }

        /**
         * Prints a String representation of this exception.
         */
        @Override
        public String toString()
        {
            // Every subclass prints the base name here, so use the exception type, not this text,
            // to tell them apart.
            return "DataStoreException: " + getMessage();
        }

        /**
         * Required because Exception is Serializable.
         */
        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure for the clearing a entity in the data store.
     */
    public static final class CouldntClearEntityException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public CouldntClearEntityException() {
            // Thrown by DataStore.removeEntity when the entity file can't be deleted.
            super ( "Couldn't clear entity" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure for the clearing the data store.
     */
    public static final class CouldntClearStoreException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public CouldntClearStoreException() {
            // Thrown by DataStore.reset when any file in the store can't be deleted.
            super ( "Couldn't clear store" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure for the creating the data store.
     */
    public static final class CouldntCreateStoreException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public CouldntCreateStoreException() {
            // Thrown when the store directory is missing and mkdir fails, whether in the
            // constructor, removeEntity or reset.
            super ( "Couldn't create store" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure when trying to find a file.
     */
    public static final class FileDoesntExistException extends DataStoreException {
        /**
         * Constructs an exception.
         */
        public FileDoesntExistException() {
            // Thrown for any FileNotFoundException when a store file is opened, not only for a
            // missing file.
            super( "File doesn't exist" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure when trying to read a file.
     */
    public static final class FileNotReadableException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public FileNotReadableException() {
            // Thrown when opening a file for reading raises SecurityException.
            super ( "File not readable" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling a failure when trying to write to a file.
     */
    public static final class FileNotWritableException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public FileNotWritableException() {
            // Thrown when opening a file for writing raises SecurityException.
            super ( "File not writable" );
        }

        private static final long serialVersionUID = 1L;

    }

    /**
     * Exception signaling an incompatible versioning error.
     */
    public static final class IncompatibleVersionException extends DataStoreException {

        /**
         * Constructs an exception.
         */
        public IncompatibleVersionException() {
            // Thrown by setVersion implementations to reject a stored version. DataStore never
            // creates it itself.
            super ( "Incompatible version" );
        }

        private static final long serialVersionUID = 1L;

    }
}
