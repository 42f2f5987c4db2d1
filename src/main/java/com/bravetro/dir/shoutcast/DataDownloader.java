/*
 * Runs on its own thread to fetch one page of stations for a QueryRequest. run calls download,
 * which picks the table and url from the query id and sends an HTTP GET. StationListHandler parses
 * the XML answer into StationRecords, and insert adds them to the table in one transaction. The
 * caller sets request and listener, and sets thread if cancel is to interrupt, before the thread
 * starts. cancel sets the volatile flag and interrupts the thread, and run then reports -16
 * whatever download returned, calling the listener on the thread that ran it.
 */
package com.bravetro.dir.shoutcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravetro.dir.shoutcast.DownloadService.QueryRequest;
import com.bravetro.dir.shoutcast.database.DatabaseManager;
import com.bravetro.dir.shoutcast.database.StationQuery;
import com.bravetro.dir.shoutcast.database.StationRecord;
import com.bravetro.xiialive.util.CsvUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches one page of stations for a request from the directory and appends it to the request's
 * table. Results: 3 when a full page came (more may follow), 4 when the list is complete, -16 when
 * cancelled, and -2 bad request, -3 bad answer, -4 no connection, -5 timeout, -6 bad url, -7 host
 * unknown, -9 no database, -10 database error.
 */
public final class DataDownloader implements Runnable {

	public interface DownloadListener {
		void onDownloadFinished(QueryRequest query, int result);
	}

	/**
	 * Rows asked for per request; a page shorter than this ends the list (see insert).
	 */
	static final int PAGE_SIZE = 10;

	public DownloadListener listener;
	/**
	 * Only used by cancel to interrupt; when it is left null, cancel just sets the flag.
	 */
	public Thread thread;
	/**
	 * Volatile so the flag written by cancel on another thread is seen by run and download.
	 */
	public volatile boolean cancelled;
	public QueryRequest request;

	private final Context context;

	public DataDownloader(Context context) {
		this.context = context;
	}

