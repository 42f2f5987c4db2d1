/*
 * Builds and runs the SQL for stationsTable: lookups by id or source, history trimming, alarm flag
 * updates and cleanup of unflagged rows. It also builds ORDER BY and WHERE fragments from a
 * MenuOptions state. Query methods return open cursors for the caller to close, while the flag
 * updates also stamp dateModified with the current time. clearAlarm runs cleanupStations, so
 * clearing the alarm on a station with no other flag and a serverId of 0 deletes that station.
 * buildSortOrder and buildFilterClause return fragments without the ORDER BY or WHERE keyword,
 * null for null options and an empty string when nothing applies.
 */
package com.bravetro.xiialive.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

import java.util.ArrayList;
import java.util.Set;

public final class StationQueries {
    /**
     * Counts which of seven station columns appear in values for the first time across calls that
     * share columnDedupSet, adding each one to the set as it goes. For example, values with title
     * and genre and a set already holding title returns 1 and adds genre. Null or empty values
     * return 0 without touching the set, and keys outside the seven are ignored.
     */
    public static int countNewColumns(final ContentValues values,
                                final Set<String> columnDedupSet) {
        int updatedColumns = 0;

        if(null == values || 0 == values.size()) {
            return updatedColumns;
        }

        if(values.containsKey("title")
                && columnDedupSet.add("title")) {
            updatedColumns += 1;
        }
        if(values.containsKey("genre")
                && columnDedupSet.add("genre")) {
            updatedColumns += 1;
        }
        if(values.containsKey("encoding")
                && columnDedupSet.add("encoding")) {
            updatedColumns += 1;
        }
        if(values.containsKey("authInfo")
                && columnDedupSet.add("authInfo")) {
            updatedColumns += 1;
        }
        if(values.containsKey("sourceUrl")
                && columnDedupSet.add("sourceUrl")) {
            updatedColumns += 1;
        }
        if(values.containsKey("sourceContent")
                && columnDedupSet.add("sourceContent")) {
            updatedColumns += 1;
        }
        if(values.containsKey("cacheSourceContent")
                && columnDedupSet.add("cacheSourceContent")) {
            updatedColumns += 1;
        }

        return updatedColumns;
    }

    /**
     * Returns at most one row for the id; a null projection selects every column.
     */
    public static Cursor getStationById(final SQLiteDatabase db,
                                        String projection, long stationId) {
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append(projection == null ? "*" : projection)
                .append(" FROM ")
                .append("stationsTable");

        sql.append(" WHERE ")
                .append("_id")
                .append("=")
                .append(stationId);

        sql.append(" LIMIT 1");

        return db.rawQuery(sql.toString().toString(), null);
    }

    /**
     * Finds one station by its source. A non-empty url is matched against sourceUrl and takes
     * precedence over pls. Otherwise only the first pls entry is compared, for exact equality with
     * sourceContent. With neither, null is returned instead of a cursor.
     */
    public static Cursor queryStationByUrl(final SQLiteDatabase db,
                                     String projection,
                                     String url,
                                     ArrayList<String> pls) {
        final String selection;
        final String[] selectionArgs;

        if(!TextUtils.isEmpty(url)) {
            // In SQLite, LIKE compares ASCII letters without regard to case and treats % and _ in
            // url as wildcards.
            selection = "(" + "sourceUrl" + " LIKE " + "?)";
            selectionArgs = new String[] {
                    url,
            };
        }
        else if(null != pls && !pls.isEmpty()) {
            selection = "(" + "sourceContent" + "=" + "?)";
            selectionArgs = new String[] {
                    pls.get(0),
            };
        }
        else {
            return null;
        }

        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append(projection == null ? "*" : projection)
                .append(" FROM ")
                .append("stationsTable");

        sql.append(" WHERE ").append(selection);
        sql.append(" LIMIT 1");

        return db.rawQuery(sql.toString(), selectionArgs);
    }

    /**
     * Clears typeHistory on history rows beyond the 200 kept and stamps dateModified, returning
     * how many rows changed. The rows themselves stay, and cleanupStations may later delete them
     * if no other flag holds them.
     */
    public static int trimHistory(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("typeHistory", 0);
        values.put("dateModified", System.currentTimeMillis());

        // Keep only the 200 most recently played stations in the history
        final StringBuilder where = new StringBuilder();
        where.append("typeHistory").append("!=0")
                .append(" AND ")
                .append("_id").append(" NOT IN (SELECT ")
                .append("_id").append(" FROM ")
                .append("stationsTable")
                .append(" WHERE ").append("typeHistory").append("!=0");
        where.append(" ORDER BY ").append("dateLastPlayed")
                .append(" DESC");
        where.append(" LIMIT ").append(200)
                .append(");");

        // The 200 kept rows are ranked by dateLastPlayed over the history rows of stationsTable,
        // since the subquery filters on typeHistory.
        return db.update("stationsTable", values, where.toString(), null);
    }

