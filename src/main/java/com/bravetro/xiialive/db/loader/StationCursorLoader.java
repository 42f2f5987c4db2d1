package com.bravetro.xiialive.db.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads favorite stations straight from the user database. Grouped, it gives one row for all
 * favorites (_id 0, genre null) and then one per genre, with the count in column 2; otherwise the
 * favorite stations of one genre (all of them for a null genre).
 */
public final class StationCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteDatabase db;
    private final boolean grouped;
    private final String genre;
    private final String selection;
    private final String sortOrder;

    public StationCursorLoader(Context context, SQLiteDatabase db) {
        this(context, db, true, null, null, null);
    }

    public StationCursorLoader(Context context, SQLiteDatabase db, boolean grouped, String genre,
                               String selection, String sortOrder) {
        super(context);
        this.db = db;
        this.grouped = grouped;
        this.genre = genre;
        this.selection = selection;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor result;
        if (grouped) {
            result = db.rawQuery("SELECT 0 AS _id, NULL AS genre, COUNT(*) AS stationCount, 0 AS rowType"
                    + " FROM stationsTable WHERE typeFavorite=1"
                    + " UNION ALL SELECT MIN(_id), genre, COUNT(*), 1 FROM stationsTable"
                    + " WHERE typeFavorite=1 GROUP BY genre ORDER BY rowType, genre COLLATE NOCASE", null);
        } else {
            final StringBuilder where = new StringBuilder("typeFavorite=1");
            if (null != genre) {
                where.append(" AND genre=?");
            }
            if (null != selection) {
                where.append(" AND (").append(selection).append(')');
            }
            result = db.query("stationsTable", null, where.toString(),
                    (null != genre) ? new String[] {genre} : null, null, null, sortOrder);
        }
        // Runs the query here, off the UI thread.
        result.getCount();
        return result;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