	/**
	 * The interrupt makes StationListHandler stop at its next element; the flag alone is only
	 * checked after the fetch and in run.
	 */
	public final void cancel() {
		cancelled = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public final void run() {
		// Read once, so the listener gets the same request that was downloaded even if the field
		// is changed meanwhile.
		final QueryRequest req = request;
		int result = download(req);
		// A cancel during parsing surfaces from the handler as a SAXException (-3); this turns
		// that, and any other result, into -16.
		if (cancelled) {
			result = -16;
		}
		if (listener != null) {
			listener.onDownloadFinished(req, result);
		}
	}

	private int download(QueryRequest req) {
		final SQLiteDatabase db = DatabaseManager.getDatabase(context);
		final String table = QueryRouter.getTableName(req.queryId);
		if (db == null || !db.isOpen()) {
			return -9;
		}
		// The genre list (id 2) and unknown ids have no station table and are rejected here.
		if (table == null) {
			return -2;
		}
		final ArrayList<StationRecord> stations = new ArrayList<StationRecord>();
		try {
			// The directory host is a setting (system property dir.shoutcast.base).
			final StringBuilder url = new StringBuilder(System.getProperty("dir.shoutcast.base", "http://api.shoutcast.com"));
			// Only query 8 looks up a genre: its param is a genre id, mapped to the name the
			// directory searches by. A null param or an unknown id gives null and ends in -2
			// below.
			final String genre = 8 == req.queryId ? genreName(db, req.queryParam) : null;
			if (0 == req.queryId) {
				url.append("/legacy/Top500?");
			} else if (1 == req.queryId && !CsvUtil.isNullOrEmpty(req.queryParam)) {
				url.append("/legacy/stationsearch?search=").append(URLEncoder.encode(req.queryParam, "UTF-8")).append('&');
			} else if (genre != null) {
				url.append("/legacy/genresearch?genre=").append(URLEncoder.encode(genre, "UTF-8")).append('&');
			} else {
				// Reached by a search with an empty term, a genre that could not be named, and any
				// other id.
				return -2;
			}
			// Hard filters are applied by the directory; load more continues after the stored rows.
			url.append("limit=").append(StationQuery.countStations(db, table)).append(',').append(PAGE_SIZE);
			// Only an open-ended minimum is sent as br; a bounded range (bitrateMax not -1) adds
			// no bitrate filter.
			if (req.bitrateMin > 0 && -1 == req.bitrateMax) {
				url.append("&br=").append(req.bitrateMin);
			}
			if (!CsvUtil.isNullOrEmpty(req.audioFormat)) {
				url.append("&mt=").append(URLEncoder.encode(req.audioFormat, "UTF-8"));
			}

			// With 20 rows already stored, a Top500 request ends in limit=20,10, asking for the
			// ten rows after those 20.
			final HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Both timeouts surface as SocketTimeoutException, mapped to -5.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				// Any status other than 200 is reported like a lost connection; the finally still
				// disconnects.
				if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
					return -4;
				}
				final InputStream in = conn.getInputStream();
				// Parsing fills stations in place; an interrupt from cancel aborts it with a
				// SAXException.
				SAXParserFactory.newInstance().newSAXParser().parse(in, new StationListHandler(stations));
			} finally {
				conn.disconnect();
			}
		} catch (SocketTimeoutException e) {
			// The IOException subclasses must be caught before IOException itself, or they would
			// all map to -4.
			return -5;
		} catch (MalformedURLException e) {
			return -6;
		} catch (UnknownHostException e) {
			return -7;
		} catch (IOException e) {
			Log.e("DataDownloader", "download()", e);
			return -4;
		} catch (SAXException e) {
			return -3;
		} catch (Exception e) {
			Log.e("DataDownloader", "download()", e);
			return -3;
		}
		// A cancelled page is dropped here, so none of its rows reach the table.
		if (cancelled) {
			return -16;
		}
		return insert(db, table, stations);
	}

	/**
	 * Returns null when genreId is null or no tableGenre row has it; the cursor is closed whether
	 * a row was found or not.
	 */
	private static String genreName(SQLiteDatabase db, String genreId) {
		String name = null;
		if (genreId != null) {
			final Cursor c = db.rawQuery("SELECT genreName FROM tableGenre WHERE genreId=?", new String[] {genreId});
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	private static int insert(SQLiteDatabase db, String table, ArrayList<StationRecord> stations) {
		// One timestamp shared by every row of the page.
		final long timeStamp = System.currentTimeMillis();
		final ContentValues values = new ContentValues();
		// If an SQLException stops the loop, setTransactionSuccessful is never reached, so
		// endTransaction rolls back every row of the page.
		db.beginTransaction();
		try {
			for (StationRecord s : stations) {
				// values is reused, so it is cleared to keep no column from the previous station.
				values.clear();
				values.put("stationName", s.stationName);
				values.put("mimeType", s.mimeType);
				values.put("stationID", s.stationId);
				values.put("bitrate", s.bitrate);
				values.put("genre", s.genre);
				values.put("nowPlaying", s.nowPlaying);
				values.put("listeners", s.listeners);
				values.put("bottomText", s.bottomText);
				values.put("timeStamp", timeStamp);
				// a station already listed on an earlier page is kept once
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			return -10;
		} finally {
			db.endTransaction();
		}
		// Counts parsed stations, not rows added, so a full page of duplicates still gives 3; e.g.
		// 7 stations give 4 and 10 give 3.
		return (stations.size() < PAGE_SIZE) ? 4 : 3;
	}

	/**
	 * One station element per entry: name, mt (mime), id, br (kbps), genre, ct (now playing),
	 * lc (listeners).
	 */
	private static final class StationListHandler extends DefaultHandler {

		private final ArrayList<StationRecord> stations;

		StationListHandler(ArrayList<StationRecord> stations) {
			this.stations = stations;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
			// Thread.interrupted also clears the flag; the throw ends the parse and is caught in
			// download.
			if (Thread.interrupted()) {
				throw new SAXException("cancelled");
			}
			if ("station".equals(qName)) {
				final StationRecord s = new StationRecord();
				s.stationName = text(a, "name");
				s.mimeType = text(a, "mt");
				s.stationId = text(a, "id");
				s.bitrate = number(a, "br");
				s.genre = text(a, "genre");
				s.nowPlaying = text(a, "ct");
				s.listeners = number(a, "lc");
				// E.g. genre Rock, br 128, lc 50 gives "Rock - 128 kbps - 50 listeners"; a missing
				// number shows as 0.
				s.bottomText = s.genre + " - " + s.bitrate + " kbps - " + s.listeners + " listeners";
				stations.add(s);
			}
		}

		private static String text(Attributes a, String name) {
			final String v = a.getValue(name);
			// Missing attributes become empty strings, so no text field is null.
			return (v == null) ? "" : v;
		}

		private static int number(Attributes a, String name) {
			try {
				// A missing or non-numeric value gives 0.
				return Integer.parseInt(text(a, name));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
