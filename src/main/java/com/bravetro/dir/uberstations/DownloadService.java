/*
 * Answers directory requests that arrive as start intents. Each start is counted, queued to a
 * background handler thread as a Request, and resolved by onNewRequest2. That method either
 * replies at once from the local tables, waits for LocationTracker to supply a location, or
 * launches a DownloadTask thread. Task results come back as what=-2 messages on the same handler
 * thread, so onNewRequest2 and onRequestComplete2 never run at the same time while sharing the
 * static requests array, which holds one stored Request per query id. Replies reach the caller's
 * ResultReceiver with a status and a results uri that carries the filters. When the count of open
 * starts drops to zero the service stops itself, and onDestroy saves each stored request for the
 * next run.
 */
package com.bravetro.dir.uberstations;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.dir.DirRequest;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.GenreTable;
import com.bravetro.dir.uberstations.net.RecommendedStationLoader;
import com.bravetro.xiialive.util.ByteEncoder;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service {
	
	private static final String TAG = "DownloadService";
	
	private SharedPreferences preferences;
	
	private LocationTracker locationTracker;
	
	private Looper looper;
	RequestHandler requestHandler;
	
	/**
	 * Counts starts not yet released. onStart increments it on the calling thread, and
	 * releaseWorker decrements it on uiHandler's thread.
	 */
	AtomicInteger activeWorkers = new AtomicInteger(0);

	/**
	 * Built at field initialisation, so it binds to the looper of the thread that creates the
	 * service, the main thread; releaseWorker calls posted to it run there.
	 */
	public Handler uiHandler = new Handler();

	/**
	 * Replaced by an empty array in each onCreate and filled lazily by onNewRequest2. It is static
	 * so that onRequestComplete2 can reach it without a service instance.
	 */
	private static SparseArray<Request> requests;
	
	/**
	 * Set once a genre table update succeeds, so each list is rebuilt from resources at most once
	 * while the class stays loaded.
	 */
	public static boolean directoryLoaded = false;
	public static boolean genresLoaded = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.v(TAG, "onCreate()");
		
		requests = new SparseArray<Request>();
		
		preferences = getSharedPreferences("shoutcast_dir", Context.MODE_PRIVATE);
		
		locationTracker = new LocationTracker(this, (LocationManager)getSystemService(Context.LOCATION_SERVICE));
		
		// message handler
		HandlerThread thread = new HandlerThread("ServiceHandler");
	    // Requests and task results are handled on this thread instead of the main thread;
	    // onDestroy quits its looper.
	    thread.start();
	    looper = thread.getLooper();
	    requestHandler = new RequestHandler(this, looper);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    onStart(intent, startId);
	    // If the process is killed, the service is not recreated unless new start intents arrive.
	    return START_NOT_STICKY;
	}

	/**
	 * Called when service is started, passes the intent to the Message Handler
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null || intent.getAction() == null) {
			Log.w(TAG, "Invalid empty intent request!");
			return;
		}
		
		// The count goes up before the message is queued, so a release from another request cannot
		// reach zero and stop the service while this start waits in the queue.
		activeWorkers.getAndIncrement();

		// send message to handler
		Message msg = requestHandler.obtainMessage();
		msg.what = 1;
		// The startId travels with the request so that a task's result can later be matched to the
		// start that launched it.
		msg.arg1 = startId;
		msg.obj = intent;
		requestHandler.sendMessage(msg);
	}

	/**
	 * Called when a worker is done; stops the service once no worker is left.
	 */
	void releaseWorker() {
		activeWorkers.getAndDecrement();
		if (activeWorkers.get() == 0) {
			Log.w(TAG, "NO MORE WORKERS! KILLING!");
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.v(TAG, "onDestroy()");
		
		// Location updates are removed before the looper quits, so no late fix can post a
		// resubmission to a dead handler.
		locationTracker.stop();
		
		// quit service handler
		looper.quit();
		
		// store request status
		SparseArray<Request> reqs = requests;
		// Keys are "q" + id + a suffix, the same keys onNewRequest2 reads; for example, query id 4
		// stores its status under q4_req_status. Null strings are removed rather than stored, so a
		// later read falls back to its null default.
		SharedPreferences.Editor editor = preferences.edit();
		Request r = null;
		int size = reqs.size();
		for (int i=0;i<size;i++) {
			r = reqs.valueAt(i);
			editor.putInt("q" + r.id + "_req_status", r.status);
			if (r.queryParam != null) {
				editor.putString("q" + r.id + "_req_query_param", r.queryParam);
			} else {
				editor.remove("q" + r.id + "_req_query_param");
			}
			editor.putInt("q" + r.id + "_req_filter_audio_quality", r.audioQuality);
			editor.putInt("q" + r.id + "_req_filter_bitrate_1", r.bitrate1);
			editor.putInt("q" + r.id + "_req_filter_bitrate_2", r.bitrate2);
			if (r.audioFormat != null) {
				editor.putString("q" + r.id + "_req_filter_audio_format", r.audioFormat);
			} else {
				editor.remove("q" + r.id + "_req_filter_audio_format");
			}
		}
		editor.commit();
		
	}
	
	/**
	 * Builds the reply bundle and a results uri whose query string repeats the request's filters,
	 * for the provider to read. For example, a query param with quality 2 and no other filter
	 * appends ?p=<encoded>&q=2 to DirectoryContract.uriOf(id). Nothing is sent when the request or
	 * its receiver is null.
	 */
	private static void sendResults(Request r, int statusCode) {
		StringBuilder q = new StringBuilder();
		Bundle params = new Bundle();
		if (r == null || r.replyTo == null) {
			return;
		}
		// add params
		params.putInt("status", statusCode);
		params.putInt("query_id", r.id);
		params.putInt("results_type", DirectoryContract.resultsTypeOf(r.id));
		boolean firstParam = true;
		if (!CsvUtil.isNullOrEmpty(r.queryParam)) {
			// The first filter added opens the query string with "?", and each later one adds "&".
			if (firstParam) { q.append("?"); } else { q.append("&"); }
			firstParam = false;
			q.append("p=" + ByteEncoder.encode(r.queryParam.getBytes(), 8));
		}
		if (r.audioQuality > 0) {
			if (firstParam) { q.append("?"); } else { q.append("&"); }
			firstParam = false;
			q.append("q=" + r.audioQuality);
		}
		// Both bounds are sent whenever either is positive; a single bitrate of 128 goes out as
		// b1=128&b2=-1.
		if (r.bitrate1 > 0 || r.bitrate2 > 0) {
			if (firstParam) { q.append("?"); } else { q.append("&"); }
			firstParam = false;
			q.append("b1=" + r.bitrate1 + "&b2=" + r.bitrate2);
		}
		if (r.audioFormat != null) {
			if (firstParam) { q.append("?"); } else { q.append("&"); }
			q.append("f=" + ByteEncoder.encode(r.audioFormat.getBytes(), 8));
		}
		Uri uri = DirectoryContract.uriOf(r.id);
		// With no uri for the id, the bundle is sent without results_uri.
		if (uri != null) {
			params.putParcelable("results_uri", Uri.parse(uri.toString() + q.toString()));
		}
		// send results
		r.replyTo.send(statusCode, params);
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is refused, so clients reach the service only through start intents.
		return null;
	}
	
	/**
	 * Called on each task's own thread. It only posts a what=-2 message with the status in arg1,
	 * so the completion work runs on the handler thread.
	 */
	private ResultListener resultListener = new ResultListener() {
		@Override
		public void onResult(Request r, int resultStatus) {
			// send message
			Message res = requestHandler.obtainMessage();
			res.what = -2;
			res.arg1 = resultStatus;
			res.obj = r;
			requestHandler.sendMessage(res);

		}
	};

	/**
	 * Returns true when the caller should release this start now. A false return means a started
	 * task or a pending location update will answer later and release the start then. Status 1
	 * (task started) and status 2 (running task kept) send nothing here; every other status is
	 * sent at the end.
	 */
	public final boolean onNewRequest2(Request request) {
		int statusCode = -9;
		boolean stopService = false;
		Request r = null;
		int qId = request.id;
		SparseArray<Request> sparseArray = requests;
		SharedPreferences prefs = preferences;
		r = sparseArray.get(qId);
		// The first use of an id in this process restores the status and filters saved by
		// onDestroy; the status defaults to 3 when nothing was saved.
		if (r == null) {
			r = new Request();
			r.id = qId;
			r.queryParam = prefs.getString("q" + qId + "_req_query_param", null);
			r.status = prefs.getInt("q" + qId + "_req_status", 3);
			r.audioQuality = prefs.getInt("q" + qId + "_req_filter_audio_quality", 0);
			r.bitrate1 = prefs.getInt("q" + qId + "_req_filter_bitrate_1", 0);
			r.bitrate2 = prefs.getInt("q" + qId + "_req_filter_bitrate_2", 0);
			r.audioFormat = prefs.getString("q" + qId + "_req_filter_audio_format", null);
			sparseArray.append(qId, r);
		}
		// A load-more intent carries no query or filters, so it takes them from the stored
		// request. The queryParam line is needed because copyFrom copies only the four filter
		// fields.
		if (request.loadMore) {
			request.queryParam = r.queryParam;
			request.copyFrom(r);
		}
		// Whatever happens next, replies for this id go to the latest caller, including the reply
		// from an already running task.
		r.replyTo = request.replyTo;

		Location l = r.location;
		
		// status of the local data, 0 while the request still has to be resolved
		int cacheStatus;
		// load directory
		if (2 == request.id) {
			// For id 2, cacheStatus is never 0, so no download is ever started for it. What it
			// reports depends on DirectoryContract.isRemote below: the cacheStatus if remote,
			// otherwise -2.
			SQLiteDatabase db = Database.getDatabase(getApplicationContext());
			if (db != null && db.isOpen()) {
				if (!directoryLoaded) {
					directoryLoaded = GenreTable.updateGenreList(getBaseContext(), db, "tableMusicGenre", ResourceIds.GenreListIds.darfm_music_genre_list, 2, 8);
				}
				cacheStatus = 4;
			} else {
				cacheStatus = -9;
			}
		} else {
			cacheStatus = 0;
		}
		// load genres
		if (3 == request.id) {
			// Talk genres are built in place and the start is released right away; the status
			// stays -9 when the database is not open.
			stopService = true;
			SQLiteDatabase db = Database.getDatabase(getApplicationContext());
			if (db != null && db.isOpen()) {
				if (!genresLoaded) {
					genresLoaded = GenreTable.updateGenreList(getBaseContext(), db, "tableTalkGenre", ResourceIds.GenreListIds.darfm_talk_genre_list, 3, 9);
				}
				statusCode = 4;
			}
		} else if (DirectoryContract.isRemote(request.id)) {
			// This flag becomes false only while this request itself owns the pending location
			// update, so its start stays counted until onLocationChanged resubmits it.
			boolean stopWhenIdle = true;
			// request location for local stations
			if (4 == r.id) {
				// A location given by the caller is kept; otherwise the stored one is used, and
				// requestLocation may replace it with a newer fix.
				if (request.location == null) {
					request.location = r.location;
				}
				cacheStatus = locationTracker.requestLocation(request);
				r.location = request.location;
				if (5 == cacheStatus) {
					Log.v(TAG, ":: GET_LOCATION ::");
					stopWhenIdle = false;
				} else if (2 == cacheStatus) {
					Log.v(TAG, ":: GET_LOCATION ::");
					cacheStatus = 5;
				}
			}

			if (cacheStatus == 0) {
				// The cache is checked only once the location step, if any, has returned 0.
				boolean cached = isRequestCached(r, request);
				
				// check for active tasks
				if (r.task != null) {
					// An active task is kept only when its data still matches and no reload was
					// forced. The running task then replies through the replyTo just updated.
					if (cached && !request.force) {
						// ignore active task
						Log.v(TAG, ":: ACTIVE IGNORE ::");
						// populate active download with new request data
						r.replyTo = request.replyTo;
						statusCode = 2;
						stopService = stopWhenIdle;
					} else {
						// kill and re-use active download
						Log.v(TAG, ":: ACTIVE KILL AND DOWNLOAD ::");
						// The cancelled task still reports -16, which the handler turns into a
						// release only. startTask also overwrites startId, so any late result from
						// the old task fails the startId check in onRequestComplete2.
						r.task.cancel();
						r.task = null;
						startTask(r, request, true);
						statusCode = 1;
					}
				} else {
					// active task not available
					if (cached && !request.force) {
						// load more without clearing the cached data
						if (request.loadMore) {

							Log.v(TAG, ":: LOADMORE ::");

							SQLiteDatabase db = Database.getDatabase(getApplicationContext());
							if (db != null && db.isOpen()) {
								// Load more appends to the existing rows, so the table is not
								// cleared.
								startTask(r, request, false);
								statusCode = 1;
							} else {
								stopService = stopWhenIdle;
							}
						} else {
							// we have data cached, ignore request
							Log.v(TAG, ":: NOTHING TO LOAD ::");
							// Replies with the last status stored for this id.
							statusCode = r.status;
							stopService = stopWhenIdle;
						}
					} else {
						// download fresh
						Log.v(TAG, ":: DOWNLOAD ::");
						startTask(r, request, true);
						statusCode = 1;
					}
				}
			} else {
				statusCode = cacheStatus;
				stopService = stopWhenIdle;
			}

		} else {
			statusCode = -2;
			stopService = true;
		}
		// notify caller unless a task reports later
		if (1 != statusCode && 2 != statusCode) {
			sendResults(request, statusCode);
		}
		
		return stopService;
	}
	
	/**
	 * Runs on the handler thread for each finished task. The result is applied only when its
	 * startId matches the stored request's, so results of replaced tasks are dropped. It returns
	 * whether the result was applied, and the stored status becomes what a later cached request
	 * replies with.
	 */
	public static boolean onRequestComplete2(Request pReq, int pStatus) {
		Request req = null;
		boolean res = false;
		int queryId = pReq.id;
		req = requests.get(queryId);
		if (req != null && pReq.startId == req.startId) {
			req.status = pStatus;
			if (req.task != null) {
				req.task.cancel();
				req.task = null;
			}
			res = true;
			DownloadService.sendResults(req, pStatus);
		}
		
		return res;
	}
	
	/**
	 * Copies the new request's id, query, receiver, startId and filters into the stored request,
	 * then starts a DownloadTask. The table is emptied before the task starts so that the rows it
	 * fetches are not deleted.
	 */
	private void startTask(Request r, Request nr, boolean pClearExisting) {
		// fill up request
		r.id = nr.id;
		r.queryParam = nr.queryParam;
		r.replyTo = nr.replyTo;
		r.startId = nr.startId;
		r.copyFrom(nr);
		// clear existing data
		if (pClearExisting) {
			int req_id = r.id;
			SQLiteDatabase db = Database.getDatabase(getApplicationContext());
			if (db != null && db.isOpen()) {
				String tName = DirectoryContract.tableForMatch(req_id);
				if (tName != null) {
					db.delete(tName, null, null);
				}
			}
		}
		// create task
		DownloadTask task = new DownloadTask(getApplicationContext());
		task.setListener(resultListener);
		task.start(r);
		// assign task to original request
		r.task = task;
	}

	/**
	 * A cache hit needs three things: an equal query, unchanged filters or soft filters on both
	 * sides, and a table row newer than the expiry window. For example, a search table whose
	 * newest row is 4 minutes old counts as cached; at 6 minutes the query finds no row and the
	 * result is false.
	 */
	private boolean isRequestCached(final Request pReq, final Request pNReq) {
		boolean res = true;
		
		// parameters changed
		if (!CsvUtil.equalsNullSafe(pReq.queryParam, pNReq.queryParam)) {
			Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: Params different. [pParam=" + pReq.queryParam + " nParam=" + pNReq.queryParam + "]");
			res = false;
		}
		// changed filters invalidate the cache when either side used hard filters
		if (res) {
			// Soft filters may change without losing the cache. For example, quality 1 changed to
			// quality 2, with no format and no single bitrate on either side, keeps res true.
			boolean previousFiltersSoft = pReq != null && pReq.audioQuality == pNReq.audioQuality 
					&& CsvUtil.equalsNullSafe(pNReq.audioFormat, pReq.audioFormat) && 
					pNReq.bitrate1 == pReq.bitrate1 && pNReq.bitrate2 == pReq.bitrate2;
			// filters differ, check both sides for hard filters
			if (!previousFiltersSoft) {
				if (pReq.hasHardFilters()) {
					res = false;
					Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: last used filters was hard type.");
				} else if (pNReq.hasHardFilters()) {
					res = false;
					Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: requested filters are hard type.");
				}
			}
		}
		// check cached data
		if (res) {
			int qId = pNReq.id;
			SQLiteDatabase db = Database.getDatabase(getApplicationContext());
			if (db != null && db.isOpen()) {
				String tName = DirectoryContract.tableForMatch(qId);
				// check table data age
				if (tName != null) {
					// search expires after 5 min, everything else after an hour
					long time = "tableSearch".equals(tName) ? 300000L : 3600000L;
					// One row at or after now minus the window is enough to treat the table as
					// fresh.
					Cursor c = db.rawQuery("SELECT dateCreated FROM " + tName + " WHERE dateCreated>=" + (System.currentTimeMillis() - time) + " LIMIT 1", null);
					res = c.moveToFirst();
					c.close();
				} else {
					res = false;
				}
			} else {
				res = false;
			}
			if (!res) {
				Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: cached data is expired.");
			}

		}
		
		return res;
	}

	/**
	 * One directory request; the stored one per query id also carries its running task.
	 */
	static final class Request {
		int id;
		String queryParam;
		int status;
		int audioQuality;
		int bitrate1;
		int bitrate2;
		String audioFormat;
		ResultReceiver replyTo;
		Location location;
		DownloadTask task;
		/**
		 * Identifies the start that owns the stored request's current task, and is the value
		 * checked in onRequestComplete2.
		 */
		int startId;
		boolean loadMore;
		boolean force;

		/**
		 * A single bitrate (bitrate2 -1) or a format is applied by the directory, so cached rows
		 * fetched without it cannot be reused.
		 */
		final boolean hasHardFilters() {
			return (bitrate1 > 0 && -1 == bitrate2) || !CsvUtil.isNullOrEmpty(audioFormat);
		}

		/**
		 * Copies only the filter fields; id, query, receiver, location and task stay as they are.
		 */
		final void copyFrom(Request src) {
			audioFormat = src.audioFormat;
			audioQuality = src.audioQuality;
			bitrate1 = src.bitrate1;
			bitrate2 = src.bitrate2;
		}
	}

	interface ResultListener {
		void onResult(Request r, int resultStatus);
	}

	/**
	 * Runs on the service thread: what=1 carries a start intent, what=-2 a task result. Each
	 * counted start is released once its answer is sent.
	 */
	static final class RequestHandler extends Handler {
		private final DownloadService service;

		RequestHandler(DownloadService service, Looper looper) {
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			if (-2 == msg.what) {
				// a cancelled task only gives its start back
				if (-16 != msg.arg1) {
					onRequestComplete2((Request) msg.obj, msg.arg1);
				}
				// Every task result releases one start, including results dropped because of a
				// startId mismatch.
				release();
			} else if (1 == msg.what) {
				final Intent intent = (Intent) msg.obj;
				final Request r = new Request();
				r.startId = msg.arg1;
				r.replyTo = intent.getParcelableExtra("results_receiver");
				r.id = intent.getIntExtra("query_id", -1);
				// A load-more intent reads only the receiver and query id; everything else comes
				// from the stored request.
				if ("com.bravetro.dir.intent.action.LOAD_MORE_STATIONS".equals(intent.getAction())) {
					r.loadMore = true;
				} else {
					r.queryParam = intent.getStringExtra("query_param");
					r.force = intent.getBooleanExtra("reload_cache", false);
					r.audioFormat = intent.getStringExtra("filter_audio_format");
					final int quality = intent.getIntExtra("filter_audio_quality", 0);
					final int bitrate = intent.getIntExtra("filter_bitrate", 0);
					// Filters are exclusive in this order: a positive quality, then a single
					// bitrate, then a min/max range. For example, quality 0 with filter_bitrate 96
					// gives bitrate1 96 and bitrate2 -1.
					if (quality > 0) {
						r.audioQuality = quality;
					} else if (bitrate > 0) {
						r.bitrate1 = bitrate;
						r.bitrate2 = -1;
					} else {
						r.bitrate1 = intent.getIntExtra("filter_bitrate_min", 0);
						r.bitrate2 = intent.getIntExtra("filter_bitrate_max", 0);
					}
				}
				if (service.onNewRequest2(r)) {
					release();
				}
			}
		}

		void release() {
			// Posted so that the count change and stopSelf both happen on the main thread.
			service.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					service.releaseWorker();
				}
			});
		}
	}

	/**
	 * Gives a request a location: a fix younger than five minutes (0), or else one network update
	 * that resubmits the request when it comes (5; 2 when another request already waits for it).
	 * -11 when there is no way to locate.
	 */
	static final class LocationTracker implements LocationListener {
		private final DownloadService service;
		private final LocationManager manager;
		private Request pending;

		LocationTracker(Context context, LocationManager manager) {
			// The context must be the DownloadService itself, which onCreate passes as this.
			this.service = (DownloadService) context;
			this.manager = manager;
		}

		/**
		 * Synchronized because it runs on the handler thread, while onLocationChanged and stop run
		 * on the main thread.
		 */
		synchronized int requestLocation(Request r) {
			if (manager == null) {
				return -11;
			}
			if (isFresh(r.location)) {
				return 0;
			}
			// Keeps the newest fresh fix among all providers' last known locations; providers the
			// app may not read throw SecurityException and are skipped.
			for (String provider : manager.getAllProviders()) {
				try {
					final Location l = manager.getLastKnownLocation(provider);
					if (isFresh(l) && (r.location == null || l.getTime() > r.location.getTime())) {
						r.location = l;
					}
				} catch (SecurityException e) {
					Log.w(TAG, e.getMessage());
				}
			}
			if (isFresh(r.location)) {
				return 0;
			}
			// Only one single update is requested at a time; a later waiting request replaces the
			// earlier one as the request to resubmit.
			if (pending != null) {
				pending = r;
				return 2;
			}
			if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				return -11;
			}
			try {
				// The callback arrives on the main looper, which is why onLocationChanged posts
				// the resubmission to the handler thread.
				manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
			} catch (RuntimeException e) {
				return -11;
			}
			pending = r;
			return 5;
		}

		private static boolean isFresh(Location l) {
			// The age must lie in [0, 300000) ms. A null location or a fix time in the future
			// gives a negative age and is not fresh; a fix 299999 ms old is fresh, while one
			// 300000 ms old is not.
			final long age = (l == null) ? -1 : System.currentTimeMillis() - l.getTime();
			return 0 <= age && 300000L > age;
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			// By the time the request is resubmitted it carries this new fix, so requestLocation
			// finds it fresh and returns 0.
			final Request r = pending;
			pending = null;
			if (r != null) {
				r.location = location;
				service.requestHandler.post(new Runnable() {
					@Override
					public void run() {
						if (service.onNewRequest2(r)) {
							// Releases the start that stayed counted when this request first got
							// status 5.
							service.requestHandler.release();
						}
					}
				});
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		synchronized void stop() {
			// With pending cleared, a callback that still arrives resubmits nothing.
			pending = null;
			if (manager != null) {
				manager.removeUpdates(this);
			}
		}
	}

	/**
	 * Fetches a request's stations into its table on a thread of its own; reports 4 when done
	 * (also when the directory has none), -16 when cancelled, or the fetch's error code.
	 */
	static final class DownloadTask implements Runnable {
		private final Context context;
		private ResultListener listener;
		private Request request;
		private Thread thread;
		private volatile boolean cancelled;

		DownloadTask(Context context) {
			this.context = context;
		}

		void setListener(ResultListener listener) {
			this.listener = listener;
		}

		/**
		 * The task works on its own snapshot of id, query, location and startId, so later edits to
		 * the stored request do not change what it fetches or how its result is matched.
		 */
		void start(Request r) {
			request = new Request();
			request.id = r.id;
			request.queryParam = r.queryParam;
			request.location = r.location;
			request.startId = r.startId;
			thread = new Thread(this, "DownloadTask" + r.id);
			thread.start();
		}

		void cancel() {
			// Sets the flag and interrupts the thread; if the fetch still completes, its result is
			// reported as -16 instead.
			cancelled = true;
			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			final DirRequest q = new DirRequest();
			q.queryId = request.id;
			q.queryParam = request.queryParam;
			if (request.location != null) {
				q.latitude = request.location.getLatitude();
				q.longitude = request.location.getLongitude();
			}
			int result = new RecommendedStationLoader(context).fetchRecommended(q);
			// Both 0 and -12 from the loader are folded into 4; any other code is passed through
			// unchanged.
			if (0 == result || -12 == result) {
				result = 4;
			}
			// The listener is called on this worker thread.
			listener.onResult(request, cancelled ? -16 : result);
		}
	}
}
