package com.telnedex.lib.wifi;

/** 
 * A connection was requested on a network or AP
 * to which the WiFi adapter is not associated.
 */
public final class WiFiExceptions$NotAssociatedException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$NotAssociatedException() {
		// Fixed message. toString() yields "WiFiException: Network not associated".
		super("Network not associated");
	}
}
