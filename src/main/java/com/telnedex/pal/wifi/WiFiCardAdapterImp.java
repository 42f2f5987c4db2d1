/*
 * Bridges the engine's abstract WiFi adapter to Android's WifiManager. It turns connection
 * requests into WifiConfiguration entries, then adds, enables, disables and removes them, and it
 * turns platform scan results and capability strings into the engine's scan response objects.
 * Blocking calls such as scan() and configureIP() start a platform operation and then wait() on
 * the adapter's monitor; the broadcast receiver calls abort() to notify() them once the engine's
 * adapter state and the broadcast show that the operation is done. init() must follow
 * setContext(), because it reads the context to get the WifiManager and starts the events thread
 * that registers both receivers; shutdown() quits that thread's looper, which unregisters them.
 * Connection details live in shared fields (current config, request, network id, scan list) that
 * both the caller's thread and the receivers read and write.
 */
package com.telnedex.pal.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.telnedex.lib.ConfigUpdater.AbstractProfile;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.wifiengine.WiFiCardAdapter;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes;

import com.telnedex.pal.util.Misc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.net.NetworkInfo;

/**
 * Connecting expects a fixed order: authenticate() builds mWifiConfig and stores the request,
 * associate() adds it (or wpaAuthenticate() does, for WPA or WPA2 EAP requests), and configureIP()
 * then enables mNetworkId and waits for the connected broadcast.
 */
public class WiFiCardAdapterImp extends WiFiCardAdapter
{
	
	/**
	 * Both flags start false and are kept current by GenericReceiver from screen and power
	 * broadcasts.
	 */
	public boolean isScreenLocked() { return mScreenLocked; }
	public boolean isPowerConnected() { return mPowerConnected; }
	
	
	/**
	 * Create a network configuration in WifiManager for this network.
	 * This method is called when the network connection is notified to
	 * us through the broadcast.
	 * 
	 */
	final boolean addNetworkToWifiManager(String bssidStr){
		
		
		// Despite the name, nothing is added to WifiManager here. mWifiConfig is only prepared
		// from the current request's auth type, and the loop below copies the platform's CURRENT
		// network into mNetworkId and mWiFiConnReq, so that later disAssociate() and dropIP()
		// calls act on it.
		if (mWifiConfig == null)
			mWifiConfig = new WifiConfiguration();
		
		/* Add profile or modify */
		if(mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_OPEN){
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		} else if (mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_WEP) {
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			// The WEP keys come from setWepKeys(); when none are stored, keyLen is 0 and no key
			// slot is written.
			int keyLen  = ( (mWEPKeys==null)? 0 :  mWEPKeys.length );
			for (int ii = 0; ii < keyLen; ii++ ) {
				mWifiConfig.wepKeys[ii] = mWEPKeys[ii];
			}
		}
		else if (mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_UNKNOWN) {
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		}
		
		// KeyMgmt.NONE is set whatever the auth type; the loop below reads the real auth type from
		// the platform's own configuration instead.
		mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		mWifiConfig.status = WifiConfiguration.Status.ENABLED;		
		mWifiConfig.priority = 1;
		
		 List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();
		 
		 boolean retval = false;
			 
		 int numNets = wifiConfigList.size();
		 // An empty list returns false without touching mNetworkId or the request.
		 if (numNets != 0 ) {
			  mLogger.writeInfoTrace("WIF", "Adding network to connected state");
			  for ( int i = 0; i < numNets; i++) {
				  WifiConfiguration returnedNet = wifiConfigList.get(i);
				  // Only the first configuration whose status is CURRENT is used, and its network
				  // id becomes the tracked mNetworkId.
				  if (returnedNet.status == WifiConfiguration.Status.CURRENT) {
					  String currSSID = returnedNet.SSID;
					  // Fall back to the connection info when the configuration has no SSID
					  if (currSSID == null) {
						  WifiInfo currentNetwork = mWifiManager.getConnectionInfo();
						  
						  assert currentNetwork != null: "addNetworkToWifiManager(): WifiInfo is null!";
						  currSSID = currentNetwork.getSSID();
						  assert currSSID != null: "addNetworkToWifiManager(): currSSID is null!";
						  // In this fallback, the BSSID passed in from the broadcast is replaced
						  // by the one in the connection info.
						  bssidStr = currentNetwork.getBSSID();
					  }
					  mWiFiConnReq.mBSSID = bssidStr;
					  mNetworkId = returnedNet.networkId;
						  
						  // A quoted SSID, such as Lobby in double quotes (seven characters), has
						  // its first and last characters dropped, which gives Lobby; an unquoted
						  // SSID is stored as is.
						  if (currSSID.charAt(0) == '\"' && currSSID.charAt(currSSID.length()-1)== '\"') {
								  String tmp;
							 
							      tmp = currSSID.substring(1, currSSID.length()-1 );
							      mWiFiConnReq.mSSID = tmp;
						  } else {
							  mWiFiConnReq.mSSID = currSSID;
						  }
						  
						  //filter for auth
						 
						  boolean isPSK =  returnedNet.allowedKeyManagement.get(
								     WifiConfiguration.KeyMgmt.WPA_PSK);
						 boolean isEAP= returnedNet.allowedKeyManagement.get(
								  WifiConfiguration.KeyMgmt.WPA_EAP);
						 // RSN only counts together with PSK or EAP key management; for example,
						 // WPA_PSK with RSN allowed gives MODE_WPA2_PSK, and without RSN it gives
						 // MODE_WPA_PSK.
						 boolean isWPA2 =  (isPSK || isEAP) && returnedNet.allowedProtocols.get(
							     WifiConfiguration.Protocol.RSN);
						 
						 // The checks run in this order: PSK, then EAP, each split into WPA2 or
						 // WPA variants. Otherwise a SHARED auth algorithm means MODE_WEP, and
						 // anything else is MODE_OPEN.
						 if (isPSK){
							 if (isWPA2)
								 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WPA2_PSK;
							 else
								 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WPA_PSK;
						 }else if (isEAP) {
							 if (isWPA2)
								 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WPA2_EAP;
							 else
								 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WPA_EAP;
							 
						 } else if (isWPA2) 
							 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WPA2;
						 else if (returnedNet.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED) == true)
							 mWiFiConnReq.mAuthType = BWEnums.AssocMode.MODE_WEP;
						 else 
							 mWiFiConnReq.mAuthType =BWEnums.AssocMode.MODE_OPEN;
						  
					  retval = true;
					  break;
				  } 
			  }
		 } else
			 return false;
		 
