package com.telnedex.lib.wifi;

/** 
 * Adapter Initialize Exception
 * 
 * This is thrown when the WiFi card was not initialized properly 
 *      
 */
public final class WiFiExceptions$InitializeException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$InitializeException() {
		// Fixed message. toString() yields "WiFiException: Could not initialize".
		super("Could not initialize");
	}
}
