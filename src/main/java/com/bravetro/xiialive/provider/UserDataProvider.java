/*
 * Serves the user's stations, songs, alarms and search history from one SQLite database through
 * Android's ContentProvider interface, and picks each route by the integer code the static
 * UriMatcher gives the URI path. Favorites and history are not separate tables but flags
 * (typeFavorite, typeHistory) on shared station and song rows, so removing an entry usually clears
 * a flag and then hands cleanup to StationQueries or SongQueries. Writes to favorite rows also
 * keep serverLocalState and serverLocalChanges up to date; the sync routes read rows whose state
 * is not 0 and later reset it. Multi-step writes run in a transaction, applyBatch wraps a whole
 * batch in one outer transaction, and changes are announced through the ContentResolver so
 * registered cursors refresh.
 */
package com.bravetro.xiialive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.db.UserDatabaseHelper;
import com.bravetro.xiialive.provider.UserDataContract.Alarms;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStations;
import com.bravetro.xiialive.provider.UserDataContract.Songs;
import com.bravetro.xiialive.provider.UserDataContract.StationHistory;
import com.bravetro.xiialive.provider.UserDataContract.Stations;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps no per-call state of its own: every method gets the writable database from the helper and
 * decides everything else from the matched URI code.
 */
public class UserDataProvider extends ContentProvider {
	/**
	 * Created in onCreate and shared by every query and write; its upgrade listener is attached
	 * there, before any method asks for a database handle.
	 */
	UserDatabaseHelper database;

