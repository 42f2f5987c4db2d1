package com.telnedex.lib.wifi;

/**
 * This exception is thrown if the current request has timed out
 */
public final class WiFiExceptions$TimeoutException extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$TimeoutException() {
		// Fixed message. toString() yields "WiFiException: Operation timed out".
		super("Operation timed out");
	}
}
