/*
 * Runs directory queries in the background, one QueryTask per caller id. handleQuery starts a
 * task, restarts one, or replays the last status of an identical running one. Each task may
 * refresh a database table: genre lists built from XML resource ids, top songs for a genre, or
 * recommended stations fetched from the network. It reports status 1 (locating), 2 (downloading)
 * and 3 (finished, with the result code as value) through reportStatus2. A static per-caller cache
 * of the last successful request lets a repeat within five minutes skip the download.
 */
package com.bravetro.dir.uberstations;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ResultReceiver;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.dir.DirRequest;
import com.bravetro.dir.DirService2;
import com.bravetro.dir.LocationHelper;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.GenreTable;
import com.bravetro.dir.uberstations.net.RecommendedStationLoader;
import com.bravetro.dir.uberstations.net.TopSongsDownloader;

public class DirService extends DirService2 {

	/**
	 * At most one task per caller id; a newer task replaces the entry, and onPostExecute removes
	 * it.
	 */
	private SparseArray<QueryTask> runningTasks;
	
	/**
	 * callerId to queryId to the last request that downloaded successfully; static so it outlives
	 * the service instance, and locked because tasks read and write it from worker threads.
	 */
	private static SparseArray<SparseArray<DirRequest>> resultCache = 
		new SparseArray<SparseArray<DirRequest> >();
	
	public static void request2(final Context context,
			final int callerId, final int queryId, final String queryParam,
			final ResultReceiver resultReceiver, final boolean requery) {
		Intent requestIntent = new Intent(context, DirService.class);
		requestIntent.putExtra("com.bravetro.dir.callerId", callerId);
		requestIntent.putExtra("com.bravetro.dir.queryId", queryId);
		requestIntent.putExtra("com.bravetro.dir.queryParam", queryParam);
		requestIntent.putExtra("com.bravetro.dir.resultReceiver", resultReceiver);
		requestIntent.putExtra("com.bravetro.dir.requery", requery);
		// startService returns null when no matching service can be found, which is only logged
		// here.
		ComponentName cn = context.startService(requestIntent);
		if (cn == null) {
			Log.w("UberStationsDirService", "request() -> failed to start service!");
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		runningTasks = new SparseArray<QueryTask>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel pending requests
		final int N = runningTasks.size();
		for (int i = 0; i < N; ++i) {
			// supposed this is never true, but just in case!
			if (runningTasks.valueAt(i).cancel(true)) {
				Log.w("UberStationsDirService", "onDestroy() -> Canceling downloads here! Should not be happening!");
			}
		}
	}

	@Override
	protected final boolean handleQuery(final int callerId, final DirRequest req, final boolean requery) {
		boolean result = false;
		
		QueryTask task = runningTasks.get(callerId);
		
		if (requery) {
			// cancel running tasks
			if (task != null) {
				task.cancel(true);
			}
			QueryTask newTask = new QueryTask(this);
			newTask.start(callerId, req, requery);
			runningTasks.put(callerId, newTask);
			result = true;
		} else if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			if (task.params.equals(req)) {
				// The same request is still running, so the caller only gets the last code and
				// value that task reported.
				reportStatus2(callerId, task.progressCode, task.progressValue, task.params.extras);
			} else {
				// cancel previous tasks
				if (task != null) {
					task.cancel(true);
				}
				
				QueryTask newTask = new QueryTask(this);
				newTask.start(callerId, req, requery);
				runningTasks.put(callerId, newTask);
				result = true;
			}
		} else {
			QueryTask newTask = new QueryTask(this);
			newTask.start(callerId, req, requery);
			runningTasks.put(callerId, newTask);
			result = true;
		}
		
		return result;
	}

	/**
	 * Progress codes and values are stored in progressCode and progressValue so handleQuery can
	 * replay them to a duplicate caller.
	 */
	static final class QueryTask extends AsyncTask<DirRequest, Integer, Integer> {

		private final DirService service;
		private final RecommendedStationLoader writer;
		private int callerId;
		DirRequest params;
		private boolean requery;
		
		int progressCode;
		int progressValue;
		
		public QueryTask(final DirService service) {
			this.service = service;
			this.writer = new RecommendedStationLoader(service);
		}
		
		@SuppressLint("NewApi")
		public final void start(final int callerId, final DirRequest params, final boolean requery) {
			this.callerId = callerId;
			this.params = params;
			this.requery = requery;
			
			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
				// lets tasks of different callers run in parallel.
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				this.execute(params);
			}
		}
		
