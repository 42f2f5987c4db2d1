package com.telnedex.lib.wifi;

/**
 * This interface holds all non-configurable settings and constants of the WiFiManager
 */
public interface WiFiSettings {
	
	/**
	 * Constant true, inherited by WiFiManager through this interface.
	 */
	public static final boolean WiFiEnabled =  true ;
	
}
