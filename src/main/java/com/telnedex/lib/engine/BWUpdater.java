package com.telnedex.lib.engine;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions;
import com.telnedex.lib.ConfigUpdater.FunctionControls;
import com.telnedex.lib.ConfigUpdater.Scripts;
import com.telnedex.lib.http.HTTPExceptions;
import com.telnedex.lib.interpreter.Interpreter;
import com.telnedex.lib.interpreter.InterpreterExceptions;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;

/**
 * This class serves as an interface to the ConfigUpdater module.
 */
public final class BWUpdater implements BWUpdaterInterface {
	/* --------------------------------------------------------
	 * Variables.
	 * -------------------------------------------------------- */
	private static BWUpdater sInstance = null;
	/**
	 * The logger and the ConfigUpdater are fetched once, when the instance is built; after
	 * shutdown() a new instance fetches them again.
	 */
	private TraceLogger        mLogger = TraceLogger.instance();
	/**
	 * One flag covers both updateConfig() and restoreDefaultConfig(), so neither can start while
	 * the other runs. cancelUpdate() reads it to decide whether there is anything to cancel.
	 */
	private volatile boolean mOperationInProgress = false;
	private ConfigUpdater mConfigUpdater = ConfigUpdater.instance();
	

	/* --------------------------------------------------------
     * Constructor.
     * -------------------------------------------------------- */
    private BWUpdater() throws EngineExceptions.InvalidConfigurationException, IOException {

    }
    
    /**
     * Returns the singleton instance of the class either by creating it or by returning
     * the existing one. 
     * @return a BWUpdater instance.
     */
    public static synchronized BWUpdater instance() {
		// If the constructor throws, sInstance stays null and null is returned. The next call
		// tries to build it again.
		if (sInstance == null) {
			try {
				sInstance = new BWUpdater();
			} catch (EngineExceptions.InvalidConfigurationException e) {

			} catch (IOException e) {

			}
		}
		
		return sInstance;
	}
	
    /**
	 * Shuts down the BWUpdater instance to release the resources.
	 */
	public static void shutdown() {
		// Calling this twice is harmless: the second call finds no instance and does nothing.
		if (sInstance != null) {
			sInstance.shutdownSelf();
			// Clearing the reference makes the next instance() call build a fresh object instead
			// of reusing one whose fields were nulled.
			sInstance = null;
		}
	}
    
    /* --------------------------------------------------------
     * Inherited Methods.
     * -------------------------------------------------------- */
    /**
	 * Cancel an ongoing config update operation.
	 */
	public final void cancelUpdate() {
    	// Cancelling with no update or reset running is a caller error, not a silent no-op.
    	if (!mOperationInProgress) {
			throw new IllegalStateException();
    	}
    	
		mConfigUpdater.cancelUpdate();
	}
    
    /**
     * Returns the mode of the function control
     *
     * @param name The name of function control
     * @return the mode, or null if it could not be read
     */
    public final String functionControl(String name) {
    	String mode = null;
    	try {
    		// If the function controls cannot be read, mode stays null, which is the documented
    		// result.
    		FunctionControls.FunctionControl control = (FunctionControls.FunctionControl)mConfigUpdater.getFunctionControls().get(name);
    		if (control != null) {
    			mode = control.getMode();
    		}
    	} catch (ConfigUpdaterExceptions.ConfigException e) {
    		
    	}
    	return mode;
    }
    
	public final String getConfigVersion() {
		return String.valueOf(mConfigUpdater.getConfigVersion());
	}

	/**
	 * Register a callback for getting notified about events occurring
	 * within ConfigUpdater.
	 * 
     * @param aCallback The notifier to be registered.
	 */
	public final void registerEventCallback(BWUpdaterEvents aCallback) throws EngineExceptions.EventRegisterException {
		// A null callback is refused here rather than handed to the ConfigUpdater. A callback the
		// ConfigUpdater refuses to add gets the same exception.
		if (aCallback == null) {
			throw new EngineExceptions.EventRegisterException();
		} else if (!mConfigUpdater.addNotifier(aCallback)) {
		    throw new EngineExceptions.EventRegisterException();
		}
	}
	
	/**
	 * Used to restore the configuration to factory settings. 
	 */
	public final void restoreDefaultConfig() throws EngineExceptions.DefaultXmlNotFoundException,
	                                                EngineExceptions.InvalidConfigurationException, 
	                                                EngineExceptions.RequestInProgressException {
    	synchronized (this) {
    	if (mOperationInProgress) {
			throw new EngineExceptions.RequestInProgressException("Updater is busy");
		}
    	
    	mLogger.writeInfoTrace("CFG", "restoreDefaultConfig() - Starting reset.");
    	
    	// The flag is set only after the busy check passes and is cleared in finally, so a failed
    	// reset does not leave the updater busy.
    	mOperationInProgress = true;
    	}
		
    	try {
			mConfigUpdater.resetConfiguration();
		} catch (ConfigUpdaterExceptions.DefXmlNotFoundException e) {
			throw new EngineExceptions.DefaultXmlNotFoundException();
		} catch (ConfigUpdaterExceptions.ConfigException | IOException e) {
			throw new EngineExceptions.InvalidConfigurationException();
		} finally {
			mOperationInProgress = false;
			// This is in finally, so "Reset completed" is logged even when the reset threw.
			mLogger.writeInfoTrace("CFG", "restoreDefaultConfig() - Reset completed.");
		}
	}
	
