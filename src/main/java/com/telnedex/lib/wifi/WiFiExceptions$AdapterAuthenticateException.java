package com.telnedex.lib.wifi;

/** 
 * WiFiAdapter authentication exception.
 * Thrown when the adapter could not authenticate with a network.
 */
public final class WiFiExceptions$AdapterAuthenticateException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterAuthenticateException() {
		// Fixed message. toString() yields "WiFiException: Could not Authenticate to network".
		super("Could not Authenticate to network");
	}
}
