/*
 * Read-only content provider for the directory. query decodes URI parameters, turns the bitrate
 * parameters into a SQL filter, and routes on the id from QueryRouter to a station table or the
 * genre tree, using the shared DatabaseManager connection. Write calls change nothing: delete
 * returns 0, insert null and update -1. All queries run one at a time under a single static lock.
 * The class also exposes a serialized protocol key and tables of bitrate presets.
 */
package com.bravetro.dir.shoutcast.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.bravetro.dir.DirProtocol;
import com.bravetro.dir.shoutcast.QueryRouter;
import com.bravetro.dir.shoutcast.database.DatabaseManager;
import com.bravetro.dir.shoutcast.database.GenreTable;
import com.bravetro.dir.shoutcast.database.StationQuery;
import com.bravetro.xiialive.util.ByteEncoder;

public final class DirectoryProvider extends ContentProvider {

    /**
     * Static, so queries are serialized across every provider instance, not only within one.
     */
    private final static Object lock = new Object();

    private static final String queryKey;
    static {
        // Built once at class load. getQueryKey returns the serialized string, not the DirProtocol
        // object.
        DirProtocol protocol = new DirProtocol();
        protocol.version = 2;
        protocol.listOne = new int[] {0, 2, 1};
        protocol.listTwo = new int[] {0, 2, 1};
        protocol.listFour = new int[] {0, 1, 2, 3, 4};
        protocol.stringList = new String[] {"audio/mpeg", "audio/aac"};
        queryKey = protocol.serialize();
    }

    public static String getQueryKey() {
        return queryKey;
    }

