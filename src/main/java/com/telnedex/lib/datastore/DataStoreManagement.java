package com.telnedex.lib.datastore;

import com.telnedex.lib.datastore.DataStoreExceptions.CouldntClearStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileDoesntExistException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileNotReadableException;
import com.telnedex.lib.datastore.DataStoreExceptions.FileNotWritableException;
import com.telnedex.lib.datastore.DataStoreExceptions.IncompatibleVersionException;

import java.io.IOException;

/**
 * Defines the data store.
 */
public interface DataStoreManagement
{

    /**
     * Externalizes a collection.
     *
     * @param collectionName Name of the file to use to store the collection.
     *
     * @throws FileDoesntExistException
     * @throws FileNotWritableException
     * @throws IOException
     */
    public void externalizeCollection( String collectionName, DataStoreCollection collection )
        throws FileDoesntExistException, FileNotWritableException, IOException;


    /**
     * Externalizes an entity.
     *
     * @param entityName Name of the file to use to store the entity.
     *
     * @throws FileDoesntExistException
     * @throws FileNotWritableException
     * @throws IOException
     */
    public void externalizeEntity( String entityName, DataStoreEntity entity )
            throws FileDoesntExistException, FileNotWritableException, IOException;

    /**
     * Internalizes a collection.
     *
     * @param collectionName Name of the file to use to restore the collection.
     *
     * @throws FileDoesntExistException
     * @throws FileNotReadableException
     * @throws IncompatibleVersionException
     * @throws IOException
     */
    public void internalizeCollection( String collectionName, DataStoreCollection collection )
            throws FileDoesntExistException, FileNotReadableException,
                IncompatibleVersionException, IOException;


    /**
     * Internalizes an entity.
     *
     * @param entityName Name of the file to use to restore the entity.
     *
     * @throws FileDoesntExistException
     * @throws FileNotReadableException
     * @throws IncompatibleVersionException
     * @throws IOException
     */
    public void internalizeEntity( String entityName, DataStoreEntity entity )
            throws FileDoesntExistException, FileNotReadableException,
                IncompatibleVersionException, IOException;

    /**
     * Resets the data store.
     *
     * @throws CouldntClearStoreException
     * @throws CouldntCreateStoreException
     */
    public void reset()
            throws CouldntClearStoreException, CouldntCreateStoreException;
}
