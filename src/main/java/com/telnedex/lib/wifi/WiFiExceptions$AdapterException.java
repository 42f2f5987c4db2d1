package com.telnedex.lib.wifi;

/**
 * Thrown when the WiFi Adapter has not been initialized.
 */
public final class WiFiExceptions$AdapterException extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$AdapterException() {
		// Fixed message, shown by toString() after the "WiFiException: " prefix.
		super("WiFi Card Adapter not initialized");
	}
}