    /**
     * Deletes stations with no favorite, history or alarm flag and a serverId of 0, returning the
     * count removed.
     */
    public static int cleanupStations(final SQLiteDatabase db) {
        StringBuilder selection = new StringBuilder();
        selection.append("typeFavorite").append("=0")
                .append(" AND ")
                .append("typeHistory").append("=0")
                .append(" AND ")
                .append("typeAlarm").append("=0")
                .append(" AND ")
                .append("serverId").append("=0");

        final int totalDeleted =
                db.delete("stationsTable", selection.toString(), null);

        if(0 < totalDeleted) {
            StringBuilder sb = new StringBuilder();

            sb.append("cleanupRoutine() -> Total deleted: ").append(totalDeleted);
        }

        return totalDeleted;
    }

    /**
     * True if any of these holds: url is null or empty per CsvUtil, fileCount is exactly 1, or
     * contentMime passes either of the two MediaTypes checks.
     */
    public static boolean isPlayable(final String url, final String contentMime, int fileCount) {
        return CsvUtil.isNullOrEmpty(url)
                || 1 == fileCount
                || MediaTypes.isDarfmMime(contentMime)
                || MediaTypes.isPlsMime(contentMime);
    }

    /**
     * Sets typeAlarm to 1 and reports whether a row with that id existed to be updated.
     */
    public static boolean setAlarm(final SQLiteDatabase db,
                                 long stationId) {
        final ContentValues values = new ContentValues();
        final String where = "_id" + "=" + stationId;

        values.put("typeAlarm", 1);
        values.put("dateModified", System.currentTimeMillis());

        final int rowsAffected =
                db.update("stationsTable", values, where, null);

        return 0 < rowsAffected;
    }

    /**
     * Clears typeAlarm, and only when a row changed runs cleanupStations, which also deletes this
     * station if nothing else keeps it.
     */
    public static boolean clearAlarm(final SQLiteDatabase db,
                                     long stationId) {
        boolean cleared = false;

        final ContentValues values = new ContentValues();
        final String where = "_id" + "=" + stationId;

        values.put("typeAlarm", 0);
        values.put("dateModified", System.currentTimeMillis());

        final int rowsAffected =
                db.update("stationsTable", values, where, null);
        if(0 < rowsAffected) {
            cleanupStations(db);
            cleared = true;
        }

        return cleared;
    }

    /**
     * Maps the sort index to a column: 0 is title ignoring case, 1 playCount, 2 dateLastPlayed, 3
     * dateCreated. A sortDirection of 0 appends ASC and any other value appends DESC, so sort 2
     * with direction 1 yields dateLastPlayed DESC. An index outside 0 to 3 yields an empty string
     * with no direction.
     */
    public static String buildSortOrder(final MenuOptions options) {
        StringBuilder sortOrder = new StringBuilder();

        if(null == options) {
            return null;
        }

        final int sort = options.getSortOrder();
        switch(sort) {
            case 0:
                sortOrder.append("title")
                        .append(" COLLATE NOCASE");
                break;
            case 1:
                sortOrder.append("playCount");
                break;
            case 2:
                sortOrder.append("dateLastPlayed");
                break;
            case 3:
                sortOrder.append("dateCreated");
                break;
        }

        if(0 < sortOrder.length()) {
            if(0 == options.applied.sortDirection) {
                sortOrder.append(" ASC");
            }
            else {
                sortOrder.append(" DESC");
            }
        }

        return sortOrder.toString();
    }

    /**
     * Rows are quality levels 1 to 3, each an inclusive low and high sourceContentBr bound; the
     * last row has no upper limit.
     */
    public static final int[][] aacBitrateRanges = new int[][] {
            {-1, 24},
            {32, 56},
            {64, Integer.MAX_VALUE},
    };

    /**
     * Same layout as aacBitrateRanges, applied to mp3 and mpeg content.
     */
    public static final int[][] mp3BitrateRanges = new int[][] {
            {-1, 48},
            {56, 112},
            {128, Integer.MAX_VALUE},
    };