		@Override
		protected final Integer doInBackground(final DirRequest... params) {
			int result = 0;
			
			final DirRequest req = params[0];
			
			final DirRequest lastRequest;
			// Read before any work so that a later put by another task does not change the
			// decision.
			synchronized (resultCache) {
				final SparseArray<DirRequest> ca = resultCache.get(callerId);
				lastRequest = (ca != null) ? ca.get(req.queryId) : null;
			}
		
			// download genre list
			if (DirectoryContract.MATCH_GENRE == req.queryId) {

				final SQLiteDatabase db = Database.getDatabase(service);
				
				if ((db != null) &&
					db.isOpen()) {
					// The flag is set only from updateGenreList's return, so a failed load is
					// tried again by the next genre query.
					if (!musicGenresLoaded) {
						musicGenresLoaded = 
							GenreTable.updateGenreList(
									service,
									db,
									"tableMusicGenre",
									ResourceIds.GenreListIds.darfm_music_genre_list,
									DirectoryContract.MATCH_GENRE,
									DirectoryContract.MATCH_MUSIC_GENRE_SEARCH
							);
					}
				} else {
					result = -14;
				}
			} else if (DirectoryContract.MATCH_TALK == req.queryId) {
				
				final SQLiteDatabase db = Database.getDatabase(service);
				
				if ((db != null) &&
					db.isOpen()) {
					if (!talkGenresLoaded) {
						talkGenresLoaded = 
							GenreTable.updateGenreList(
									service,
									db,
									"tableTalkGenre",
									ResourceIds.GenreListIds.darfm_talk_genre_list,
									DirectoryContract.MATCH_TALK,
									DirectoryContract.MATCH_TALK_GENRE_SEARCH
							);
					}
				} else {
					result = -14;
				}
			} else if (DirectoryContract.MATCH_GENRE_TOP_SONGS_SEARCH == req.queryId) {
				TopSongsDownloader downloader = new TopSongsDownloader(service);
				
				// status: downloading data
				publishProgress(new Integer[] {
					2,
					0
				});
								
				final SQLiteDatabase db = Database.getDatabase(service);
				
				if ((db != null) &&
					db.isOpen()) {
					// get genre unique name
					String genreName = GenreTable.getGenreName(
						db,
						"tableMusicGenre",
						req.queryParam
					);
					
					// The genre name comes from the music genre table; with no match nothing is
					// deleted or downloaded.
					if (genreName == null) {
						result = -5;
					} else {
						// delete previous table content
						db.delete("tableGenreTopSongs", null, null);
						
						int statusCode = downloader.downloadTopSongs(genreName);
						result = statusCode;
					}

				} else {
					result = -14;
				}
			} else {
				// check which type of information to store in database, further than that
				// the request information should be available
				
				boolean locationRequired = false;
				boolean downloadRequired = false;
	
				// Example: the cached request has timestamp 1000000 and the new one 1180000; the
				// diff of 180000 ms is within 300000, so no download runs and the result stays 0.
				// A diff of zero or less, or over five minutes, downloads again.
				if (requery || (lastRequest == null)) {
					downloadRequired = true;
				} else if (lastRequest.equals(req)) {
					final long diff = (params[0].timestamp - lastRequest.timestamp);
					if ((0 < diff) && (DateUtils.MINUTE_IN_MILLIS * 5 >= diff)) {
						// response was downloaded recently, no need to download again
					} else {
						downloadRequired = true;
					}
				} else {
					// different request
					downloadRequired = true;
				}
				
				if (DirectoryContract.MATCH_LOCAL == req.queryId) {
					locationRequired = true;
				}
				
				if (downloadRequired) {
					if (locationRequired) {
						// Only local queries need a position; getQueryGpsLocation writes it into
						// req before req is passed to fetchRecommended.
						result = getQueryGpsLocation(req);
					} else {
						result = 0;
					}
					
					// Checked after the possibly slow location step so a cancelled task does not
					// clear the table.
					if (isCancelled()) {
						result = -1;
					} else if (result == 0) {
						// status: downloading data
						publishProgress(new Integer[] {
							2,
							0
						});
						
						final SQLiteDatabase db = Database.getDatabase(service);
						
						if ((db != null) &&
							db.isOpen()) {
							// clean up database table content
							db.delete(
									DirectoryContract.tableForMatch(req.queryId),
									null,
									null
							);
							
							result = writer.fetchRecommended(req);
						} else {
							result = -14;
						}
						if (result == 0) {
							// The request is stamped and cached only on success, so a failed
							// download is retried in full next time.
							req.timestamp = System.currentTimeMillis();
							
							synchronized (resultCache) {
								SparseArray<DirRequest> callerCache = resultCache.get(callerId);
								if (callerCache == null) {
									callerCache = new SparseArray<DirRequest>();
									resultCache.put(callerId, callerCache);
								}
								callerCache.put(req.queryId, req);
							}
						}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Static, so each genre list is loaded at most once per process across all tasks and
		 * service instances.
		 */
		private static boolean musicGenresLoaded;
		private static boolean talkGenresLoaded;
		
		private int getQueryGpsLocation(final DirRequest req) {
			int result = 0;
			
			final LocationHelper lh = service.locationHelper;
			
			// status: requesting GPS location
			publishProgress(new Integer[] {
				1,
				0
			});
			
			// The location is requested and then read at once; getLocation returns null when no
			// position is available, which yields -4.
			lh.requestLocation();
			
			// return location or null if location cannot be 
			// obtained
			final Location location = lh.getLocation();
			
			if (location != null) {
				req.latitude = location.getLatitude();
				req.longitude = location.getLongitude();
			} else {
				result = -4;
			}
			
			return result;
		}
		
		@Override
		protected final void onProgressUpdate(final Integer[] values) {
			// Runs on the main thread; values[0] is the status code and values[1] its value.
			reportProgress(values[0], values[1]);
		}
		
		@Override
		protected final void onCancelled(final Integer result) {
			assertMainThread();

			// Cancelled tasks report no final status; only the idle check runs.
			service.stopIfIdle();
		}

		@Override
		protected final void onPostExecute(final Integer result) {
			// status: finished
			reportProgress(3, result);
			
			// The entry is removed before the idle check so this finished task no longer counts as
			// running.
			service.runningTasks.remove(callerId);

			assertMainThread();
			
			service.stopIfIdle();
		}

		private void reportProgress(final int code, final int value) {
			progressCode = code;
			progressValue = value;
			// Stores the code and value before sending them, so a replay in handleQuery sees the
			// latest status.
			service.reportStatus2(callerId, code, value, params.extras);
		}
	}
}
