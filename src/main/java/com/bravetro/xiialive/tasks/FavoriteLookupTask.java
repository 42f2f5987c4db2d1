package com.bravetro.xiialive.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bravetro.xiialive.provider.UserDataContract;

/**
 * Looks up a song by source URL and source content on a background thread, using values the caller
 * assigns to the public fields before execute. The first matching row sets favoriteId and the
 * favorite flag; with no match, favoriteId keeps its prior value, 0 for a new task. onPostExecute
 * hands the id and the inputs to the listener on the main thread.
 */
public final class FavoriteLookupTask extends AsyncTask {

    private ContentResolver resolver;

    public String sourceUrl;
    public String sourceContent;
    public int isFavorite;
    public long favoriteId;

    public FavoriteLookupListener listener;

    public FavoriteLookupTask(final Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // Find song
        final Cursor cursor = UserDataContract.Songs.querySongs(resolver,
                new String[]{"_id", "typeFavorite"}, sourceUrl, sourceContent);
        if (cursor.moveToFirst()) {
            favoriteId = cursor.getLong(0);
            isFavorite = 1 == cursor.getInt(1) ? 1 : 0;
        }
        cursor.close();
        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // listener must be assigned before execute, because it is called here without a null
        // check.
        listener.onFavoriteFound(favoriteId, sourceUrl, sourceContent);
    }

    public interface FavoriteLookupListener {
        void onFavoriteFound(long favoriteId, String sourceUrl, String sourceContent);
    }
}