    /**
     * Indexed by preset q-1: q=1 is the lowest range, 3 the highest, and MAX_VALUE leaves the top
     * range open. For example, q=2 allows MPEG 56..112 and AAC 32..56.
     */
    public static final int[][] mpegBitrateRanges = new int[][] {{-1, 48}, {56, 112},
                                                                 {128, Integer.MAX_VALUE}};
    public static final int[][] aacBitrateRanges = new int[][] {{-1, 24}, {32, 56},
                                                                {64, Integer.MAX_VALUE}};

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(final Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {
        synchronized (lock) {
            // Passes the application context, which outlives any single component, to the
            // process-wide database connection.
            return buildCursor(getContext().getApplicationContext(), uri, sortOrder);
        }
    }

    @Override
    public final int update(
            final Uri uri,
            final ContentValues values,
            final String selection,
            final String[] selectionArgs) {
        return -1;
    }

    /**
     * Returns null when the query id is negative, the database can't be opened, the id matches no
     * case, or the genre parent id is not numeric.
     */
    public static Cursor buildCursor(final Context context, final Uri uri, final String sortOrder) {
        Cursor cursor = null;

        int queryId = QueryRouter.getQueryId(uri);
        Log.w("DirectoryProvider", "query() -> queryId: " + queryId + ", uri: " + uri);

        if (queryId >= 0) {
            // Parameter "p" goes through ByteEncoder.decode and is used only by the genre query,
            // where it is parsed as the parent genre id.
            final String mGenreParentId = uri.getQueryParameter("p");
            String xpParsed = mGenreParentId;
            if (xpParsed != null) {
                xpParsed = new String(ByteEncoder.decode(xpParsed, 8));
            }

            String sqlWhereClause = null;
            // 2 is the genre list query, which takes no bitrate filter
            if (2 != queryId) {
                final String mMimeType = uri.getQueryParameter("f");
                String xmParsed = null;
                if (mMimeType != null) {
                    xmParsed = new String(ByteEncoder.decode(mMimeType, 8));
                }

                final String bitRatePreset = uri.getQueryParameter("q");
                final String mMinBitrate = uri.getQueryParameter("b1");
                final String mMaxBitrate = uri.getQueryParameter("b2");

                // Absent parameters count as 0, which selects the branches below.
                final int bitRatePresetValue = (bitRatePreset == null) ? 0 : Integer.parseInt(bitRatePreset);
                final int minBitrateValue = (mMinBitrate == null) ? 0 : Integer.parseInt(mMinBitrate);
                final int maxBitrateValue = (mMaxBitrate == null) ? 0 : Integer.parseInt(mMaxBitrate);

                StringBuilder bitrateFilter = new StringBuilder();

                // A preset takes precedence over b1 and b2. For example, q=1 keeps AAC streams of
                // -1..24 and MPEG streams of -1..48. Rows with any other mimeType are excluded.
                if (bitRatePresetValue > 0) {
                    int[] bitrateRangeAAC = DirectoryProvider.aacBitrateRanges[bitRatePresetValue - 1];
                    int[] bitrateRangeMPEG = DirectoryProvider.mpegBitrateRanges[bitRatePresetValue - 1];
                    bitrateFilter.append("(");
                    bitrateFilter.append("((mimeType='audio/aacp' OR mimeType='audio/aac') AND (bitrate>=" + bitrateRangeAAC[0] + " AND bitrate<=" + bitrateRangeAAC[1] + "))");
                    bitrateFilter.append(" OR ((mimeType='audio/mp3' OR mimeType='audio/mpeg') AND (bitrate>=" + bitrateRangeMPEG[0] + " AND bitrate<=" + bitrateRangeMPEG[1] + "))");
                    bitrateFilter.append(")");
                } else if (minBitrateValue > 0 && -1 == maxBitrateValue) {
                    // no bitrate filter
                } else if (minBitrateValue > 0 && 0 == maxBitrateValue) {
                    // For example, b1=64 with no b2 gives "(bitrate>=64)".
                    bitrateFilter.append("(bitrate>=" + minBitrateValue + ")");
                } else if (minBitrateValue == 0 && maxBitrateValue > 0) {
                    bitrateFilter.append("(bitrate<=" + maxBitrateValue + ")");
                } else if (minBitrateValue > 0 && maxBitrateValue > 0) {
                    bitrateFilter.append("(");
                    bitrateFilter.append("bitrate>=" + minBitrateValue);
                    bitrateFilter.append(" AND ");
                    bitrateFilter.append("bitrate<=" + maxBitrateValue);
                    bitrateFilter.append(")");
                }

                // Empty when no branch matched, which buildStationCursor treats as no WHERE
                // clause. The genre query (id 2) keeps null here.
                sqlWhereClause = bitrateFilter.toString();
            }

            SQLiteDatabase database = DatabaseManager.getDatabase(context);
            if (database != null && database.isOpen()) {
                // Ids 0, 8 and 1 pick the top-hits, genre-search and search tables. Id 2 returns
                // genres. Any other id returns null.
                switch (queryId) {
                    case 0:
                        cursor = StationQuery.buildStationCursor(database, "tableTophits", sqlWhereClause, sortOrder);
                        break;

                    case 8:
                        cursor = StationQuery.buildStationCursor(database, "tableGenreSearch", sqlWhereClause, sortOrder);
                        break;

                    case 1:
                        cursor = StationQuery.buildStationCursor(database, "tableSearch", sqlWhereClause, sortOrder);
                        break;

                    case 2:
                        // Without "p" the genre tree roots are returned.
                        if (xpParsed == null) {
                            cursor = GenreTable.queryGenres(database, 0);
                        } else {
                            try {
                                // For example, a "p" that decodes to "5" returns genre 5 and its
                                // direct children. A non-numeric value is logged and leaves the
                                // cursor null.
                                int parseId = Integer.parseInt(xpParsed);
                                cursor = GenreTable.queryGenres(database, parseId);
                            } catch (NumberFormatException e) {
                                Log.e("DirectoryProvider", "query() -> ERROR: Convert parent id.", e);
                            }
                        }
                        break;
                }
            } else {
                Log.w("DirectoryProvider", "query() -> ERROR: Unable to open the database!");
            }
        } else {
            Log.w("DirectoryProvider", "query() -> ERROR: Invalid Uri request!");
        }

        return cursor;
    }
}
