/*
 * Defines the "Shoutcast.db" file and its schema: one genre table and three station tables that
 * share identical columns. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is lower, both from inside getWritableDatabase as called by DatabaseManager.
 * Every upgrade step drops and recreates tables, so cached genres and stations are discarded and
 * must be refilled afterwards.
 */
package com.bravetro.dir.shoutcast.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** Helper class to create DB */
public final class ShoutcastDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Shoutcast.db";
    /**
     * Raising this number needs a matching case in onUpgrade, otherwise the default branch does
     * nothing for that step.
     */
    private static final int DATABASE_VERSION = 4;

    public ShoutcastDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        createTables(db, DATABASE_VERSION);
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        new StringBuilder("onUpgrade() -> oldVersion: ").append(oldVersion).append(", newVersion: ").append(newVersion);
        if (newVersion > oldVersion) {
            // Steps one version at a time, with v+1 as the target. For example, old 1 and new 4
            // runs cases 2, 3 and 4 in order, each dropping and recreating the tables.
            for (int v = oldVersion; v < newVersion; v++) {
                switch ((v + 1)) {
                    case 2:
                        Log.w("DbHelper", "Upgrading database from version 1 to 2!");
                        // The step to 2 drops the table names used by version 1. Steps 3 and 4
                        // drop the current names.
                        db.execSQL("DROP TABLE IF EXISTS genreTable");
                        db.execSQL("DROP TABLE IF EXISTS stationTopHitsTable");
                        db.execSQL("DROP TABLE IF EXISTS stationGenreSearchTable");
                        db.execSQL("DROP TABLE IF EXISTS stationSearchTable");
                        // createTables builds the same current schema whatever version it is
                        // passed.
                        createTables(db, 2);
                        break;
                    case 3:
                        Log.w("DbHelper", "Upgrading database from version 2 to 3!");
                        db.execSQL("DROP TABLE IF EXISTS tableGenre");
                        db.execSQL("DROP TABLE IF EXISTS tableTophits");
                        db.execSQL("DROP TABLE IF EXISTS tableGenreSearch");
                        db.execSQL("DROP TABLE IF EXISTS tableSearch");
                        createTables(db, 3);
                        break;
                    case 4:
                        Log.w("DbHelper", "Upgrading database from version 3 to 4!");
                        db.execSQL("DROP TABLE IF EXISTS tableGenre");
                        db.execSQL("DROP TABLE IF EXISTS tableTophits");
                        db.execSQL("DROP TABLE IF EXISTS tableGenreSearch");
                        db.execSQL("DROP TABLE IF EXISTS tableSearch");
                        createTables(db, 4);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Without an increase this falls back to onCreate. Its IF NOT EXISTS statements leave
            // existing tables and their rows untouched.
            onCreate(db);
        }
    }

    /**
     * IF NOT EXISTS makes this idempotent. The _id column is the row key that Android cursor
     * adapters expect. stationID is UNIQUE, so a second row with the same id in one table is
     * rejected by SQLite. timeStamp is the default sort key in StationQuery.
     */
    private static void createTables(SQLiteDatabase db, int dbVersionCreated) {
        StringBuilder stringBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS tableGenre (");
        stringBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,").append("genreName TEXT NOT NULL DEFAULT '',")
                .append("genreId INTEGER,").append("genreParentId INTEGER,").append("hasChildren INTEGER,")
                .append("updatedDate LONG")
                .append(");");
        db.execSQL(stringBuilder.toString());
        // Empties the builder so it can be reused for the next CREATE statement.
        stringBuilder.setLength(0);
        stringBuilder.append("CREATE TABLE IF NOT EXISTS tableTophits (");
        stringBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,").append("stationName TEXT NOT NULL DEFAULT '',")
                .append("mimeType TEXT NOT NULL DEFAULT '',").append("stationID TEXT UNIQUE,").append("bitrate INTEGER,")
                .append("genre TEXT NOT NULL DEFAULT '',").append("nowPlaying TEXT NOT NULL DEFAULT '',")
                .append("listeners INTEGER,").append("bottomText TEXT NOT NULL DEFAULT '',").append("timeStamp LONG")
                .append(");");
        db.execSQL(stringBuilder.toString());
        stringBuilder.setLength(0);
        stringBuilder.append("CREATE TABLE IF NOT EXISTS tableSearch (");
        stringBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,").append("stationName TEXT NOT NULL DEFAULT '',")
                .append("mimeType TEXT NOT NULL DEFAULT '',").append("stationID TEXT UNIQUE,").append("bitrate INTEGER,")
                .append("genre TEXT NOT NULL DEFAULT '',").append("nowPlaying TEXT NOT NULL DEFAULT '',")
                .append("listeners INTEGER,").append("bottomText TEXT NOT NULL DEFAULT '',").append("timeStamp LONG")
                .append(");");
        db.execSQL(stringBuilder.toString());

        stringBuilder.setLength(0);
        stringBuilder.append("CREATE TABLE IF NOT EXISTS tableGenreSearch (");
        stringBuilder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,").append("stationName TEXT NOT NULL DEFAULT '',")
                .append("mimeType TEXT NOT NULL DEFAULT '',").append("stationID TEXT UNIQUE,").append("bitrate INTEGER,")
                .append("genre TEXT NOT NULL DEFAULT '',").append("nowPlaying TEXT NOT NULL DEFAULT '',")
                .append("listeners INTEGER,").append("bottomText TEXT NOT NULL DEFAULT '',").append("timeStamp LONG")
                .append(");");
        db.execSQL(stringBuilder.toString());
    }
}
