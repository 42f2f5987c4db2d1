package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions$CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions$DataStoreException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps profiles in memory, keyed by int id, and saves and loads them as one data store entity
 * named by mEntityName.
 */
public class Profiles implements ElementOperations
{
    /**
     * Protected so that Profiles$ProfilesEntity can read and refill this table directly when it
     * saves or loads.
     */
    protected Hashtable mProfilesTable;
    private Profiles$ProfilesEntity mProfilesEntity;

    private DataStore mStore;

    private final String mEntityName = "profiles";
    private final TraceLogger mLogger = TraceLogger.instance();

    // constructor
    public Profiles() throws IOException
    {
        mProfilesTable = new Hashtable();
        mProfilesEntity = new Profiles$ProfilesEntity(this);

        final String path = BWCommonEngine.instance().getDataDir();
        try
        {
            mStore = new DataStore(path);
        }
        catch (DataStoreExceptions$CouldntCreateStoreException e)
        {
            // The path and "profiles" are joined with no separator, so the message shows them run
            // together.
            throw new IOException("Couldnt create Data Store at: "
                                  + path + "profiles");
        }
    }

    public void externalize()
    throws ConfigUpdaterExceptions$DataStorePersitanceException, IOException
    {
        try
        {
            mStore.externalizeEntity(mEntityName, mProfilesEntity);
        }
        catch (IllegalArgumentException e) { }
        catch (DataStoreExceptions$DataStoreException e)
        {
            // The DataStoreException is not passed on as the cause, so its detail is lost here.
            throw new ConfigUpdaterExceptions$DataStorePersitanceException();
        }
        mLogger.writeInfoTrace("CFG", "Externalized all config data");
    }

    /**
     * An int key is autoboxed to Integer, the same key type remove(int) and internalize use. A
     * profile replaces an existing one only if its version is equal or higher: with version 3
     * stored, version 3 or 4 replaces it and version 2 is dropped. obj must be a Profile.
     */
    public void add(int key, Object obj)
    {
        if (mProfilesTable != null)
        {
            Profile p = (Profile) mProfilesTable.get(key);
            if (p == null || (p.getVersion() <= ((Profile) obj).getVersion()))
                mProfilesTable.put(key, (Profile) obj);
        }
    }

    /**
     * Profiles are looked up only by int key, and this overload ignores its arguments.
     */
    public void add(String key, Object obj)
    {
    }

    public void internalize()
    throws ConfigUpdaterExceptions$DataStorePersitanceException, IOException
    {
        try
        {
            mStore.internalizeEntity(mEntityName, mProfilesEntity);
        }
        catch (IllegalArgumentException e) {}
        catch (DataStoreExceptions$DataStoreException e)
        {
            throw new ConfigUpdaterExceptions$DataStorePersitanceException();
        }
    }

    /**
     * Never returns null: a missing key throws ElementNotFoundException.
     */
    public Object get(int key) throws ConfigUpdaterExceptions$ElementNotFoundException
    {
        Object obj;

        if (mProfilesTable == null)
        {
            throw new ConfigUpdaterExceptions$ElementNotFoundException();
        }
        else if ((obj = mProfilesTable.get(key)) == null)
        {
            throw new ConfigUpdaterExceptions$ElementNotFoundException();
        }

        return obj;
    }

    /**
     * Always returns null, whatever the key.
     */
    public Object get(String key)
    {
        Object obj = null;
        return obj;
    }

    public int size()
    {
        int size = 0;

        if (mProfilesTable != null)
        {
            size = mProfilesTable.size();
        }

        return size;
    }

    public void removeAll()
    {
        if (mProfilesTable != null)
        {
            mProfilesTable.clear();
        }
    }

    public boolean remove(int key)
    {
        boolean result = false;

        if (mProfilesTable != null)
        {
            if (mProfilesTable.remove(Integer.valueOf(key)) != null)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Always returns false, and the table is left unchanged.
     */
    public boolean remove(String key)
    {
        boolean result = false;

        return result;
    }
}
