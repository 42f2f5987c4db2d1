package com.telnedex.lib.wifi;

/** 
 * This exception is thrown when a request is sent to the adapter 
 * while its radio is turned off.  
 * 
 */
public final class WiFiExceptions$RadioOffException extends WiFiExceptions$WiFiException {
	
	/** Create a new exception with default error message
	 */
	public WiFiExceptions$RadioOffException() {
		// Fixed message. toString() yields "WiFiException: WiFi Radio is turned Off".
		super("WiFi Radio is turned Off");
	}
}
