package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStoreAttribute$Reader;
import com.telnedex.lib.datastore.DataStoreAttribute$Writer;
import com.telnedex.lib.datastore.DataStoreEntity;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Saves and loads the script table as a count followed by records of id, version, name and data.
 * The read order must match the write order.
 */
final class Scripts$ScriptsEntity implements DataStoreEntity
{
    private long mVersion;
    final Scripts mScripts;

    public Scripts$ScriptsEntity(Scripts scripts)
    {
        mScripts = scripts;
        // Format version 1.
        mVersion = 1L;
    }

    public final void externalize(DataStoreAttribute$Writer dao)
    throws IOException
    {
        dao.write(mScripts.mScriptsTable.size());
        Enumeration e = mScripts.mScriptsTable.keys();
        while (e.hasMoreElements())
        {
            // Keys are not written. On load each script is filed under its id.
            Object key = (Object) e.nextElement();
            Scripts$Script script = (Scripts$Script) mScripts.mScriptsTable.get(key);

            dao.write(script.getId());
            dao.write(script.getVersion());
            String name = script.getName();
            // A null name is written as "". On load an empty name or empty data becomes null.
            if (name == null)
            {
                name = "";
            }
            dao.write(name);
            dao.write(script.getScriptData());
        }
    }

    /**
     * The stored version is ignored, so every record is always read in the version 1 layout.
     */
    public final void setVersion(long version)
    {
    }
    
    public final long getVersion()
    {
        return mVersion;
    }

    public final void internalize(DataStoreAttribute$Reader dar)
    throws IOException
    {
        int count;
        // The table is cleared first, so a failed read leaves only the scripts read so far.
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
            
            Scripts$Script script = new Scripts$Script(mScripts, scId, scVer, scName);
            String scData = dar.readString();
            if ( ("".compareTo(scData)) == 0 )
            {
                scData = null;
            }
            script.setScriptData(scData);
            mScripts.mScriptsTable.put(Integer.valueOf(scId), script);
        }
    }
}
