/*
 * Supplies device and network facts on Android by reading system services through the Context held
 * by BWCommonEngine, returning null, zero or default objects when that Context is absent. One
 * lazily created instance is shared through instance() and dropped by shutdown(). Some results
 * outlive the call: the card MAC is cached in the engine, the phone number in shared preferences,
 * and the latest DNS answer in a field. getIsConnectedViaWiFi combines the OS connectivity report
 * with the Wi-Fi engine's own connection state.
 */
package com.telnedex.pal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEnums.ConnectionState;
import com.telnedex.lib.util.DeviceInfo;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;

import java.net.InetAddress;
import java.net.UnknownHostException;

/***********************************************************************************************************************
 * Android implementation of DeviceInfo, providing platform specific data. It also has a lot of functions that may
 * or may not be utilized.
 * 
 **********************************************************************************************************************/
public final class DeviceInfoImp extends DeviceInfo {

    /**
     * Set on the first instance() call and cleared again by shutdown().
     */
    private static DeviceInfoImp sInstance = null;

    /**
     *  Static function that can be called so that we
     * can ensure that only one instance of the DeviceInfo class exists.
     * 
     *  @return A pointer to the device info instance.
     */
    public synchronized static DeviceInfoImp instance() {
        // instance() is synchronized, so two threads making the first call cannot each create an
        // object.
        if (sInstance == null) {
            sInstance = new DeviceInfoImp();
        }
        return sInstance;
    }

    /**
     * Holds the result of the latest ipDNS call and keeps it after the call returns.
     */
    private String[] mRetValue = null;

    /**
	 *  Converts an IP address given as an int to a string.
	 *  
	 *  @param ipAddr
     *            IP address given as an int.
	 *  @return IP address given as a string.
	 */
    private String intToIp(int ipAddr) {
        // The lowest byte becomes the first octet: for example 0x0100A8C0 yields 192.168.0.1.
        return (ipAddr & 0xFF) + "." + ((ipAddr >> 8) & 0xFF) + "." + ((ipAddr >> 16) & 0xFF) + "."
                + ((ipAddr >> 24) & 0xFF);
    }

    /**
	 *  Static function for releasing static resources held by the
	 * device info class so that a new instance can be started.
	 */
    public static void shutdown() {
        // Only drops the static reference, so the next instance() call creates a new object.
        if (sInstance != null) {
            DeviceInfoImp di = sInstance;
            sInstance = null;
        }
    }

