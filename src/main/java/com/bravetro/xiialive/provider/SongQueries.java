/*
 * Looks up songs by artist and title, and deletes songs that no longer carry any flag. querySongs
 * returns an open cursor for the caller to close. cleanupSongs returns the number of rows it
 * removed.
 */
package com.bravetro.xiialive.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class SongQueries {
    public static Cursor querySongs(final SQLiteDatabase db, String projection,
                                    String title, String artist) {

        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append(projection == null ? "*" : projection)
                .append(" FROM ")
                .append("songsTable");

        sql.append(" WHERE (").append("artist").append("=")
                .append("? COLLATE NOCASE)")
                .append(" AND ")
                .append("(").append("title").append("=")
                .append("? COLLATE NOCASE)");

        // The order matches the placeholders, artist first. A null name becomes an empty string,
        // so it matches only empty values, ignoring case.
        final String[] selectionArgs =
                new String[]{
                        artist == null ? "" : artist,
                        title == null ? "" : title,
                };

        return db.rawQuery(sql.toString(), selectionArgs);
    }

    public static int cleanupSongs(final SQLiteDatabase db) {
        StringBuilder selection = new StringBuilder();
        selection.append("typeFavorite").append("=0")
                .append(" AND ")
                .append("typeHistory").append("=0")
                .append(" AND ")
                .append("serverId").append("=0");

        // Removes rows whose typeFavorite, typeHistory and serverId are all 0. A warning is logged
        // only when at least one row was deleted.
        final int totalDeleted =
                db.delete("songsTable", selection.toString(), null);

        if(0 < totalDeleted) {
            Log.w("DB", "SongsHandler.cleanupRoutine()"
                    + " -> Total deleted: " + totalDeleted);
        }

        return totalDeleted;
    }
}
