package com.telnedex.pal.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle generic notifications.
 */
class WiFiCardAdapterImp$GenericReceiver extends BroadcastReceiver
{
	final WiFiCardAdapterImp mAdapter;

	@Override
	public void onReceive(Context arg0, Intent arg1)
	{
		String action = arg1.getAction();
		mAdapter.mLogger.writeInfoTrace("WIF", "GenericReceiver.onReceiver() - Entered, action = " + action);
		mAdapter.mLogger.writeInfoTrace("WIF", "GenericReceiver.onReceiver() - screenLocked = " + mAdapter.mScreenLocked +
				" powerConnected = " + mAdapter.mPowerConnected);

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

	WiFiCardAdapterImp$GenericReceiver(WiFiCardAdapterImp adapter)
	{
		super();
		mAdapter = adapter;
	}
}
