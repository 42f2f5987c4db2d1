package com.telnedex.lib.wifi;

/**
 * This exception is thrown if we try to associate to a
 * network to which the WiFi card is already connected
 */
public final class WiFiExceptions$AdapterConnectedException extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterConnectedException() {
		// Fixed message. toString() yields "WiFiException: Already connected Exception".
		super("Already connected Exception");
	}
}
