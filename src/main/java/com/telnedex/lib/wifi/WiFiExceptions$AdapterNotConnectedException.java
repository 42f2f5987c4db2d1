package com.telnedex.lib.wifi;

/** 
 * WiFiAdapter NotConnectedException.
 *
 * This occurs if the wifi card is asked to perform an action
 * on a network but is not connected  
 *      
 */
public final class WiFiExceptions$AdapterNotConnectedException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterNotConnectedException() {
		// Fixed message. toString() yields "WiFiException: WiFi Adapter not connected".
		super("WiFi Adapter not connected");
	}
}
