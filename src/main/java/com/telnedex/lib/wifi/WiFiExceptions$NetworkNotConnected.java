package com.telnedex.lib.wifi;

/**
 * This exception is thrown if the requested network SSID
 * is not connected
 */
public final class WiFiExceptions$NetworkNotConnected extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$NetworkNotConnected() {
		// Fixed message. toString() yields "WiFiException: Network SSID not connected".
		super("Network SSID not connected");
	}
}
