/*
 * Base for a started service that takes directory queries from intents and answers each caller
 * through the ResultReceiver it supplied. onStartCommand builds a DirRequest from the intent
 * extras, records the receiver under the caller id, and hands the request to the subclass's
 * handleQuery. A counter keeps the service alive: each start increments it, each stopIfIdle
 * decrements it, and the service stops when it reaches zero. reportStatus2 must run on the main
 * thread.
 */
package com.bravetro.dir;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

public abstract class DirService2 extends Service {
	
	private ServiceHandler serviceHandler;

	private SparseArray<ResultReceiver> receivers;

	/**
	 * Counts started commands that have not finished; subclasses must call stopIfIdle once for
	 * each accepted query, or the count never reaches zero.
	 */
	private int instancesOnQueue;

	protected LocationHelper locationHelper;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.w("TEST", "onCreate()");

		this.instancesOnQueue = 0;
		this.receivers = new SparseArray<ResultReceiver>();
		this.locationHelper = new LocationHelper(this);

		// Starts a background looper thread for serviceHandler; onDestroy quits it.
		final HandlerThread thread = new HandlerThread("DirServiceHandler");
		thread.start();

		this.serviceHandler = new ServiceHandler(thread.getLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flag, final int startId) {
		final int callerId = intent.getIntExtra("com.bravetro.dir.callerId", 0);
		// Requery defaults to true when the caller leaves out the extra.
		final boolean isRequery = intent.getBooleanExtra("com.bravetro.dir.requery", true);
		final ResultReceiver resultReceiver = intent.getParcelableExtra("com.bravetro.dir.resultReceiver");

		Log.w("TEST", "onStartCommand() -> callerId=" + callerId);

		++this.instancesOnQueue;

		// Negative caller ids are rejected, but the start is still matched by a stopIfIdle, so the
		// counter stays balanced.
		if (0 <= callerId) {
			final DirRequest request = new DirRequest();
			request.queryId = intent.getIntExtra("com.bravetro.dir.queryId", 0);
			request.queryParam = intent.getStringExtra("com.bravetro.dir.queryParam");
			request.extras.putAll(intent.getExtras());
			request.timestamp = System.currentTimeMillis();

			// A later command with the same caller id replaces the earlier receiver, so reports go
			// only to the newest one.
			this.receivers.put(callerId, resultReceiver);

			// A refused query ends its own count here; for an accepted one, calling stopIfIdle is
			// left to the subclass.
			if (!handleQuery(callerId, request, isRequery)) {
				stopIfIdle();
			}
		} else {
			Log.w("AbstractDirService", "Invalid queryId!");
			stopIfIdle();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w("TEST", "onDestroy()");
		this.serviceHandler.getLooper().quit();
		final LocationHelper helper = this.locationHelper;
		// Disconnecting and then waking every thread blocked in LocationHelper.getLocation lets
		// those threads return instead of waiting forever once the service is gone.
		helper.apiClient.disconnect();
		synchronized (helper.lock) {
			helper.lock.notifyAll();
		}
	}

	protected void stopIfIdle() {
		--this.instancesOnQueue;
		// For example, with two queued commands the first stopIfIdle leaves 1 and the second
		// reaches 0, which stops the service.
		if (0 == this.instancesOnQueue) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	protected static void assertMainThread() {
		final Thread mainThread = Looper.getMainLooper().getThread();
		final Thread callbackThread = Thread.currentThread();
		if (mainThread != callbackThread) {
			throw new IllegalThreadStateException("Must be called from the main thread!");
		}
	}

	protected final void reportStatus2(final int callerId, final int status, final int statusExtra,
			final Bundle extra) {

		new StringBuilder().append("reportStatus() -> callerId=").append(callerId).append(" status=").append(status)
				.append(" extra=").append(statusExtra);

		assertMainThread();

		final ResultReceiver receiver = this.receivers.get(callerId);
		if (receiver != null) {
			// Status and statusExtra are added to the caller's bundle, or to a new one when extra
			// is null, and the status is also sent as the result code.
			final Bundle param = extra != null ? extra : new Bundle();
			param.putInt("com.bravetro.dir.status", status);
			param.putInt("com.bravetro.dir.statusExtra", statusExtra);

			receiver.send(status, param);
		}
	}

	/***
	 * Returns false if the query was not taken on; the service then stops once idle.
	 */
	protected abstract boolean handleQuery(int callerId, DirRequest request, boolean requery);

	private final class ServiceHandler extends Handler {

		public ServiceHandler(final Looper looper) {
			super(looper);
		}
	}

}
