package com.telnedex.lib.datastore;

import com.telnedex.lib.datastore.DataStoreExceptions.IncompatibleVersionException;

/**
 * Defines a collection to be used with the data store.
 */
public interface DataStoreCollection {

    /**
     * Max length of a collection name.
     */
    public static final int MAX_COLLECTION_NAME_LENGTH = 32;

    /**
     * Creates a new empty entry.
     * @return a new empty entry.
     */
    public DataStoreCollectionEntry createEmptyEntry();

    /**
     * Gets an entry from the collection.
     * @param index index of the entry to get.
     * @return the entry located at the specified position in this collection.
     */
    public DataStoreCollectionEntry getEntry( int index );

    /**
     * Gets the number of entries in the collection.
     * @return the number of entries in the collection.
     */
    public int getEntryCount();

    /**
     * Gets the version of this collection.
     * @return the version of this collection.
     */
    public long getVersion();

    /**
     * Sets an entry in the collection.
     * @param index position of the entry to replace.
     * @param entry entry to be stored at the specified position.
     */
    public void setEntry( int index, DataStoreCollectionEntry entry );

    /**
     * Sets the number of entries in the collection.
     */
    public void setEntryCount( int count );

    /**
     * Sets the version of this collection.
     * @param version the version of this collection.
     * @throws IncompatibleVersionException
     */
    public void setVersion( long version )
        throws IncompatibleVersionException;
}
