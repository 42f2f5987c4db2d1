package com.telnedex.lib.wifi;

import java.util.Vector;

/**
 * An interface to be implemented by any client who needs to know about certain WiFi
 * events(network connect, network disconnect) etc.  
 */
public interface WiFiEvents {
	
	/**
	 * This is called when a network is connected.
	 */
	public void onNetworkConnected(String SSID, String BSSID);
	
	/**
	 * This is called when a network is disconnected.
	 */
	public void onNetworkDisconnected(String SSID, String BSSID);
		
	/**
	 * This is called when scan results come in
	 */
	public void onNetworksScanned(Vector scannedNetworks);
	
	/**
	 * This is called when a screen state changes(SCREEN_OFF or SCREEN_ON)
	 */
	public void onScreenStateChanged(boolean screenOn);
	
	/**
	 * This is called when wifi is enabled or disabled
	 */
	public void onWiFiEnabled(boolean enabled);

}
