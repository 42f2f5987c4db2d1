/*
 * Runs directory queries on a background handler thread and reports each status to the caller's
 * ResultReceiver. Each start intent becomes a QueryRequest message. onNewRequest2 compares it with
 * the last state kept for the same query id, which is restored from preferences when absent, and
 * then either answers from the cached table, keeps a running download, or starts a DataDownloader
 * thread. A finished download posts a message back to the same handler, so completions and new
 * requests are processed one at a time. A worker counter stops the service once nothing is
 * pending, and onDestroy saves each query's last state to preferences.
 */
package com.bravetro.dir.shoutcast;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.bravetro.dir.shoutcast.database.DatabaseManager;
import com.bravetro.dir.shoutcast.database.GenreTable;
import com.bravetro.xiialive.util.ByteEncoder;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service
{
	/**
	 * Static, so once updateGenreList succeeds it is not called again by later requests or later
	 * service instances in the same process.
	 */
	public static boolean cacheReady = false;
	private static final String TAG = "DownloadService";
	/**
	 * Last known state per queryId; recreated empty in onCreate and filled lazily by
	 * onNewRequest2.
	 */
	private static SparseArray<QueryRequest> requests;
	private SharedPreferences prefs;
	
	private Looper looper;
    private ServiceHandler handler;
    /**
     * Pending start requests: incremented per valid intent and decremented on the main thread; the
     * service stops itself when it reaches zero.
     */
    private AtomicInteger workerCount = new AtomicInteger(0);
    /**
     * Built during service construction, so it posts to the main thread.
     */
    public Handler mainHandler = new Handler();
	
    public static final class QueryRequest
	{
    	public ResultReceiver resultReceiver;
		public int queryId;
		public String queryParam;
		public DataDownloader downloader;
		public boolean reloadCache;
		public boolean loadMore;
		public int startId;
		public int status;
		
		public int audioQuality;
		public int bitrateMin;
		public int bitrateMax;
		public String audioFormat;
		
		/**
		 * Hard means the single-bitrate form (for example bitrateMin 128 with bitrateMax -1) or a
		 * non-empty format; a filter change involving a hard filter forces a new download.
		 */
		public final boolean hasHardFilters()
		{
			return (
				(bitrateMin > 0 && -1 == bitrateMax) ||
				(audioFormat != null && audioFormat.length() > 0)
			);
		}
		
		/**
		 * A null source resets every filter to zero or null.
		 */
		public final void copyFilters(QueryRequest src)
		{
			if (src != null)
			{
				audioFormat = src.audioFormat;
				audioQuality = src.audioQuality;
				bitrateMin = src.bitrateMin;
				bitrateMax = src.bitrateMax;
			}
			else
			{
				audioFormat = null;
				audioQuality = 0;
				bitrateMin = 0;
				bitrateMax = 0;
			}
		}
	
		public final String toString()
		{
			return 	"startId: " + startId +
					", queryId: "+ queryId +
					", queryParam: " + queryParam + 
					", reloadCache: "+ reloadCache +
					", loadMore: "+ loadMore;
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v(TAG, "onCreate()");
		requests = new SparseArray<QueryRequest>();
		prefs = getSharedPreferences("shoutcast_dir", MODE_PRIVATE);
		
		// Requests run one at a time on this thread, keeping database work off the main thread.
		HandlerThread thread = new HandlerThread("ServiceHandler");
	    thread.start();
	    looper = thread.getLooper();
	    handler = new ServiceHandler(looper);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		// Intents without an action leave the worker count unchanged.
		if (intent != null && intent.getAction() != null)
		{
			workerCount.getAndIncrement();
			
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = startId;
			msg.obj = intent;
			handler.sendMessage(msg);
		}
		else Log.w(TAG, "Invalid empty intent request!");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.onStart(intent, startId);
		// Not sticky: a killed process does not get the service restarted with a null intent.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		 
		Log.v(TAG, "onDestroy()");
		// Stops the handler thread; messages still queued are discarded.
		looper.quit();

		// A later instance restores these values in onNewRequest2 under the same key names.
		SparseArray<QueryRequest> nReq = requests;
		int qid, nCount = nReq.size();
		final SharedPreferences.Editor spE = prefs.edit();
		
		QueryRequest r;
		for (int i = 0; i < nCount; i++)
		{
			r = nReq.valueAt(i);
			qid = r.queryId;
			spE.putInt("q" + qid + "_req_status", r.status);
			
			if (r.queryParam != null)
				spE.putString("q" + qid + "_req_query_param", r.queryParam);
			else spE.remove("q" + qid + "_req_query_param");
			
			// filters
			spE.putInt("q" + qid + "_req_filter_audio_quality", r.audioQuality);
			spE.putInt("q" + qid + "_req_filter_bitrate_1", r.bitrateMin);
			spE.putInt("q" + qid + "_req_filter_bitrate_2", r.bitrateMax);
			if (r.audioFormat != null)
				spE.putString("q" + qid + "_req_filter_audio_format", r.audioFormat);
			else spE.remove("q" + qid + "_req_filter_audio_format");
		}
		// commit writes synchronously, before the service finishes.
		spE.commit();
	}
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	// util:
	private static void sendResult(QueryRequest req, int status)
	{
		final StringBuilder qbq = new StringBuilder();
		
		// Nothing is sent without a receiver, as when the intent lacked results_receiver.
		if (req != null && req.resultReceiver != null)
		{
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putInt("query_id", req.queryId);
			data.putInt("results_type", QueryRouter.getResultsType(req.queryId));
			
			// build query: audio quality, bitrate, format, query param
			boolean firstQueryArg = true;
			
			// Filters become URI arguments, the first prefixed with '?' and the rest with '&'. For
			// example, no parameter, quality 0, bitrateMin 128, bitrateMax -1 and no format give
			// '?b1=128&b2=-1'.
			if (!CsvUtil.isNullOrEmpty(req.queryParam))
			{
				firstQueryArg = false;
				qbq.append("?p=" + ByteEncoder.encode(req.queryParam.getBytes(), 8));
			}
			if (req.audioQuality > 0)
			{
				qbq.append((firstQueryArg ? "?" : "&"));
				
				firstQueryArg = firstQueryArg ? false : firstQueryArg;
				qbq.append("q=" + req.audioQuality);
			}
			if (req.bitrateMin > 0 || req.bitrateMax > 0)
			{
				qbq.append((firstQueryArg ? "?" : "&"));
				
				firstQueryArg = firstQueryArg ? false : firstQueryArg;
				qbq.append("b1=" + req.bitrateMin + "&b2=" + req.bitrateMax);
			}
			if (req.audioFormat != null)
			{
				qbq.append((firstQueryArg ? "?" : "&"));
				
				qbq.append("f=" + ByteEncoder.encode(req.audioFormat.getBytes(), 8));
			}
			
			// select query uri (type) 
			Uri uri = QueryRouter.getResultsUri(req.queryId);
			if (uri != null)
				data.putParcelable("results_uri", Uri.parse(uri.toString() + qbq.toString()));
			
			// send result
			req.resultReceiver.send(status, data);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper) { super(looper); }
		
		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case -2:
					final QueryRequest wRequest = (QueryRequest) msg.obj;
					// A download completion: its status is applied unless it is -16, and its
					// worker is released either way.
					int wStatus = msg.arg1;
					
					// skip halted downloads
					if (-16 != wStatus)
						onRequestComplete2(wRequest, wStatus);
					
					// Runs on the main thread; stopSelf is called only when this release brings
					// the count to zero.
					final Runnable rKill = new Runnable() { public final void run()
					{
						workerCount.getAndDecrement();
						if (workerCount.get() == 0)
						{
							Log.w(TAG, "NO MORE WORKERS! KILLING!");
							stopSelf();
						}
					}};
					mainHandler.post(rKill);
					break;
				
				case 1:
					Intent intent = (Intent) msg.obj;
					String action = intent.getAction();
					final int startId = msg.arg1;
					
					QueryRequest query = new QueryRequest();
					query.startId = startId;
					// A missing query_id becomes -1, which onNewRequest2 answers with -2.
					query.resultReceiver = intent.getParcelableExtra("results_receiver");
					query.queryId = intent.getIntExtra("query_id", -1);
					
					// Load more carries no parameter or filters; onNewRequest2 copies them from
					// the stored state.
					if ("com.bravetro.dir.intent.action.LOAD_MORE_STATIONS".equals(action))
					{
						query.loadMore = true;
					}
					else
					{
						int fQuality;
						int fBitrate;
						
						query.queryParam = intent.getStringExtra("query_param");
						query.reloadCache = intent.getBooleanExtra("reload_cache", false);
						
						// filters
						query.audioFormat = intent.getStringExtra("filter_audio_format");
						
						fQuality = intent.getIntExtra("filter_audio_quality", 0);
						fBitrate = intent.getIntExtra("filter_bitrate", 0);
						
						// Precedence: a positive quality wins, else a single bitrate becomes
						// bitrateMin with bitrateMax -1, a hard filter, else the explicit min and
						// max extras are used.
						if (fQuality > 0)
						{
							query.audioQuality = fQuality;
						}
						else if (fBitrate > 0)
						{
							query.bitrateMin = fBitrate;
							query.bitrateMax = -1;
						}
						else
						{
							query.bitrateMin = intent.getIntExtra("filter_bitrate_min", 0);
							query.bitrateMax = intent.getIntExtra("filter_bitrate_max", 0);
						}
						
					}
					
					// Only result 1 starts a thread, and that worker is released later by the -2
					// message; every other result releases it now.
					if (1 != onNewRequest2(query))
					{
						final Runnable rKillS = new Runnable() { public final void run()
						{
							workerCount.getAndDecrement();
							if (workerCount.get() == 0)
							{
								Log.w(TAG, "NO MORE WORKERS! KILLING!");
								stopSelf();
							}
						}};
						mainHandler.post(rKillS);
					}
					
				break;
			}
		}
	}

	// called on the service handler thread
	public int onNewRequest2(final QueryRequest req)
	{
		final int audioQuality, bitrateMin, bitrateMax;
		final String audioFormat;
		final int qId = req.queryId;
		final SparseArray<QueryRequest> aRequests = requests;
		final SharedPreferences pref = prefs;
		
		// The first request for an id since onCreate restores the saved state, with status 3 when
		// nothing was saved.
		QueryRequest cReq = aRequests.get(qId);
		if (cReq == null)
		{
			cReq = new QueryRequest();
			
			cReq.queryId = qId;
			cReq.queryParam = pref.getString("q" + qId + "_req_query_param", null);
			cReq.status = pref.getInt("q" + qId + "_req_status", 3);
			
			// filters
			cReq.audioQuality = pref.getInt("q" + qId + "_req_filter_audio_quality", 0);
			cReq.bitrateMin = pref.getInt("q" + qId + "_req_filter_bitrate_1", 0);
			cReq.bitrateMax = pref.getInt("q" + qId + "_req_filter_bitrate_2", 0);
			cReq.audioFormat = pref.getString("q" + qId + "_req_filter_audio_format", null);
			
			aRequests.append(qId, cReq);
		}
		
		if (req.loadMore)
		{
			req.queryParam = cReq.queryParam;
			req.copyFilters(cReq);
		}
		
		// call update
		int resultCode;
		// Id 2 downloads nothing: it calls updateGenreList only while cacheReady is false and
		// reports 4, or -9 when the database is not open.
		if (2 == req.queryId)
		{
			// get database
			final SQLiteDatabase db = DatabaseManager.getDatabase(getApplicationContext());
			if (db != null && db.isOpen()) 
			{
				if (!cacheReady)
				{
					cacheReady = GenreTable.updateGenreList(getBaseContext(), db);
				}
				resultCode = 4;
			}
			else resultCode = -9;
		}
		else if (req.queryId >= 0)
		{
			// verify
			boolean upToDate, typeMatch;
			
			// Reuse needs the same parameter, compared null-safely, then compatible filters and
			// fresh data.
			upToDate = CsvUtil.equalsNullSafe(cReq.queryParam, req.queryParam);
			if (!upToDate)
			{
				Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: " +
						"Params different. " +
						"[pParam:" + cReq.queryParam + ", nParam:" + req.queryParam + "]");
			}
			else
			{
				// check filters
				audioQuality = req.audioQuality;
				audioFormat = req.audioFormat;
				bitrateMin = req.bitrateMin;
				bitrateMax = req.bitrateMax;
				
				typeMatch = (cReq != null && 
						cReq.audioQuality == audioQuality &&
						CsvUtil.equalsNullSafe(audioFormat, cReq.audioFormat) &&
						cReq.bitrateMin == bitrateMin &&
						cReq.bitrateMax == bitrateMax);	
				
				// Differing filters break the cache only if the old or new ones are hard; a soft
				// change, say quality 2 to 3, goes on to the expiry check.
				if (!typeMatch && cReq.hasHardFilters())
				{
					Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: " +
							"last used filters was hard type.");
					upToDate = false;
				}
				else if (!typeMatch && req.hasHardFilters())
				{
					Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: " +
							"requested filters are hard type.");
					upToDate = false;
				}
				else
				{
					// Check if cache expired (1 hour)
					final long expiredPassed = 1000 * 60 * 60;
					// Fresh means at least one row in the table stamped within the last 3,600,000
					// ms; no table or no open database counts as expired.
					boolean expired;
					String table = QueryRouter.getTableName(req.queryId);
					SQLiteDatabase cdb;
					if (table != null && (cdb = DatabaseManager.getDatabase(getApplicationContext())) != null
							&& cdb.isOpen())
					{
						Cursor cursor = cdb.rawQuery("SELECT timeStamp FROM " + table + " WHERE timeStamp>="
								+ (System.currentTimeMillis() - expiredPassed) + " LIMIT 1", null);
						expired = !cursor.moveToFirst();
						cursor.close();
					}
					else expired = true;
					
					if (expired)
					{
						Log.w(TAG, "isRequestCached() -> CACHED:FALSE :: cached data is expired.");
						upToDate = false;
					}
				}
			}
			
			// an active download is either kept or restarted
			if (cReq.downloader != null)
			{
				// A current running download is kept and only redirected to the new receiver;
				// otherwise it is cancelled and replaced by a full load.
				if (upToDate && !req.reloadCache)
				{
					Log.v(TAG, ":: ACTIVE IGNORE ::");
					cReq.resultReceiver = req.resultReceiver;
					resultCode = 2;
				}
				else
				{
					Log.v(TAG, ":: ACTIVE KILL AND DOWNLOAD ::");
					cReq.downloader.cancel();
					cReq.downloader = null;
					resultCode = startDownload(cReq, req, true);
				}
			}
			else if (upToDate && !req.reloadCache)
			{
				// cache is good. check if load more is needed
				if (req.loadMore)
				{
					// Existing rows stay, since startDownload clears the table only when fullLoad
					// is true.
					Log.v(TAG, ":: LOADMORE ::");
					SQLiteDatabase mdb = DatabaseManager.getDatabase(getApplicationContext());
					if (mdb != null && mdb.isOpen())
					{
						resultCode = startDownload(cReq, req, false);
					}
					else resultCode = -9;
				}
				else 
				{
					Log.v(TAG, ":: NOTHING TO LOAD ::");
					resultCode = cReq.status;
				}
			}
			else
			{
				Log.v(TAG, ":: DOWNLOAD ::");
				resultCode = startDownload(cReq, req, true);
			}
		}
		else resultCode = -2;
		
		// Results 1 and 2 mean a download will report through onRequestComplete2; others are sent
		// at once.
		if (1 != resultCode &&
			2 != resultCode)
		{
			sendResult(req, resultCode);
		}
		
		return resultCode;
	}
	
	public boolean onRequestComplete2(QueryRequest query, int status)
	{
		boolean handled = false;
		
		final SparseArray<QueryRequest> aRequests = requests;
		
		final QueryRequest cReq = aRequests.get(query.queryId);
		
		// Drops results from a replaced download, because startDownload overwrites the stored
		// startId.
		if (cReq != null && query.startId == cReq.startId)
		{
			cReq.status = status;
			// Clearing the downloader marks the query idle, so the next request takes the cache
			// path.
			if (cReq.downloader != null)
			{
				cReq.downloader.cancel();
				cReq.downloader = null;
			}
			handled = true;
			sendResult(cReq, status);
		}
		
		return handled;
	}
	
	// util:
	private int startDownload(QueryRequest pReq, QueryRequest qReq, boolean fullLoad)
	{
		// The stored state now follows the new request, for later comparisons and for onDestroy.
		pReq.queryId = qReq.queryId;
		pReq.queryParam = qReq.queryParam;
		pReq.resultReceiver = qReq.resultReceiver;
		pReq.startId = qReq.startId;
		
		// update filters
		pReq.copyFilters(qReq);
		
		// A full load first deletes every row of the query's table.
		if (fullLoad)
		{
			// clear cache
			String table = QueryRouter.getTableName(pReq.queryId);
			if (table != null)
			{
				SQLiteDatabase db = DatabaseManager.getDatabase(getApplicationContext());
				if (db != null && db.isOpen())
				{
					db.delete(table, null, null);
				}
			}
		}
		
		// start request
		final QueryRequest dReq = new QueryRequest();
		// The thread gets its own copy, separate from the stored state this handler keeps
		// changing.
		dReq.queryId = pReq.queryId;
		dReq.queryParam = pReq.queryParam;
		dReq.resultReceiver = pReq.resultReceiver;
		dReq.reloadCache = pReq.reloadCache;
		dReq.loadMore = pReq.loadMore;
		dReq.startId = pReq.startId;
		dReq.status = pReq.status;
		dReq.copyFilters(pReq);
		DataDownloader downloader = new DataDownloader(getApplicationContext());
		downloader.listener = this.downloadListener;
		if (downloader.thread == null)
		{
			downloader.cancelled = false;
			downloader.request = dReq;
			downloader.thread = new Thread(downloader, "DataDownloader" + pReq.queryId);
			downloader.thread.start();
		}
		pReq.downloader = downloader;
		dReq.downloader = downloader;
		
		// Always 1: the worker stays held until the completion message.
		return 1;
	}
	
	private DataDownloader.DownloadListener downloadListener = new DataDownloader.DownloadListener()
	{
		@Override
		public final void onDownloadFinished(QueryRequest query, int result)
		{
			// Completion is handed back to the handler thread and processed in order with new
			// requests.
			final Message msg = handler.obtainMessage();
			msg.what = -2;
			msg.arg1 = result;
			msg.obj = query;
			handler.sendMessage(msg);
		}
	};
}
