package com.telnedex.lib.wifi;

/** 
 * WiFiAdapter association exception.
 * Thrown when the adapter could not associate with a network.
 */
public final class WiFiExceptions$AdapterAssociateException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterAssociateException() {
		// Fixed message. toString() yields "WiFiException: Could not associate to network".
		super("Could not associate to network");
	}
}
