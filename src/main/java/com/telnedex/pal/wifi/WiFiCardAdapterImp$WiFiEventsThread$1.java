package com.telnedex.pal.wifi;

import android.os.Handler;
import android.os.Message;

class WiFiCardAdapterImp$WiFiEventsThread$1 extends Handler
{
	final WiFiCardAdapterImp$WiFiEventsThread mThread;

	WiFiCardAdapterImp$WiFiEventsThread$1(WiFiCardAdapterImp$WiFiEventsThread thread)
	{
		super();
		mThread = thread;
	}

	@Override
	public void handleMessage(Message msg)
	{
		getLooper().quit();
	}
}
