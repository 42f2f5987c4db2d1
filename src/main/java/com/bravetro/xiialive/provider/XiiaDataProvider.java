/*
 * Exposes the favorite and history rows of the station and song tables through content URIs, for
 * reading only. A static matcher maps the stations and songs paths to codes 1 and 2. query then
 * runs a fixed column list and a fixed favorite-or-history filter on the matching table of the
 * readable database. Insert, update, delete and getType do nothing, and a path the matcher does
 * not know yields a null cursor.
 */
package com.bravetro.xiialive.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.bravetro.xiialive.db.UserDatabaseHelper;

public class XiiaDataProvider extends ContentProvider {
    /**
     * Created in onCreate and used by every query.
     */
    private UserDatabaseHelper dbHelper;

    /**
     * contentUri is the bare authority; the stations and songs paths below are the only ones the
     * matcher recognizes.
     */
    public static final Uri contentUri =
            Uri.parse("content://com.bravetro.xiialive.provider.XiiaDataProvider");
    public static final Uri stationsUri =
            Uri.parse("content://com.bravetro.xiialive.provider.XiiaDataProvider/stations");
    public static final Uri songsUri =
            Uri.parse("content://com.bravetro.xiialive.provider.XiiaDataProvider/songs");

    /**
     * Returns NO_MATCH for any other URI, which then falls through both branches of query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.bravetro.xiialive.provider.XiiaDataProvider",
                "stations", 1);

        uriMatcher.addURI("com.bravetro.xiialive.provider.XiiaDataProvider",
                "songs", 2);
    }

    @Override
    public boolean onCreate() {
        this.dbHelper  = new UserDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports zero rows deleted; no writes are accepted.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either path.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;

        // Opened before matching, so even an unknown URI opens the database.
        final SQLiteDatabase sqlDb = this.dbHelper.getReadableDatabase();
        final int uriType = uriMatcher.match(uri);

        // The requested projection, selection and sort order are ignored
        if(1 == uriType) {
            final String[] stationProjection = new String[] {
                    "_id",
                    "title",
                    "genre",
                    "encoding",
                    "authInfo",
                    "sourceUrl",
                    "sourceMime",
                    "sourceContent",
                    "sourceContentMime",
                    "sourceContentBr",
                    "lpUrl",
                    "lpSong",
                    "lpSongDate",
                    "playCount",
                    "typeFavorite",
                    "typeHistory",
                    "dateLastPlayed",
                    "dateModified",
                    "dateCreated",
            };
            // Only rows with typeFavorite or typeHistory equal to 1 are exposed, so a station
            // flagged only by typeAlarm is not returned.
            final String stationSelection = "typeFavorite=1 OR typeHistory=1";
            final String[] stationSelectionArgs = null;
            final String stationGroupBy = null;
            final String stationHaving = null;
            final String stationSortOrder = null;
            final String stationLimit = null;

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("stationsTable");

            // The eight-argument overload gets a null limit and no sort order, so all matching
            // rows come back in no specified order.
            cursor = queryBuilder.query(sqlDb,
                    stationProjection,
                    stationSelection,
                    stationSelectionArgs,
                    stationGroupBy,
                    stationHaving,
                    stationSortOrder,
                    stationLimit);
        }
        else if(2 == uriType) {
            final String[] songsProjection = new String[] {
                    "_id",
                    "artist",
                    "title",
                    "stationName",
                    "typeFavorite",
                    "typeHistory",
                    "dateLastPlayed",
                    "dateModified",
                    "dateCreated"
            };
            final String songsSelection = "typeFavorite=1 OR typeHistory=1";
            final String[] songsSelectionArgs = null;
            final String songsGroupBy = null;
            final String songsHaving = null;
            final String songsSortOrder = null;

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("songsTable");

            // Songs use the overload without a limit argument, with the same favorite-or-history
            // filter.
            cursor = queryBuilder.query(sqlDb,
                    songsProjection,
                    songsSelection,
                    songsSelectionArgs,
                    songsGroupBy,
                    songsHaving,
                    songsSortOrder);
        }

        // Null when the URI matched neither path.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always reports zero rows updated.
        return 0;
    }
}
