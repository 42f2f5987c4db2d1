package com.telnedex.pal.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telnedex.lib.engine.BWEnums$ConnectionState;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes$AdapterState;

import java.util.Vector;

/**
 * Class to handle WiFi connection/disconnection
 * notifications.
 */
class WiFiCardAdapterImp$WiFiReceiver extends BroadcastReceiver
{
	final WiFiCardAdapterImp mAdapter;

	@Override
	public synchronized void onReceive(Context arg0, Intent arg1)
	{
		int wifiState = arg1.getIntExtra(
								WifiManager.EXTRA_WIFI_STATE, 
								WifiManager.WIFI_STATE_UNKNOWN);
		
		if(wifiState == WifiManager.WIFI_STATE_DISABLED)  
			mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums$ConnectionState.CONN_POWEREDOFF, mAdapter.mWiFiConnReq);
		else if (wifiState == WifiManager.WIFI_STATE_ENABLED && mAdapter.mWiFiEngine.wifiConnState() == BWEnums$ConnectionState.CONN_POWEREDOFF) {
			mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums$ConnectionState.CONN_DISCONNECTED, mAdapter.mWiFiConnReq);
		}
		
		
	
		NetworkInfo nwInfo = (NetworkInfo)arg1.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		// Get engine's interpretation of WiFi adapter operation state.
		// This will be used to determine whether the disconnection
		// is due to a disassociation from the last network or
		// due to an association to the new network requested by the
		// user.
		WiFiObjectTypes$AdapterState adpState = mAdapter.mWiFiEngine.adapterOpState();

		BWEnums$ConnectionState connState = mAdapter.mWiFiEngine.wifiConnState();

		if(mAdapter.mLogger != null)
			mAdapter.mLogger.writeInfoTrace("WIF", "netInfo =" + nwInfo + "; adpState = " + adpState.mValue + "; connState = " + connState.mValue);

		if (adpState == WiFiObjectTypes$AdapterState.PASSIVE_SCANNING)
		{
			// Passive scanning - need to notify upper layer
			// of scan completion
			mAdapter.mScanList = mAdapter.mWifiManager.getScanResults();
			mAdapter.abort(false);
		}
		else if (adpState == WiFiObjectTypes$AdapterState.CONNECTING)
		{
			if(nwInfo != null && connState != BWEnums$ConnectionState.CONN_CONNECTED && nwInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				arg1.getStringExtra(WifiManager.EXTRA_BSSID);
				mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums$ConnectionState.CONN_CONNECTED, null);
				mAdapter.abort(false);
			}
		}
		else if (adpState == WiFiObjectTypes$AdapterState.DISCONNECTING)
		{
			if(nwInfo != null && connState != BWEnums$ConnectionState.CONN_DISCONNECTED && nwInfo.getState() == NetworkInfo.State.DISCONNECTED)
			{
				String dbssid = arg1.getStringExtra(WifiManager.EXTRA_BSSID);
				if((dbssid != null) && (dbssid.equals(mAdapter.mWiFiConnReq.mBSSID)))
				{
					mAdapter.mWiFiEngine.SetWiFiConnState(BWEnums$ConnectionState.CONN_DISCONNECTED, null);
					mAdapter.abort(false);
				}
			}
		} else if (adpState ==  WiFiObjectTypes$AdapterState.IDLE) {
				if (nwInfo != null) {
					NetworkInfo.State newState = nwInfo.getState();
					String bssid = arg1.getStringExtra(WifiManager.EXTRA_BSSID);
					if (newState == NetworkInfo.State.CONNECTED) {
						mAdapter.addNetworkToWifiManager(bssid);
						mAdapter.mWiFiEngine.SetWiFiConnState(
								BWEnums$ConnectionState.CONN_CONNECTED,
								mAdapter.mWiFiConnReq);
					} else if (newState == NetworkInfo.State.DISCONNECTED){
						if ((bssid != null) && (bssid.equals(mAdapter.mWiFiConnReq.mBSSID))) {
						mAdapter.mWiFiEngine.SetWiFiConnState(
								BWEnums$ConnectionState.CONN_DISCONNECTED,
								mAdapter.mWiFiConnReq);
						mAdapter.mWiFiEngine.setManualDisconnect(true);
						}
					} else {
						NetworkInfo.DetailedState dnewState = nwInfo.getDetailedState();
						if ( dnewState == NetworkInfo.DetailedState.SCANNING) {
							mAdapter.mScanList = mAdapter.mWifiManager.getScanResults();
							Vector results = mAdapter.mWiFiEngine.getScanResults();
							mAdapter.processScanResults(results);
							mAdapter.mWiFiEngine.setScanResults(results);
							
						}
					}
					
				} else {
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

	 WiFiCardAdapterImp$WiFiReceiver(WiFiCardAdapterImp adapter)
	{
		super();
		mAdapter = adapter;
	}
}
