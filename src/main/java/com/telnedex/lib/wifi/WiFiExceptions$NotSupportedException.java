package com.telnedex.lib.wifi;

/** Thrown when a mode or operation is not supported  
 *      
 */
public final class WiFiExceptions$NotSupportedException extends WiFiExceptions$WiFiException {

	/** Create a new exception with default error message
	 */
	public WiFiExceptions$NotSupportedException() {
		// Fixed message. toString() yields "WiFiException: Mode not supported".
		super("Mode not supported");
	}
}
