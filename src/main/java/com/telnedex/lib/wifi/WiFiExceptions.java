package com.telnedex.lib.wifi;

/** Container for the WiFi exception classes.
 *      
 */
public final class WiFiExceptions {

	/** Prevents direct instantiation of the WiFiExceptions class. <br><br>
	 */
	protected WiFiExceptions() {
		// The class is final, so this protected constructor is reachable only from this package.
		super();
	}
}
