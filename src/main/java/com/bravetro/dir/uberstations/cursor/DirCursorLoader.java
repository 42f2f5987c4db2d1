/*
 * Cursor loader that runs one of several fixed directory queries against the app database, chosen
 * by the numeric type set through setQuery before loading starts. loadInBackground opens the
 * database and maps each type to a table and a query helper. An unlisted type or a closed database
 * yields a null cursor, which the base class delivers and caches, so the next start loads again.
 */
package com.bravetro.dir.uberstations.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.bravetro.dir.uberstations.database.Database;
import com.bravetro.dir.uberstations.database.GenreTable;
import com.bravetro.dir.uberstations.database.SongHistoryQuery;
import com.bravetro.dir.uberstations.database.StationTable;

public final class DirCursorLoader extends AbstractCursorLoader {

    public DirCursorLoader(Context context) {
        super(context);
    }

    /**
     * Chooses the branch in loadInBackground; the default 0 and any other unlisted value match no
     * case.
     */
    private int queryType;
    private String selection;
    private String sortOrder;
    public Bundle extras;

    /**
     * The values are read on the background thread by the next load. Selection is used only by
     * types 2, 3 and 8, and the sort order only by types 1, 4, 8 and 9.
     */
    public final void setQuery(int queryType, String selection, String sort) {

        this.queryType = queryType;
        this.selection = selection;
        this.sortOrder = sort;
    }

    @Override
    public final Object loadInBackground() {
        Cursor cursor = null;

        SQLiteDatabase db = Database.getDatabase(getContext());
        if (null != db && db.isOpen()) {
            switch (queryType) {
                case 1: {
                    // Search stations
                    cursor = StationTable.queryStationsWithTopSongs(
                            db,
                            "tableSearch",
                            null,
                            sortOrder, null);
                }
                break;
                case 2: {
                    cursor = GenreTable.queryGenreList(db,
                            "tableMusicGenre",
                            selection);
                }
                break;
                case 3: {
                    cursor = GenreTable.queryGenreList(db,
                            "tableTalkGenre",
                            selection);
                }
                break;
                case 4: {
                    // Nearby/local stations
                    if (null == sortOrder) {
                        // default sort by band, then dial value
                        sortOrder = "band DESC, dial ASC";
                    }
                    // If the default sort order was filled in above, it stays in the field, so
                    // later loads of this loader reuse it until setQuery replaces it.
                    cursor = StationTable.queryStationsWithTopSongs(
                            db,
                            "tableLocal",
                            null,
                            sortOrder, null);
                }
                break;
                // The selection is passed to the station query only when GenreTable reports the
                // genre as a top-songs genre; otherwise the same table is queried with null in
                // that place.
                case 8: {
                    // Music genre stations
                    if (GenreTable.isTopSongsGenre(db,
                            "tableMusicGenre",
                            selection)) {

                        cursor = StationTable.queryStationsWithTopSongs(
                                db,
                                "tableMusicGenreSearch",
                                null,
                                sortOrder,
                                selection);
                    } else {
                        cursor = StationTable.queryStationsWithTopSongs(
                                db,
                                "tableMusicGenreSearch",
                                null,
                                sortOrder, null);
                    }
                }
                break;
                case 9: {
                    // Talk genre stations
                    cursor = StationTable.queryStationsWithTopSongs(
                            db,
                            "tableTalkGenreSearch",
                            null,
                            sortOrder, null);
                }
                break;
                // Reads the rows that TopSongsDownloader inserts into tableGenreTopSongs.
                case 11: {
                    // Genre top songs
                    cursor = SongHistoryQuery.querySongHistory(db, "tableGenreTopSongs");
                }
                break;
            }
        } else {
            // No query runs, so null is returned and delivered as the result.
            Log.w("DirCursorLoader", "query() -> ERROR: Unable to open the database!");
        }

        return cursor;
    }
}
