package com.telnedex.lib.wifi;

import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.util.DeviceInfo;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;

/** Local device operations singleton.
 * 
 */
public final class WiFiManager implements IPCommandsInterface, WiFiSettings  {
	
	/**
	 * Created on the first Instance() call. shutdown() clears it, so the next call builds a new
	 * engine.
	 */
	private static WiFiManager sInstance = null;

	private WiFiEngine mWiFiEngine = null;   
    
    //IP Commands related 
	private Thread mIPThreadHandle = null; 
	/**
	 * Written by WiFiManager.IPOperationThread and reset to null whenever a lookup is created.
	 */
	String[] mIPDNSValues = null;   
    /**
     * Monitor the lookup thread notifies when its result is stored.
     */
    protected final Object mIPObject = new Object();
    /**
     * Set by the current lookup thread, under mIPObject, once its result is stored.
     */
    private boolean mIPDone = false;
    
    // -- MEMBER VARIABLES --	
	final DeviceInfoImp mDeviceInfo;
	
	private static final boolean mWiFiEnabled =  true ; 
    
    // -- CONSTRUCTOR --
	
	private WiFiManager(Object deviceOptions) {		 
		mWiFiEngine = new WiFiEngine(deviceOptions);
		mDeviceInfo = DeviceInfoImp.instance();
	}
	
	
    // -- METHODS --
		
	
	public static WiFiManager Instance() {
		if( sInstance == null ) {
			sInstance = new WiFiManager(null);
		}
		return sInstance;
	}
	
	/**
	 * deviceOptions takes effect only on first creation. Later calls return the existing instance
	 * and ignore it.
	 */
	public static WiFiManager Instance(Object deviceOptions) {
		if( sInstance == null ) {
			sInstance = new WiFiManager(deviceOptions);
		}
		return sInstance;
	}
	
	public static void shutdown() {
		if( sInstance != null ) {
			sInstance.shutdownSelf();
			sInstance = null;
		}
	}
	
	private void shutdownSelf() {
		if (mWiFiEngine != null) {
			mWiFiEngine.shutDown();
			mWiFiEngine = null;
		}
	}	
	
	public final void clearTimevalues() throws WiFiExceptions.WiFiNotSupported {
		if (!mWiFiEnabled)
			throw new WiFiExceptions.WiFiNotSupported();
		// mWiFiEngine is null after shutdownSelf, and these calls then do nothing.
		if(mWiFiEngine != null)
			mWiFiEngine.clearTimevalues();
	}
	
	public final void generateScanListJSONArray(StringBuffer scanArray) throws WiFiExceptions.WiFiNotSupported {
		if (!mWiFiEnabled)
			throw new WiFiExceptions.WiFiNotSupported();
		if(mWiFiEngine != null)
			mWiFiEngine.generateScanListJSONArray(scanArray);		
	}
	
