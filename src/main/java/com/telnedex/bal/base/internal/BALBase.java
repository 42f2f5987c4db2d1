package com.telnedex.bal.base.internal;

import com.telnedex.bal.base.external.BaseServicesMgmt;
import com.telnedex.bal.base.external.TelnedexAppLayerBase;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineShutdownFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.base.external.ConfigUpdateMgmt;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWNetworkInterface;
import com.telnedex.lib.engine.BWProfileInterface;
import com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException;
import com.telnedex.lib.util.PropertiesParser;
import com.telnedex.lib.util.PropertiesParser.PropertiesParserEvents;

import java.io.IOException;
import java.util.Hashtable;

/*
 * Application layer base component.
 */
public abstract class BALBase implements TelnedexAppLayerBase,
                                         PropertiesParserEvents
{
    // UI state keys
    protected static final String[] QUALITY_KEYS =
    {
        null,
        "certified",
        "certifiedp",
        "trusted",
        "unverified",
    };
    
    // Engine members
    protected BWCommonEngine mEngine;
    
	// Init data
	protected TelnedexAppLayerInitData mInitData = null;
	
	// Thread manager
	protected ThreadManager mThreadManager = null;

	// Config update manager
	protected ConfigUpdateMgr mConfigUpdateMgr = null;
	
	// Probe manager
	protected ProbeMgr mProbeMgr = null;
	
	// Base services manager
	protected BaseServicesMgr mBaseServicesMgr = null;
	
    // Version
    protected String mVersion = "1.0.0";
    
    // Optional service support state
    protected boolean mBMSEnabled = false;
    protected boolean mFreeNetworksSupported = false;
    
    // Auto connect and failover support state
    protected boolean mFreeAutoConnectSupported = true;
    protected boolean mTelnedexAutoConnectSupported = false;
    protected boolean mTelnedexKnownFailover = true;
    protected boolean mTelnedexUnknownFailover = false;
    protected boolean mFreeKnownFailover = true;
    protected boolean mFreeUnknownFailover = false;
    
    // Auto connect weights
    protected int mCertifiedWeight = 4;
    /**
     * Defaults descend from certified (4) to inflight (0); each can be overridden from
     * bal.properties.
     */
    protected int mCertifiedPWeight = 3;
    protected int mTrustedWeight = 2;
    protected int mUnverifiedWeight = 1;
    protected int mInflightWeight = 0;
    
    // Failover lists: entry key = quality key; entry value: Table of buddy names
    protected Hashtable mFailoverLists = new Hashtable();
    
    // Debugging state
    protected boolean mDebuggingEnabled = false;
    
    // Prefer associated network state
    protected boolean mPreferAssociatedEnabled = true;
    
    // Disassociation states
    protected boolean mFreeDisassociateEnabled = false;
    protected boolean mTelnedexDisassociateEnabled = false;
    
    // User connect timeout
    protected long mUserConnectTimeout = 60000L;

    // Update supported
    protected boolean mAutoConfigUpdateEnabled = true;

    // Telnedex autoprobe
    protected boolean mTelnedexAutoProbeEnabled = false;
    
    // AutoConnect thresholds
    protected int mAutoConnectLimitScreenOn = Integer.MAX_VALUE;
    /**
     * These limits stay at Integer.MAX_VALUE, and the waits at 0, unless bal.properties sets them.
     */
    protected int mAutoConnectLimitScreenOff = Integer.MAX_VALUE;
    protected int mAutoConnectFailureWaitScreenOn = 0;
    protected int mAutoConnectFailureWaitScreenOff = 0;
    protected int mAutoConnectFailureLimitScreenOn = Integer.MAX_VALUE;
    protected int mAutoConnectFailureLimitScreenOff = Integer.MAX_VALUE;
    
    // Crowdsourcing enabled
    protected boolean mCrowdsourcingEnabled = false;
    
    // Streak rating state
    protected boolean mStreakRatingEnabled = true;

    // MultipleSDKs enabled
    protected boolean mMultipleSDKsEnabled = false;
    
	// Constructor
	protected BALBase(TelnedexAppLayerInitData initData) throws IOException
	{
		/*
		 * Init data, bal.properties.
		 */
		mInitData = initData;
		// Field initializers run before this body, so values parsed here replace the defaults
		// above. Parsing also comes before the managers below are built, so they receive this
		// object already configured.
		PropertiesParser.parseProperties(mInitData.mDataDirectory, "bal.properties", this);
		
		// Thread manager
		mThreadManager = ThreadManager.instance();
		
		// Config update manager
	    mConfigUpdateMgr = new ConfigUpdateMgr(this);
	    
	    // Probe manager
	    mProbeMgr = new ProbeMgr();
	    
		// Initialize services manager
		mBaseServicesMgr = new BaseServicesMgr(this);
	}
	
    private void defineFailoverList(String qualityKey, String failoverListStr)
	{
        // A repeated key adds to the existing list instead of replacing it. The Hashtable serves
        // as a set: tokens are the keys, the value 1 carries nothing, and duplicates collapse.
        Hashtable failoverList = (Hashtable)mFailoverLists.get(qualityKey);
        String tokens[];
        
        // Create list on the fly
        if (failoverList == null)
        {
        	failoverList = new Hashtable();
        	mFailoverLists.put(qualityKey, failoverList);
        }
        
        // Tokens are not trimmed, so "a, b" yields "a" and " b". An empty string yields one empty
        // token.
        tokens = failoverListStr.split(",");
        for (String token : tokens)
        {
        	failoverList.put(token, 1);
        }
    }
    
	/**
	 * Only the exact, case-sensitive "enabled" returns true. "Enabled", "disabled" or any other
	 * text returns false. A null value throws NullPointerException.
	 */
	private boolean getEnabledValue(String value)
	{
		boolean state = false;

		if (value.compareTo("enabled") == 0)
		{
			state = true;
		}
		else
		if (value.compareTo("disabled") == 0)
		{
			state = false;
		}

		return (state);
	}

	/*
	 * Returns debugging state.
	 */
    public boolean debuggingState()
    {
    	return (mDebuggingEnabled);
    }
    
	/*
	 * AppPackageName getter.
	 */
    public String getAppPackageName()
    {
		// Null when no init data has been supplied.
		String appPkgName = null;
    	
		if (mInitData != null)
		{
			appPkgName = mInitData.mAppPackageName;
		}
		return (appPkgName);
    }
    
	/*
	 * AutoConfigUpdate getter.
	 */
	public boolean getAutoConfigUpdateEnabled()
	{
		return (mAutoConfigUpdateEnabled);
	}

	/*
	 * Base services management access.
	 */
	@Override
	public BaseServicesMgmt getBaseServicesMgmt()
	{
		return (mBaseServicesMgr);
	}

	/*
	 * Base services management access.
	 */
	public BaseServicesMgr getBaseServicesMgr()
	{
		return (mBaseServicesMgr);
	}

	/*
	 * Configuration update management access.
	 */
	@Override
	public ConfigUpdateMgmt getConfigUpdateMgmt()
	{
		return (mConfigUpdateMgr);
	}

	/*
	 * Configuration update manager access.
	 */
	public ConfigUpdateMgr getConfigUpdateMgr()
	{
		return (mConfigUpdateMgr);
	}

	/*
	 * Credentials getter.
	 */
	public Credentials getCredentials()
	{
		Credentials creds = null;
		
		// Never returns null. A missing handler or a null result gives Credentials built from two
		// empty strings.
		if (mInitData != null && mInitData.mCredentialsEventHandler != null)
		{
			creds = mInitData.mCredentialsEventHandler.onGetCredentials();
		}
		if (creds == null)
		{
			// Return something to avoid searching for the null object elsewhere.
			creds = new Credentials("", "");
		}
		
		return (creds);
	}

	/*
	 * CrowdsourcingEnabled getter.
	 */
    public boolean getCrowdsourcingEnabled()
    {
    	return (mCrowdsourcingEnabled);
    }
    
    /*
     * CustomObject getter.
     */
    public Object getCustomObject()
    {
		Object customObj = null;
    	
		if (mInitData != null)
		{
			customObj = mInitData.mCustomObj;
		}
		return (customObj);
    }
    
	/*
	 * Engine getter.
	 */
	public BWCommonEngine getEngine()
	{
		return (mEngine);
	}
	
	/*
	 * Retrieves most recent multipleSDK state.
	 */
	public boolean getMultipleSDKsState()
	{
		return (mMultipleSDKsEnabled);
	}
    
// Probe manager access
    
	/*
	 * Probe manager access.
	 */
    public ProbeMgr getProbeMgr()
    {
    	return (mProbeMgr);
    }
    
    /*
     * Determines whether or not a signal is from Telnedex, based on telnedex advertised networks and the BSSID.
     */
    public boolean isTelnedexSignal(String advertisedName, String bssid)
    {
        String type = null;
        BWNetworkInterface nw = null;

        // If getNetwork returns null, getProfile throws NullPointerException, which is caught
        // below. An unknown name therefore returns false just as a throwing lookup does.
        try
        {
        	// We'll guess that the API will throw if not found.
        	nw = getEngine().getNetwork(advertisedName);
        	BWProfileInterface profile = nw.getProfile();
        	type = (profile == null) ? null : profile.getServiceType();
            
        	// If the probe cache is negative, it's not ours, plain and simple.
        	if (getProbeMgr().isProbeCacheNegative(advertisedName, bssid) == true)
        	{
            	// A negative cache entry decides the result before any probe or service-type
            	// check.
            	nw = null; // Not our slave
        	}
        	else
        	{
	            /*
	             * If we have a probe, and the probe cache for it is not positive, and if it is
	             * not inflight, it's not ours.
	             */
	            boolean hasProbe = false;
	            try
	            {
	            	hasProbe = nw.hasProbe();
	            }
	            catch (InvalidConfigurationException e) {} // No probe if no profile to get it from
	            
	            // Inflight networks count as Telnedex even without a positive probe cache entry. A
	            // network with no probe passes unless its cache entry is negative.
	            if (hasProbe == true &&
	                    getProbeMgr().isProbeCachePositive(advertisedName, bssid) == false &&
	            		(type == null || type.equals("inflight") == false))
	            {
	            	nw = null; // Not our slave
	            }
        	}
        }
        catch (Exception e)
        {
        	// Any failure in the lookup or the probe checks counts as not a Telnedex signal.
        	nw = null;
        }

        // If the profile is free, assume it's not a Telnedex signal.
        if (nw != null && type != null && type.equals("free") == true)
        {
        	nw = null; // Service type not in our list
        }
        
        // Return indicator
        return (nw != null);
    }
    
    /**
     * Keys must match exactly, and unknown keys are ignored. Numeric values go through
     * Integer.parseInt, which throws NumberFormatException on non-numeric text.
     */
    @Override
    public void propertyCompleted(String key, String value)
    {
        if (key.compareTo("version") == 0)
        {
            mVersion = value;
        }
        else
        if (key.compareTo("bms.state") == 0)
        {
            mBMSEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.networks.state") == 0)
        {
            mFreeNetworksSupported = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.autoconnect.state") == 0)
        {
            mFreeAutoConnectSupported = getEnabledValue(value);
        }
        else
        if (key.compareTo("telnedex.autoconnect.state") == 0)
        {
            mTelnedexAutoConnectSupported = getEnabledValue(value);
        }
        else
        if (key.compareTo("telnedex.known.weight") == 0)
        {
            // "telnedex.known.weight" and "certified.weight" both set this field, as do the other
            // paired weight keys below. Whichever appears later in the file wins.
            mCertifiedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("telnedex.unknown.weight") == 0)
        {
            mCertifiedPWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("free.known.weight") == 0)
        {
            mTrustedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("free.unknown.weight") == 0)
        {
            mUnverifiedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("telnedex.inflight.weight") == 0)
        {
            mInflightWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("telnedex.known.failover") == 0)
        {
            mTelnedexKnownFailover = getEnabledValue(value);
        }
        else
        if (key.compareTo("telnedex.unknown.failover") == 0)
        {
            mTelnedexUnknownFailover = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.known.failover") == 0)
        {
            mFreeKnownFailover = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.unknown.failover") == 0)
        {
            mFreeUnknownFailover = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.unknown.failover") == 0)
        {
        	mFreeUnknownFailover = getEnabledValue(value);
        }
        else
        if (key.compareTo("certified.weight") == 0)
        {
        	mCertifiedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("certifiedp.weight") == 0)
        {
        	mCertifiedPWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("trusted.weight") == 0)
        {
        	mTrustedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("unverified.weight") == 0)
        {
        	mUnverifiedWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("inflight.weight") == 0)
        {
        	mInflightWeight = Integer.parseInt(value);
        }
        else
        if (key.compareTo("certified.failoverlist") == 0)
        {
            defineFailoverList("certified", value);
        }
        else
        if (key.compareTo("certifiedp.failoverlist") == 0)
        {
            defineFailoverList("certifiedp", value);
        }
        else
        if (key.compareTo("trusted.failoverlist") == 0)
        {
            defineFailoverList("trusted", value);
        }
        else
        if (key.compareTo("unverified.failoverlist") == 0)
        {
            defineFailoverList("unverified", value);
        }
        else
        if (key.compareTo("debugging.state") == 0)
        {
            mDebuggingEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("prefer.associated.state") == 0)
        {
            mPreferAssociatedEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("free.disassociate") == 0)
        {
            mFreeDisassociateEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("telnedex.disassociate") == 0)
        {
            mTelnedexDisassociateEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("user.connect.timeout") == 0)
        {
            // Parsed as an int, so values above Integer.MAX_VALUE throw even though the field is a
            // long.
            mUserConnectTimeout = Integer.parseInt(value);
        }
        else
        if (key.compareTo("auto.config.update.state") == 0)
        {
        	mAutoConfigUpdateEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("telnedex.autoprobe.state") == 0)
        {
        	mTelnedexAutoProbeEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("autoconnect.limit.screen.on") == 0)
        {
        	mAutoConnectLimitScreenOn = Integer.parseInt(value);
        }
        else
        if (key.compareTo("autoconnect.limit.screen.off") == 0)
        {
        	mAutoConnectLimitScreenOff = Integer.parseInt(value);
        }
        else
        if (key.compareTo("autoconnect.failure.wait.screen.on") == 0)
        {
        	mAutoConnectFailureWaitScreenOn = Integer.parseInt(value);
        }
        else
        if (key.compareTo("autoconnect.failure.wait.screen.off") == 0)
        {
        	mAutoConnectFailureWaitScreenOff = Integer.parseInt(value);
        }
        if (key.compareTo("autoconnect.failure.limit.screen.on") == 0)
        {
        	mAutoConnectFailureLimitScreenOn = Integer.parseInt(value);
        }
        else
        if (key.compareTo("autoconnect.failure.limit.screen.off") == 0)
        {
        	mAutoConnectFailureLimitScreenOff = Integer.parseInt(value);
        }
        else
        if (key.compareTo("crowdsourcing.state") == 0)
        {
            mCrowdsourcingEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("streak.rating.state") == 0)
        {
            mStreakRatingEnabled = getEnabledValue(value);
        }
        else
        if (key.compareTo("multiplesdks.state") == 0)
        {
            mMultipleSDKsEnabled = getEnabledValue(value);
        }
    }
    
    /*
     * Start the base.
     */
    protected void start()
    {
    	mConfigUpdateMgr.start();
    }
    
	/*
	 * Stop the base.
	 */
	protected void stop() throws 
									EngineShutdownFailedException,
									InterruptedException
	{
    	mConfigUpdateMgr.stop();
    }

	/*
	 * InitData update.
	 */
	public void updateInitData(TelnedexAppLayerInitData initData)
	{
		// The getters read mInitData on every call, so they see the new data at once.
		// bal.properties is not reparsed and the managers are not rebuilt.
		mInitData = initData;
	}
}