	/**
	 * Shutdown resources used by Engine. 
	 */
	protected final void shutdownSelf() {
	    mConfigUpdater = null;
		mLogger = null;
	}
	
	/**
	 * Unregisters all event callbacks previously registered through 
	 * a call to <code>registerEventCallback()</code> with the supplied 
	 * notify object.
	 * 
     * @param notifyObject The notifier previously used to register an event callback.
	 */
	public final void unRegisterEventCallback(BWUpdaterEvents notifyObject) {
		mConfigUpdater.removeNotifier(notifyObject);
	}
	
	/**
	 * Updates the configuration.
	 * 	 
     * @param aResourceId The updater resource id.
     * @param operationId The operation id.
     * @return false if the update was skipped for time not elapsed or the no-update flag is set.
     *         Otherwise, returns true.
	 */
	public final boolean updateConfig(String aResourceId, String operationId)
	                                  throws EngineExceptions.HTTPDownloadException, 
	                                         EngineExceptions.InvalidConfigurationException,
	                                         EngineExceptions.InvalidCredentialsException,
	                                         EngineExceptions.RequestInProgressException,
	                                         IOException, InterruptedException {
		synchronized (this) {
		if (mOperationInProgress) {
			throw new EngineExceptions.RequestInProgressException("Updater is busy");
		}
		
		mLogger.writeInfoTrace("CFG", "updateConfig() - Starting update.");
		
		// Cleared in the finally below on every exit, including the early false return for time
		// not elapsed.
		mOperationInProgress = true;
		}
		
		// Try to download an updated configuration.
		try {
			// Each failure below sends an update event first and then rethrows: CANCELLED on
			// interrupt, FAILURE on I/O, config or HTTP errors. InvalidRequest, UpdateIgnored and
			// TimeNotElapsed send no event. Java uses the first matching catch, so keep specific
			// types ahead of any type they extend.
			mConfigUpdater.update(aResourceId, operationId);
		} catch (ConfigUpdaterExceptions.InvalidRequestException e) {
			throw new EngineExceptions.InvalidConfigurationException(e.getMessage());
		} catch (ConfigUpdaterExceptions.UpdateIgnoredException e) {
			throw new EngineExceptions.InvalidConfigurationException(e.getMessage());
		} catch (ConfigUpdaterExceptions.TimeNotElapsedException e) {
			// The interval has not passed. This returns false without an event and without
			// touching the default script, the same result as the no-update flag.
			return false;
		} catch (InterruptedException e) {
		    mConfigUpdater.generateUpdateUEREvent(aResourceId, "CANCELLED");		    
			throw e;
        } catch (IOException e) {
            mConfigUpdater.generateUpdateUEREvent(aResourceId, "FAILURE");            
            throw e;
		} catch (ConfigUpdaterExceptions.ConfigException e) {
		    mConfigUpdater.generateUpdateUEREvent(aResourceId, "FAILURE");		    
			throw new EngineExceptions.InvalidConfigurationException();
		} catch (HTTPExceptions.UnauthorizedHTTPException e) {
		    mConfigUpdater.generateUpdateUEREvent(aResourceId, "FAILURE");		    
			throw new EngineExceptions.InvalidCredentialsException();
		} catch (HTTPExceptions.HTTPException e) {
		    mConfigUpdater.generateUpdateUEREvent(aResourceId, "FAILURE");		    
			throw new EngineExceptions.HTTPDownloadException();
		} finally {
			mOperationInProgress = false;
			mLogger.writeInfoTrace("CFG", "updateConfig() - Update completed.");
		}
	    
		// See if theres a NOUP flag set.
		boolean isNOUPSet = mConfigUpdater.isNoUpdateFlagSet();		

		// If not NOUP set, try to set the default script.
		if (!isNOUPSet) {
			Scripts.Script defaultScript = null;
			
			try {
			    // The script stored under "_Default" becomes the interpreter default. If the
			    // script list cannot be read, or has no such entry, setDefaultScript() is not
			    // called.
			    defaultScript = (Scripts.Script)mConfigUpdater.getScripts().get("_Default"); 
			} catch (ConfigUpdaterExceptions.ConfigException e) {
				
			}
			
			if (defaultScript != null) {
				try {
					// A script the interpreter rejects changes neither the return value nor the
					// SUCCESS event sent below.
					Interpreter.instance().setDefaultScript(defaultScript.getScriptData());
				} catch (InterpreterExceptions.InterpreterException e) {
					
				}
			}
		}
		
        // Only a completed update reaches here. It reports UPTODATE when the no-update flag is
        // set, otherwise SUCCESS.
        mConfigUpdater.generateUpdateUEREvent(aResourceId, isNOUPSet ? 
                "UPTODATE" : "SUCCESS");
        
		return !isNOUPSet;
	}
}
