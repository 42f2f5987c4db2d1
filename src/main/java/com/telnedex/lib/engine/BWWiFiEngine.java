package com.telnedex.lib.engine;

import com.telnedex.lib.wifi.WiFiEvents;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.pal.util.BWLockImp;
import com.telnedex.pal.util.DeviceInfoImp;

import java.io.IOException;
import java.util.Vector;

/**
 * sInstance, mNUR, mConfigUpdater, mConnectingBSSID and mWiFiManager are not declared here; they
 * come from BWCommonEngine.
 */
public class BWWiFiEngine extends BWCommonEngine implements BWWiFiEngineInterface {
    
    /* --------------------------------------------------------
     * Variables.
     * -------------------------------------------------------- */
    public static BWLockImp mStartStopLock = new BWLockImp();
    /**
     * True until createInstance() runs, and set back to true by shutdown(). Both writes happen
     * under mStartStopLock.
     */
    public static boolean mShutdown = true;
    private volatile boolean mOperationInProgress = false;
    private final Object mOperationLock = new Object();
    private WiFiEngine mWiFiEngine = null;
    
    /**
     * Constructor
     */
    protected BWWiFiEngine(EngineTypes.InitData aInitData) {
        super(aInitData);
    }
    
    /* --------------------------------------------------------
     * Public Methods.
     * -------------------------------------------------------- */
    /**
     * Returns the singleton instance of the class either by creating it or by returning
     * the existing one. This is the first interface that should be invoked, as it is used
     * for instantiating the Engine instance.
     *
     * @return a BWWiFiEngine instance.
     */
    public static synchronized BWWiFiEngine createInstance(EngineTypes.InitData aInitData) throws EngineExceptions.DefaultXmlNotFoundException, IOException,
            EngineExceptions.InvalidConfigurationException {
        // Lock here
        mStartStopLock.lock();

        // The lock pairs creation with shutdown(), which is not synchronized and relies on this
        // lock alone.
        try {
            if (sInstance == null) {
                sInstance = new BWWiFiEngine(aInitData);
                // initialize() runs only when a new instance is built, never on later calls that
                // return the existing one.
                boolean initialized = false;
                try {
                    sInstance.initialize();
                    initialized = true;
                } finally {
                    if (!initialized) {
                        sInstance.shutdownSelf();
                        sInstance = null;
                    }
                }
            }

            // Cleared even when the instance already existed, so calling createInstance() again
            // reopens the engine after a shutdown flag was set.
            mShutdown = false;
        } finally {
            // Unlock here
            mStartStopLock.unlock();
        }

        // sInstance is typed in the parent class, hence the cast.
        return (BWWiFiEngine)sInstance;
    }
	
	/**
	 * Returns a singleton instance of the class if it has already been created.
	 * If not, null is returned.
	 *  
	 * @return BWWiFiEngine instance.
	 */
	public static BWWiFiEngine getInstance() {
	    // Not synchronized. Returns null before createInstance() and after shutdown().
	    return (BWWiFiEngine)sInstance;	        
	}
	
	/**
     * Shuts down the engine to release the resources.
     */
    public static void shutdown() throws EngineExceptions.InvalidRequestException {
        // Lock here
        mStartStopLock.lock();
        // Set before the instance check, so the flag reads true even when shutdown() then throws
        // for a missing instance.
        mShutdown = true;

        try {
            if (sInstance == null) {
                // Shutting down an engine that was never created, or was already shut down, is a
                // caller error.
                throw new EngineExceptions.InvalidRequestException();
            }
            
            sInstance.shutdownSelf();
            
        	sInstance = null;
        } finally {
            // Unlock here
            mStartStopLock.unlock();
        }
    }

	/* --------------------------------------------------------
     * Methods already documented in parent.
     * -------------------------------------------------------- */
	
