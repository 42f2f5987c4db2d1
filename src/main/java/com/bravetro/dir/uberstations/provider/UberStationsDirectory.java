/*
 * A read-only content provider over the locally cached directory tables. query maps the uri to a
 * query id through DirectoryContract and returns a cursor from the matching station or genre
 * table; insert, update and delete change nothing. Calls through query are serialised by one
 * static lock, and each returned cursor is registered for change notification on its own uri. The
 * class also hands out a protocol key serialised once at class load, plus two tables of bitrate
 * bands.
 */
package com.bravetro.dir.uberstations.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.bravetro.dir.DirProtocol;
import com.bravetro.dir.uberstations.DirectoryContract;
import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.GenreTable;
import com.bravetro.dir.uberstations.database.StationTable;
import com.bravetro.xiialive.util.ByteEncoder;

public class UberStationsDirectory extends ContentProvider {
	/**
	 * Static, so it is shared by every provider instance in the process and only one query builds
	 * a cursor at a time.
	 */
	private static final Object lock = new Object();
	
	private static final String key;
	
	/**
	 * Each table holds three bound pairs in ascending order; the last band reaches
	 * Integer.MAX_VALUE.
	 */
	public static final int[][] bitrateLow  = {{-1, 48}, {56, 112}, {128, Integer.MAX_VALUE}};
	public static final int[][] bitrateHigh = {{-1, 24}, {32,  56}, { 64, Integer.MAX_VALUE}};
	
	static {
		DirProtocol base = new DirProtocol();
		base.version = 2;
		base.listOne    = new int[] {3, 2, 4, 1};
		base.listTwo  = new int[] {3, 2, 4, 1};
		base.flag = true;
		// The key is built once at class load, and getQueryKey always returns that same string.
		key = base.serialize();
	}
	
	@Override
	public boolean onCreate() {
		// No setup happens here; the database is obtained on each query through
		// Database.getDatabase.
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	public static String getQueryKey() {
	    return key;
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return -1;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		synchronized (lock) {
			Context ctx = getContext().getApplicationContext();
			cursor = buildCursor(ctx, uri, sortOrder);
		}
		return cursor;
	}
	
	/**
	 * Queries the cached directory data selected by the uri.
	 * 
	 * The parameter p holds the encoded parent id for directory and genre lists.
	 */
	public static Cursor buildCursor(Context context, Uri uri, String sortOrder) {
		Cursor cursor = null;
		
		// A type of 0 or less skips all database work, so null is returned.
		final int type = DirectoryContract.matchUri(uri);
		
		Log.w("DirectoryProvider", "query() -> queryId="+type+" uri="+uri);
		
		if(type > 0) {
			String p = uri.getQueryParameter("p"); // Query parameter
			// Reverses the ByteEncoder.encode applied when DownloadService builds the results
			// uri.
			if(p != null) p = new String(ByteEncoder.decode(p, 8));
			final String selection;
			// Filter parameters are read for every type except 2; for type 2 the selection stays
			// null. A non-numeric q, b1 or b2 makes Integer.parseInt throw out of this method.
			if (2 != type) {
				final String f = uri.getQueryParameter("f"); // audio format
				if(f != null) {
					new String(ByteEncoder.decode(f, 8));
				}
				final String q = uri.getQueryParameter("q"); // audio quality
				final String b1 = uri.getQueryParameter("b1"); // Bit-rate
				final String b2 = uri.getQueryParameter("b2"); // Bit-rate
				
				if(q != null) {
					Integer.parseInt( q );
				}
				if(b1 != null) {
					Integer.parseInt( b1 );
				}
				if(b2 != null) {
					Integer.parseInt( b2 );
				}
				
				StringBuilder builder = new StringBuilder();
				selection = builder.toString();
			} else {
				selection = null; 
			}

			SQLiteDatabase db = Database.getDatabase(context);
			if(db != null && db.isOpen()) {
				switch(type) {
				case 1:
				{
					cursor = StationTable.queryStations(db, "tableSearch", selection, sortOrder);
					break;
				}
				case 2:
				{
					// Without p, the top level (parent id "0") is listed. A p that is not a number
					// is logged and leaves the cursor null.
					if(p == null) {
						cursor = GenreTable.queryGenreList(db, "tableMusicGenre", "0");
					} else {
						try {
							cursor = GenreTable.queryGenreList(db, "tableMusicGenre", String.valueOf(Integer.parseInt(p)));
						} catch(NumberFormatException e) {
							Log.e("DirectoryProvider", "query() -> ERROR: Convert parent id.", e);
						}
					}
					break;
				}
				case 3:
				{
					// Same parent handling as case 2, applied to the talk genre table.
					if(p == null) {
						cursor = GenreTable.queryGenreList(db, "tableTalkGenre", "0");
					} else {
						try {
							cursor = GenreTable.queryGenreList(db, "tableTalkGenre", String.valueOf(Integer.parseInt(p)));
						} catch(NumberFormatException e) {
							Log.e("DirectoryProvider", "query() -> ERROR: Convert parent id.", e);
						}
					}
					break;
				}
				case 4:
				{
					// Local stations default to this order only when the caller passes no sort
					// order.
					if(sortOrder == null) {
						sortOrder = "band DESC, dial ASC";
					}

					cursor = StationTable.queryStations(db, "tableLocal", selection, sortOrder);
					break;
				}
				case 8:
				{
					cursor = StationTable.queryStations(db, "tableMusicGenreSearch", selection, sortOrder);
					break;
				}
				case 9:
				{
					cursor = StationTable.queryStations(db, "tableTalkGenreSearch", selection, sortOrder);
					break;
				}
				// Any other matched id yields a null cursor.
				default:
					break;
				}
			} else {
				Log.w("DirectoryProvider", "query() -> ERROR: Unable to open the database!");
			}
		} else {
			Log.w("DirectoryProvider", "query() -> ERROR: Invalid Uri request!");
		}
		
		if(cursor != null) {
			// Registering the uri lets observers of it learn when the data behind this cursor
			// changes.
			cursor.setNotificationUri(context.getContentResolver(), uri);
		}
		
		return cursor;
	}
}