	/**
	 * DNS lookup
	 * 
	 * @param ipOrName
	 * @param multiIP
	 * @param hostname
	 * @param timeout
	 * 
	 * @return dns as string
	 */
	@Override
	public final String[] ipDNS(String ipOrName, boolean multiIP, boolean hostname, int timeout) {
		// The timeout is in seconds. A value of 0 or less becomes 5, and 3 waits 3 × 1000 = 3000
		// ms below.
		if(timeout<=0) // send default timeout value if it was unspecified
			timeout = 5;
		// The constructor takes hostname before multiIP, the reverse of this method's parameter
		// order.
		Runnable target = new WiFiManager.IPOperationThread(this, ipOrName, hostname, multiIP);

		
    	synchronized(mIPObject) {
			mIPDNSValues = null;
			mIPDone = false;
			mIPThreadHandle = new Thread(target);
			mIPThreadHandle.start();
			long deadline = System.currentTimeMillis() + timeout*1000L;
			try {
				// Returns when the lookup thread notifies, or after the timeout.
				long remaining;
				while(!mIPDone && (remaining = deadline - System.currentTimeMillis()) > 0)
					mIPObject.wait(remaining);
			}
			catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
    	
    	// Timed out: the lookup is interrupted, and the result is normally still null.
    	if(mIPThreadHandle.isAlive()) { 
    		// interrupt if the thread is still alive
    		Misc.interruptThread(mIPThreadHandle);
    	}
    	return mIPDNSValues;
	}
	
	/**
	 * Drops the connection
	 * 
	 * @param timeout
	 * @return Connection state
	 * 
	 * @throws WiFiExceptions.AdapterNotConnectedException if not connected
	 */	
	@Override
	public final BWEnums.ConnectionState ipDrop(int timeout)
		throws WiFiExceptions.AdapterNotConnectedException,WiFiExceptions.TimeoutException {
		return mWiFiEngine.ipDrop(timeout);
	}


	/** Returns ip address assigned to client.
	 * 
	 * @return ip address or null
	 */
	@Override
	public final String ipGetAddr() {
		return mDeviceInfo.getIPDHCPInfo().mIpAddr;
	}
	
	/** Returns DHCP server address.
	 * 
	 * @return DHCP server address or null
	 */
	@Override
	public final String ipGetDHCP() {
		return mDeviceInfo.getIPDHCPInfo().mDHCPAddr;
	}
	
	/** Returns DNS server address.
	 * 
	 * @return DNS server address or null
	 */
	@Override
	public final String ipGetDNS() {
		DeviceInfo.IPDHCPInfo dhcpInfo = mDeviceInfo.getIPDHCPInfo();
		// DNS1 is preferred, and DNS2 is used only when DNS1 is null.
		return (dhcpInfo.mDNS1 == null ? dhcpInfo.mDNS2 : dhcpInfo.mDNS1);
		
	}
	
	/** Returns gateway address.
	 * 
	 * @return gateway address or null
	 */
	@Override
	public final String ipGetGateway() {
		return mDeviceInfo.getIPDHCPInfo().mGateway;
	}
	
	/** Returns network mask assigned to client.
	 * 
	 * @return network mask or null
	 */
	@Override
	public final String ipGetMask() {
		return mDeviceInfo.getIPDHCPInfo().mNetMask;
	}
	
	/** Returns IP set mode.
	 *  
	 * @return always null
	 */
	@Override
	public final BWEnums.IPSetMode ipGetType() {	
		return null;
	}
	
	/**
	* Pings the device or network
	* 
	* @param iporName 
	* @param timeout Ping timeout
	* 
	* @return always 0
	*/	
	@Override
	public final int ipPing(String iporName, int timeout) throws WiFiExceptions.WiFiException {
		
		return 0;
	}
	
	/** Sets the IP configuration information for the device.
	* 
	* @param ipType The type of IP address being set on the device.
	* @param ipAddr The IP address to set on the device.
	* @param netMask The net mask to set on the device.
	* @param primaryGateway The primary gateway to set on the device.
	* @param altGateway The alternate gateway to set on the device.
	* @param timeout Optional timeout value.
	* 
	* @return the state of the connection 
	*
	* @throws WiFiExceptions.TimeoutException The timeout interval expired without the connection completing.
	* @throws WiFiExceptions.NotSupportedException The IP address mode is not currently supported.
	*/
	@Override
	public final BWEnums.ConnectionState ipSet(BWEnums.IPSetMode ipType, String ipAddr, String netMask, String primaryGateway, String altGateway, int timeout)
		throws WiFiExceptions.NotSupportedException, WiFiExceptions.TimeoutException, WiFiExceptions.NotAssociatedException {
		return mWiFiEngine.ipSet(ipType, ipAddr, netMask, primaryGateway, altGateway, timeout);
	}
	
	public final WiFiEngine wiFiEngine() throws WiFiExceptions.WiFiNotSupported {
		if (!mWiFiEnabled)
			throw new WiFiExceptions.WiFiNotSupported();
		return mWiFiEngine;
	}

	static class IPOperationThread implements Runnable {
		
			// -- MEMBER VARIABLES --
			final WiFiManager wifiManager;
			private String mHost = null;
			private boolean mMultiIP = false;
			private boolean mHostName = true;
    
			// -- CONSTRUCTOR --

			IPOperationThread(WiFiManager wifiManager, String host, boolean hostName, boolean multi_IP) {
				this.wifiManager = wifiManager;
				// Clears the previous result so a lookup that has not finished returns null, not stale
				// values.
				wifiManager.mIPDNSValues = null;
				mHost = host;
				mHostName = hostName;  // == true signifies that host is hostname
				mMultiIP = multi_IP;   // == true signifies that multiple IPs can be returned
			} 
		
			// -- THREAD OVERRIDES --
		
			@Override
			public void run() {
				// The result is stored before the notify, so the woken caller reads it.
				String[] values = wifiManager.mDeviceInfo.ipDNS(mHost, mHostName, mMultiIP);
			
				// Notify the caller that the lookup is complete
				synchronized (wifiManager.mIPObject) {
					if (wifiManager.mIPThreadHandle == Thread.currentThread()) {
						wifiManager.mIPDNSValues = values;
						wifiManager.mIPDone = true;
					}
					wifiManager.mIPObject.notify();
				}    	
			}
		}
}
