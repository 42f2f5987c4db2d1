/*
 * Moves through the favorites list, which is queried from a content provider and sorted by title
 * without regard to case, choosing the entry after or before a given station and wrapping around
 * at either end. selectNext and selectPrevious first look for the station by its _id. When the
 * station is not found, or stationId is not positive, they fall back to the position last saved in
 * the "favorites.playlist" preferences. On success they store the chosen row's id and title in
 * currentId and currentTitle, save its position, and return 0. They return -202 when no cursor was
 * obtained and -203 when the chosen position cannot be reached.
 */
package com.bravetro.xiialive.media.audio;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;

import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.provider.UserDataContract;

public final class PlaylistNavigator extends ErrorMessages {

    /**
     * Written only when a selection succeeds, so on -202 or -203 these keep the previous station.
     */
    long currentId;
    String currentTitle;

    /**
     * Saved positions are indices into the list in this order, so changing the order makes a saved
     * position point at a different station.
     */
    String sortOrder = "title COLLATE NOCASE";

    private Context context;

    public PlaylistNavigator(Context context) {
        this.context = context;
    }

    public final int selectNext(ContentProviderClient provider, long stationId) {
        int retval = 0;

        Cursor c = null;
        try {
            // A RemoteException leaves c null, which is reported as -202.
            c = queryCursor(provider);
        }
        catch (RemoteException e) {
            // Ignore
        }

        if (c != null) {
            final int _id = c.getColumnIndex("_id");

            int stationPosition = -1;

            // Passing a stationId of 0 or less skips the search and goes straight to the saved
            // position.
            if (0 < stationId) {
                while (c.moveToNext()) {
                    if (stationId == c.getLong(_id)) {
                        // If the match is the last row, moveToNext fails and the cursor wraps to
                        // the first row. For example, with 3 rows and the station at position 2,
                        // the result is position 0.
                        if (!c.moveToNext()) {
                            c.moveToFirst();
                        }
                        stationPosition = c.getPosition();
                        break;
                    }
                }
            }

            // With no saved value, -1 + 1 gives 0. With 5 rows and a saved 4, 4 + 1 = 5 is past
            // the end, so the position wraps to 0.
            if (-1 == stationPosition) {
                stationPosition = loadFavoritePosition() + 1;
                if (stationPosition >= c.getCount()) {
                    stationPosition = 0;
                }
            }

            // On an empty list, position 0 cannot be reached, so the method returns -203.
            if (c.moveToPosition(stationPosition)) {
                this.currentId = c.getLong(_id);
                this.currentTitle = c.getString(c.getColumnIndex("title"));

                saveFavoritePosition(stationPosition);
            }
            else {
                retval = -203;
            }
            c.close();
        }
        else {
            retval = -202;
        }

        return retval;
    }

    public final int selectPrevious(ContentProviderClient provider, long stationId) {

        Cursor c = null;
        try {
            c = queryCursor(provider);
        }
        catch (RemoteException e) {
            // Ignore
        }

        int retval = 0;

        if (c != null) {
            final int _id = c.getColumnIndex("_id");

            int stationPosition = -1;
            if (0 < stationId) {
                while (c.moveToNext()) {
                    if (stationId == c.getLong(_id)) {
                        // If the match is the first row, moveToPrevious fails and the cursor wraps
                        // to the last row. For example, with 4 rows and the station at position 0,
                        // the result is position 3.
                        if (!c.moveToPrevious()) {
                            c.moveToLast();
                        }
                        stationPosition = c.getPosition();
                        break;
                    }
                }
            }

            if (-1 == stationPosition) {
                // A saved 0 or no saved value (-1) gives a negative position, and a saved value
                // past the end of a shrunken list is out of range. Both become the last row. On an
                // empty list that is -1, which moveToPosition rejects, giving -203.
                stationPosition = loadFavoritePosition() - 1;
                if (stationPosition < 0 || stationPosition >= c.getCount()) {
                    stationPosition = c.getCount() - 1;
                }
            }

            if (c.moveToPosition(stationPosition)) {
                this.currentId = c.getLong(_id);
                this.currentTitle = c.getString(c.getColumnIndex("title"));

                saveFavoritePosition(stationPosition);
            }
            else {
                retval = -203;
            }
            c.close();
        }
        else {
            retval = -202;
        }

        return retval;
    }

    private Cursor queryCursor(ContentProviderClient provider) throws RemoteException {
        // A null projection and selection return every column of every favorite row.
        return provider.query(UserDataContract.StationLists.favoritesListUri, null, null, null, sortOrder);
    }

    private void saveFavoritePosition(int position) {
        SharedPreferences.Editor editor = context.getSharedPreferences("favorites.playlist", Context.MODE_PRIVATE).edit();
        editor.putInt("FAVORITE_POSITION", position);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate loadFavoritePosition already sees the new value.
        editor.apply();
    }

    private int loadFavoritePosition() {
        SharedPreferences prefs = context.getSharedPreferences("favorites.playlist", Context.MODE_PRIVATE);
        // The default of -1 means nothing has been saved yet; the callers turn it into the first
        // row (next) or the last row (previous).
        return prefs.getInt("FAVORITE_POSITION", -1);
    }
}
