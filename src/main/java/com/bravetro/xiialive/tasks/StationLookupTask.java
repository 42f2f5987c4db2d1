/*
 * Resolves a station on a background thread from values the caller puts in the public fields
 * before execute, and reports the station id with the source URL and content to the listener on
 * the main thread. The mimeType chooses how the lookup is done, and a match may rewrite sourceUrl
 * and sourceContent before the callback sees them. With no match, stationId keeps its prior value,
 * 0 for a new task.
 */
package com.bravetro.xiialive.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.xiialive.provider.UserDataContract;

public final class StationLookupTask extends AsyncTask {

    private ContentResolver resolver;

    public String sourceUrl;
    public String sourceContent;
    public String mimeType;
    public int isFavorite;
    public long stationId;

    public StationLookupListener listener;

    public StationLookupTask(final Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return lookupStation();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        listener.onStationFound(stationId, sourceUrl, sourceContent);
    }

    private Void lookupStation() {
        // For the db-fav type, sourceUrl holds a numeric row id, e.g. "42", which queries _id=42
        // and replaces the URL and content with the stored values. Text that is not a number is
        // logged and leaves stationId unchanged, so no query runs.
        if (TextUtils.equals("application/db-fav", mimeType)) {
            // Try to query by station _id
            try {
                stationId = Long.parseLong(sourceUrl);
            } catch (NumberFormatException e) {
                Log.e("AsyncTaskFindStation", "onActiveStation() -> Invalid data=" + sourceUrl);
            }
            if (0 < stationId) {
                final Cursor cursor = resolver.query(UserDataContract.Stations.stationsUri,
                        new String[]{
                                "sourceUrl",
                                "sourceContent",
                                "typeFavorite"
                        },
                        "_id=" + stationId, null, null);
                if (cursor.moveToFirst()) {
                    sourceUrl = cursor.getString(0);
                    sourceContent = cursor.getString(1);
                    isFavorite = 1 == cursor.getInt(2) ? 1 : 0;
                }
                cursor.close();
            }

        } else {
            // Query searching by sourceUrl+sourceContent
            final Cursor cursor = UserDataContract.Stations.findStation2(resolver,
                    new String[]{
                            "_id",
                            "typeFavorite"
                    },
                    sourceUrl, sourceContent);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    stationId = cursor.getLong(0);
                    isFavorite = 1 == cursor.getInt(1) ? 1 : 0;
                }
                cursor.close();
            }
        }

        return null;
    }

    public interface StationLookupListener {
        void onStationFound(long stationId, String sourceUrl, String sourceContent);
    }
}
