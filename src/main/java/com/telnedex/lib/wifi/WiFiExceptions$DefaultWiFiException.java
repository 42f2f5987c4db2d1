package com.telnedex.lib.wifi;

/** 
 * Default WiFi exception.
 */
public final class WiFiExceptions$DefaultWiFiException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$DefaultWiFiException() {
		// Fixed message. toString() yields "WiFiException: Default WiFi Exception".
		super("Default WiFi Exception");
	}
}