	/**
	 * Maps authority plus path to the route codes used in the switch statements; an unregistered
	 * path matches NO_MATCH (-1) and ends in a default branch that throws. '#' accepts only a
	 * numeric segment, so 'stations/favorites' and 'stations/#' never compete: 'stations/42' gives
	 * code 5, while 'stations/favorites' gives 2.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations", 1);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/#", 5);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites", 2);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/#", 6);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/list", 30);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/list/genre", 31);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/list/folder", 32);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/sync", 4);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/sync/#", 8);
        // The trailing number on the sync/server paths is compared with the serverId column, not
        // with _id.
        uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/favorites/sync/server/#", 28);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/history", 3);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/history/#", 7);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/history/list", 29);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/alarms", 20);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "stations/alarms/#", 21);

		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs", 9);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/#", 10);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/favorites", 11);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/favorites/#", 14);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/favorites/sync", 13);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/favorites/sync/#", 16);
        uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/favorites/sync/server/#", 27);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/history", 12);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "songs/history/#", 15);

		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "alarms", 17);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "alarms/#", 19);
		// Only query handles code 18, returning alarms joined with their station title; insert,
		// update and delete reach their default branch and throw for it.
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "alarms/merge", 18);
		
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "search_history", 25);
		uriMatcher.addURI("com.android.DroidLiveLite.userdataprovider", "search_history/#", 26);
	}
	
	@Override
	public boolean onCreate() {
		// No database call is made here; each method gets its handle through getWritableDatabase
		// when it runs.
		database = new UserDatabaseHelper(getContext());
		database.listener = upgradeListener;
		
		// Returning true reports a successful start; a database that cannot be opened shows up
		// later, in the first method that asks for a handle.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// NO_MATCH and any code that query has no case for fall to the default branch and throw
		// IllegalArgumentException.
		int uriType = uriMatcher.match(uri);
		SQLiteQueryBuilder qb =  null;
		
		// Every branch below shares this handle; the returned cursor is not closed here, so the
		// caller owns it and must close it.
		db = database.getWritableDatabase();
		
		new StringBuilder("query() -> uri=").append(uri.toString());

		switch(uriType) {
		case 1: { // stations
			qb = new SQLiteQueryBuilder();
			qb.setTables("stationsTable");
			// The caller's projection, selection, arguments and sort order pass through unchanged,
			// and the cursor watches the exact request URI.
			cursor = qb.query(db, projection, selection,
					selectionArgs, null, null, sortOrder, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
		case 5: { // station by id
			// The id routes build their own where clause from the last path segment, so the
			// caller's selection, selectionArgs and sortOrder are not used.
			String stationId = uri.getLastPathSegment();
			qb = new SQLiteQueryBuilder();
			qb.setTables("stationsTable");
			cursor = qb.query(db, projection, "_id=" + stationId,
					null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
		case 2: { // favorite stations
			// The caller's filter is ANDed with the favorite flag, e.g. 'genre=?' becomes 'genre=?
			// AND typeFavorite=1'; an empty or null selection becomes the flag alone.
			if (TextUtils.isEmpty(selection))
				selection = "typeFavorite=1";
			else
				selection += " AND typeFavorite=1";

			qb = new SQLiteQueryBuilder();
			qb.setTables("stationsTable");
			cursor = qb.query(db, projection, selection, selectionArgs,
					null, null, sortOrder, null);
			// Registers on the parent stations URI rather than the favorites path, so changes
			// announced on any URI under it, including the favorites and history paths used by
			// insert, refresh this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), Stations.stationsUri);
			break;
		}
		case 6: { // favorite station by id
			String stationId = uri.getLastPathSegment();
			qb = new SQLiteQueryBuilder();
			qb.setTables("stationsTable");
			cursor = qb.query(db, projection, "_id=" + stationId,
					null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
        case 31: { // favorite stations grouped by genre
            // Builds one result from two SELECTs joined by UNION: a header row per non-empty genre
            // (type 0, _id 0, genreCount = favorites in that genre) and a full row (type 1) for
            // each favorite with an empty genre. Both halves must list the same 15 columns in the
            // same order for the UNION to work.
            StringBuilder builder = null;

            builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("0 AS _id");
            builder.append(",0 AS type");
            builder.append(",'' AS title");
            builder.append(",genre");
            // Example: three favorites tagged Jazz collapse into one header row with genre Jazz
            // and genreCount 3, all other columns filled with 0 or an empty string.
            builder.append(",COUNT(genre) AS genreCount");
            builder.append(",'' AS sourceMime");
            builder.append(",'' AS sourceContentMime");
            builder.append(",0 AS sourceContentBr");
            builder.append(",'' AS lpUrl");
            builder.append(",'' AS lpSong");
            builder.append(",0 AS playCount");
            builder.append(",0 AS typeFavorite");
            builder.append(",0 AS typeAlarm");
            builder.append(",0 AS dateLastPlayed");
            builder.append(",0 AS dateCreated");
            builder.append(" FROM stationsTable");
            builder.append(" WHERE typeFavorite=1");
            // Only favorites with a non-empty genre produce headers; favorites with an empty genre
            // appear as their own rows in the second SELECT instead.
            builder.append(" AND ''!=genre");
            if (!TextUtils.isEmpty(selection)) {
                // The caller's selection is pasted into each half, so it may only name
                // stationsTable columns and its placeholders are counted twice.
                builder.append(" AND " + selection);
            }
            builder.append(" GROUP BY genre");

            // UNION, not UNION ALL, also drops exact duplicate rows; the header rows all share _id
            // 0 but differ in genre, so each survives.
            builder.append(" UNION ");

            builder.append("SELECT ");
            builder.append("_id");
            builder.append(",1 AS type");
            builder.append(",title");
            builder.append(",genre");
            builder.append(",0 AS genreCount");
            builder.append(",sourceMime");
            builder.append(",sourceContentMime");
            builder.append(",sourceContentBr");
            builder.append(",lpUrl");
            builder.append(",lpSong");
            builder.append(",playCount");
            builder.append(",typeFavorite");
            builder.append(",typeAlarm");
            builder.append(",dateLastPlayed");
            builder.append(",dateCreated");
            builder.append(" FROM stationsTable");
            builder.append(" WHERE typeFavorite=1");
            builder.append(" AND ''=genre");
            if (!TextUtils.isEmpty(selection)) {
                builder.append(" AND " + selection);
            }

            // Header rows carry _id 0, so with positive row ids they sort ahead of station rows;
            // the caller's sortOrder only orders rows that share an _id, such as the headers among
            // themselves.
            builder.append(" ORDER BY _id ASC");
            if (!TextUtils.isEmpty(sortOrder)) {
                builder.append(", " + sortOrder);
            }

            // The selection text occurs twice, so its arguments are needed twice: ['Rock'] becomes
            // ['Rock','Rock'], the first copy binding the header half and the second the station
            // half. With no selection or no arguments, args stays null.
            String[] args = null;
            if (!TextUtils.isEmpty(selection) && null != selectionArgs) {
                args = Arrays.copyOf(selectionArgs, selectionArgs.length * 2);
                System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
            }
            cursor = db.rawQuery(builder.toString(), args);
            cursor.setNotificationUri(getContext().getContentResolver(), Stations.stationsUri);
            break;
        }
        case 32: { // favorite stations grouped by folder
            break;
        }
		case 30: { // favorite stations list
			// The column list is fixed to the same 15 columns and order as the genre view, so a
			// projection is only logged and then ignored.
			if (null != projection && projection.length > 0) {
				Log.w("UserDataProvider", "query() -> FAV_LIST_STATIONS :: Projects not supported!");
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			builder.append("_id");
			builder.append(",1 AS type");
			builder.append(",title");
			builder.append(",genre");
			builder.append(",0 AS genreCount");
			builder.append(",sourceMime");
			builder.append(",sourceContentMime");
			builder.append(",sourceContentBr");
			builder.append(",lpUrl");
			builder.append(",lpSong");
			builder.append(",playCount");
			builder.append(",typeFavorite");
			builder.append(",typeAlarm");
			builder.append(",dateLastPlayed");
			builder.append(",dateCreated");
			builder.append(" FROM stationsTable");
			builder.append(" WHERE typeFavorite=1");
			if (!TextUtils.isEmpty(selection)) {
				builder.append(" AND " + selection);
			}
			// There is no default order here; without sortOrder the rows come back in whatever
			// order SQLite produces.
			if (!TextUtils.isEmpty(sortOrder)) {
				builder.append(" ORDER BY " + sortOrder);
			}

			cursor = db.rawQuery(builder.toString(), selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), Stations.stationsUri);
			break;
		}
		case 4: { // favorite stations waiting for sync
			qb = new SQLiteQueryBuilder();
			qb.setTables("stationsTable");
			// The caller's selection and arguments are ignored: every stations row with a non-zero
			// serverLocalState is returned, favorite or not, including rows un-favorited by delete
			// (typeFavorite 0, state 3). No notification URI is set, so this cursor does not
			// refresh by itself.
			cursor = qb.query(db, projection,
                    "serverLocalState!=0",
                    null, null, null, sortOrder, null);
			break;
		}
		case 29: { // station history list
			// Same fixed 15-column shape as the favorites list, so a projection is only logged.
			if (null != projection && projection.length > 0) {
				Log.w("UserDataProvider", "query() -> HIST_LIST_STATIONS :: Projections not supported!");
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			builder.append("_id");
            builder.append(",1 AS type");
			builder.append(",title");
			builder.append(",genre");
			builder.append(",0 AS genreCount");
			builder.append(",sourceMime");
			builder.append(",sourceContentMime");
			builder.append(",sourceContentBr");
			builder.append(",lpUrl");
			builder.append(",lpSong");
			builder.append(",playCount");
			builder.append(",typeFavorite");
			builder.append(",typeAlarm");
			builder.append(",dateLastPlayed");
			builder.append(",dateCreated");
			builder.append(" FROM stationsTable");
			// Filters on typeHistory instead of typeFavorite; rows are newest play first unless
			// the caller supplies a sortOrder.
			builder.append(" WHERE typeHistory=1");
			if (!TextUtils.isEmpty(selection)) {
				builder.append(" AND " + selection);
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				builder.append(" ORDER BY " + sortOrder);
			} else {
				builder.append(" ORDER BY dateLastPlayed DESC");
			}
			
			cursor = db.rawQuery(builder.toString(), selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), StationHistory.historyUri);
			break;
		}
		case 17: { // alarms
			qb = new SQLiteQueryBuilder();
			qb.setTables("alarmsTable");
			cursor = qb.query(db, projection, selection, selectionArgs,
					null, null, sortOrder, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
		case 18: { // alarms joined with their station title
			// The LEFT OUTER JOIN keeps alarms whose station row is missing, with stationTitle
			// null; projection, selection, arguments and sortOrder are all ignored, and rows come
			// newest-created first.
			String sql = "SELECT t1.*, t2.title AS stationTitle FROM alarmsTable t1 LEFT OUTER JOIN stationsTable t2 ON t1.stationId=t2._id ORDER BY dateCreated DESC";
			cursor = db.rawQuery(sql, null);
			cursor.setNotificationUri(getContext().getContentResolver(), Alarms.alarmsUri);
			break;
		}
		case 9: { // songs
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			cursor = qb.query(db, projection, selection, selectionArgs,
					null, null, sortOrder, null);
			// Song cursors register on the songs URI, so any song change announced under it
			// refreshes them.
			cursor.setNotificationUri(getContext().getContentResolver(), Songs.songsUri);
			break;
		}
		case 10: { // song by id
			String songId = uri.getLastPathSegment();
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			cursor = qb.query(db, projection, "_id=" + songId,
					null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
		case 11: { // favorite songs
			// Same favorite restriction as the stations route: the caller's filter gets ' AND
			// typeFavorite=1' appended, or becomes the flag alone when empty.
			if (TextUtils.isEmpty(selection))
				selection = "typeFavorite=1";
			else
				selection += " AND typeFavorite=1";
			
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			cursor = qb.query(db, projection, selection, selectionArgs,
					null, null, sortOrder, null);
			
			cursor.setNotificationUri(getContext().getContentResolver(), Songs.songsUri);
			break;
		}
		case 13: { // favorite songs waiting for sync
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			// Mirrors the stations sync query: selection and arguments are ignored and any song
			// with a non-zero serverLocalState is returned, with no notification URI.
			cursor = qb.query(db, projection,
                    "serverLocalState!=0",
                    null, null, null, sortOrder, null);
			break;
		}
		case 14: { // favorite song by id
			String songId = uri.getLastPathSegment();
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			cursor = qb.query(db, projection, "_id=" + songId,
					null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		}
		case 12: { // song history
			qb = new SQLiteQueryBuilder();
			qb.setTables("songsTable");
			// Here the caller's selection is wrapped in parentheses before the flag is ANDed, and
			// the default sort applies only when sortOrder is null, not when it is an empty
			// string.
			cursor = qb.query(db, projection,
					TextUtils.isEmpty(selection) ? "typeHistory=1" : "(" + selection + ") AND typeHistory=1", selectionArgs,
					null, null, (sortOrder == null) ? "dateLastPlayed DESC"
							: sortOrder, null);
			
			cursor.setNotificationUri(getContext().getContentResolver(), Songs.songsUri);
			break;
		}
        case 25: { // search history
            qb = new SQLiteQueryBuilder();
            qb.setTables("searchTable");
            // No notification URI is set, so the notifyChange calls in insert and delete do not
            // refresh this cursor.
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        }
		default: {
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
			
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Each handled route either returns the URI of the new or existing row or reaches the
		// throw at the end, so insert never returns null.
		int uriType = uriMatcher.match(uri);

		new StringBuilder("insert() -> uri=").append(uri.toString());

		switch(uriType) {
        case 25: { // search history
            long rowId = 0;
            
            final String searchKey = values.getAsString("searchKey");
            
            SQLiteDatabase db = database.getWritableDatabase();
            
            //check for duplicate search word
            Cursor cursor = db.rawQuery("SELECT _id FROM searchTable WHERE searchKey=?", 
                    new String[] {searchKey});
            
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
            
            cursor.close();
            
            // An existing key short-circuits: its URI is returned without refreshing timeStamp or
            // sending a notification, so a repeated search keeps its old place in the trim order.
            if (0 < rowId) {
                Log.w("UserDataProvider", "insert -> SEARCH_HISTORY :: Already exists!");
                return ContentUris.withAppendedId(uri, rowId);
            }
            
            // The time stamp set here is what the trim below sorts by.
            values.put("timeStamp", System.currentTimeMillis());
            rowId = db.insert("searchTable", null, values);
            
            if (0 < rowId) {
                // keep only the 500 most recent searches
                db.execSQL("DELETE FROM searchTable WHERE _id NOT IN(SELECT _id FROM searchTable ORDER BY timeStamp DESC LIMIT 500);");
                        
                uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null, true);
                return uri;
            }
            break;
        }
		case 1: { // stations
			long rowId = 0;
			
			SQLiteDatabase db = database.getWritableDatabase();
			
			db.beginTransaction();
			try {
				// Values are inserted as given; the transaction only wraps this one statement.
				rowId = db.insert("stationsTable", null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			// SQLiteDatabase.insert returns -1 on failure, which skips the return and reaches the
			// final throw.
			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				
				return uri;
			}
			
			break;
		}
		case 2: { // favorite stations
			long rowId = 0;
			int prevType = 0;
			int prevCacheSource = 0;
			int cacheSourceContent = 0;
			long dateCreated = 0;
			
			dateCreated = System.currentTimeMillis();
			SQLiteDatabase db = database.getWritableDatabase();
			
			// A caller-supplied _id picks the row to favorite instead of a lookup by URL; it is
			// removed from values so neither the update nor the insert writes it.
			if (values.containsKey("_id")) {
				rowId = values.getAsInteger("_id");
				values.remove("_id");
			}
			
			final String sourceUrl = values.getAsString("sourceUrl"); 
			final String sourceMime = values.getAsString("sourceMime");
			// The source content text is split by CsvUtil into a list, which the URL lookup uses
			// alongside sourceUrl.
			final ArrayList<String> sourceContent = CsvUtil.splitCsv(values.getAsString("sourceContent"));
			// Stays 0 when the caller omits it; the existing-row branch then falls back to the
			// stored value.
			if (values.containsKey("cacheSourceContent")) {
				cacheSourceContent = values.getAsInteger("cacheSourceContent");
			}

			db.beginTransaction();
			try {
				Cursor cursor = null;
				if (0 < rowId) {
					cursor = StationQueries.getStationById(db,
							"_id,typeFavorite,sourceContent,cacheSourceContent",
							rowId);
				} else {
					cursor = StationQueries.queryStationByUrl(db,
							"_id,typeFavorite,sourceContent,cacheSourceContent",
							sourceUrl, sourceContent);
				}
				
				if (cursor.moveToFirst()) {
					// Column positions follow the projection string passed above: 0 is _id, 1
					// typeFavorite, 3 cacheSourceContent.
					rowId = cursor.getLong(0);
					prevType = cursor.getInt(1);
					prevCacheSource = cursor.getInt(3);
				}
				
				cursor.close();
				
				//its a new one
				if (0 >= rowId) {
					// clear the source content unless the station is playable
					if (!StationQueries.isPlayable(sourceUrl, sourceMime, cacheSourceContent))
						values.put("sourceContent", "");
					
					// New row: it is forced to be a favorite, both dates default to now unless
					// given, and the server fields start fresh with state 2 and serverId 0, so the
					// sync query returns it.
					values.put("typeFavorite", 1);
					
					if (!values.containsKey("dateModified"))
						values.put("dateModified", dateCreated);
					
					if (!values.containsKey("dateCreated"))
						values.put("dateCreated", dateCreated);
					
					values.put("serverLocalState", 2);
					values.put("serverId", 0);
					values.put("serverPlayCount", 0);
					values.put("serverLocalChanges", "");
					
					// Inside the transaction, so the lookup above and this insert see the same
					// table state.
					rowId = db.insert("stationsTable", null, values);
				} else {
                    // Playability uses the caller's cacheSourceContent when non-zero, otherwise
                    // the stored one; e.g. stored 1 and caller 0 gives 1 to isPlayable.
                    boolean isPlayable = StationQueries.isPlayable(
                            sourceUrl, 
                            sourceMime,
                            (cacheSourceContent == 0) ? prevCacheSource : cacheSourceContent);
                    
                    if (!isPlayable)
						values.put("sourceContent", "");

					values.put("typeFavorite", 1);
					values.put("dateModified", dateCreated);
					
					// A row that was not yet a favorite (prevType 0) gets state 2 like a fresh
					// insert; one that already was a favorite gets state 1. Both reset
					// serverLocalChanges to empty.
					if (prevType == 0) {
						values.put("serverLocalState", 2);
						values.put("serverLocalChanges", "");
					} else {
						values.put("serverLocalState", 1);
						values.put("serverLocalChanges", "");
					}
					
					// Zero updated rows sets rowId to 0, so the method reaches the final throw,
					// although the transaction is still marked successful and committed.
					if (0 >= db.update("stationsTable", values,
							"_id=" + rowId, null)) {
						rowId = 0;
					}
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return uri;
			}
			break;
		}
		case 3: { // station history
			long rowId = 0;
			int playCount = 0;
			String prevSource = null;
			int prevType = 0;
			// Stays true when no row is found; it is only read in the existing-row branch.
			boolean cacheSource = true;
			Set<String> localChanges = null;
			
			long dateNow = System.currentTimeMillis();
			SQLiteDatabase db = database.getWritableDatabase();
			
			if (values.containsKey("_id")) {
				rowId = values.getAsInteger("_id");
				values.remove("_id");
			}
			
			final String sourceUrl = values.getAsString("sourceUrl");
			final String sourceContent = values.getAsString("sourceContent");
			final ArrayList<String> sourceContentList = CsvUtil.splitCsv(sourceContent);

			db.beginTransaction();
			try {
				Cursor cursor = null;
				if (0 < rowId) {
					cursor = StationQueries.getStationById(db,
							"_id,title,genre,sourceContentMime,sourceContentBr,typeFavorite,sourceContent,playCount,cacheSourceContent,serverLocalChanges",
							rowId);
				} else {
					cursor = StationQueries.queryStationByUrl(db,
							"_id,title,genre,sourceContentMime,sourceContentBr,typeFavorite,sourceContent,playCount,cacheSourceContent,serverLocalChanges",
							sourceUrl, sourceContentList);
				}
				
				// For a favorite, the stored colon-separated change list is loaded so this play
				// can extend it, e.g. 'title:genre' gives {title, genre}.
				if (null != cursor) { 
					if (cursor.moveToFirst()) {
						rowId = cursor.getLong(0);
						prevType = cursor.getInt(5);
						prevSource = cursor.getString(6);
						playCount = cursor.getInt(7);
						// Only a stored value of exactly 1 makes cacheSource true; any other
						// number makes it false.
						cacheSource = (1 == cursor.getInt(8));
						
						// for favorites, track local changes
						if (1 == prevType) {
							localChanges = new HashSet<String>(Arrays.asList(cursor.getString(9).split(":")));
							
							// A column counts as changed only when the caller sent it and its text
							// differs from the stored text.
							if (values.containsKey("sourceContentMime") &&
									!TextUtils.equals(values.getAsString("sourceContentMime"),
											cursor.getString(3))) { 
								localChanges.add("sourceContentMime");
							}
							if (values.containsKey("sourceContentBr") &&
									!TextUtils.equals(values.getAsString("sourceContentBr"),
											cursor.getString(4))) { 
								localChanges.add("sourceContentBr");
							}
							
							// Every play of a favorite marks play count and last-played as
							// changed, even when nothing else differs.
							localChanges.add("playCount");
							localChanges.add("dateLastPlayed");
						}
					}
					
					cursor.close();
				}
				
				// The count is 0 for a new row, so a first play stores 1; an existing row with 4
				// plays stores 5.
				playCount += 1;
				
				values.put("playCount", playCount);
				values.put("typeHistory", 1);
				values.put("dateLastPlayed", dateNow);
				
				if (0 >= rowId) {
					// A new history row gets both dates set to this play's time.
					values.put("dateModified", dateNow);
					values.put("dateCreated", dateNow);
					
					rowId = db.insert("stationsTable", null, values);
					
					if (0 < rowId) {
						// History is trimmed only after a successful insert, and
						// StationQueries.cleanupStations runs, in the same transaction, only when
						// trimHistory reports that entries were dropped.
						int trimCount = StationQueries.trimHistory(db);
						if (0 < trimCount)
							StationQueries.cleanupStations(db);
					}
				} else {
					// keep the cached source content of an existing station
					if (!cacheSource || !TextUtils.isEmpty(prevSource)) {
						// Incoming source content only overwrites when the row allows caching and
						// has none stored; e.g. an empty stored value with cacheSource true lets
						// the new value through.
						values.remove("sourceContent");
					}
					
					if (1 == prevType) {
						// A favorite keeps its own title and genre; a history play does not rename
						// it.
						values.remove("title");
						values.remove("genre");
						
						// sourceContent is recorded as a local change only if it survived the
						// removal above and differs from the stored text.
						if (values.containsKey("sourceContent")) {
							if (!TextUtils.equals(prevSource, sourceContent)) {
								localChanges.add("sourceContent");
							}
				        }
							
						// A non-empty set marks the favorite with state 1 and the joined list,
						// e.g. {playCount, dateLastPlayed} becomes 'playCount:dateLastPlayed' in
						// the set's iteration order.
						if (!localChanges.isEmpty()) {
							values.put("serverLocalState", 1);
							values.put("serverLocalChanges", TextUtils.join(":", localChanges));
						}
					}
					
					// An update that matches no row sets rowId to 0 and leads to the final throw.
					if (0 >= db.update("stationsTable", values,
							"_id=" + rowId, null)) {
						rowId = 0;
					}
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				// History changes are announced with syncToNetwork false, unlike the favorite
				// routes, which pass true.
				getContext().getContentResolver().notifyChange(uri, null, false);
				return uri;
			}
			
			break;
		}
		case 17: { // alarms
			long rowId = 0;
			
			// stationId must be present in values; it names the station whose alarm flag is set
			// below.
			final long stationId = values.getAsLong("stationId");
			final long dateNow = System.currentTimeMillis();
			
			SQLiteDatabase db = database.getWritableDatabase();

			db.beginTransaction();
			try {
				// Both dates are stamped here, overwriting any the caller sent.
				values.put("dateModified", dateNow);
				values.put("dateCreated", dateNow);
				
				rowId = db.insert("alarmsTable", null, values);
				
				if (0 < rowId) {
					// The alarm row and the station's alarm flag commit together: only when
					// setAlarm succeeds is the transaction marked successful. Otherwise rowId
					// becomes -1, endTransaction rolls back the insert and the method ends in the
					// final throw.
					if (StationQueries.setAlarm(db, stationId)) { 
						db.setTransactionSuccessful();
						
						Uri stationsUri = ContentUris.withAppendedId(Stations.stationsUri, stationId);
						// Observers of the station are told before endTransaction commits the
						// change.
						getContext().getContentResolver().notifyChange(stationsUri, null, false);
					} else {
						//set alarm failed :(
						rowId = -1;
					}
				}
			} finally {
				db.endTransaction();
			}
			
			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, false);
				return uri;
			}
			
			break;
		}
		case 9: { // songs
			long rowId = 0;
			
			SQLiteDatabase db = database.getWritableDatabase();
			
			db.beginTransaction();
			try {
				// Plain insert of the caller's values with no duplicate check, unlike the favorite
				// and history song routes.
				rowId = db.insert("songsTable", null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				
				return uri;
			}
			
			break;
		}
		case 11: { // favorite songs
			long rowId = 0;
			boolean isFavorite = false;
			long dateNow = System.currentTimeMillis();

			SQLiteDatabase db = database.getWritableDatabase();
			String title = values.getAsString("title");
			String artist = values.getAsString("artist");
			
			// Check for duplicate
			db.beginTransaction();
			try {
				// Duplicates are found by title and artist through SongQueries.querySongs, inside
				// the same transaction as the write below.
				Cursor cursor = SongQueries.querySongs(db,
						"_id,typeFavorite", title, artist);
				if (cursor.moveToFirst()) {
					rowId = cursor.getLong(0);
					isFavorite = (1 == cursor.getInt(1)) ? true : false;
				}
				
				cursor.close();

				// Only a row that is not yet a favorite gets the flag, a created date unless
				// given, an empty change list and state 2; an existing favorite keeps its sync
				// fields and takes just the new values and dateModified.
				if (!isFavorite) {
					values.put("typeFavorite", 1);
					
					if (!values.containsKey("dateCreated"))
						values.put("dateCreated", dateNow);
					values.put("serverLocalChanges", "");
					values.put("serverLocalState", 2);
				}
				
				values.put("dateModified", dateNow);

				// A matched row, favorite or history-only, is updated in place, so a song already
				// in history becomes a favorite on its existing row.
				if (0 < rowId) {						
					if (0 >= db.update("songsTable", values,
							"_id=" + rowId, null)) {
						rowId = 0;
					}
				} else {
					rowId = db.insert("songsTable", null, values);
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null, true);
				return uri;
			}
			break;
		}
		case 12: { // song history
			long rowId = 0;

			long dateNow = System.currentTimeMillis();
			SQLiteDatabase db = database.getWritableDatabase();
			String title = values.getAsString("title");
			String artist = values.getAsString("artist");
			
			db.beginTransaction();
			try {
				//Check for duplicate
				Cursor cursor = SongQueries.querySongs(db,
						"_id", title, artist);
				// Only the row id is needed; the matched title and artist are dropped from values
				// later.
				if (cursor.moveToFirst()) {
					rowId = cursor.getLong(0);
				}
				
				cursor.close();
				
				// Both flags are set for either branch, so replaying a known song refreshes its
				// last-played time.
				values.put("typeHistory", 1);
				values.put("dateLastPlayed", dateNow);
				
				//not a dupe, lets insert it
				if (0 >= rowId) {
					values.put("dateModified", dateNow);
					values.put("dateCreated", dateNow);
					
					rowId = db.insert("songsTable", null, values);
					
					//cleanup songs
					if (0 < rowId) {
						// Older entries are not deleted but have typeHistory cleared: with 201
						// history rows, the one with the oldest dateLastPlayed drops to 0 and
						// SongQueries.cleanupSongs then runs.
						ContentValues cleanupValues = new ContentValues();
						cleanupValues.put("typeHistory", 0);
						cleanupValues.put("dateModified", System.currentTimeMillis());
						
						// keep only the 200 most recently played songs in the history
						int result = db.update("songsTable", 
						        cleanupValues, 
						        "typeHistory!=0 AND _id NOT IN (SELECT _id FROM songsTable WHERE typeHistory!=0 ORDER BY dateLastPlayed DESC LIMIT 200);",
						        null);
						
						if (result > 0) {
							//cleanup songs
							SongQueries.cleanupSongs(db);
						}
					}
				} else {
					// Title and artist are what matched this row, so they are dropped and only the
					// history fields and any other values are written.
					values.remove("title");
					values.remove("artist");
					
					if (0 >= db.update("songsTable", values,
							"_id=" + rowId, null)) {
						rowId = 0;
					}
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (0 < rowId) {
				uri = ContentUris.withAppendedId(uri, rowId);
				// Song history changes also notify with syncToNetwork false.
				getContext().getContentResolver().notifyChange(uri, null, false);
				return uri;
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Insert not supported by URI " + uri);
		}
		}
		
		// Reached when a handled route did not produce a row id above 0, such as a failed insert
		// or an update that matched no rows.
		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// One timestamp per call; every route below that stamps dateModified or dateCreated uses
		// this same value.
		final long dateNow = System.currentTimeMillis();
		int totalRows = 0;
		int uriType = uriMatcher.match(uri);
		
		SQLiteDatabase db = database.getWritableDatabase();
		
		new StringBuilder("update() -> uri=").append(uri.toString());

		switch (uriType) {
		case 2: { // favorite stations
            // Only the exact query parameter value 'true' enables per-row handling of pending
            // local changes; any other value or none updates all matched rows in one statement.
            boolean updateServerFields = TextUtils.equals("true",
                    uri.getQueryParameter("update_ws_fields"));
            
            if (TextUtils.isEmpty(selection)) {
                selection = "typeFavorite=1";
            } else {
                selection += " AND typeFavorite=1";
            }
            
            if (updateServerFields) {
                db.beginTransaction();
                
                try {
                    Cursor cursor = null;
                    HashSet<String> localChanges = new HashSet<String>();
                    // A copy of the caller's values with state 1; its serverLocalChanges entry is
                    // overwritten for each row in the loop below.
                    ContentValues localValues = new ContentValues(values);
                    localValues.put("serverLocalState", 1);
                    
                    // Uses the caller's selection and arguments, already restricted to favorites,
                    // so the loop visits the rows the plain update would touch.
                    cursor = db.rawQuery(
                            "SELECT _id,serverLocalChanges FROM stationsTable WHERE " + selection, selectionArgs);
                    
                    long rowId = 0;
                    while (cursor.moveToNext()) {
                        rowId = cursor.getLong(0);
                        localChanges.clear();
                        // A stored 'title:genre' gives {title, genre}; an empty stored string
                        // splits into one empty entry, which the remove drops so it does not count
                        // as a change.
                        localChanges.addAll(Arrays.asList(cursor.getString(1).split(":")));
                        localChanges.remove("");
                        
                        // StationQueries.countNewColumns receives the incoming values and this
                        // row's set; the set is read afterwards to pick the branch.
                        StationQueries.countNewColumns(values, localChanges);
                        
                        // Rows whose set is non-empty are written with state 1 and the joined set;
                        // the others get only the caller's values and keep their current sync
                        // state.
                        if (!localChanges.isEmpty()) {
                            // Keep local changes
                            localValues.put("serverLocalChanges",
                                    TextUtils.join(":", localChanges));
                            
                            totalRows += db.update(
                                    "stationsTable", 
                                    localValues, 
                                    "_id=" + rowId, 
                                    null);
                        } else {
                            // keep local state
                            totalRows += db.update(
                                    "stationsTable", 
                                    values, 
                                    "_id=" + rowId, 
                                    null);
                        }
                    }
                    
                    cursor.close();
                    
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                totalRows = db.update("stationsTable", values,
                        selection, selectionArgs);
            }
            
			// Both paths notify the favorites URI, with syncToNetwork true, only when at least one
			// row changed.
			if (0 < totalRows) {
			    getContext().getContentResolver().notifyChange(
	                        FavoriteStations.favoritesUri, null, true);
			}
			
			break;
		}
		case 4: { // favorite stations waiting for sync
			if (TextUtils.isEmpty(selection))
				selection = "typeFavorite=1";
			else
				selection += " AND typeFavorite=1";
			
			// Same favorite restriction as above, with no notification sent.
			totalRows = db.update("stationsTable", values,
					selection, selectionArgs);
			break;
		}
		case 8: { // synced favorite station by id
			String stationId = uri.getLastPathSegment();

			// clear the sync flag
			values.put("dateModified", dateNow);
			// State 0 takes the row out of the sync query (serverLocalState!=0) and the change
			// list is emptied; no notification is sent.
			values.put("serverLocalState", 0);
			values.put("serverLocalChanges", "");
			
			totalRows = db.update("stationsTable",
					values, "_id=" + stationId, null);
			break;
		}
		case 6: { // favorite station by id
			String stationId = uri.getLastPathSegment();
			// Emptiness is measured before dateModified is added, so an empty or null update of an
			// existing favorite writes nothing.
			boolean isEmpty = values == null || values.size() <= 0;
			boolean isFavArtist = false;
			Set<String> localChanges = new HashSet<String>();
			
			new StringBuilder("update() -> FAV_STATION_ID -> selection=").append(selection)
					.append(" values=").append(values);
			
			if (values == null)
				values = new ContentValues();
			
			db.beginTransaction();
			try {
				// The row's current favorite flag and change list decide the branch; a missing row
				// leaves isFavArtist false and the update below then matches nothing.
				Cursor cursor = db.rawQuery(
				        "SELECT typeFavorite,serverLocalChanges FROM stationsTable WHERE _id=" + stationId,
						null);
				if (cursor.moveToFirst()) {
					isFavArtist = (1 == cursor.getInt(0)) ? true : false;
					localChanges.addAll(Arrays.asList(cursor.getString(1).split(":")));
				}
				
				cursor.close();
				
				values.put("dateModified", dateNow);
				
				String where = "_id=" + stationId;
				// A selection is rejected only after the lookup; the throw skips
				// setTransactionSuccessful, so endTransaction rolls back, though nothing has been
				// written yet.
				if (!TextUtils.isEmpty(selection)) {
					throw new IllegalStateException("selection was provided! " + selection);
				}
	
				// A row that was not a favorite becomes one: created date reset to now, state 2
				// and an empty change list, whatever values were passed.
				if (!isFavArtist) {
					values.put("typeFavorite", 1);
					values.put("dateCreated", dateNow);
					values.put("serverLocalState", 2);
					values.put("serverLocalChanges", "");
					
					totalRows = db.update("stationsTable",
							values, where, null);
					
				} else if (!isEmpty) { // nothing to update otherwise
					// After StationQueries.countNewColumns has seen the values and the stored set,
					// a non-empty set marks the row with state 1 and the joined column names.
					StationQueries.countNewColumns(values, localChanges);
					if (!localChanges.isEmpty()) {
						values.put("serverLocalState", 1);
						values.put("serverLocalChanges", TextUtils.join(":", localChanges));
					}
					
					totalRows = db.update("stationsTable",
							values, where, null);
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Notifies the request URI, with syncToNetwork true, only when a row changed.
			if (0 < totalRows) {
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			
			break;
		}
		case 16: { // synced favorite song by id
			String songId = uri.getLastPathSegment();
			// Only dateModified is added; every sync field comes from the caller's values.
			values.put("dateModified", dateNow);
			totalRows = db.update("songsTable", values,
					"_id=" + songId, null);
			break;
		}
		case 11: { // favorite songs
			if (TextUtils.isEmpty(selection))
				selection = "typeFavorite=1";
			else
				selection += " AND typeFavorite=1";
			
			// Caller's filter is ANDed with the favorite flag, then the matched favorites are
			// updated in one statement.
			totalRows = db.update("songsTable", values,
					selection, selectionArgs);
			
			if (0 < totalRows) {
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			break;
		}
		case 13: { // favorite songs waiting for sync
			if (TextUtils.isEmpty(selection))
				selection = "typeFavorite=1";
			else
				selection += " AND typeFavorite=1";
			
			totalRows = db.update("songsTable", values,
					selection, selectionArgs);
			break;
		}
		case 14: { // favorite song by id
			String songId = uri.getLastPathSegment();
			boolean isEmpty = values == null || values.size() <= 0;
			boolean isFavArtist = false;
			
			if (values == null)
				values = new ContentValues();
			
			db.beginTransaction();
			try {
				Cursor cursor = db.rawQuery("SELECT typeFavorite FROM songsTable WHERE _id=" + songId,
						null);
				if (cursor.moveToFirst()) {
					isFavArtist = (1 == cursor.getInt(0)) ? true : false;
				}
				
				cursor.close();
				
				values.put("dateModified", dateNow);
	
				// Unlike the station route, an update of an existing favorite song sets state 1
				// with an empty change list instead of tracking which columns changed.
				if (!isFavArtist) {
					values.put("typeFavorite", 1);
					values.put("dateCreated", dateNow);
					values.put("serverLocalState", 2);
					values.put("serverLocalChanges", "");

					totalRows = db.update("songsTable", values,
							"_id=" + songId, null);
				} else {
					if (!isEmpty) {
						values.put("serverLocalState", 1);
						values.put("serverLocalChanges", "");
						
						totalRows = db.update("songsTable", values,
								"_id=" + songId, null);
					} else {
						//naughty person updating with empty data!
						totalRows = 0;
					}
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (0 < totalRows) {
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			
			break;
		}
		case 19: { // alarm by id
			totalRows = 0;
			
			long newStationId = 0;
			long oldStationId = 0;
			Cursor cursor = null;
			
			final String alarmId = uri.getLastPathSegment();

			db.beginTransaction();
			try {
				// The old station is read only when values names a station; without stationId both
				// ids stay 0, the comparison below is equal and no station flag is touched.
				if (values.containsKey("stationId")) {
					newStationId = values.getAsLong("stationId");

					//get the old station so we can clear its alarm
					cursor = db.rawQuery("SELECT stationId FROM alarmsTable WHERE _id=" + alarmId, null);
					if (cursor.moveToFirst()) {
						oldStationId = cursor.getLong(0);
					}
					
					cursor.close();
				}

				values.put("dateModified", dateNow);
				
				totalRows = db.update("alarmsTable", values,
						"_id=" + alarmId, null);
				
				if (0 < totalRows) {
					// Example: moving an alarm from station 7 to 9 sets the flag on 9, then clears
					// 7's flag only if AlarmQueries finds no other alarm still on 7.
					if (oldStationId != newStationId) { 
						if (StationQueries.setAlarm(db, newStationId)) { 
							Uri stationsUri = ContentUris.withAppendedId(Stations.stationsUri, newStationId);
							getContext().getContentResolver().notifyChange(stationsUri, null, false);
						}
						
						if (!AlarmQueries.hasAlarm(db, oldStationId)) {
							if (StationQueries.clearAlarm(db, oldStationId)) {
								Uri stationsUri = ContentUris.withAppendedId(Stations.stationsUri, oldStationId);
								getContext().getContentResolver().notifyChange(stationsUri, null, false);
							}
						}
					}
					
					// With zero rows updated the transaction is left unmarked and endTransaction
					// rolls it back.
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
			
			if (0 < totalRows) {
				// The alarm URI is notified only after the transaction has ended.
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
			
			break;
		}
        case 27: { // favorite song by server id
            String serverId = uri.getLastPathSegment();

            // Update by server id first; only when no local row matches is a new row inserted.
            values.put("dateModified", dateNow);

            // update by server id, insert when no local row matches
            totalRows = db.update("songsTable",
                    values, serverId + "=serverId",
                    null);

            // No local row has that serverId, so the values become a new row and totalRows reports
            // 1; a failed insert leaves 0.
            if (0 == totalRows) {
                values.put("dateCreated", dateNow);
                long rowId = db.insert("songsTable", null, values);
                if (0 < rowId) {
                    uri = ContentUris.withAppendedId(Songs.songsUri, rowId);
                    getContext().getContentResolver().notifyChange(uri, null, false);
                    totalRows = 1;
                }
            }

            break;
        }
        case 28: { // favorite station by server id
            String serverId = uri.getLastPathSegment();

            values.put("dateModified", dateNow);

            // update by server id, insert when no local row matches
            totalRows = db.update("stationsTable",
                    values, serverId + "=serverId",
                    null);

            if (0 == totalRows) {
                // Unlike the song route, a caller-supplied dateCreated is kept here.
                if (!values.containsKey("dateCreated"))
                    values.put("dateCreated", dateNow);

                long rowId = db.insert("stationsTable", null, values);
                if (0 < rowId) {
                    uri = ContentUris.withAppendedId(Stations.stationsUri, rowId);
                    getContext().getContentResolver().notifyChange(uri, null, false);
                    totalRows = 1;
                }
            } else {
                // Matched rows produce one notification on the whole stations URI rather than one
                // per row.
                getContext().getContentResolver().notifyChange(Stations.stationsUri, null, false);
            }

            break;
        }
		case 24: { // station folder by id
			String folderId = uri.getLastPathSegment();

			values.put("dateModified", dateNow);
			values.put("serverLocalState", 0);

			totalRows = db.update("stationFoldersTable", values,
					"_id=" + folderId, null);
			
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}

		return totalRows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int totalRows = 0;
		int uriType = uriMatcher.match(uri);
		
		SQLiteDatabase db = database.getWritableDatabase();
		
		new StringBuilder("delete() -> uri=").append(uri.toString());
	
		switch (uriType) {
		case 2: { // favorite stations
			// Favorites are flagged, not deleted: typeFavorite goes to 0 and state to 3, so the
			// sync query still returns these rows.
			ContentValues values = new ContentValues();
			values.put("typeFavorite", 0);
			values.put("dateModified", System.currentTimeMillis());
			values.put("serverLocalState", 3);
			
			// Same restriction as elsewhere: the caller's filter is ANDed with typeFavorite=1, so
			// only current favorites are affected.
			if (!TextUtils.isEmpty(selection))
				selection += " AND typeFavorite=1";
			else
				selection = "typeFavorite=1";

			totalRows = db.update("stationsTable",
					values, selection,
					selectionArgs);
			
			if (0 < totalRows) {
				new StringBuilder("delete() -> FAV_STATIONS :: ").append(totalRows)
						.append(" stations removed from favorites");
				
				// Cleanup of unflagged rows is handed to StationQueries.cleanupStations, and runs
				// only when at least one row changed.
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			break;
		}
		case 3: { // station history
			ContentValues values = new ContentValues();
			values.put("typeHistory", 0);
			values.put("dateModified", System.currentTimeMillis());
			
			// The caller's selection and arguments are ignored here; every history station is
			// cleared.
			totalRows = db.update("stationsTable",
					values, "typeHistory=1", null);
			
			if (0 < totalRows) {
				new StringBuilder("delete() -> HIST_STATIONS :: ").append(totalRows)
						.append(" stations removed from history");
				
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
			break;
		}			
		case 7: { // station history by id
			final String stationId = uri.getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put("typeHistory", 0);
			values.put("dateModified", System.currentTimeMillis());
			
			// Clears the history flag on one row; favorites and other flags on it stay as they
			// were.
			totalRows = db.update("stationsTable",
					values, "_id=" + stationId, null);
			
			if (0 < totalRows) { 
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
			break;
		}
		case 6: { // favorite station by id
			String id = uri.getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put("typeFavorite", 0);
			values.put("dateModified", System.currentTimeMillis());
			values.put("serverLocalState", 3);

			totalRows = db.update("stationsTable",
					values, "_id=" + id + " AND typeFavorite=1", null);

			if (0 < totalRows) {
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			
			break;
		}
		case 8: { // synced favorite station by id
			ContentValues values = new ContentValues();
			String stationId = uri.getLastPathSegment();

			// Unlike the favorite delete, state becomes 0 and the server link is cleared, so the
			// row drops out of the sync query entirely.
			values.put("typeFavorite", 0);
			values.put("serverId", 0);
			values.put("serverPlayCount", 0);
			values.put("serverLocalState", 0);
			values.put("serverLocalChanges", "");
			
			totalRows = db.update("stationsTable",
					values, "_id=" + stationId,
					null);
			
			if (0 < totalRows) {
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
			
			break;
		}
		case 12: { // song history
			ContentValues values = new ContentValues();
			values.put("typeHistory", 0);
			values.put("dateModified", System.currentTimeMillis());

			// Like the favorites route, the caller's filter is ANDed with the history flag, so
			// only rows currently in history are cleared.
			if (!TextUtils.isEmpty(selection))
				selection += " AND typeHistory=1";
			else
				selection = "typeHistory=1";

			totalRows = db.update("songsTable", values, selection, selectionArgs);
			
			if (0 < totalRows) {
				new StringBuilder("delete() -> HIST_SONGS :: ").append(totalRows)
						.append(" songs removed from favorites");
				
				SongQueries.cleanupSongs(db);
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			break;
		}
		case 15: { // song history by id
			String id = uri.getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put("typeHistory", 0);
			values.put("dateModified", System.currentTimeMillis());
			
			// Clears the history flag on one song; a favorite flag on the same row stays.
			totalRows = db.update("songsTable", values,
					"_id=" + id, null);
			
			if (0 < totalRows) {
				SongQueries.cleanupSongs(db);
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
			break;
		}
		case 11: { // favorite songs
			ContentValues values = new ContentValues();
			values.put("typeFavorite", 0);
			values.put("dateModified", System.currentTimeMillis());
			// Song favorites are flagged with state 3 the same way as stations, keeping them
			// visible to the sync query.
			values.put("serverLocalState", 3);
			
			if (!TextUtils.isEmpty(selection))
				selection += " AND typeFavorite=1";
			else
				selection = "typeFavorite=1";
			
			totalRows = db.update("songsTable", values, selection, selectionArgs);
			
			if (0 < totalRows) {
				new StringBuilder("delete() -> FAV_SONGS :: ").append(totalRows)
						.append(" songs removed from favorites");
				
				SongQueries.cleanupSongs(db);
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			
			break;
		}
		case 14: { // favorite song by id
			String id = uri.getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put("typeFavorite", 0);
			values.put("dateModified", System.currentTimeMillis());
			values.put("serverLocalState", 3);
			
			// As with stations, only a current favorite counts, so repeating the delete returns 0.
			totalRows = db.update("songsTable", values,
					"_id=" + id + " AND typeFavorite=1", null);

			if (0 < totalRows) {
				SongQueries.cleanupSongs(db);
				getContext().getContentResolver().notifyChange(uri, null, true);
			}
			break;
		}
		case 16: { // synced favorite song by id
			ContentValues values = new ContentValues();
			String songId = uri.getLastPathSegment();

			values.put("typeFavorite", 0);
			values.put("serverId", 0);
			values.put("serverLocalState", 0);
			values.put("serverLocalChanges", "");
			
			// songId + '=_id' is the same test as '_id=' + songId, written the other way round.
			totalRows = db.update("songsTable", values,
					songId + "=_id", null);
			
			if (0 < totalRows) {
				SongQueries.cleanupSongs(db);
				getContext().getContentResolver().notifyChange(
						Songs.songsUri, null, false);
			}
			
			break;
		}
        case 27: { // favorite song by server id
            ContentValues values = new ContentValues();
            String serverId = uri.getLastPathSegment();

            values.put("typeFavorite", 0);
            values.put("serverId", 0);
            values.put("serverLocalState", 0);
            values.put("serverLocalChanges", "");

            // Matches on the server id from the path; like the id route, it clears the favorite
            // and server link with state 0.
            totalRows = db.update("songsTable", values,
                    serverId + "=serverId", null);

            if (0 < totalRows) {
                SongQueries.cleanupSongs(db);
                getContext().getContentResolver().notifyChange(
                        Songs.songsUri, null, false);
            }

            break;
        }
		case 28: { // favorite station by server id
			ContentValues values = new ContentValues();
			String serverId = uri.getLastPathSegment();

			values.put("typeFavorite", 0);
			values.put("serverId", 0);
			values.put("serverPlayCount", 0);
			values.put("serverLocalState", 0);
			values.put("serverLocalChanges", "");

			// Station counterpart of the route above, also zeroing serverPlayCount.
			totalRows = db.update("stationsTable",
					values, serverId + "=serverId",
					null);

			if (0 < totalRows) {
				StationQueries.cleanupStations(db);
				getContext().getContentResolver().notifyChange(
						Stations.stationsUri, null, false);
			}

			break;
		}
		case 19: { // alarm by id
			long stationId = 0;
			String selectionArg = uri.getLastPathSegment();
			
			db.beginTransaction();
			try {
				// The station id is read before the delete because the alarm row holding it is
				// gone afterwards; an unknown alarm id leaves it at 0.
				final Cursor cursor = db.rawQuery("SELECT stationId FROM alarmsTable WHERE _id=" + selectionArg,
						null);
				
				if (cursor.moveToFirst()) {
					stationId = cursor.getLong(0);
				}
				
				cursor.close();
				
				totalRows = db.delete("alarmsTable", "_id=" + selectionArg, null);
				
				if (0 < totalRows) {
					//if no alarms left on this station, then we need to clear its alarm flag
					if (!AlarmQueries.hasAlarm(db, stationId)) {
						if (StationQueries.clearAlarm(db, stationId)) {
							Uri stationUri = ContentUris.withAppendedId(Stations.stationsUri, stationId);
							getContext().getContentResolver().notifyChange(stationUri, null, false);
						}
					}
					
					// Committed only when a row was deleted; the alarm URI is notified before
					// endTransaction commits.
					db.setTransactionSuccessful();
					getContext().getContentResolver().notifyChange(uri, null, false);
				}
			} finally {
				db.endTransaction();
			}
			
			break;
		}
        case 26: { // search history entry by id
            // Notifies even when no row matched; this single statement runs without a transaction.
            totalRows = db.delete("searchTable", "_id=" + uri.getLastPathSegment(), null);
            getContext().getContentResolver().notifyChange(uri, null, false);
            break;
        }
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
	
		return totalRows;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Results are indexed by operation position, one slot per operation.
		final int numOperations = operations.size();
		final ContentProviderResult[] results = new ContentProviderResult[numOperations];
		int i = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		// One outer transaction for the whole batch: the begin/end pairs in insert, update and
		// delete nest inside it. If any inner one ends unmarked or any operation throws, this
		// endTransaction rolls back every operation in the batch.
		db.beginTransaction();
		try {
			for (i = 0; i < numOperations; i++) {
				// Passing the results array and index lets each operation resolve back-references
				// to earlier results in this batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return results;
	}
	
	/**
	 * Attached to the helper in onCreate; each callback sends a broadcast so other components
	 * learn when the helper starts and finishes its upgrade work.
	 */
	private UserDatabaseHelper.UpgradeListener upgradeListener = new UserDatabaseHelper.UpgradeListener() {
		@Override
		public final void afterUpgrade() {
			Intent intent = new Intent();
			intent.setAction("com.android.DroidLiveLite.intent.action.DB_UPGRADE_COMPLETED");
			// The category from AppConfig limits delivery to receivers whose filters include that
			// category.
			intent.addCategory(AppConfig.getIntentCategory());
			
			getContext().sendBroadcast(intent);
		}
		
		@Override
		public final void beforeUpgrade() {
			Intent intent = new Intent();
			// Sent through the provider's context like the completion broadcast, with the same
			// category.
			intent.setAction("com.android.DroidLiveLite.intent.action.DB_UPGRADE_STARTED");
			intent.addCategory(AppConfig.getIntentCategory());
			
			getContext().sendBroadcast(intent);
		}
	};
}
