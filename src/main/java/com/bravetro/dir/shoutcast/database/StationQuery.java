/*
 * Builds raw SELECTs over the station tables, using a fixed column list, an optional
 * caller-supplied WHERE text, and an ORDER BY clause that must match a whitelist pattern or else
 * falls back to timeStamp order. A second helper counts the rows in a table.
 */
package com.bravetro.dir.shoutcast.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Pattern;

import com.bravetro.xiialive.util.CsvUtil;

/** Query builder. */
public final class StationQuery {

    /**
     * Callers read the result by position. Two entries are literals rather than columns (the
     * quoted MIME string and 0), and nowPlaying appears twice, so the same value fills two slots.
     */
    private static final String[] QUERY_COLUMNS = {
        "_id",
        "stationID",
        "'application/pls-id'",
        "stationName",
        "nowPlaying",
        "bottomText",
        "nowPlaying",
        "genre",
        "mimeType",
        "bitrate",
        "0"};

    /**
     * One sort term is an identifier, an optional COLLATE name, and an optional ASC or DESC. For
     * example, "genre COLLATE NOCASE DESC, bitrate" matches, while any text with quotes,
     * semicolons or parentheses does not.
     */
    private static final String SORT_TERM =
            "[A-Za-z_][A-Za-z0-9_]*(?:\\s+COLLATE\\s+[A-Za-z_][A-Za-z0-9_]*)?(?:\\s+(?:ASC|DESC))?";

    private static final Pattern SORT_ORDER_PATTERN = Pattern.compile(
            "\\s*" + SORT_TERM + "(?:\\s*,\\s*" + SORT_TERM + ")*\\s*", Pattern.CASE_INSENSITIVE);

    private static boolean isValidSortOrder(final String sortOrder) {
        return SORT_ORDER_PATTERN.matcher(sortOrder).matches();
    }

    /**
     * Builds a station Cursor.
     */
    public static Cursor buildStationCursor(final SQLiteDatabase database, final String tableName, final String whereClause, final String sortOrder) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        for (String columnName : QUERY_COLUMNS) {
            query.append(columnName).append(", ");
        }
        // Removes the trailing ", " left by the loop.
        query.setLength(query.length() - 2);

        query.append(" FROM " + tableName);
        // The WHERE text goes into the SQL as given. An empty string, as DirectoryProvider passes
        // when no bitrate filter applies, adds no WHERE clause.
        if (!CsvUtil.isNullOrEmpty((CharSequence) whereClause)) {
            query.append(" WHERE " + whereClause);
        }
        // A sort order that is absent or fails the pattern falls back to timeStamp ASC without any
        // error.
        if (!CsvUtil.isNullOrEmpty((CharSequence) sortOrder) && isValidSortOrder(sortOrder)) {
            query.append(" ORDER BY " + sortOrder);
        } else {
            query.append(" ORDER BY timeStamp ASC");
        }
        return database.rawQuery(query.toString(), null);
    }

    /**
     * Count stations in the provided table.
     * 
     * @return station count.
     */
    public static int countStations(final SQLiteDatabase database, final String tableName) {
        int stationCount = 0;
        String query = "SELECT COUNT(*) AS totalStations FROM " + tableName;
        Cursor cursor = database.rawQuery(query, null);
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds even for an empty
        // table.
        cursor.moveToFirst();
        stationCount = cursor.getInt(0);
        cursor.close();
        return stationCount;
    }
}
