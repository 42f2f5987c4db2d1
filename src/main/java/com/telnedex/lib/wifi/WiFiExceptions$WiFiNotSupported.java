package com.telnedex.lib.wifi;

/**
 * This exception is thrown if WiFi Support is not enabled in the device
 */

public final class WiFiExceptions$WiFiNotSupported extends WiFiExceptions$WiFiException {
	
	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$WiFiNotSupported() {
		// Fixed message. toString() yields "WiFiException: WiFi support not enabled".
		super("WiFi support not enabled");
	}

}
