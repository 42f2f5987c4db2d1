/*
 * Adds auto-connect callbacks to NetworkEvents: auto-connect start, network availability with
 * quality, and association changes by SSID and BSSID.
 */
package com.telnedex.bal.wifi.external;

public interface NetworkEventsAuto extends NetworkEvents
{
	public void onAutoConnectStart();
	@Deprecated
	public void onNetworkAvailable(int quality);
	public void onNetworkAvailable(int quality, String networkID);
	public void onNetworkAssociated(String ssid, String bssid);
	public void onNetworkDisassociated(String ssid, String bssid);
}