		 return retval;
		
	}

	/**
	 * Fills the caller's vector from mScanList, which the receiver sets from
	 * WifiManager.getScanResults(). If either is null, the vector is left unchanged.
	 */
	final synchronized void processScanResults(Vector results) {
		
		if ((mScanList == null) || (results == null))
			return;
		
				
		// The vector is cleared first, so it ends with exactly one entry per platform scan result;
		// in the IDLE path this vector is the engine's own list, which is handed back to it
		// afterwards.
		results.clear();
		int lim  = mScanList.size();
		for ( int ii = 0; ii < lim; ii++) {
			
			ScanResult scanObj = mScanList.get(ii);
			WiFiObjectTypes.WiFiScanResp  resp = mWiFiEngine.mWiFiObjTypes.new WiFiScanResp();
			resp.mSSID = scanObj.SSID;
			resp.mBSSID = scanObj.BSSID;
			resp.mRSSI = scanObj.level;
			try {
			// If this call throws, mSignalLevel keeps whatever value the new response object
			// started with, and only a log line records it.
			resp.mSignalLevel = WifiManager.calculateSignalLevel(scanObj.level, 101); // percent, 0 to 100
			} catch (Exception ce){
				mLogger.writeInfoTrace("WIF", "calculateSignalLevel exception, ce = " + ce.getMessage());
				
			}
			// The clamp keeps the percentage at no more than 100.
			resp.mSignalLevel = ( resp.mSignalLevel > 100)? 100:resp.mSignalLevel; 
			resp.mDataRate = scanObj.frequency;
			
			setCapabilities(resp, scanObj.capabilities);
										
			// Every result is marked as infrastructure; this loop does not tell ad-hoc entries
			// apart.
			resp.mInfrastructure = true;
			results.add(resp);
		}
		
	}
	
	/* Helper function to parse the capabilities string obtained from driver */
	private synchronized void setCapabilities(WiFiObjectTypes.WiFiScanResp resp, String str) {
		// Parses only the first bracketed group of the capabilities string, splitting it on '-'
		// and ']' into at most three tokens: auth, key management and cipher. For
		// "[WPA2-PSK-CCMP][ESS]", the scan starts past the '[', "WPA2" gives MODE_WPA2, "PSK"
		// refines it to MODE_WPA2_PSK, and "CCMP" ends at ']', sets TYPE_CCMP and stops the loop.
		final int STATE_IDLE = 0;
		final int STATE_AUTH_GOT = 1;
		final int STATE_KEYMGMT_GOT = 2;
		final int STATE_ENCRYPT_GOT = 3;
		// Starting at STATE_AUTH_GOT makes the first token the auth type, and each delimiter
		// advances the state by one.
		int state = STATE_AUTH_GOT;
		StringBuffer tokenBuffer = new StringBuffer(6);
		int strLen = ( (str==null)? 0 : str.length() );
		// A null or empty string means there are no security flags, so the network is reported as
		// open.
		if ((str == null) || (strLen==0)) {
			resp.mAuthType = BWEnums.AssocMode.MODE_OPEN;		
		} else {
			// Index 1 skips the opening '['. The loop has no condition and ends only through the
			// two breaks below.
			for (int ii = 1; ; ii++) {
				char ch = str.charAt(ii);
				if ((ch =='-') || (ch == ']')) {
					String token =  tokenBuffer.toString();
					
					switch (state) {
					case STATE_IDLE:
						break;
					case STATE_AUTH_GOT:
						// "ESS" alone, as in "[ESS]", is treated as open; any other unrecognized
						// first token gives MODE_UNKNOWN.
						if (token.equalsIgnoreCase("WEP"))
							resp.mAuthType = BWEnums.AssocMode.MODE_WEP;
						else if (token.equalsIgnoreCase("WPA")) 
							resp.mAuthType =BWEnums.AssocMode.MODE_WPA;
						else if (token.equalsIgnoreCase("WPA2")) 
							resp.mAuthType =BWEnums.AssocMode.MODE_WPA2;
						else if (token.equalsIgnoreCase("OPEN") || token.equalsIgnoreCase("ESS"))
							resp.mAuthType =BWEnums.AssocMode.MODE_OPEN;
						else
							resp.mAuthType = BWEnums.AssocMode.MODE_UNKNOWN; 

						break;
					case STATE_KEYMGMT_GOT:

						// Key management only refines WPA or WPA2; a PSK or EAP token that follows
						// any other auth type leaves mAuthType unchanged.
						if (token.equalsIgnoreCase("PSK")) {
							if (resp.mAuthType == BWEnums.AssocMode.MODE_WPA) 
								resp.mAuthType = BWEnums.AssocMode.MODE_WPA_PSK;
							else if (resp.mAuthType == BWEnums.AssocMode.MODE_WPA2) 
								resp.mAuthType = BWEnums.AssocMode.MODE_WPA2_PSK;
						} else if (token.equalsIgnoreCase("EAP")) {
							if (resp.mAuthType == BWEnums.AssocMode.MODE_WPA) 
								resp.mAuthType = BWEnums.AssocMode.MODE_WPA_EAP;
							else if (resp.mAuthType == BWEnums.AssocMode.MODE_WPA2) 
								resp.mAuthType =  BWEnums.AssocMode.MODE_WPA2_EAP;
						}
						break;
					case STATE_ENCRYPT_GOT:
						// An unrecognized cipher token gives TYPE_NONE.
						if (token.equalsIgnoreCase("TKIP"))
							resp.mEncryptionType = BWEnums.EncryptionType.TYPE_TKIP;
						else if (token.equalsIgnoreCase("AES"))
							resp.mEncryptionType = BWEnums.EncryptionType.TYPE_AES;
						else if (token.equalsIgnoreCase("CCMP"))
							resp.mEncryptionType = BWEnums.EncryptionType.TYPE_CCMP;
						else if (token.equalsIgnoreCase("WEP"))
							resp.mEncryptionType = BWEnums.EncryptionType.TYPE_WEP;
						else 
							resp.mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
						break;
					}
					state++;
					tokenBuffer.delete(0,tokenBuffer.length());
					// This break leaves the for loop, not the switch. For "[WEP]" the loop stops
					// here after the auth token, so mEncryptionType is not set by this method.
					if ((state > STATE_ENCRYPT_GOT) || (ch == ']') )
						break;

				}
				else 
					tokenBuffer.append(ch);
				// Stops at the last character even if no ']' was seen; a token still in the buffer
				// then is never processed.
				if ( ( ii+1 ) >= strLen )
					break;
			}
		}
		
	}

	/**
	 * Wakes one thread blocked in wait() in scan() or configureIP() on this adapter's monitor. The
	 * soft flag is not read.
	 */
	public synchronized void abort(boolean soft) {
		notify();
	}

	/**
	 * For every non-EAP request, the configuration built by authenticate() is added here.
	 * addNetwork returns -1 on failure; that -1 stays in mNetworkId and the call throws
	 * AdapterAssociateException.
	 */
	public synchronized void associate()
	throws WiFiExceptions.AdapterAssociateException, InterruptedException {
		// EAP networks are added later by wpaAuthenticate()
		if ((mWiFiConnReq.mAuthType != BWEnums.AssocMode.MODE_WPA_EAP) && (mWiFiConnReq.mAuthType != BWEnums.AssocMode.MODE_WPA2_EAP)){
			mNetworkId = mWifiManager.addNetwork(mWifiConfig);
			if (mNetworkId == -1)
				throw new WiFiExceptions.AdapterAssociateException();
		} else {
			mLogger.writeInfoTrace("WIF", "Network is WPA(2) EAP, so not adding the network in associate method" );
			
		}
		
		return;

	}

	/**
	 * Replaces mWifiConfig with a fresh configuration and stores the request in the field that the
	 * parameter shadows. Nothing reaches WifiManager until associate() or wpaAuthenticate() runs,
	 * and init() must have set mWifiManager.
	 */
	public synchronized void authenticate(WiFiObjectTypes.WiFiConnReq mWiFiConnReq)
	throws WiFiExceptions.InitializeException {
		if (mWifiManager == null)
			throw new WiFiExceptions.InitializeException();

		
		mWifiConfig = new WifiConfiguration();
		mWifiConfig.BSSID = mWiFiConnReq.mBSSID;
		// WifiConfiguration expects the SSID in double quotes; for example, Office becomes Office
		// wrapped in quotes.
		StringBuffer sb = new StringBuffer("\"");
		sb.append(mWiFiConnReq.mSSID).append("\"");
		mWifiConfig.SSID = sb.toString();
		this.mWiFiConnReq = mWiFiConnReq;
		
		/* Add profile or modify */
		if(mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_OPEN){
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		} else if (mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_WEP) {
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			int keyLen  = ( (mWiFiConnReq.mWEPKeyDetails.mWepKeys==null)? 0 :  mWiFiConnReq.mWEPKeyDetails.mWepKeys.length );
			for (int ii = 0; ii < keyLen; ii++ ) {
				mWifiConfig.wepKeys[ii]= mWiFiConnReq.mWEPKeyDetails.mWepKeys[ii];
			}
			// The request's key index counts from one and the platform's from zero; for example,
			// key index 2 becomes wepTxKeyIndex 1.
			mWifiConfig.wepTxKeyIndex = mWiFiConnReq.mWEPKeyDetails.mKeyIndex - 1;
			final AbstractProfile.KeySize keySize = mWiFiConnReq.mWEPKeyDetails.mKeySize;
			// The key size chooses the WEP40 or WEP104 group cipher; any other size adds no group
			// cipher.
			if (keySize == AbstractProfile.KeySize.SIZE_40_OR_64_BITS)  {
				mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			} else if (keySize == AbstractProfile.KeySize.SIZE_104_OR_128_BITS)  {
				mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			}
		} else if (mWiFiConnReq.mAuthType == BWEnums.AssocMode.MODE_UNKNOWN) {
			mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		}
			
		// Bit 0 is KeyMgmt.NONE and PairwiseCipher.NONE, and it is set for every auth type;
		// wpaAuthenticate() clears these sets for EAP.
		mWifiConfig.allowedKeyManagement.set(0);
		mWifiConfig.allowedPairwiseCiphers.set(0);
		mWifiConfig.status = WifiConfiguration.Status.ENABLED;
		mWifiConfig.priority = 1;
		
		
		return;

	}

	public synchronized boolean configureIP(WiFiObjectTypes.IPParams ipParams) {
		
		// Enables the tracked network and disables the others, then waits with no timeout until
		// abort() is called, normally by the receiver when the adapter is CONNECTING and sees
		// CONNECTED. The value returned is only the enableNetwork result, not whether the link
		// came up.
		boolean retval = mWifiManager.enableNetwork(mNetworkId, true);
		try {
		wait();
		}
		catch(InterruptedException ie) {
			// An interrupt ends the wait early; the enableNetwork result is still returned.
			Misc.interruptThread();
		}
	    
		return retval;
	}

	public synchronized boolean disAssociate(String macAddr)
	throws WiFiExceptions.NetworkNotConnected {
		
		boolean retval = false;
		// macAddr is compared with the request's SSID, not a MAC. A match removes mNetworkId, null
		// removes the tracked network or else the platform's CURRENT one, and any other value
		// throws NetworkNotConnected.
		if ((macAddr != null) && (macAddr.equals(mWiFiConnReq.mSSID))) {
			retval =  mWifiManager.removeNetwork(mNetworkId);
		} else if (macAddr == null) {
				//remove current network
				if (mNetworkId >= 0){					
					retval =  mWifiManager.removeNetwork(mNetworkId);
					if (retval)
						return retval;
				}
				
				 // Removes the first CURRENT configuration; if there is none, false is returned.
				 List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();
				int numNets = wifiConfigList.size();
				
				  for ( int i = 0; i < numNets; i++) {
					  WifiConfiguration returnedNet = wifiConfigList.get(i);
					  if (returnedNet.status == WifiConfiguration.Status.CURRENT) {
							retval =  mWifiManager.removeNetwork(returnedNet.networkId);
							break;
					  } 
				  }
				 
			 
		
		} else 
			throw new WiFiExceptions.NetworkNotConnected();
		return retval;
	}

	public synchronized boolean dropIP(String macAddr) throws WiFiExceptions.AdapterNotConnectedException, InterruptedException {
		boolean retval = false;
		// Uses the same SSID matching as disAssociate() but disables the network instead of
		// removing it, and any value that doesn't match, not only null, falls back to the CURRENT
		// configuration.
		if ((macAddr != null) && (macAddr.equals(mWiFiConnReq.mSSID))) {
			retval =  mWifiManager.disableNetwork(mNetworkId);
			mLogger.writeInfoTrace("WIF", "dropIp completed ");
		} else {
			 List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();
				
			int numNets = wifiConfigList.size();
			for ( int i = 0; i < numNets; i++) {
				  WifiConfiguration returnedNet = wifiConfigList.get(i);
				  if (returnedNet.status == WifiConfiguration.Status.CURRENT) {
						retval =  mWifiManager.disableNetwork(returnedNet.networkId);
						// The disabled network becomes the tracked id, so a later configureIP()
						// re-enables that same network.
						mNetworkId = returnedNet.networkId;
						mLogger.writeInfoTrace("WIF", "dropIp on configured network completed ");
						break;
				  }
				
		   }
		}
			
		return retval;
	}

	public synchronized void deAuthenticate(String macAddr) {
		// Nothing to do here
	}

	/**
	 * Must follow setContext(); without a context, mWifiManager stays null and the events thread
	 * registers no receivers.
	 */
	public void init() {
		 if (mContext != null)
			 mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		
		mWEPKeys = null;
		mScanList = null;
		mWiFiEventsThread = new WiFiCardAdapterImp.WiFiEventsThread(this);
		mWiFiEventsThread.start();
		// A fresh request replaces any earlier one; the receivers compare its mBSSID against
		// disconnect broadcasts.
		mWiFiConnReq = new WiFiObjectTypes().new WiFiConnReq();
		

	}

	/**
	 * Both radio methods call WifiManager directly, so they need init() with a context first.
	 */
	public boolean isWiFiRadioEnabled() {
		boolean retval = mWifiManager.isWifiEnabled();
		return retval;
		
	}
	
	public boolean setWiFiRadioEnabled(boolean enable)
	{
		boolean retval = mWifiManager.setWifiEnabled(enable);
		return retval;
	}
	
	
	/**
	 * Blocks until a broadcast arrives: mScanList is cleared, a scan is started, and the thread
	 * waits for abort(). The receiver fills mScanList only while the engine reports
	 * PASSIVE_SCANNING, so a wake-up that leaves it null, such as an abort() from a connect or
	 * disconnect broadcast, becomes TimeoutException.
	 */
	public synchronized void scan(WiFiObjectTypes.WiFiScanReq scanReq, Vector results)
	throws WiFiExceptions.RadioOffException, WiFiExceptions.TimeoutException, InterruptedException{

		
		//Do this scan in blocking manner
	
		if (!mWifiManager.isWifiEnabled())
			throw new WiFiExceptions.RadioOffException();
		
		  mScanList = null;
		  mWifiManager.startScan();
		  wait();
		  if (mScanList == null)
			  throw new WiFiExceptions.TimeoutException();
		
		  processScanResults(results);
		
	}
	
	public void setContext(Object context){
		// The argument must be an Android Context; any other object throws ClassCastException
		// here.
		mContext = (Context)context;
	}
	
	
	public void setWepKeys(WiFiObjectTypes.WiFiWEPKeyReq keys){
	      
		// The stored array has four slots, so keys.mWepKeys may hold at most four entries; slots
		// past a shorter new list keep their earlier keys.
		if (mWEPKeys == null)
			mWEPKeys = new String[4];
		
		int ll = keys.mWepKeys.length;
		for (int ii = 0; ii < ll; ii++) {
			mWEPKeys[ii] = keys.mWepKeys[ii];
		}
	}



	public void shutdown() {
		if (mWiFiEventsThread != null) {
			// The events thread sets mHandler once its looper is prepared; a shutdown right after
			// init waits for that, else the message is never sent and the join never returns.
			while (mHandler == null && mWiFiEventsThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					Misc.interruptThread();
					break;
				}
			}
			// The message's content does not matter: the handler quits its looper on any message,
			// which lets run() unregister both receivers and return, so the join below can finish.
			if (mHandler != null)
				mHandler.sendEmptyMessage(0);

			try {
				mWiFiEventsThread.join();
			} catch (InterruptedException ie) {
				Misc.interruptThread();
			}
		}
		// These are cleared after the join, by which point both receivers have been unregistered.
		mWiFiConnReq = null;
		mLogger = null;

	}

	/**
	 * Does not block. Results come back through the receiver, which pushes them into the engine's
	 * scan list while the adapter is IDLE; when the radio is off, the call does nothing.
	 */
	public synchronized void startScan() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.startScan();
		}
		return;
	}

	public String wifiGetAssociatedBSSID() {
		WifiInfo currentNetworkInfo;
		currentNetworkInfo = mWifiManager.getConnectionInfo();
		if (currentNetworkInfo != null)
		return currentNetworkInfo.getBSSID();
		else
			return null;
	}

	/**
	 * Returns null when the radio is off or there is no connection info. A quoted SSID is
	 * unquoted, and an empty SSID makes charAt(0) throw, which also gives null.
	 */
	public String wifiGetAssociatedSSID() {
		String retval = null;
		WifiInfo currentNetworkInfo = mWifiManager.getConnectionInfo();

		if ((currentNetworkInfo != null)
				&& (mWifiManager.isWifiEnabled() == true)) {

			retval =  currentNetworkInfo.getSSID();
			 if (retval != null) {
			try {

				if (retval.charAt(0) == '\"'
						&& retval.charAt(retval.length() - 1) == '\"')
					retval = retval.substring(1, retval.length() - 1);
			 } catch (IndexOutOfBoundsException ie) {
					retval = null;
			}
			 }
		

		}
		mLogger.writeInfoTrace("WIF", "wifiGetAssociatedSSID returning " + retval);
		return retval;
	}

	/**
	 * Turns the configuration built by authenticate() into a WPA or WPA2 EAP one and adds it,
	 * which associate() skips for EAP requests. The enterprise values are set through reflection
	 * with WifiConfiguration$EnterpriseField.setValue; when that nested class does not exist, all
	 * of them are skipped and the network is added without them.
	 */
	public void wpaAuthenticate() throws WiFiExceptions.AdapterAssociateException, InterruptedException {
		// EAP Handling

		String eapIdentity = mWiFiConnReq.mUser;
		
		// The EAP method is TTLS with PAP as phase 2, and the request's user name is also used as
		// the anonymous identity.
		final String ENT_TTLS = "TTLS";
		final String ENT_PAP = "PAP";
		final String ENTERPRISE_ANON_IDENT = eapIdentity;
		mLogger.writeInfoTrace("WIF", "ENTERPRISE_ANON_IDENT = " + eapIdentity );
		
		// Priority 40 replaces the 1 set by authenticate().
		mWifiConfig.priority = 40;
		mWifiConfig.hiddenSSID = false;
		mWifiConfig.allowedKeyManagement.clear();
		mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		// ALL Groups
		mWifiConfig.allowedGroupCiphers.clear();
		mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		// Paired Ciphers - CCMP & TKIP
		mWifiConfig.allowedPairwiseCiphers.clear();
		mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		// ALL Protocols - RSN & WPA
		mWifiConfig.allowedProtocols.clear();
		mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		
		try {	
		
			Class[] wcClasses = WifiConfiguration.class.getClasses();
			// The EnterpriseField class may be missing on this platform
			Class enterpriseFieldClass = null;
		
			// Matching is by binary name, and getClasses() lists only public member classes.
			for (Class wcClass : wcClasses)
			if (wcClass.getName().equals(
					"android.net.wifi.WifiConfiguration$EnterpriseField")) {
				enterpriseFieldClass = wcClass;
				break;
			}
		
			boolean noEnterpriseFieldType = false;
			if (enterpriseFieldClass == null)
			noEnterpriseFieldType = true;
			Field anonymousId = null, caCert = null, eap = null, identity = null, password = null, phase2 = null;
			// getFields() returns only public fields; any field not found stays null.
			Field[] wcFields = WifiConfiguration.class.getFields();
			// Dynamically identify the fields
			for (Field wcField : wcFields) {
			if (wcField.getName().equals(
					"anonymous_identity")) {
				anonymousId = wcField;
			} else if (wcField.getName().equals("ca_cert")) {
				caCert = wcField;
			} else if (wcField.getName().equals("eap")) {
				eap = wcField;
			} else if (wcField.getName().equals("identity")) {
				identity = wcField;
			} else if (wcField.getName().equals("password")) {
				password = wcField;
			} else if (wcField.getName().equals("phase2")) {
				phase2 = wcField;
			}
		
			}
	
			// Dynamically identify methods
			Method setValueMethod = null;
			if (!noEnterpriseFieldType) {
			// Any method named setValue is taken, and if there are several, the last one seen
			// wins. If none is found, setValueMethod stays null, the first invoke below throws,
			// and the catch turns that into AdapterAssociateException.
			for (Method m : enterpriseFieldClass.getMethods()) {
			String methodName = ((Method) m).getName();
			String test = "setValue";
		
			if (methodName.trim().equals(test.trim()))
				setValueMethod = (Method) m;
			}
			}
			
		// Set the EAP parameters
		        if ( !noEnterpriseFieldType ){
		        	// Each field holds an EnterpriseField object, so the value is set by calling
		        	// setValue on that object instead of assigning the field.
		        	setValueMethod.invoke(eap.get(mWifiConfig), ENT_TTLS);
		        }
		        if ( !noEnterpriseFieldType ){
		        	setValueMethod.invoke( phase2.get(mWifiConfig), ENT_PAP);
		        }
		        if ( !noEnterpriseFieldType ){
		        	setValueMethod.invoke( anonymousId.get(mWifiConfig), ENTERPRISE_ANON_IDENT);
		        }
		
			if ( !noEnterpriseFieldType ){
				// The CA certificate is set to an empty string.
				setValueMethod.invoke( caCert.get(mWifiConfig), "");
		           
			}
		    
		if (true){
		    	// The eap_request flag is committed as true just around executeEAPConnectScript
		    	// and set back to false afterwards, even when the script throws, because that
		    	// exception is only logged.
		    	SharedPreferences.Editor editor = mContext.getSharedPreferences("com.telnedex.lib.TelnedexLibSettings", Context.MODE_PRIVATE).edit();
            	if ( !noEnterpriseFieldType ) {
            		editor.putBoolean("eap_request", true);
            		editor.commit();
            		
            		try {
            			mEngine.executeEAPConnectScript(mWiFiConnReq.mSSID , mWiFiConnReq.mBSSID , mWiFiConnReq.mUser, mWiFiConnReq.mPass);
            		}
            		catch (EngineExceptions.EngineException ee)
            		{
            			mLogger.writeInfoTrace("WIF", "executeEAPConnectScript exception = " + ee.getMessage());
            		}
            		editor.putBoolean("eap_request", false);
            		editor.commit();
            		
            		// The identity comes from the engine's getNAI() after the script has run, not
            		// from the request; the password below also comes from the engine.
            		String wifiUserName = mEngine.getNAI();
            		mLogger.writeInfoTrace("WIF", "Using username " + wifiUserName + " for EAP authentication");
            		setValueMethod.invoke( identity.get(mWifiConfig), wifiUserName);
		        }
		}
		        
				if( !noEnterpriseFieldType) {
				   setValueMethod.invoke(password.get(mWifiConfig), mEngine.getPassword());
				}

		} catch (Exception ex) {
			// Without the enterprise fields the network cannot authenticate
			mLogger.writeInfoTrace("WIF", "Setting enterprise fields failed, ex = " + ex.getMessage());
			// Any failure in the block ends the call here, before addNetwork, so no network is
			// added.
			throw new WiFiExceptions.AdapterAssociateException();
		}
		
		// A value of -1 from addNetwork means the platform rejected the configuration.
		mNetworkId = mWifiManager.addNetwork(mWifiConfig);
		if (mNetworkId == -1)
			throw new WiFiExceptions.AdapterAssociateException();
		mLogger.writeInfoTrace("WIF", "add Network returned " + mNetworkId );

		return ;
	}



	public WiFiCardAdapterImp(WiFiEngine eng) {
		mWiFiEngine = eng;
		mLogger = TraceLogger.instance();
		// Starting at INVALID_NETWORK_ID makes disAssociate(null) search for the CURRENT network
		// until an id is known.
		mNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
	}

	/**
	 * Set by setContext() and read by init(), the events thread and wpaAuthenticate().
	 */
	Context mContext;
	private Thread mWiFiEventsThread;
	WifiManager mWifiManager;
	/**
	 * Built by authenticate(), extended by wpaAuthenticate(), and passed to addNetwork().
	 */
	private WifiConfiguration mWifiConfig;
	WiFiObjectTypes.WiFiConnReq mWiFiConnReq;
	/**
	 * The platform id of the tracked network, or -1 when there is none or addNetwork failed.
	 */
	private int mNetworkId;
	private String[] mWEPKeys;
	boolean mScreenLocked = false, mPowerConnected = false;
	TraceLogger mLogger;
	
	/**
	 * Written by WiFiReceiver from getScanResults() and read by processScanResults(); scan()
	 * treats null as no results yet.
	 */
	List<ScanResult>  mScanList;
	/**
	 * Volatile because the events thread writes it while shutdown() polls it from another thread.
	 */
	volatile Handler mHandler = null;
	
	/**
	 * The shared engine instance that supplies the EAP script, the NAI and the password.
	 */
	private final BWCommonEngine  mEngine = BWCommonEngine.instance();

	/**
	 * Class to handle generic notifications.
	 */
	static class GenericReceiver extends BroadcastReceiver
	{
		final WiFiCardAdapterImp mAdapter;

		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			String action = arg1.getAction();
			mAdapter.mLogger.writeInfoTrace("WIF", "GenericReceiver.onReceiver() - Entered, action = " + action);
			mAdapter.mLogger.writeInfoTrace("WIF", "GenericReceiver.onReceiver() - screenLocked = " + mAdapter.mScreenLocked +
					" powerConnected = " + mAdapter.mPowerConnected);

			// Screen on and off also tell the engine the new screen state; power events only
			// update the flag.
			if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action))
			{
				mAdapter.mScreenLocked = false;
				mAdapter.mWiFiEngine.notifyScreenStateChange(true);
			}
			else if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action))
			{
				mAdapter.mScreenLocked = true;
				mAdapter.mWiFiEngine.notifyScreenStateChange(false);
			}
			else if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(action))
			{
				mAdapter.mPowerConnected = true;
			}
			else if (Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(action))
			{
				mAdapter.mPowerConnected = false;
			}

			mAdapter.mLogger.writeInfoTrace("WIF", "GenericReceiver.onReceiver() - Exiting, screenLocked = " + mAdapter.mScreenLocked +
					" powerConnected = " + mAdapter.mPowerConnected);
		}

		GenericReceiver(WiFiCardAdapterImp adapter)
		{
			super();
			mAdapter = adapter;
		}
	}

	static class WiFiEventsThread extends Thread
	{
		@Override
		public void run()
		{

			//
			// Prepare a looper
			//

			Looper.prepare();
			// The handler exists only to quit this looper, so any message ends Looper.loop()
			// below.
			mAdapter.mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					getLooper().quit();
				}
			};

			// Register a WiFi broadcast receiver with
			// the system

			mWiFiReceiver = new WiFiReceiver(mAdapter);
			IntentFilter wifiFilter = new IntentFilter();

			wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// No handler is passed here or in the registration below, so Android runs both
			// receivers' onReceive on the main thread, not on this looper.
			if(mAdapter.mContext != null)
				mAdapter.mContext.registerReceiver(mWiFiReceiver, wifiFilter, null, null);

			mGenericReceiver = new GenericReceiver(mAdapter);
			IntentFilter genericFilter = new IntentFilter();
			genericFilter.addAction(Intent.ACTION_SCREEN_ON);
			genericFilter.addAction(Intent.ACTION_SCREEN_OFF);
			genericFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			genericFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			if(mAdapter.mContext != null)
				mAdapter.mContext.registerReceiver(mGenericReceiver, genericFilter);

			//
			// Dispatch thread events and messages
			//

			Looper.loop();

			// This runs only after the looper quits, so the receivers are unregistered through
			// shutdown().
			if(mGenericReceiver != null && mAdapter.mContext != null)
				mAdapter.mContext.unregisterReceiver(mGenericReceiver);
			if(mWiFiReceiver != null && mAdapter.mContext != null) {
				mAdapter.mContext.unregisterReceiver(mWiFiReceiver);
			}
		}

		WiFiEventsThread(WiFiCardAdapterImp adapter)
		{
			super();
			mAdapter = adapter;
			mWiFiReceiver = null;
			mGenericReceiver = null;
		}

		final WiFiCardAdapterImp mAdapter;
		private WiFiReceiver mWiFiReceiver;
		private GenericReceiver mGenericReceiver;
	}

	/**
	 * Class to handle WiFi connection/disconnection
	 * notifications.
	 */
	static class WiFiReceiver extends BroadcastReceiver
	{
		final WiFiCardAdapterImp mAdapter;

		@Override
		public synchronized void onReceive(Context arg0, Intent arg1)
		{
			// Broadcasts without this extra give WIFI_STATE_UNKNOWN and skip both branches. A
			// disabled radio reports POWEREDOFF, and a radio enabled after being powered off
			// reports DISCONNECTED.
			int wifiState = arg1.getIntExtra(
									WifiManager.EXTRA_WIFI_STATE, 
									WifiManager.WIFI_STATE_UNKNOWN);
		
			if(wifiState == WifiManager.WIFI_STATE_DISABLED)  
				mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums.ConnectionState.CONN_POWEREDOFF, mAdapter.mWiFiConnReq);
			else if (wifiState == WifiManager.WIFI_STATE_ENABLED && mAdapter.mWiFiEngine.wifiConnState() == BWEnums.ConnectionState.CONN_POWEREDOFF) {
				mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums.ConnectionState.CONN_DISCONNECTED, mAdapter.mWiFiConnReq);
			}
		
		
	
			NetworkInfo nwInfo = (NetworkInfo)arg1.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			// Get engine's interpretation of WiFi adapter operation state.
			// This will be used to determine whether the disconnection
			// is due to a disassociation from the last network or
			// due to an association to the new network requested by the
			// user.
			WiFiObjectTypes.AdapterState adpState = mAdapter.mWiFiEngine.adapterOpState();

			BWEnums.ConnectionState connState = mAdapter.mWiFiEngine.wifiConnState();

			if(mAdapter.mLogger != null)
				mAdapter.mLogger.writeInfoTrace("WIF", "netInfo =" + nwInfo + "; adpState = " + adpState.mValue + "; connState = " + connState.mValue);

			// While passive scanning, any of the three registered actions takes the current
			// results and wakes scan().
			if (adpState == WiFiObjectTypes.AdapterState.PASSIVE_SCANNING)
			{
				// Passive scanning - need to notify upper layer
				// of scan completion
				mAdapter.mScanList = mAdapter.mWifiManager.getScanResults();
				mAdapter.abort(false);
			}
			else if (adpState == WiFiObjectTypes.AdapterState.CONNECTING)
			{
				// CONNECTED is reported only while the engine is not yet connected, and
				// configureIP() is then woken.
				if(nwInfo != null && connState != BWEnums.ConnectionState.CONN_CONNECTED && nwInfo.getState() == NetworkInfo.State.CONNECTED)
				{
					arg1.getStringExtra(WifiManager.EXTRA_BSSID);
					mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums.ConnectionState.CONN_CONNECTED, null);
					mAdapter.abort(false);
				}
			}
			else if (adpState == WiFiObjectTypes.AdapterState.DISCONNECTING)
			{
				// Only a disconnect from the requested BSSID completes the disconnect; disconnects
				// from other BSSIDs are ignored.
				if(nwInfo != null && connState != BWEnums.ConnectionState.CONN_DISCONNECTED && nwInfo.getState() == NetworkInfo.State.DISCONNECTED)
				{
					String dbssid = arg1.getStringExtra(WifiManager.EXTRA_BSSID);
					if((dbssid != null) && (dbssid.equals(mAdapter.mWiFiConnReq.mBSSID)))
					{
						mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums.ConnectionState.CONN_DISCONNECTED, null);
						mAdapter.abort(false);
					}
				}
			} else if (adpState ==  WiFiObjectTypes.AdapterState.IDLE) {
					// IDLE means the engine did not start this change. A connection made elsewhere
					// is taken over through addNetworkToWifiManager(), and a disconnect from the
					// tracked BSSID is recorded as manual.
					if (nwInfo != null) {
						NetworkInfo.State newState = nwInfo.getState();
						String bssid = arg1.getStringExtra(WifiManager.EXTRA_BSSID);
						if (newState == NetworkInfo.State.CONNECTED) {
							mAdapter.addNetworkToWifiManager(bssid);
							mAdapter.mWiFiEngine.SetWiFiConnState(
									BWEnums.ConnectionState.CONN_CONNECTED,
									mAdapter.mWiFiConnReq);
						} else if (newState == NetworkInfo.State.DISCONNECTED){
							if ((bssid != null) && (bssid.equals(mAdapter.mWiFiConnReq.mBSSID))) {
							mAdapter.mWiFiEngine.SetWiFiConnState(
									BWEnums.ConnectionState.CONN_DISCONNECTED,
									mAdapter.mWiFiConnReq);
							mAdapter.mWiFiEngine.setManualDisconnect(true);
							}
						} else {
							// The SCANNING detailed state refreshes the engine's scan list in
							// place.
							NetworkInfo.DetailedState dnewState = nwInfo.getDetailedState();
							if ( dnewState == NetworkInfo.DetailedState.SCANNING) {
								mAdapter.mScanList = mAdapter.mWifiManager.getScanResults();
								Vector results = mAdapter.mWiFiEngine.getScanResults();
								mAdapter.processScanResults(results);
								mAdapter.mWiFiEngine.setScanResults(results);
							
							}
						}
					
					} else {
						// Scan-result broadcasts carry no network info, and their action name
						// contains SCAN, so they refresh the engine's list while the adapter is
						// idle.
						String act = arg1.getAction();
						if (act.contains("SCAN")){
							mAdapter.mScanList = mAdapter.mWifiManager.getScanResults();
							Vector results = mAdapter.mWiFiEngine.getScanResults();
							mAdapter.processScanResults(results);
							mAdapter.mWiFiEngine.setScanResults(results);
						
						}
					}
			
			   }
		   
		}

		 WiFiReceiver(WiFiCardAdapterImp adapter)
		{
			super();
			mAdapter = adapter;
		}
	}
}
