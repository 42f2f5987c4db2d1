package com.telnedex.lib.datastore;

import com.telnedex.lib.datastore.DataStoreExceptions.CouldntClearEntityException;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntClearStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.DataStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileDoesntExistException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileNotReadableException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileNotWritableException;
import com.telnedex.lib.datastore.DataStoreExceptions.IncompatibleVersionException;
import com.telnedex.pal.util.BWFileImp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple object store.
 */
public final class DataStore implements DataStoreManagement {

    /**
     * Default name for the data store.
     */
    private static final String DEFAULT_STORE_NAME = "datastore";

    /**
     * Directory for the object store.
     */
    String mStoreDir;

    /**
     * Constructs a data store that uses a default name for the data store.
     * @param storeDir The directory to use for object store directory.
     */
    public DataStore( String storeDir ) throws CouldntCreateStoreException
    {
        // Files go into a subdirectory named "datastore" inside storeDir.
        this( storeDir, DEFAULT_STORE_NAME );
    }

    /**
     * Constructs a data store that uses the given name for the data store.
     * @param storeDir The directory to use for object store directory.
     * @param storeName The name of the data store.
     */
    public DataStore( String storeDir, String storeName ) throws CouldntCreateStoreException
    {
        // A storeDir ending in the separator is rejected, because file paths below add their
        // own separator. A null storeDir is not rejected by this check.
        if( storeDir != null && storeDir.endsWith( BWFileImp.SEPARATOR ) ) {
            throw new IllegalArgumentException();
        }

        // add the name to the directory
        BWFileImp dir = new BWFileImp( storeDir, storeName );
        // Every file path below is built as mStoreDir + SEPARATOR + name.
        mStoreDir = dir.getFileName();

        // An existing directory is reused as is. Only a missing one is created.
        if( !dir.fileExists() ) {

            // create the directory
            if ( !dir.mkdir() ) {
                throw new CouldntCreateStoreException();
            }
        }
    }

    /**
     * Externalizes a collection to the data store.
     *
     * @param collectionName Name of the file to use to store the collection.
     *
     * @throws FileDoesntExistException
     * @throws FileNotWritableException
     * @throws IOException
     */
    @Override
    public final void externalizeCollection( String collectionName,
            DataStoreCollection collection )
            throws FileDoesntExistException, FileNotWritableException, IOException
    {
        // Names over 32 chars are refused before any file is opened. A null name throws
        // NullPointerException here.
        if( collectionName.length() > DataStoreCollection.MAX_COLLECTION_NAME_LENGTH ) {
            throw new IllegalArgumentException();
        }

        // create writer
        long version = collection.getVersion();
        int entryCount = collection.getEntryCount();
        // The writer's constructor writes the header first: an 8-byte version, then a 4-byte entry
        // count. With 3 entries the file is 12 header bytes followed by the entries' attributes.
        EntryAttributeWriter writer = new EntryAttributeWriter( collectionName, version, entryCount );

        try
        {
            // serialize entries through the writer
            for( int i = 0; i < entryCount; i++ )
            {
                // Entries are written in index order with no separator or length between them. The
                // reader restores them by position, so this order must not change.
                collection.getEntry( i ).externalize( writer );
            }
            // Only a complete file takes the stored one's place.
            writer.commit();
        }
        finally
        {
            // Runs even if an entry fails. The stored file then stays as it was.
            writer.close();
        }
    }

