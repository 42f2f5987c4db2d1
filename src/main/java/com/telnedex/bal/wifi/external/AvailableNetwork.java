/*
 * Read-only view of one scanned network: its identifiers and a quality value.
 */
package com.telnedex.bal.wifi.external;

public interface AvailableNetwork
{
	public String      getBSSID();
	public int         getNetworkQuality();
	public String      getSSID();
}
