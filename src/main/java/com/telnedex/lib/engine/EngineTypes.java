package com.telnedex.lib.engine;

/**
 * Holder for nested engine types; declares nothing itself.
 */
public final class EngineTypes {

	/**
	 *  InitData
	 *
	 *  Initialization parameters for the engine, set once through the constructor.
	 *
	 */
	public final static class InitData
	{
	    /**
	     * Directory containing data files.
	     */
	    public final String mDataDir;
    
	    /**
	     * Directory where the trace log should be placed.
	     */
	    public final String mLogDir;
    
	    /**
	     * Client version string.
	     */
	    public final String mClientVer;
    
	    /**
		 * String name for identifying this client application to servers
		 */
	    public final String mClientName;
    
	    /**
	     * Indicates whether or not to enable the creation of a trace log.
	     */
	    public final boolean mTraceLogEnabled;
    
	    /**
	     * String specifying which language to use in the user message strings.
	     */
	    public final String mLanguage;
    
	    /**
	     * Custom object supplied by the caller.
	     */
	    public final Object mCustomObj;
    
	    /**
	    	InitData constructor
	    */
	    public InitData(String dataDir,
	    				String logDir,
	    				String clientVer,
	    				String clientName,
	    				boolean traceLogEnabled,
	    				String language,
	    				Object customObj)
	    {
	    	// Every field is final and assigned only here. Values are stored as given, with no null or
	    	// format check, and mCustomObj keeps the caller's reference.
	    	mDataDir = dataDir;
	    	mLogDir = logDir;
	    	mClientVer = clientVer;
	    	mClientName = clientName;
	    	mTraceLogEnabled = traceLogEnabled;
	    	mLanguage = language;
	    	mCustomObj = customObj;
	    }
	}
}