    /**
	 * This function does nothing in Android.
	 */
    @Override
	protected final void  shutdownSelf()
    {
    	return;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getAPMAC()
	 */
    @Override
	public final String getAPMAC() {
        // Gives the BSSID of the current Wi-Fi connection; the result stays null when there is no
        // Context or no connection info.
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        String apMac = null;
        if (contextObject != null) {
            final WifiManager wifiManager = (WifiManager) contextObject.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                apMac = wifiInfo.getBSSID();
            }
        }
        return apMac;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getDeviceCardMAC()
	 */
    @Override
	public final String getDeviceCardMAC() {
        final BWCommonEngine commonEngine = BWCommonEngine.instance();
        String cardMac = commonEngine.getDeviceCardMAC();
        // A cached value that is null or four characters or fewer counts as missing; for example,
        // an empty string from the engine triggers a fresh read from WifiInfo.
        if ((cardMac == null) || (cardMac.length() <= 4)) {
            final Context contextObject = (Context) commonEngine.getContextObj();
            if (contextObject == null) {
                cardMac = null;
            } else {
                final WifiManager wifiManager = (WifiManager) contextObject
                        .getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    cardMac = wifiInfo.getMacAddress();
                }
                // Writes the result back so later calls are answered from the engine cache; if
                // WifiInfo was null, the old null or short value is written back unchanged.
                commonEngine.setDeviceCardMAC(cardMac);
            }

        }
        return cardMac;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getDeviceDimensions()
	 */
    @Override
	public final DeviceDimensions getDeviceDimensions() {
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        DeviceDimensions dimensions;
        if (contextObject == null) {
            dimensions = null;
        } else {
            final WindowManager windowManager = (WindowManager) contextObject
                    .getSystemService(Context.WINDOW_SERVICE);
            final Display disp = windowManager.getDefaultDisplay();
            // Width and height are those reported by the default display.
            dimensions = new DeviceDimensions(this, disp.getWidth(), disp.getHeight());
        }

        return dimensions;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getDeviceId()
	 */
    @Override
	public final String getDeviceId() {
        String uid = null;
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        if (contextObject != null) {
            final TelephonyManager telManager = (TelephonyManager) contextObject
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                // Stays null when there is no Context or the telephony service is unavailable.
                uid = telManager.getDeviceId();
            }
        }
        return uid;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getFirmwareVersion()
	 */
    @Override
	public final String getFirmwareVersion() {
        // Returns the Android release string from Build.
        return Build.VERSION.RELEASE;
    }

    /* (non-Javadoc)
     * @see com.telnedex.lib.util.DeviceInfo#getIPDHCPInfo()
     */
    @Override
    public final IPDHCPInfo getIPDHCPInfo() {
    	// Created first so the caller always gets an object; its fields keep their defaults when
    	// there is no Context or no DHCP data.
    	IPDHCPInfo ipdhcpInfo = new IPDHCPInfo(this);
    	
        final Context contextObject = (Context) BWCommonEngine.instance()
                .getContextObj();
        if (contextObject != null) {
            final WifiManager wifiManager = (WifiManager) contextObject
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                // The device address comes from WifiInfo and the rest from DhcpInfo, each int
                // converted by intToIp.
                ipdhcpInfo.mIpAddr = intToIp(wifiInfo.getIpAddress());
                ipdhcpInfo.mDHCPAddr = intToIp(dhcpInfo.serverAddress);
                ipdhcpInfo.mNetMask = intToIp(dhcpInfo.netmask);
                ipdhcpInfo.mGateway = intToIp(dhcpInfo.gateway);
                ipdhcpInfo.mDNS1 = intToIp(dhcpInfo.dns1);
                ipdhcpInfo.mDNS2 = intToIp(dhcpInfo.dns2);
            }
        }
        return ipdhcpInfo;
    }

    /** 
     * Determine if the mobile device is connected via WiFi.
     * 
     * @see com.telnedex.lib.util.DeviceInfo#getIsConnectedViaWiFi()
     */
    @Override
    public final boolean getIsConnectedViaWiFi()
    {
        final TraceLogger logger = TraceLogger.instance();
    	boolean returnValue = false;
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        
        // No context object. No nothing. Return false right away.
        if (contextObject == null)
        {
            logger.writeInfoTrace("DII", "getIsConnectedViaWiFi() - No context object, returning false.");
            returnValue = false;
        }
        else
        {
            // Ask the OS what is going on.
        	final ConnectivityManager connManager = (ConnectivityManager) contextObject.getSystemService(Context.CONNECTIVITY_SERVICE);
        	// The active network may be mobile data, so the type check below is what limits a true
        	// result to Wi-Fi.
        	final NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        	
        	if (mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI)
        	{
        		returnValue = true;
        	}
        	else
        	{
        		returnValue = false;
        	}
            logger.writeInfoTrace("DII", "getIsConnectedViaWiFi() - OS says connected via WiFi = " + returnValue);
        	
        	// The OS doesn't report a WiFi connection. Ask the engine if we are connected.
        	if (!returnValue)
        	{
        		try
        		{
        			final WiFiEngine eng =  BWCommonEngine.instance().getWiFiManager().wiFiEngine();
        			if (eng != null)
        			{
        				final ConnectionState conn = eng.connStatus();
        				// Any engine state from association through connected counts, so a link
        				// that is still authenticating or configuring IP reports true even when
        				// the OS does not call it connected.
        				returnValue = (conn == ConnectionState.CONN_ASSOCIATED ||
        						   	   conn == ConnectionState.CONN_EAP_AUTHENTICATING ||
        						   	   conn == ConnectionState.CONN_EAP_AUTHENTICATED ||
        						   	   conn == ConnectionState.CONN_CONFIGURINGIP ||
        						   	   conn == ConnectionState.CONN_CONNECTED);
        				logger.writeInfoTrace("DII", "getIsConnectedViaWiFi() - Engine says connected via WiFi = " + returnValue);
        			}
        			else
        			{
        				logger.writeInfoTrace("DII", "getIsConnectedViaWiFi() - Engine is null!");
        			}
        		}
                catch (Exception e)
                {
                    // Any exception while reaching the engine is logged here and leaves the result
                    // false.
                    logger.writeErrorTrace(e, "DII", "getIsConnectedViaWiFi() - Exception while getting wifi engine.");
                }
        	}
        	
            logger.writeInfoTrace("DII", "getIsConnectedViaWiFi() - Returning = " + returnValue);
        }
    	return returnValue;
    }

    /* (non-Javadoc)
     * @see com.telnedex.lib.util.DeviceInfo#getMakeAndModel()
     */
    @Override
	public final String getMakeAndModel() {
        // Returns Build.MODEL alone, with no manufacturer added.
        return Build.MODEL;
    }

    /* (non-Javadoc)
     * @see com.telnedex.lib.util.DeviceInfo#getPhoneNumber()
     */
    @Override
	public final String getPhoneNumber() {
        String pnumber = null;

        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        if (contextObject != null) {
            final TelephonyManager telManager = (TelephonyManager) contextObject
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                pnumber = telManager.getLine1Number();
            }
            // Each non-null number is saved here so that a later call can still return it when
            // telephony gives null; commit() writes synchronously.
            SharedPreferences pref = contextObject.getSharedPreferences("com.telnedex.lib.TelnedexLibSettings",
                    Context.MODE_PRIVATE);
            if (pnumber == null) {
                pnumber = pref.getString("phone_number", null);
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("phone_number", pnumber);
                editor.commit();
            }

        }
        return pnumber;
    }

