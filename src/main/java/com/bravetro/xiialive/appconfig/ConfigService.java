/*
 * Runs the app's config fetch task while a partial wake lock keeps the CPU awake. The static start
 * method checks FetchThrottle against the current time and records that time before starting the
 * service, so repeat calls inside the throttle window do nothing. Each start command acquires the
 * lock if it is not already held and launches a new fetcher. The lock is released in onDestroy.
 */
package com.bravetro.xiialive.appconfig;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.bravetro.xiialive.common.FetchThrottle;

/**
 * 
 *Service that runs the application config task while holding a partial wake lock.
 *Starts are throttled through {@link FetchThrottle}.
 *
 */
public class ConfigService extends Service {
		  
	public static void start(final Activity activity) {
		final long ts = System.currentTimeMillis();
		if(!FetchThrottle.isFetchDue(ts)) return;
		
		// The time is recorded before the fetch runs, so a fetch that later fails still counts
		// against the window.
		FetchThrottle.setLastFetchTime(ts);
		activity.startService(new Intent(activity,
				ConfigService.class));
	}	
	
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void fetchConfig() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The lock is created once and reused; the isHeld check stops repeated starts from
		// acquiring it again, so the single release in onDestroy is enough.
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppConfig");
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		
		new ConfigFetcher(this, (byte) 0).execute();
	}

	/**
	 * Older platforms deliver starts here. Newer ones call onStartCommand, whose override does not
	 * call super, so only one of the two runs for each start.
	 */
	@Override
	public void onStart(Intent intent, int startId) {          
		fetchConfig();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		fetchConfig();
		// If the process is killed, the service is not restarted.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();		
		wakeLock.release();
	}
}
