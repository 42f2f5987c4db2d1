/*
 * Keeps scripts, each with an id, version, name and text, in a table keyed by integer id, and
 * saves or loads them as the "scripts" entity in a DataStore under the engine's data directory.
 * add and the two get methods serve callers in memory. externalize and internalize hand the nested
 * ScriptsEntity to the store, which writes the table or refills it directly. Scripts can be looked
 * up by id or by name, but adding and removing work by id only.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;

public class Scripts implements ElementOperations
{
    Hashtable mScriptsTable;
    /**
     * Holds the result of the most recent get(int) lookup, kept as a field rather than a local
     * variable.
     */
    private Object mScriptObj;
    private Scripts.ScriptsEntity mScriptsEntity;

    private DataStore mStore;

    private final String mEntityName = "scripts";
    private final TraceLogger mLogger = TraceLogger.instance();

    // constructor
    public Scripts()
    throws IOException
    {
        mScriptsTable = new Hashtable();

        mScriptObj = null;
        mScriptsEntity = new Scripts.ScriptsEntity(this);

        final String path = BWCommonEngine.instance().getDataDir();
        try
        {
            mStore = new DataStore(path);
        }
        catch (DataStoreExceptions.CouldntCreateStoreException e)
        {
            throw new IOException("Couldnt create Data Store at: "
                                  + path + "scripts");
        }
    }

    /**
     * Store and argument errors become DataStorePersitanceException; the trace is logged only
     * after a successful write.
     */
    public void externalize()
    throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException
    {
        try
        {
            mStore.externalizeEntity(mEntityName, mScriptsEntity);
        }
        catch (IllegalArgumentException e) { throw new ConfigUpdaterExceptions.DataStorePersitanceException(); }
        catch (DataStoreExceptions.DataStoreException e)
        {
            throw new ConfigUpdaterExceptions.DataStorePersitanceException();
        }
        mLogger.writeInfoTrace("CFG", "Externalized scripts");
    }

    /**
     * Same rule as for profiles: a script with an equal or higher version replaces the stored one,
     * and a lower version is ignored. obj must be a Scripts.Script.
     */
    public void add(int key, Object obj)
    {
        if (mScriptsTable != null)
        {
            Scripts.Script script = (Scripts.Script) mScriptsTable.get(key);
            if (script == null || (script.getVersion() <= 
                                   ((Scripts.Script) obj).getVersion()))
                mScriptsTable.put(key, (Scripts.Script) obj);
        }
    }

    /**
     * Ignores its arguments; scripts are added only by int id.
     */
    public void add(String key, Object obj)
    {
    }

    /**
     * Refills the table from the store; ScriptsEntity.internalize clears it first.
     */
    public void internalize()
    throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException
    {
        try
        {
            mStore.internalizeEntity(mEntityName, mScriptsEntity);
        }
        catch (IllegalArgumentException e) { throw new ConfigUpdaterExceptions.DataStorePersitanceException(); }
        catch (DataStoreExceptions.DataStoreException e)
        {
            throw new ConfigUpdaterExceptions.DataStorePersitanceException();
        }
    }

    public Object get(int key)
    throws ConfigUpdaterExceptions.ElementNotFoundException
    {
        if (mScriptsTable == null)
        {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }
        else if ((mScriptObj = mScriptsTable.get(key)) == null)
        {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }
        return mScriptObj;
    }

    /**
     * Scans the scripts in enumeration order and returns the first one whose name equals key. A
     * script with a null name never matches, and no match throws ElementNotFoundException. With
     * duplicate names, which script is returned depends on the table's enumeration order.
     */
    public Object get(String key)
    throws ConfigUpdaterExceptions.ElementNotFoundException
    {
        Object obj = null;
        Enumeration e = mScriptsTable.elements();

        while (e.hasMoreElements())
        {
            obj = e.nextElement();

            Scripts.Script sc = (Scripts.Script) obj;

            if (key.equals(sc.getName()))
            {
                return sc;
            }
        }

        throw new ConfigUpdaterExceptions.ElementNotFoundException();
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

    /**
     * Returns true only when an entry with this id existed and was removed.
     */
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
     * Always returns false without touching the table.
     */
    public boolean remove(String key)
    {
        boolean result = false;

        return result;
    }

    /**
     * Returns a shallow clone, so callers can add or remove entries without touching this table.
     * The Scripts.Script objects inside are still shared.
     */
    public Hashtable getScriptsTable()
    {
        return (Hashtable) mScriptsTable.clone();
    }

    /**
     * Each script keeps a reference to its owning Scripts and guards every field with synchronized
     * accessors. Its data text starts as null until setScriptData is called.
     */
    public static class Script
    {
        private int mScriptId;
        private int mScriptVer;
        private String mScriptName;
        private String mScriptData;
        final Scripts mScripts;

        public Script(Scripts scripts, int scId, int scVer, String scName)
        {
            mScripts = scripts;
            mScriptId = scId;
            mScriptVer = scVer;
            mScriptName = scName;
            mScriptData = null;
        }

        public synchronized int getId()
        {
            return mScriptId;
        }

        public synchronized String getName()
        {
            return mScriptName;
        }

        public synchronized String getScriptData()
        {
            return mScriptData;
        }

        public synchronized int getVersion()
        {
            return mScriptVer;
        }

        public synchronized void setId(int scId)
        {
            mScriptId = scId;
        }

        public synchronized void setName(String name)
        {
            mScriptName = name;
        }

        public synchronized void setScriptData(String data)
        {
            mScriptData = data;
        }

        public synchronized void setVersion(int scVer)
        {
            mScriptVer = scVer;
        }
    }

    /**
     * Writes a count and then, for each script, its id, version, name and data, and reads them
     * back in the same order. The version stays 1 and setVersion ignores the stored version, so no
     * format difference is detected on load.
     */
    static final class ScriptsEntity implements DataStoreEntity
    {
        private long mVersion;
        final Scripts mScripts;

        public ScriptsEntity(Scripts scripts)
        {
            mScripts = scripts;
            mVersion = 1L;
        }

        public final void externalize(DataStoreAttribute.Writer dao)
        throws IOException
        {
            // The count comes first so internalize knows how many records to read.
            dao.write(mScripts.mScriptsTable.size());
            Enumeration e = mScripts.mScriptsTable.keys();
            while (e.hasMoreElements())
            {
                Object key = (Object) e.nextElement();
                Scripts.Script script = (Scripts.Script) mScripts.mScriptsTable.get(key);

                dao.write(script.getId());
                dao.write(script.getVersion());
                String name = script.getName();
                // A null name is written as "" and restored as null by internalize.
                if (name == null)
                {
                    name = "";
                }
                dao.write(name);
                dao.write(script.getScriptData());
            }
        }

        public final void setVersion(long version)
        {
        }

        public final long getVersion()
        {
            return mVersion;
        }

        public final void internalize(DataStoreAttribute.Reader dar)
        throws IOException
        {
            int count;
            // Clears the table before reading, so after a successful load it holds only what the
            // store returned.
            mScripts.mScriptsTable.clear();

            count = dar.readInt();
            for (int i = 0; i < count; i++)
            {
                int scId = dar.readInt();
                int scVer = dar.readInt();
                String scName = dar.readString();
                if ( ("".compareTo(scName)) == 0 )
                {
                    scName = null;
                }

                // The new Script is tied to the same Scripts instance that owns the table.
                Scripts.Script script = new Scripts.Script(mScripts, scId, scVer, scName);
                String scData = dar.readString();
                // Empty stored data is restored as null.
                if ( ("".compareTo(scData)) == 0 )
                {
                    scData = null;
                }
                script.setScriptData(scData);
                // Keys are boxed ids, the form that add, get and remove also use.
                mScripts.mScriptsTable.put(Integer.valueOf(scId), script);
            }
        }
    }
}
