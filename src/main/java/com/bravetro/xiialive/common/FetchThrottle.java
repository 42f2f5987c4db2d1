package com.bravetro.xiialive.common;

import com.bravetro.xiialive.prefs.AppPrefs;

/**
 * Lets the app config be fetched at most once a day.
 */
public final class FetchThrottle {

    private static final long INTERVAL_MS = 24 * 60 * 60 * 1000L;

    public static boolean isFetchDue(long now) {
        final long last = AppPrefs.getPrefs().getLong("config_last_fetch_time", 0);
        return now - last >= INTERVAL_MS;
    }

    public static void setLastFetchTime(long time) {
        AppPrefs.getEditor().putLong("config_last_fetch_time", time).apply();
    }
}
