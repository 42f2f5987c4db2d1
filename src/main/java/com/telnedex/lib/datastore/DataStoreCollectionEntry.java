package com.telnedex.lib.datastore;

import java.io.IOException;

/**
 * internalize must read exactly the attributes externalize wrote, in the same order, since entries
 * are stored back to back with no boundaries.
 */
public interface DataStoreCollectionEntry {

    /**
     * Externalizes an entry.
     *
     * @throws IOException
     */
    public void externalize( DataStoreAttribute.Writer attributeWriter )
            throws IOException;

    /**
     * Internalizes an entry.
     *
     * @throws IOException
     */
    public void internalize( DataStoreAttribute.Reader attributeReader )
            throws IOException;
}
