package com.telnedex.lib.wifi;

/** Base WiFi exception class.
 *
 * Defines base class for WiFi exceptions.
 *      
 */
public class WiFiExceptions$WiFiException extends Exception {

	/**
	 * The constructors are package-private, so only classes in this package can create these
	 * exceptions.
	 */
	private static final long serialVersionUID = 1L;

	/** Default constructor.
	 */
	WiFiExceptions$WiFiException() {
		// Initialize base exception class.
		super();
	}

	/** Constructor with an exception message.
	 */
	WiFiExceptions$WiFiException(String s) {
		// Initialize base exception class.
		super(s);
	}

	/** Gets this object as a string.
	 * 
	 * @return This object formatted as a string WiFiException: ..
	 */
	@Override
	public String toString() {
		// The subclass name never appears. With the no-argument constructor this yields
		// "WiFiException: null".
		return "WiFiException: " + getMessage();
	}
}