    /* (non-Javadoc)
	 * @see com.telnedex.lib.util.DeviceInfo#getSignalStrength()
	 */
    @Override
	public final int getSignalStrength() {
        int TOTAL_BARS = 40;
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();
        int sigStrength;
        if (contextObject == null) {
            sigStrength = 0;
        } else {
            int numLevels = TOTAL_BARS;
            final WifiManager wifiManager = (WifiManager) contextObject
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int rssi = wifiInfo.getRssi();
                // calculateSignalLevel maps the RSSI to a level from 0 to numLevels - 1, which is
                // then scaled to a percentage: level 30 gives 30 * 100 / 40 = 75.
                int level = WifiManager.calculateSignalLevel(rssi, numLevels);
                sigStrength = (level * (100)) / (numLevels);
            } else {
                // No connection info, so no signal.
                sigStrength = 0;

            }
            // Keeps the reported percentage at no more than 100.
            if (sigStrength > 100) {
                sigStrength = 100;
            }

        }
        return sigStrength;
    }

	@Override
	public final String[] ipDNS(String hostName, boolean needIP, boolean getMultiple) {
		
        try {
        	InetAddress[] inet = null;
        	// getMultiple returns every resolved address; otherwise the one-element array holds
        	// either the address text when needIP is set or the host name.
        	if (getMultiple)
        	{
        		inet = java.net.InetAddress.getAllByName(hostName);
        		mRetValue = new String[inet.length];
        		for (int i=0;i < inet.length;i++)
        		{
        			mRetValue[i] = inet[i].getHostAddress();
        		}
        	}
        	else
        	{
        		mRetValue = new String[1];
        		
        		if (needIP)
        		{
        			InetAddress ip = InetAddress.getByName(hostName);
        			mRetValue[0] = ip.getHostAddress();
        		}
        		else
        		{
        			InetAddress ip2 = InetAddress.getByName(hostName);
        			mRetValue[0] = ip2.getHostName();
        		}
        	}
        }
        catch (UnknownHostException uhe) {
        }
        
        // When getAllByName fails, mRetValue is not reassigned, so the previous result, or null,
        // is returned; when getByName fails, the new one-element array is returned with a null
        // entry.
        return mRetValue;
	}
}
