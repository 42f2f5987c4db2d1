package com.bravetro.xiialive.settings;

import com.bravetro.xiialive.prefs.AppPrefs;

/**
 * What the splash opens next.
 */
public final class FetchThrottle {

    /**
     * 1 while the directory upgrade notice is due; ActivityUberStationsUpgrade sets it to 0.
     */
    public static int getUpgradeState() {
        return AppPrefs.getUberstationsPageEnabled();
    }
}