    /**
     * Associates to a network and records the association result.
     */
    public void associateToNetwork(String ssid, String wlanSecurity, BWEnums.AssocMode mode, String username, String password) throws EngineExceptions.RequestInProgressException,
                                                              EngineExceptions.TimeoutException,
                                                              WiFiExceptions.AdapterAssociateException,
                                                              InterruptedException {
        // Allow only a single request at a time
        // Busy callers get an exception; requests are never queued.
        beginOperation();
        try {
            // An association record is written for every outcome except an interrupt: false on
            // timeout or adapter error, true on success. Keep the timeout catch ahead of the
            // general WiFi catch so it maps to the engine TimeoutException.
            mWiFiEngine.connectToNetwork(ssid, wlanSecurity, mode, username, password);
        } catch (WiFiExceptions.TimeoutException e) {
            mNUR.generateAssociationEventRecord(username,
                    ssid, mConfigUpdater.getConfigVersion(), mConnectingBSSID, DeviceInfoImp.instance().getSignalStrength(),
                    mWiFiEngine.assocTime(), mWiFiEngine.ipResolveTime(), false);
            throw new EngineExceptions.TimeoutException();
        } catch (WiFiExceptions.WiFiException e) {
            mNUR.generateAssociationEventRecord(username,
                    ssid, mConfigUpdater.getConfigVersion(), mConnectingBSSID, DeviceInfoImp.instance().getSignalStrength(),
                    mWiFiEngine.assocTime(), mWiFiEngine.ipResolveTime(), false);
            throw new WiFiExceptions.AdapterAssociateException();
        } finally {
            mOperationInProgress = false;
        }

        // The success record is written after finally has cleared the busy flag.
        mNUR.generateAssociationEventRecord(username,
                ssid, mConfigUpdater.getConfigVersion(), mConnectingBSSID, DeviceInfoImp.instance().getSignalStrength(),
                mWiFiEngine.assocTime(), mWiFiEngine.ipResolveTime(), true);
    }
    
    /**
     * @see com.telnedex.lib.engine.BWWiFiEngineInterface#connect(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public int connect(String aSSID, String wlanSecurity, String aTokenName, String aPassword) throws EngineExceptions.CaptchaRequiredException,
                                                                                               EngineExceptions.InvalidConfigurationException,
                                                                                               EngineExceptions.NetworkNotFoundException,
                                                                                               EngineExceptions.RadiusRejectException,
                                                                                               EngineExceptions.RequestInProgressException,
                                                                                               EngineExceptions.ScriptFatalException,
                                                                                               EngineExceptions.TimeoutException,
                                                                                               EngineExceptions.UserInputRequiredException,
                                                                                               InterruptedException {
        // Make sure username and password are not null
        if(aTokenName == null || aPassword == null) {
            // Null credentials are rejected before the busy check, so the flag is never set for
            // them.
            throw new IllegalArgumentException();
        }
        
        // Allow only a single request at a time
        beginOperation();
        try {
            // The returned KVPost action value is what continueCaptchaConnect() expects as its
            // first argument when a CAPTCHA interrupts this call.
            return executeConnectScript(aSSID, wlanSecurity, aTokenName, aPassword, false);
        } finally {
            mOperationInProgress = false;
        }

    }
    
    
    /**
     * @see com.telnedex.lib.engine.BWWiFiEngineInterface#continueCaptchaConnect(int, java.lang.String)
     */
    public void continueCaptchaConnect(int aKVPostAction, String aCaptchaText) throws EngineExceptions.InvalidConfigurationException,
                                                                                   EngineExceptions.RadiusRejectException,
                                                                                   EngineExceptions.RequestInProgressException,
                                                                                   EngineExceptions.ScriptFatalException,
                                                                                   EngineExceptions.TimeoutException,
                                                                                   InterruptedException {
    	
        // Allow only a single request at a time
        beginOperation();
        try {
        	continueCaptchaExecuteScript(aKVPostAction, aCaptchaText);
        } finally {
            mOperationInProgress = false;
        }
    }
    
    
    /**
     * @see com.telnedex.lib.engine.BWWiFiEngineInterface#probe(java.lang.String, java.lang.String)
     */
    public boolean probe(String aSSID, String wlanSecurity) throws EngineExceptions.InvalidConfigurationException,
                                                       EngineExceptions.NetworkNotFoundException,
                                                       EngineExceptions.ProbeInconclusiveException,
                                                       EngineExceptions.ProbeInconclusiveNegativeException,
                                                       EngineExceptions.RequestInProgressException,
                                                       EngineExceptions.ScriptFatalException,
                                                       InterruptedException {
        // Unlike connect() and disconnect(), this neither checks nor sets the busy flag itself.
        return executeProbeScript(aSSID, wlanSecurity);
    }
    
    
	/**
	 * @see com.telnedex.lib.engine.BWWiFiEngineInterface#registerWiFiEventsCallback(com.telnedex.lib.wifi.WiFiEvents)
	 */
	public void registerWiFiEventsCallback(WiFiEvents aCallback) {
		mWiFiEngine.registerWiFiEventCallback(aCallback);
	}
	
	
	/**
	 * @see com.telnedex.lib.engine.BWWiFiEngineInterface#scan()
	 */
	public synchronized Vector scan() throws EngineExceptions.TimeoutException {
		Vector probeResultVector = null;
		try {
			// Returns null, not an empty Vector, when the adapter reports an error or the wait is
			// interrupted. Only a timeout reaches the caller as an exception.
			probeResultVector = mWiFiEngine.scan();
        } catch (WiFiExceptions.TimeoutException e) {
            throw new EngineExceptions.TimeoutException();
        } catch (WiFiExceptions.WiFiException e) {
        } catch (InterruptedException e) {
        }

        return probeResultVector;
	}

	
    /**
     * @see com.telnedex.lib.engine.BWWiFiEngineInterface#disconnect(java.lang.String)
     */
    public void disconnect(String aSSID) throws EngineExceptions.InvalidConfigurationException, 
                                                EngineExceptions.NetworkNotConnectedException, 
                                                EngineExceptions.NetworkNotFoundException,
                                                EngineExceptions.RequestInProgressException,
                                                EngineExceptions.ScriptFatalException,
                                                InterruptedException {

        // Allow only a single request at a time
        beginOperation();

        try {
            // Whatever executeDisconnectScript() throws passes through unchanged; finally only
            // clears the flag.
            executeDisconnectScript(aSSID, false);
        } finally {
            mOperationInProgress = false;
        }

    }
    
    
    /**
     * Disassociates from the given network.
     */
    public void disAssociateFromNetwork(String aSSID) {
        // The busy exception, the engine TimeoutException and AdapterNotConnectedException are
        // checked but undeclared. The outer catch passes them on through sneakyThrow(). Any other
        // WiFi error is dropped and the method returns normally.
        try {
            // Allow only a single request at a time
            beginOperation();

            try {
            	mWiFiEngine.disConnectFromNetwork(aSSID);
            } catch (WiFiExceptions.TimeoutException e) {
                throw new EngineExceptions.TimeoutException();
            } catch (WiFiExceptions.AdapterNotConnectedException e) {
                throw e;
            } catch (WiFiExceptions.WiFiException e) {
            } finally {
                mOperationInProgress = false;
            }
        } catch (Throwable thrown) {
            // The checked exceptions above are not declared, so pass them on unchanged
            throw sneakyThrow(thrown);
        }
    }
    
    
    /**
     * @see com.telnedex.lib.engine.BWWiFiEngineInterface#startScan()
     */
    public synchronized void startScan() {
        // Synchronized like scan(), so a scan start and a blocking scan never run at the same time
        // on this object.
        mWiFiEngine.startScan();
    }


