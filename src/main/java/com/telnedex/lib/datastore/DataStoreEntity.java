package com.telnedex.lib.datastore;

import com.telnedex.lib.datastore.DataStoreExceptions.IncompatibleVersionException;

import java.io.IOException;

/**
 * The entity name, at most 32 chars, is used as the file name. On reading, setVersion gets the
 * stored version before internalize and can stop the read with IncompatibleVersionException.
 */
public interface DataStoreEntity {

    /**
     * Max length of an entity name.
     */
    public static final int MAX_ENTITY_NAME_LENGTH = 32;

    /**
     * Gets the version of this entity.
     *
     * @return the version of this entity.
     */
    public long getVersion();

    /**
     * Writes the attributes of this entity.
     *
     * @throws IOException
     */
    public void externalize( DataStoreAttribute.Writer attributeWriter )
        throws IOException;

    /**
     * Reads the attributes of this entity.
     *
     * @throws IOException
     */
    public void internalize( DataStoreAttribute.Reader attributeReader )
            throws IOException;

    /**
     * Sets the version of this entity.
     *
     * @param version the version of this entity.
     *
     * @throws IncompatibleVersionException
     */
    public void setVersion( long version ) throws IncompatibleVersionException;
}