    /**
     * Externalizes an entity to the data store.
     *
     * @throws FileDoesntExistException
     * @throws FileNotWritableException
     * @throws IOException
     */
    @Override
    public final void externalizeEntity( String entityName, DataStoreEntity entity )
            throws FileDoesntExistException, FileNotWritableException, IOException
    {
        // Same 32-char limit as for collections, checked before the file is opened.
        if( entityName.length() > DataStoreEntity.MAX_ENTITY_NAME_LENGTH ) {
            throw new IllegalArgumentException();
        }

        // create writer
        long version = entity.getVersion();
        // An entity file is an 8-byte version followed by whatever the entity writes.
        EntityAttributeWriter writer = new EntityAttributeWriter( entityName, version );

        try
        {
            // externalize the entity
            entity.externalize( writer );
            writer.commit();
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Internalizes a collection from the data store.
     *
     * @throws FileDoesntExistException
     * @throws IncompatibleVersionException
     * @throws FileNotReadableException
     * @throws IOException
     */
    @Override
    public final void internalizeCollection( String collectionName,
            DataStoreCollection collection )
            throws FileDoesntExistException, FileNotReadableException,
                    IncompatibleVersionException, IOException
    {
        // Same 32-char limit as externalizeCollection.
        if( collectionName.length() > DataStoreCollection.MAX_COLLECTION_NAME_LENGTH ) {
            throw new IllegalArgumentException();
        }

        // create reader
        EntryAttributeReader reader = new EntryAttributeReader( collectionName );

        try
        {
        // set the version of the collection
        collection.setVersion( reader.getVersion() );

        // set the number of entries of the collection
        int entryCount = reader.getEntryCount();
        // The stored version has already gone to setVersion, which may reject it with
        // IncompatibleVersionException before any entry is read. The count comes straight from the
        // file; zero or a negative count adds no entries.
        collection.setEntryCount( entryCount );

        // Each entry reads its attributes in the order it wrote them. Because entries are back to
        // back, one entry reading too much or too little misaligns every entry after it.
            // add entries to the collection
            for( int i = 0; i < entryCount; i++ )
            {
                // create a new entry
                DataStoreCollectionEntry entry = collection.createEmptyEntry();

                // ask the entry to internalize itself
                entry.internalize( reader );

                // add the new entry to the collection
                collection.setEntry( i, entry );
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Internalizes a entity from the data store.
     *
     * @throws FileDoesntExistException
     * @throws IncompatibleVersionException
     * @throws FileNotReadableException
     * @throws IOException
     */
    @Override
    public final void internalizeEntity( String entityName, DataStoreEntity entity )
            throws FileDoesntExistException, FileNotReadableException,
                    IncompatibleVersionException, IOException
    {
        // Same 32-char limit as externalizeEntity.
        if( entityName.length() > DataStoreEntity.MAX_ENTITY_NAME_LENGTH ) {
            throw new IllegalArgumentException();
        }

        // create reader
        EntityAttributeReader reader = new EntityAttributeReader( entityName );

        try
        {
        // set the version of the entity
        entity.setVersion( reader.getVersion() );

        // setVersion has already run and may have thrown IncompatibleVersionException, so
        // internalize only sees accepted versions.
            // add internalize the entity
            entity.internalize( reader );
        }
        finally
        {
            reader.close();
        }
    }


    /**
     * Removes an entity from the data store.
     */
    public final void removeEntity( String entityName )
        throws CouldntClearEntityException, CouldntCreateStoreException
    {
        // Not part of DataStoreManagement. If the store directory is missing, it is recreated and
        // nothing is removed.
        BWFileImp dir = new BWFileImp( mStoreDir );

        // create the directory if the data store doesn't exist
        if ( dir.fileExists() )
        {
            BWFileImp entity =
                new BWFileImp( mStoreDir + BWFileImp.SEPARATOR + entityName );

            // delete the entity file
            if ( !entity.delete() )
            {
                throw new CouldntClearEntityException();
            }
        }
        else
        {
            // create the directory
            if ( !dir.mkdir() )
            {
                throw new CouldntCreateStoreException();
            }
        }
    }

    /**
     * Resets the data store.
     *
     */
    @Override
    public final void reset()
            throws CouldntClearStoreException, CouldntCreateStoreException
    {
        // Deletes only the directory's direct children. The directory itself is kept.
        BWFileImp dir = new BWFileImp( mStoreDir );

        // create the directory if the data store doesn't exist
        if ( dir.fileExists() ) {
            // remove all files under the directory
            BWFileImp[] childFiles = dir.listFiles();

            // Stops at the first file that can't be deleted. Files deleted before it stay deleted.
            for ( int i = 0; i < childFiles.length; i++ ) {
                // delete the file
                if ( !childFiles[i].delete() ) {
                    throw new CouldntClearStoreException();
                }
            }
        }
        else {
            // create the directory
            if ( !dir.mkdir() ) {
                throw new CouldntCreateStoreException();
            }
        }
    }

    /**
     * Inner class, so paths are resolved against the enclosing store's mStoreDir.
     */
    abstract class AttributeReader implements DataStoreAttribute.Reader {

        protected final DataInputStream mStream;

        public AttributeReader( String fileName )
                throws FileDoesntExistException, FileNotReadableException
        {
            try {
                mStream = new DataInputStream(
                        new FileInputStream( mStoreDir + BWFileImp.SEPARATOR + fileName ) );
            }
            catch( FileNotFoundException e ) {
                // FileInputStream also throws FileNotFoundException when the path is a directory
                // or can't be opened, so this covers more than a missing file.
                throw new FileDoesntExistException();
            }
            catch( SecurityException e ) {
                throw new FileNotReadableException();
            }
        }

        public void close() throws IOException
        {
            mStream.close();
        }

        @Override
        public boolean readBoolean() throws IOException
        {
            return mStream.readBoolean();
        }

        @Override
        public void readByteArray( byte[] buffer )
                throws IOException
        {
            mStream.readFully( buffer );
        }

        @Override
        public void readByteArray( byte[] buffer, int offset, int length )
                throws IOException
        {
            mStream.readFully( buffer, offset, length );
        }

        @Override
        public double readDouble() throws IOException
        {
            return mStream.readDouble();
        }

        @Override
        public int readInt() throws IOException
        {
            return mStream.readInt();
        }

        @Override
        public long readLong() throws IOException
        {
            return mStream.readLong();
        }

        @Override
        public String readString() throws IOException
        {
            // Strings are stored in modified UTF-8 with a 2-byte length prefix.
            return mStream.readUTF();
        }

        @Override
        public int skipBytes( int n ) throws IOException
        {
            // May skip fewer than n bytes. The return value is the count actually skipped.
            return mStream.skipBytes( n );
        }
    }

    abstract class AttributeWriter implements DataStoreAttribute.Writer {

        protected final DataOutputStream mStream;

        private final String mFileName;

        /**
         * Writes to a temporary file beside the stored one; commit puts it in the stored one's
         * place.
         */
        public AttributeWriter( String fileName )
                throws FileDoesntExistException, FileNotWritableException
        {
            mFileName = mStoreDir + BWFileImp.SEPARATOR + fileName;
            try {
                mStream = new DataOutputStream(
                        new FileOutputStream( mFileName + ".tmp" ) );
            }
            catch( FileNotFoundException e ) {
                // Also raised when the store directory is missing or the file can't be created.
                throw new FileDoesntExistException();
            }
            catch( SecurityException e ) {
                throw new FileNotWritableException();
            }
        }

        public void close() throws IOException
        {
            mStream.flush();

            mStream.close();
        }

        public void commit() throws IOException
        {
            close();
            if( !new BWFileImp( mFileName + ".tmp" ).renameTo( mFileName ) ) {
                throw new IOException();
            }
        }

        @Override
        public void write( double value ) throws IOException
        {
            mStream.writeDouble( value );
        }

        @Override
        public void write( int value ) throws IOException
        {
            mStream.writeInt( value );
        }

        @Override
        public void write( long value ) throws IOException
        {
            mStream.writeLong( value );
        }

        @Override
        public void write( String value ) throws IOException
        {
            // A null is stored as "", so it reads back as an empty string, not null.
            if( value == null ) {
                mStream.writeUTF( "" );
            }
            else {
                // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535
                // bytes.
                mStream.writeUTF( value );
            }
        }

        @Override
        public void write( boolean value ) throws IOException
        {
            mStream.writeBoolean( value );
        }

        @Override
        public void write( byte[] buffer ) throws IOException
        {
            // Raw bytes with no length prefix. The reader must already know how many bytes to read
            // back.
            mStream.write( buffer );
        }

        @Override
        public void write( byte[] buffer, int offset, int length ) throws IOException
        {
            mStream.write( buffer, offset, length );
        }

    }

    /**
     * Reads the 8-byte version header when constructed, leaving the stream at the entity's first
     * attribute.
     */
    final class EntityAttributeReader extends AttributeReader {

        private final long mVersion;

        public EntityAttributeReader( String entityName )
                throws FileDoesntExistException, FileNotReadableException, IOException
        {
            super( entityName );

            try {
                // read the version of the entity
                mVersion = mStream.readLong();
            }
            catch( IOException e ) {
                mStream.close();
                throw e;
            }
        }

        /**
         * Gets version of this serialization.
         * @return version of this serialization.
         */
        public final long getVersion()
        {
            return mVersion;
        }
    }

    /**
     * Writes entity attributes.
     */
    final class EntityAttributeWriter extends AttributeWriter {

        public EntityAttributeWriter( String fileName, long version )
                throws FileDoesntExistException, FileNotWritableException, IOException
        {
            super( fileName );

            // write the version of the entity
            mStream.writeLong( version );
        }
    }

    /**
     * Reads the 8-byte version and then the 4-byte entry count, leaving the stream at the first
     * entry.
     */
    final class EntryAttributeReader extends AttributeReader {

        private final long mVersion;

        private final int mEntryCount;

        public EntryAttributeReader( String collectionName )
                throws FileDoesntExistException, FileNotReadableException, IOException
        {
            super( collectionName );

            try {
                // read the version of the collection
                mVersion = mStream.readLong();

                // read the number of entries
                mEntryCount = mStream.readInt();
            }
            catch( IOException e ) {
                mStream.close();
                throw e;
            }
        }

        /**
         * Gets number of entries in this collection.
         * @return number of entries in this collection.
         */
        public final int getEntryCount()
        {
            return mEntryCount;
        }

        /**
         * Gets version of this serialization.
         * @return version of this serialization.
         */
        public final long getVersion()
        {
            return mVersion;
        }

    }

    final class EntryAttributeWriter extends AttributeWriter {

        public EntryAttributeWriter( String fileName,
                long version, int entryCount )
                throws FileDoesntExistException, FileNotWritableException, IOException
        {
            super( fileName );

            // write the version of the collection
            mStream.writeLong( version );

            // write the number of entries
            mStream.writeInt( entryCount );
        }

    }
}
