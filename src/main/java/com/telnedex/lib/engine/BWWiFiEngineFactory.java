package com.telnedex.lib.engine;

import java.io.IOException;

/**
 * Holds its own reference to the engine alongside BWWiFiEngine's. Shutting down through this class
 * clears both; calling BWWiFiEngine.shutdown() directly leaves this one set.
 */
public final class BWWiFiEngineFactory {
	private static BWWiFiEngine sInstance = null;
	
	/* --------------------------------------------------------
	 * Public Methods.
	 * -------------------------------------------------------- */
	/**
	 * Returns the singleton instance of the class either by creating it (if it does not
	 * exist) or by returning the existing one. 
	 *
	 * @return a BWWiFiEngineInterface instance.
	 */
	public static synchronized BWWiFiEngineInterface createInstance(EngineTypes.InitData aInitData) 
												throws EngineExceptions.DefaultXmlNotFoundException, IOException,
												EngineExceptions.InvalidConfigurationException
	{
		if (sInstance == null) {
			// Only the first call's init data is used; later calls return the cached engine and
			// ignore their argument.
			sInstance = BWWiFiEngine.createInstance(aInitData);
		}
		return sInstance;
	}
	
	
	/**
	 * Returns a singleton instance of the class if it has already been created.
	 * If not, null is returned.
	 * 
	 * @return BWWiFiEngineInterface instance.
	 */
	public static BWWiFiEngineInterface getInstance() {
	    return sInstance;
	}

	
	/**
     * Shuts down the engine to release the resources.
     */
    public static synchronized void shutdown() throws EngineExceptions.InvalidRequestException {
        if (sInstance == null) {
            throw new EngineExceptions.InvalidRequestException();
        }
        
        // If the engine shutdown throws, sInstance is not cleared.
        BWWiFiEngine.shutdown();
    	sInstance = null;
    }
}
