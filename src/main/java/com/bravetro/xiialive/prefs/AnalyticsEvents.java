/*
 * Sends named events to Firebase Analytics, each with a Bundle holding a "from" string for where
 * the action started. Song and station add/remove calls each map to one fixed event name, while
 * screen clicks build the event name from a numeric directory id.
 */
package com.bravetro.xiialive.prefs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsEvents {

    /**
     * Timed Flurry event while an ad's landing page is open.
     */
    public static final String AD_LANDING_PAGE = "ad_landing_page";

    /**
     * Every log method builds a fresh Bundle and looks up the FirebaseAnalytics instance from the
     * given context on each call; nothing is cached here.
     */
    public static void logAddSong(Context context, String from) {
        Bundle b = new Bundle();
        b.putString("from", from);
        FirebaseAnalytics.getInstance(context).logEvent("add_song", b);
    }

    public static void logRemoveSong(Context context, String from) {
        Bundle b = new Bundle();
        b.putString("from", from);
        FirebaseAnalytics.getInstance(context).logEvent("remove_song", b);
    }

    public static void logAddStation(Context context, String from) {
        Bundle b = new Bundle();
        b.putString("from", from);
        FirebaseAnalytics.getInstance(context).logEvent("add_station", b);
    }

    public static void logRemoveStation(Context context, String from) {
        Bundle b = new Bundle();
        b.putString("from", from);
        FirebaseAnalytics.getInstance(context).logEvent("remove_station", b);
    }

    /**
     * dir_name and from go into the event parameters; dirId only selects the event name.
     */
    public static void logScreenClick(Context context, int dirId, String dirName, String from) {
        Bundle b = new Bundle();
        b.putString("dir_name", dirName);
        b.putString("from", from);

        // Ids outside 100 to 111 keep this placeholder, so such a click is still logged, as
        // "show_??_click".
        String eventName = "??";
        switch (dirId) {
            case 106:
                eventName = "genre";
                break;
            case 104:
                eventName = "history";
                break;
            case 103:
                eventName = "favorites";
                break;
            case 107:
                eventName = "top_hits";
                break;
            case 111:
                eventName = "talk";
                break;
            case 109:
                eventName = "local";
                break;
            case 108:
                eventName = "browse";
                break;
            case 110:
                eventName = "search";
                break;
            case 105:
                eventName = "dir_pick";
                break;
            case 102:
                eventName = "settings";
                break;
            case 100:
                eventName = "home";
                break;
            case 101:
                eventName = "player";
                break;
        }

        // For example, dirId 107 logs the event "show_top_hits_click".
        FirebaseAnalytics.getInstance(context).logEvent("show_" + eventName + "_click", b);
    }
}
