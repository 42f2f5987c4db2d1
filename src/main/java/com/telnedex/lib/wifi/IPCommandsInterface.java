package com.telnedex.lib.wifi;

import com.telnedex.lib.engine.BWEnums;

/** Defines the IP commands supported by the device.
 *     
 */
public interface IPCommandsInterface {
			
	/** Initiates a DNS name query/lookup.
	 * 
	 *  Attempts a DNS query.  
	 *  
	 *  Some deferred response commands like DNS, PING and other   
	 *  functions can take a very long time if there is no response.
	 *  
	 * @param hostnameOrIP The host name or IP address to look up.
	 * @param reverseLookup Lookup option flag.
	 * @param returnIP Lookup option flag.
	 * @param timeout Optional timeout value.
	 * @return The lookup results.
	 */
	public abstract String[] ipDNS(String hostnameOrIP, boolean reverseLookup,boolean returnIP, int timeout);
	
	
	/** Drops the IP connection.
	 * 
	 * @param timeout Optional timeout value.
	 * @return the state of the connection after dropping
	 */
	public abstract BWEnums.ConnectionState ipDrop(int timeout) throws WiFiExceptions.AdapterNotConnectedException, WiFiExceptions.TimeoutException;

	
	/** Returns ip address assigned to the device.
	 *  
	 * @return ip address or null
	 */
	public abstract String ipGetAddr();
	
	/** Returns DHCP server address.
	 *  
	 * @return DHCP server address or null
	 */
	public abstract String ipGetDHCP();
	
	/** Returns DNS server address.
	 * 
	 * @return DNS server address or null
	 */
	public abstract String ipGetDNS();
	
	/** Returns gateway address.
	 *  
	 * @return gateway address or null
	 */
	public abstract String ipGetGateway();
	
	/** Returns network mask assigned to the device.
	 * 
	 * @return network mask or null
	 */
	public abstract String ipGetMask();
	
	/** Returns the IP set mode.
	 *  
	 * @return IPSetMode defined in <code>com.telnedex.lib.engine.BWEnums.IPSetMode</code>
	 */
	public abstract BWEnums.IPSetMode ipGetType();	
	

	/** Test connectivity to another device.
	 * 
	 * @param hostnameOrIP The host name or IP address to ping.
	 * @param timeout Optional timeout value.
	 * @return On success, a nonzero value, otherwise zero.
	 */
	public abstract int ipPing(String hostnameOrIP, int timeout) throws WiFiExceptions.WiFiException;
	
	
	/** Sets the IP information for the device.
	 * 
	 * @param ipGetType The type of IP address being set on the device.
	 * @param ipAddr The IP address to set on the device.
	 * @param netMask The net mask to set on the device.
	 * @param primaryGateway The primary gateway to set on the device.
	 * @param altGateway The alternate gateway to set on the device.
	 * @param timeout Optional timeout value.
	 * @throws WiFiExceptions.TimeoutException The timeout interval expired without the connection completing.
	 * @throws WiFiExceptions.NotSupportedException The IP address mode is not currently supported.
	 * @return The new connection state of the device.
	 */
	public abstract BWEnums.ConnectionState ipSet(BWEnums.IPSetMode ipGetType, String ipAddr, String netMask, String primaryGateway, String altGateway, int timeout) 
		throws WiFiExceptions.NotSupportedException, WiFiExceptions.TimeoutException, WiFiExceptions.NotAssociatedException;
	
}
