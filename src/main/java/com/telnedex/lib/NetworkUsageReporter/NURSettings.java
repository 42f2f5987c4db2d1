/*
 * Declares one compile-time boolean constant, always true, that implementing classes inherit.
 */
package com.telnedex.lib.NetworkUsageReporter;

public interface NURSettings {
	public static final boolean NUREnabled = true;
}
