/*
 * One-shot timeout task for WiFiEngine: when it fires, it clears a volatile flag that the engine
 * polls after blocking calls, then aborts the engine's adapter if one is present.
 */
package com.telnedex.lib.wifi.wifiengine;

import java.util.TimerTask;

class WiFiTimerTask extends TimerTask {
	
	final WiFiEngine engine;
	
	private volatile boolean mTimerActive = true; // On creation, we always start active
	public WiFiTimerTask(WiFiEngine engine){
		this.engine = engine;
	}
	
	public boolean isTimerActive() {
		return mTimerActive;
	}
	
	@Override
	public synchronized void run() {
		mTimerActive = false;
		
		if (engine.mWiFiAdapter != null)
			engine.mWiFiAdapter.abort(false);
	}
}
