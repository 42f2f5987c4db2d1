package com.telnedex.lib.wifi;

/** 
 * Exception thrown when WiFi card fails to receive an IP address  
 *      
 */
public final class WiFiExceptions$AdapterIPException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterIPException() {
		// Fixed message. toString() yields "WiFiException: Could not get IP Address".
		super("Could not get IP Address");
	}
}
