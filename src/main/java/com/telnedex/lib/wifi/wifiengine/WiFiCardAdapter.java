package com.telnedex.lib.wifi.wifiengine;

/**
 * Base of the platform's Wi-Fi adapter (pal WiFiCardAdapterImp), which WiFiEngine drives.
 */
public abstract class WiFiCardAdapter {
	/**
	 * The engine that created the adapter and receives its state changes.
	 */
	protected WiFiEngine mWiFiEngine;
}