    /**
     * Combines one bitrate condition with an optional encoding condition, joined by AND. The
     * bitrate part is chosen in this order: a quality level, then an exact bitrate, then minimum
     * and maximum bounds, where a value of 0 or less counts as unset. With nothing set and no
     * encoding, the result is an empty string.
     */
    public static String buildFilterClause(MenuOptions options) {
        StringBuilder filterBuilder = new StringBuilder();

        if(null == options) {
            return null;
        }

        final String encoding = options.getAudioFormat();
        final int quality = options.getAudioQuality();
        final int specific = options.getBitrate();
        final int minimum = options.getMinBitrate();
        final int maximum = options.getMaxBitrate();

        boolean hasFilter = true;

        // Quality levels are 1-based indexes into the bitrate range tables
        if(-1 != quality) {
            // quality must be 1 to 3 here, since any other value indexes outside the three-row
            // tables. Quality 2 selects aac 32 to 56 and mp3 56 to 112, each bound inclusive and
            // tested against sourceContentMime only.
            final int[] aacRange = aacBitrateRanges[quality - 1];
            final int[] mp3Range = mp3BitrateRanges[quality - 1];
            filterBuilder.append("(");
            filterBuilder.append("((")
                    .append("sourceContentMime")
                    .append("='audio/aacp' OR ")
                    .append("sourceContentMime")
                    .append("='audio/aac')")
                    .append(" AND ")
                    .append("(")
                    .append("sourceContentBr")
                    .append(">=")
                    .append(aacRange[0])
                    .append(" AND ")
                    .append("sourceContentBr")
                    .append("<=")
                    .append(aacRange[1])
                    .append(")")
                    .append(")");
            filterBuilder.append(" OR ");
            filterBuilder.append("((")
                    .append("sourceContentMime")
                    .append("='audio/mp3' OR ")
                    .append("sourceContentMime")
                    .append("='audio/mpeg')")
                    .append(" AND ")
                    .append("(")
                    .append("sourceContentBr")
                    .append(">=")
                    .append(mp3Range[0])
                    .append(" AND ")
                    .append("sourceContentBr")
                    .append("<=")
                    .append(mp3Range[1])
                    .append(")")
                    .append(")");
            filterBuilder.append(")");
        }
        else if(0 < specific) {
            // An exact bitrate above 0 takes precedence over minimum and maximum.
            filterBuilder.append("sourceContentBr")
                    .append("=")
                    .append(specific);
        }
        else if(0 < minimum && 0 >= maximum) {
            filterBuilder.append("sourceContentBr")
                    .append(">=")
                    .append(minimum);
        }
        else if(0 >= minimum && 0 < maximum) {
            filterBuilder.append("sourceContentBr")
                    .append("<=")
                    .append(maximum);
        }
        else if(0 < minimum && 0 < maximum) {
            // With both bounds set, minimum 64 and maximum 128 give sourceContentBr>=64 AND
            // sourceContentBr<=128.
            filterBuilder.append("sourceContentBr")
                    .append(">=")
                    .append(minimum);
            filterBuilder.append(" AND ");
            filterBuilder.append("sourceContentBr")
                    .append("<=")
                    .append(maximum);
        }
        else {
            // Clears hasFilter so that an encoding clause is not prefixed with AND.
            hasFilter = false;
        }

        if(!TextUtils.isEmpty(encoding)) {
            if(hasFilter) {
                filterBuilder.append(" AND ");
            }

            // mp3 and mpeg count as one format and are matched in both sourceMime and
            // sourceContentMime; aac and aacp are grouped the same way below.
            if("audio/mp3".equals(encoding)
                    || "audio/mpeg".equals(encoding)) {
                filterBuilder.append("(")
                        .append("sourceMime")
                        .append("='")
                        .append("audio/mp3")
                        .append("' OR ");
                filterBuilder.append("sourceMime")
                        .append("='")
                        .append("audio/mpeg")
                        .append("' OR ");
                filterBuilder.append("sourceContentMime")
                        .append("='")
                        .append("audio/mp3")
                        .append("' OR ");
                filterBuilder.append("sourceContentMime")
                        .append("='")
                        .append("audio/mpeg")
                        .append("'")
                        .append(")");
            }
            else if("audio/aac".equals(encoding)
                    || "audio/aacp".equals(encoding)) {
                filterBuilder.append("(")
                        .append("sourceMime")
                        .append("='")
                        .append("audio/aac")
                        .append("' OR ");
                filterBuilder.append("sourceMime")
                        .append("='")
                        .append("audio/aacp")
                        .append("' OR ");
                filterBuilder.append("sourceContentMime")
                        .append("='")
                        .append("audio/aac")
                        .append("' OR ");
                filterBuilder.append("sourceContentMime")
                        .append("='")
                        .append("audio/aacp")
                        .append("'")
                        .append(")");
            }
            else {
                // Escape quotes so the value stays a string literal
                final String escapedEncoding = encoding.replace("'", "''");
                // Any other encoding is matched as given in either column: audio/ogg gives
                // (sourceMime='audio/ogg' OR sourceContentMime='audio/ogg').
                filterBuilder.append("(")
                        .append("sourceMime")
                        .append("='")
                        .append(escapedEncoding)
                        .append("' OR ");
                filterBuilder.append("sourceContentMime")
                        .append("='")
                        .append(escapedEncoding)
                        .append("')");
            }
        }

        return filterBuilder.toString();
    }
}
