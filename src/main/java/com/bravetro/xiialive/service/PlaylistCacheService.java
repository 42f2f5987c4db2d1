package com.bravetro.xiialive.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.PlaylistItem;
import com.bravetro.media.legacy.playlist.PlaylistManager;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.provider.UserDataContract;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Caches the playlist of a favorite station: fetches the station's playlist url and stores its
 * stream urls as the station's source content, which playback then uses instead of fetching again.
 */
public class PlaylistCacheService extends IntentService {

    private static final String TAG = "PlaylistCacheService";

    public PlaylistCacheService() {
        super(TAG);
    }

    /**
     * @param overwrite {@code false} fills only an empty cache.
     */
    public static void startCaching(Context context, long stationId, boolean overwrite) {
        Intent intent = new Intent(context, PlaylistCacheService.class);
        intent.putExtra("station_id", stationId);
        intent.putExtra("overwrite", overwrite);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final long stationId = intent.getLongExtra("station_id", 0L);
        String url = null;
        String mime = null;
        String cached = null;

        Cursor c = getContentResolver().query(ContentUris.withAppendedId(UserDataContract.Stations.stationsUri, stationId),
                new String[] { "sourceUrl", "sourceMime", "sourceContent" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                url = c.getString(0);
                mime = c.getString(1);
                cached = c.getString(2);
            }
            c.close();
        }

        // A stream url or an id needs no cache; without overwrite a cache stays. The provider takes
        // no selection for one favorite, so the check is made here.
        final boolean overwrite = intent.getBooleanExtra("overwrite", false);
        if (!MediaTypes.isPlaylistMime(mime) || (!overwrite && !TextUtils.isEmpty(cached))) {
            return;
        }

        final CountDownLatch loaded = new CountDownLatch(1);
        final int[] status = { -6 };
        PlaylistManager manager = new PlaylistManager();
        manager.listener = new PlaylistManager.ManagerListener() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onLoaded(int result) {
                status[0] = result;
                loaded.countDown();
            }
        };

        try {
            if (0 == manager.load2(url, mime, null, null, null) && loaded.await(60, TimeUnit.SECONDS) && 0 == status[0]) {
                ArrayList<String> urls = new ArrayList<String>();
                for (PlaylistItem item : manager.playlist.items) {
                    urls.add(item.url);
                }
                UserDataContract.FavoriteStations.updateSourceContent(getContentResolver(), stationId, urls, true);
            } else {
                Log.w(TAG, "Playlist of station " + stationId + " not cached, status=" + status[0]);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "onHandleIntent()", e);
        } finally {
            manager.stopPrepare();
        }
    }
}
