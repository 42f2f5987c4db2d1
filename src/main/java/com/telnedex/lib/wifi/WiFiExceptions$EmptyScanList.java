package com.telnedex.lib.wifi;

/**
 * This exception is thrown if scan list is null(never scanned) or
 * scanning has just started or no networks available
 */
public final class WiFiExceptions$EmptyScanList extends WiFiExceptions$WiFiException {

	/**
	 * Create a new exception with default error message
	 */
	public WiFiExceptions$EmptyScanList() {
		// Fixed message covering both a scan never run and an empty result.
		super("Scan was either not started or no networks available");
	}
}
