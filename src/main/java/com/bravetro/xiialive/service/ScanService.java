/*
 * Runs a station scan on a dedicated looper thread. A client binds through LocalBinder and sets
 * listener, and ScanHandler steps through rows of an AbstractCursorSource. It starts playback of
 * each candidate through MediaService and waits for the player to report that playback began.
 * Play-state and metadata broadcasts from the player become handler messages, so they are handled
 * in order with the scan steps. If a station does not start within 30 seconds, the next row is
 * tried. Once one starts, a per-second countdown of timeoutMs runs and then also moves on.
 * Failures report onFailed, close the source and stop the service.
 */
package com.bravetro.xiialive.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.source.AbstractCursorSource;
import com.bravetro.xiialive.util.CsvUtil;

/**
 * Scanner Service
 */
public class ScanService extends Service {

	/**
	 * Every callback is made from the handler thread, not the main thread.
	 */
	public interface ScanListener {

		public void onFailed(int error);

		public void onStationFound(TrackInfo station);

		public void onStationRetry(TrackInfo station);

		public void onStationUpdate(TrackInfo station);

		public void onCountdown(int millis);
	}

	/**
	 * Inner (non-static) class, so each instance refers to its service; mime is filled only when a
	 * row has no URL.
	 */
	public final class TrackInfo {
		public String name;
		public String url;
		public String mime;
		public String imageUrl;
		public String nowPlaying;
		public String description;
	}

	// === Service === //
	public final class LocalBinder extends Binder {
		public ScanService getService() {
			return ScanService.this;
		}
	}

	public ScanListener listener;

	private final IBinder binder;
	/**
	 * volatile makes the reference assigned in onCreate visible to any thread that later calls
	 * cancel().
	 */
	public volatile ScanHandler handler; // Service execution Handler
	private BroadcastReceiver stateReceiver;
	/**
	 * Length in milliseconds of the countdown after playback starts; onCreate sets it to 10000,
	 * overwriting any earlier value.
	 */
	public int timeoutMs;

