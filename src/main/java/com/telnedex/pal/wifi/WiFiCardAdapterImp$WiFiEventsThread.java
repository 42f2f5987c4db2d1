package com.telnedex.pal.wifi;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;

class WiFiCardAdapterImp$WiFiEventsThread extends Thread
{
	@Override
	public void run()
	{

		//
		// Prepare a looper
		//

		Looper.prepare();
		mAdapter.mHandler = new WiFiCardAdapterImp$WiFiEventsThread$1(this);

		// Register a WiFi broadcast receiver with
		// the system

		mWiFiReceiver = new WiFiCardAdapterImp$WiFiReceiver(mAdapter);
		IntentFilter wifiFilter = new IntentFilter();

		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		if(mAdapter.mContext != null)
			mAdapter.mContext.registerReceiver(mWiFiReceiver, wifiFilter, null, null);

		mGenericReceiver = new WiFiCardAdapterImp$GenericReceiver(mAdapter);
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

		if(mGenericReceiver != null && mAdapter.mContext != null)
			mAdapter.mContext.unregisterReceiver(mGenericReceiver);
		if(mWiFiReceiver != null && mAdapter.mContext != null) {
			mAdapter.mContext.unregisterReceiver(mWiFiReceiver);
		}
	}

	WiFiCardAdapterImp$WiFiEventsThread(WiFiCardAdapterImp adapter)
	{
		super();
		mAdapter = adapter;
		mWiFiReceiver = null;
		mGenericReceiver = null;
	}

	final WiFiCardAdapterImp mAdapter;
	private WiFiCardAdapterImp$WiFiReceiver mWiFiReceiver;
	private WiFiCardAdapterImp$GenericReceiver mGenericReceiver;
}
