/*
 * Reads playback statistics from the "stream_stats" preferences file, opened with the same mode
 * logic as the other stores; both getters return 0 until the counters are stored.
 */
package com.bravetro.xiialive.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bravetro.xiialive.AppConfig;

public final class StreamStatsPrefs {

    @SuppressLint("InlinedApi")
    private static int getStorageMode() {
        int mode = 0;
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            // multiprocess
            mode |= Context.MODE_MULTI_PROCESS;
        }

        return mode;
    }

    public static SharedPreferences.Editor getEditor() {
        SharedPreferences pref = AppConfig.getContext().getSharedPreferences("stream_stats", getStorageMode());
        return pref.edit();
    }

    public static SharedPreferences getPrefs() {
        return AppConfig.getContext().getSharedPreferences("stream_stats", getStorageMode());
    }

    public static long getDownloadedBytes() {
        return getPrefs().getLong("stat_downloaded_bytes", 0);
    }

    public static long getPlayedTime() {
        return getPrefs().getLong("stat_played_time", 0);
    }
}