    /* --------------------------------------------------------
     * Private Methods.
     * -------------------------------------------------------- */
    protected void initialize() throws EngineExceptions.DefaultXmlNotFoundException, IOException,
            EngineExceptions.InvalidConfigurationException {
    	// The parent must initialize first, because mWiFiManager is used right after.
    	super.initialize();
        try {
            // If the WiFi engine cannot be obtained, initialization fails with an IOException.
            mWiFiEngine = mWiFiManager.wiFiEngine();
        } catch (WiFiExceptions.WiFiException e) {
            throw new IOException("WiFi engine unavailable", e);
        }
    }
    
	
    /**
     * Returns the wlan radio state.
     * 
     * @return WLAN radio status, true is On false is Off
     */
    public boolean isWiFiRadioEnabled() {
    	return mWiFiEngine.isWiFiRadioEnabled();
    }
    
    
	/**
	 * Unregisters all event callbacks previously registered through 
	 * a call to <code>registerWiFiEventsCallback()</code> with the supplied 
	 * notify object.
	 * 
	 * @param aNotifyObject WiFiEvents object.  
	 */
	public void unRegisterWiFiEventsCallback(Object aNotifyObject) {
		mWiFiEngine.unRegisterWiFiEventCallback(aNotifyObject);
	}
    
	
    /**
     * Set the wlan radio state.
     *
     * @param aEnabled Enabled state.
     * @return WLAN radio status, true is Success false is Error
     */
    public boolean setWiFiRadioEnabled(boolean aEnabled) {
    	return mWiFiEngine.setWiFiRadioEnabled(aEnabled);
    }
	
    
    public String getAssociatedSSID()
    {
    	// Returns null when no WiFi engine was obtained during initialize().
    	return (mWiFiEngine != null) ? mWiFiEngine.wifiGetAssociatedSSID() : null;
    }
    
    
    public String getAssociatedBSSID()
    {
    	return (mWiFiEngine != null) ? mWiFiEngine.wifiGetAssociatedBSSID() : null;
    }


    private void beginOperation() throws EngineExceptions.RequestInProgressException {
        synchronized (mOperationLock) {
            if (mOperationInProgress) {
                throw new EngineExceptions.RequestInProgressException();
            }
            mOperationInProgress = true;
        }
    }


    /**
     * The cast to T is unchecked and erased, so a checked exception is rethrown without a throws
     * clause. Declaring RuntimeException as the return type lets callers write "throw
     * sneakyThrow(x)", so the compiler treats the call as ending the block.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
