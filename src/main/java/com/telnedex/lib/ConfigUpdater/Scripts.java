package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions$CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions$DataStoreException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps scripts in memory, keyed by int id, and saves and loads them as the "scripts" data store
 * entity.
 */
public class Scripts implements ElementOperations
{
    Hashtable mScriptsTable;
    private Object mScriptObj;
    private Scripts$ScriptsEntity mScriptsEntity;

    private DataStore mStore;

    private final String mEntityName = "scripts";
    private final TraceLogger mLogger = TraceLogger.instance();

    // constructor
    public Scripts()
    throws IOException
    {
        mScriptsTable = new Hashtable();

        mScriptObj = null;
        mScriptsEntity = new Scripts$ScriptsEntity(this);

        final String path = BWCommonEngine.instance().getDataDir();
        try
        {
            mStore = new DataStore(path);
        }
        catch (DataStoreExceptions$CouldntCreateStoreException e)
        {
            // The path and "scripts" are joined with no separator.
            throw new IOException("Couldnt create Data Store at: "
                                  + path + "scripts");
        }
    }

    public void externalize()
    throws ConfigUpdaterExceptions$DataStorePersitanceException, IOException
    {
        try
        {
            mStore.externalizeEntity(mEntityName, mScriptsEntity);
        }
        catch (IllegalArgumentException e) { }
        catch (DataStoreExceptions$DataStoreException e)
        {
            throw new ConfigUpdaterExceptions$DataStorePersitanceException();
        }
        mLogger.writeInfoTrace("CFG", "Externalized scripts");
    }

    /**
     * Same rule as for profiles: a script with an equal or higher version replaces the stored one,
     * and a lower version is ignored. obj must be a Scripts$Script.
     */
    public void add(int key, Object obj)
    {
        if (mScriptsTable != null)
        {
            Scripts$Script script = (Scripts$Script) mScriptsTable.get(key);
            if (script == null || (script.getVersion() <= 
                                   ((Scripts$Script) obj).getVersion()))
                mScriptsTable.put(key, (Scripts$Script) obj);
        }
    }

    public void add(String key, Object obj)
    {
    }

    public void internalize()
    throws ConfigUpdaterExceptions$DataStorePersitanceException, IOException
    {
        try
        {
            mStore.internalizeEntity(mEntityName, mScriptsEntity);
        }
        catch (IllegalArgumentException e) { }
        catch (DataStoreExceptions$DataStoreException e)
        {
            throw new ConfigUpdaterExceptions$DataStorePersitanceException();
        }
    }

    /**
     * Each lookup overwrites mScriptObj. A missing key throws instead of returning null.
     */
    public Object get(int key)
    throws ConfigUpdaterExceptions$ElementNotFoundException
    {
        if (mScriptsTable == null)
        {
            throw new ConfigUpdaterExceptions$ElementNotFoundException();
        }
        else if ((mScriptObj = mScriptsTable.get(key)) == null)
        {
            throw new ConfigUpdaterExceptions$ElementNotFoundException();
        }
        return mScriptObj;
    }

    /**
     * This is a linear scan comparing names exactly. If two scripts share a name, the one met
     * first in Hashtable order is returned. No match throws ElementNotFoundException.
     */
    public Object get(String key)
    throws ConfigUpdaterExceptions$ElementNotFoundException
    {
        Object obj = null;
        Enumeration e = mScriptsTable.elements();

        while (e.hasMoreElements())
        {
            obj = e.nextElement();

            Scripts$Script sc = (Scripts$Script) obj;

            if ((sc.getName().compareTo(key)) == 0)
            {
                return sc;
            }
        }

        throw new ConfigUpdaterExceptions$ElementNotFoundException();
    }

    public int size()
    {
        int size = 0;
        if (mScriptsTable != null)
        {
            size = mScriptsTable.size();
        }
        return size;
    }

    public void removeAll()
    {
        if (mScriptsTable != null)
        {
            mScriptsTable.clear();
        }
    }

    public boolean remove(int key)
    {
        boolean result = false;

        if (mScriptsTable != null)
        {
            if (mScriptsTable.remove(Integer.valueOf(key)) != null)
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

    /**
     * Returns a shallow clone, so callers can add or remove entries without touching this table.
     * The Scripts$Script objects inside are still shared.
     */
    public Hashtable getScriptsTable()
    {
        return (Hashtable) mScriptsTable.clone();
    }
}
