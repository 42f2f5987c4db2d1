package com.telnedex.lib.wifi;

/**
 *  This exception is thrown if same asynchronous request is sent while the previous request
 *  is still in progress
 */
public final class WiFiExceptions$RequestInProgressException extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$RequestInProgressException() {
		// Fixed message. toString() yields "WiFiException: WiFi Request In Progress".
		super("WiFi Request In Progress");
	}
}
