package com.telnedex.lib.engine;

import java.io.IOException;

/**
 * This class serves as an interface to the ConfigUpdater module.
 */
public interface BWUpdaterInterface {
	
    /**
	 * Cancel an ongoing config update operation.
	 */
	public void cancelUpdate();

    /**
     * Returns the mode of the function control
     *
     * @param name The name of function control
     * @return the mode, or null if it could not be read
     */	
    public String functionControl(String name);
	
	/**
	 * Register a callback for getting notified about events occurring
	 * within ConfigUpdater.
	 * 
     * @param aCallback The notifier to be registered.
	 */
	public void registerEventCallback(BWUpdaterEvents aCallback) throws EngineExceptions.EventRegisterException;
	
	/**
	 * Used to restore the configuration to factory settings. 
	 */
	public void restoreDefaultConfig() throws EngineExceptions.DefaultXmlNotFoundException,
	                                                EngineExceptions.InvalidConfigurationException, 
	                                                EngineExceptions.RequestInProgressException;
	
	/**
	 * Unregisters all event callbacks previously registered through 
	 * a call to <code>registerEventCallback()</code> with the supplied 
	 * notify object.
	 * 
     * @param notifyObject The notifier previously used to register an event callback.
	 */
	public void unRegisterEventCallback(BWUpdaterEvents notifyObject);

	/**
	 * Updates the configuration.
	 * 	 
     * @param aResourceId The updater resource id.
     * @param operationId The operation id.
     * @return false if the update was skipped or the no-update flag is set. Otherwise, returns true.
	 */
	public boolean updateConfig(String aResourceId, String operationId)
            throws EngineExceptions.HTTPDownloadException, EngineExceptions.InvalidConfigurationException,
            EngineExceptions.InvalidCredentialsException, EngineExceptions.RequestInProgressException,
            IOException, InterruptedException;
}
