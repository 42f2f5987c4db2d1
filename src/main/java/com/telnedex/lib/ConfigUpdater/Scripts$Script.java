package com.telnedex.lib.ConfigUpdater;

/**
 * Holds one script's id, version, name and data. Every accessor synchronizes on the instance.
 */
public class Scripts$Script
{
    private int mScriptId;
    private int mScriptVer;
    private String mScriptName;
    private String mScriptData;
    final Scripts mScripts;

    public Scripts$Script(Scripts scripts, int scId, int scVer, String scName)
    {
        mScripts = scripts;
        mScriptId = scId;
        mScriptVer = scVer;
        mScriptName = scName;
        // Data starts out null until setScriptData is called. internalize sets it from the stored
        // string.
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