	public ScanService() {
		super();
		this.binder = new LocalBinder();

		this.stateReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String intentAction = intent.getAction();

				// Play-state and completion intents both become MSG_PLAYSTATE, and missing extras
				// read as 0; the handler only acts on state 10.
				if ("com.bravetro.xiialive.playstatechanged".equals(intentAction) || "com.bravetro.xiialive.playbackcomplete".equals(intentAction)) {
					int state = intent.getIntExtra("playback_state", 0);
					int error = intent.getIntExtra("playback_extra", 0);

					Message message = new Message();
					message.what = ScanHandler.MSG_PLAYSTATE;
					message.arg1 = state;
					message.arg2 = error;
					handler.sendMessage(message);

				} else if ("com.bravetro.xiialive.metachanged".equals(intentAction)) {
					String trackName = intent.getStringExtra("track");
					String artistName = intent.getStringExtra("artist");

					Message message = new Message();
					message.what = ScanHandler.MSG_META;
					// Track is at index 0 and artist at index 1, the order MSG_META reads back.
					message.obj = new String[] { trackName, artistName };
					handler.sendMessage(message);
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.timeoutMs = 10000;

		// ///////////////////////////////
		// Initialize Scan Handler
		// ///////////////////////////////
		String threadName = "StreamMediaPlayer";
		// All scan steps run on this thread's looper, which onDestroy quits.
		HandlerThread thread = new HandlerThread(threadName, android.os.Process.THREAD_PRIORITY_DEFAULT);
		thread.setDaemon(false);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		this.handler = new ScanHandler(thread.getLooper());

		// ///////////////////////////////
		// Receiver
		// ///////////////////////////////
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addCategory(AppConfig.getBroadcastCategory());

		intentFilter.addAction("com.bravetro.xiialive.metachanged");
		intentFilter.addAction("com.bravetro.xiialive.playstatechanged");
		intentFilter.addAction("com.bravetro.xiialive.playbackcomplete");

		// Registration comes after the handler is created because onReceive posts straight to it.
		registerReceiver(this.stateReceiver, new IntentFilter(intentFilter));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is logged and teardown continues.
			unregisterReceiver(this.stateReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("ScanService", "onDestroy() -> " + e.getMessage());
		}

		// Quitting the looper discards pending messages, including delayed retries and countdown
		// ticks.
		this.handler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	public final void cancel() {
		// Cancellation is posted rather than run directly so it is ordered with the scan steps on
		// the handler thread.
		this.handler.sendEmptyMessage(ScanHandler.MSG_CANCEL);
	}

	@SuppressLint("HandlerLeak")
	public final class ScanHandler extends Handler {

		static final int MSG_SCAN = 0x01;
		static final int MSG_CANCEL = 0x02;
		static final int MSG_COUNTDOWN = 0x03;
		static final int MSG_TRIGGER_RETRY = 0x04;
		static final int MSG_TRIGGER_UPDATE = 0x05;
		static final int MSG_PLAYSTATE = 0x06;
		static final int MSG_META = 0x07;

		public int state = 0; // 0 idle, 1 waiting for playback, 2 playback started

		private AbstractCursorSource source;
		public TrackInfo currentStation;

		int countdown;

		public ScanHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {

			switch (msg.what) {
				///////////////////////
				// Scan system
				///////////////////////
				case MSG_SCAN:
					// A scan request while another scan is active is ignored.
					if (state != 0) {
						return;
					}

					int error = 0;
					// msg.obj must be an AbstractCursorSource; it is opened with the service's
					// base context.
					AbstractCursorSource src = (AbstractCursorSource) msg.obj;

					if (!src.open(getBaseContext())) {
						error = -204;
					}

					// do the scan
					if (error == 0) {
						this.source = src; // initialize source

						currentStation = findStation(this.source);

						if (currentStation != null) {
							if (listener != null) {
								listener.onStationFound(currentStation);
							}
							startPlayback(currentStation);
						} else {
							error = -204;
						}
					}

					if (error != 0) {
						if (listener != null) {
							// A failure to open and a source with no rows both report -204.
							listener.onFailed(-204);
						}

						releaseSource();
						state = 0;
						stopSelf();
					}

					break;

				///////////////////////
				// Cancel scanner
				///////////////////////
				case MSG_CANCEL:
					// Pending timers and the source are released only for an active scan, but the
					// service stops in either case.
					if (state != 0) {
						removeMessages(MSG_TRIGGER_RETRY);
						removeMessages(MSG_COUNTDOWN);

						releaseSource();
						state = 0;
					}

					stopSelf();
					break;

				///////////////////////
				// Countdown
				///////////////////////
				case MSG_COUNTDOWN:
					if (state == 0) {
						return;
					}

					// Example with timeoutMs 10000: startPlayback reports 10000. Ticks then report
					// 9000 down to 0. About ten seconds after playback starts, the next tick
					// reaches -1000 and triggers a retry.
					countdown -= 1000;

					if (countdown < 0) {
						sendEmptyMessage(MSG_TRIGGER_RETRY);
					} else {
						if (listener != null) {
							listener.onCountdown(countdown);
						}

						sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
					}

					break;

				///////////////////////
				// Refresh source and check for new stations
				///////////////////////
				case MSG_TRIGGER_RETRY:
					if (state == 0) {
						return;
					}

					// A retry moves to the next row, wrapping to the first, instead of repeating
					// the current station.
					currentStation = findStation(this.source);
					if (currentStation != null) {
						if (listener != null) {
							listener.onStationRetry(currentStation);
						}

						startPlayback(currentStation);
						error = 0;
					} else {
						error = -204;
					}

					// release scanner if error happened
					if (error < 0) {
						if (listener != null) {
							listener.onFailed(-204);
						}

						releaseSource();
						state = 0;
						stopSelf();
					}

					break;

				///////////////////////
				// Refresh source and player
				///////////////////////
				case MSG_TRIGGER_UPDATE:
					if (state == 0) {
						return;
					}

					currentStation = null;
					// requery runs only when refresh returns false; the current row is then
					// converted without moving the cursor.
					if (this.source.refresh() || this.source.requery()) {
						currentStation = toStation(this.source);
					}

					if (currentStation != null) {
						if (listener != null) {
							listener.onStationUpdate(currentStation);
						}

						startPlayback(currentStation);
						error = 0;
					} else {
						error = -204;
					}

					// release scanner if error happened
					if (error < 0) {
						if (listener != null) {
							listener.onFailed(-204);
						}

						releaseSource();
						state = 0;
						stopSelf();
					}

					break;

				///////////////////////
				// Player state change
				///////////////////////
				case MSG_PLAYSTATE:
					// Only state 10 while waiting counts: it cancels the 30-second no-start retry
					// and begins the countdown, and later play-state messages are ignored once
					// state is 2.
					if (1 == state && 10 == msg.arg1) {
						state = 2;

						this.removeMessages(ScanHandler.MSG_TRIGGER_RETRY);
						this.sendEmptyMessage(ScanHandler.MSG_COUNTDOWN);
					}
					break;

				///////////////////////
				// Now Playing meta change
				///////////////////////
				case MSG_META:
					if (state != 0) {
						String meta[] = (String[]) msg.obj;
						TrackInfo ci = currentStation;
						if (ci == null || listener == null) {
							return;
						}

						// With neither track nor artist present there is nothing to report.
						if (CsvUtil.isNullOrEmpty(meta[0]) && CsvUtil.isNullOrEmpty(meta[1])) {
							return;
						}

						String nowPlaying = null;
						String trackName = meta[0];
						String artistName = meta[1];

						// Example: artist "A" with track "T" gives "A - T"; when only one is
						// non-empty, that one is used alone.
						if (artistName != null && artistName.length() > 0) {
							if (trackName != null && trackName.length() > 0) {
								nowPlaying = artistName + " - " + trackName;
							} else {
								nowPlaying = artistName;
							}
						} else if (trackName != null && trackName.length() > 0) {
							nowPlaying = trackName;
						}

						ci.nowPlaying = nowPlaying;

						// Metadata updates reuse onStationFound, passing the same station object
						// with nowPlaying changed.
						listener.onStationFound(ci);
					}
					break;

				default:
					break;
			}

		}

		////////////////////
		// Helpers
		////////////////////
		private void releaseSource() {
			if (this.source != null) {
				this.source.close();
				this.source = null;
			}
		}

		private void startPlayback(TrackInfo currentStation) {

			// Clears timers left from the previous station so only the new station's timers run.
			this.removeMessages(MSG_TRIGGER_RETRY);
			this.removeMessages(MSG_TRIGGER_UPDATE);
			this.removeMessages(MSG_COUNTDOWN);

			this.countdown = timeoutMs;
			if (listener != null) {
				listener.onCountdown(this.countdown);
			}

			Intent startIntent = MediaService.createPlaybackIntent(ScanService.this, currentStation.name, currentStation.url,
					currentStation.mime, null, null);
			startService(startIntent);

			// If the player has not reported state 10 within 30 seconds, MSG_TRIGGER_RETRY moves
			// to the next row.
			this.sendEmptyMessageDelayed(MSG_TRIGGER_RETRY, 30 * 1000);
			state = 1;
		}

		private TrackInfo toStation(AbstractCursorSource src) {
			TrackInfo station = new TrackInfo();
			station.name = src.getName();
			station.url = src.getUrl();
			// A source without URLs (favorites) names its rows by id and mime, as a tap plays them.
			if (station.url == null) {
				station.url = src.getId();
				station.mime = src.getMimeType();
			}
			station.imageUrl = src.getImageUrl();
			station.nowPlaying = src.getNowPlaying();
			station.description = src.getDescription();

			return station;
		}

		private TrackInfo findStation(AbstractCursorSource source) {
			TrackInfo ret = null;

			// At the end of the rows moveFirst wraps around; an empty source yields null.
			if (source.moveNext() || source.moveFirst()) {
				ret = toStation(source);
			}

			return ret;
		}
	}

}
