/*
 * Stores app-wide settings and state in the "app_state" SharedPreferences file through static
 * getters and setters, each of which fetches the store again. A static initializer runs once when
 * the class loads and rewrites older keys before any accessor returns data. Setters write with
 * apply, so a value is visible in memory at once and reaches disk later. Only the player-collapsed
 * flag is also held in a static field.
 */
package com.bravetro.xiialive.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.bravetro.xiialive.AppConfig;

public final class AppPrefs {

    /**
     * Cache with three states: -1 not yet read, 0 expanded, 1 collapsed; isPlayerCollapsed fills
     * it on first use and setPlayerCollapsed keeps it equal to the stored value.
     */
    private static int cachedPlayerCollapsed = -1;

    static {
        // Migrate data
        SharedPreferences pref = getPrefs();
        // If this old key exists, it is replaced by app_last_stored_version set to 45, and the
        // first-run stamp is set to the current time.
        if (pref.contains("app_state_last_version")) {
            Editor e = getEditor();
            e.remove("app_state_last_version");
            e.putInt("app_last_stored_version", 45);
            e.putLong("app_first_run_time_stamp", System.currentTimeMillis());
            e.apply();
        }
        // This key is only removed; nothing replaces it.
        if (pref.contains("app_new_directory")) {
            Editor e = getEditor();
            e.remove("app_new_directory");
            e.apply();
        }
    }

    @SuppressLint("InlinedApi")
    private static int getPrefsMode() {
        // Starts from private mode (0) and adds the multi-process flag on API 11 and later;
        // getEditor and getPrefs both use it, so every access opens the file with the same mode.
        int mode = 0;
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            // multiprocess
            mode |= Context.MODE_MULTI_PROCESS;
        }

        return mode;
    }

    /**
     * Each call returns a new Editor; the caller must apply or commit it, or its changes are lost.
     */
    public static Editor getEditor() {
        SharedPreferences pref = AppConfig.getContext().getSharedPreferences("app_state", getPrefsMode());
        return pref.edit();
    }

    public static SharedPreferences getPrefs() {
        return AppConfig.getContext().getSharedPreferences("app_state", getPrefsMode());
    }

    /**
     * Index 0 is the title marquee, which defaults to on; index 1 is the subtitle marquee, which
     * defaults to off.
     */
    public static boolean[] getMarqueeFlags() {
        boolean flags[] = new boolean[2];
        SharedPreferences pref = getPrefs();
        flags[0] = pref.getBoolean("player_title_marquee", true);
        flags[1] = pref.getBoolean("player_sub_title_marquee", false);
        return flags;
    }

    public static void setTitleMarquee(boolean enabled) {
        Editor e = getEditor();
        e.putBoolean("player_title_marquee", enabled);
        e.apply();
    }

    public static void setSubTitleMarquee(boolean enabled) {
        Editor e = getEditor();
        e.putBoolean("player_sub_title_marquee", enabled);
        e.apply();
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public static int getLastStoredVersion() {
        return getPrefs().getInt("app_last_stored_version", 0);
    }

    public static void setLastStoredVersion(int versionCode) {
        Editor e = getEditor();
        e.putInt("app_last_stored_version", versionCode);
        e.apply();
    }

    public static void setDiagLastChecked(long timeStamp) {
        Editor e = getEditor();
        e.putLong("diag_new_app_update_last_checked", timeStamp);
        e.apply();
    }

    public static void resetFirstRunTime() {
        Editor e = getEditor();
        e.putLong("app_first_run_time_stamp", System.currentTimeMillis());
        e.apply();
    }

    /**
     * 0 means no first-run time was recorded; a store migrated above holds the time of that
     * migration instead.
     */
    public static long getFirstRunTime() {
        return getPrefs().getLong("app_first_run_time_stamp", 0);
    }

    public static void setRateItLastPrompt(long timeStamp) {
        Editor e = getEditor();
        e.putLong("app_rate_it_last_prompt", timeStamp);
        e.apply();
    }

    public static long getRateItLastPrompt() {
        return getPrefs().getLong("app_rate_it_last_prompt", 0);
    }

    public static void disableDataImport() {
        Editor e = getEditor();
        e.putBoolean("app_import_data_disabled", true);
        e.apply();
    }

    public static boolean isDataImportDisabled() {
        return getPrefs().getBoolean("app_import_data_disabled", false);
    }

    public static void setActiveDirectoryId(int id) {
        Editor e = getEditor();
        e.putInt("app_active_directory_id", id);
        e.apply();
    }

    public static int getActiveDirectoryId(int defValue) {
        // defValue when no id has been stored.
        return getPrefs().getInt("app_active_directory_id", defValue);
    }

    /**
     * A null value removes the key rather than storing null, so getMenuOption returns null again;
     * each option name gets its own key under the shared prefix.
     */
    public static void setMenuOption(String option, String value) {
        Editor e = getEditor();
        if (null == value) {
            e.remove("menu_option_settings_" + option);
        } else {
            e.putString("menu_option_settings_" + option, value);
        }
        e.apply();
    }

    public static String getMenuOption(String option) {
        return getPrefs().getString("menu_option_settings_" + option, null);
    }

    public static void setNewDirVersion(int version) {
        Editor e = getEditor();
        e.putInt("app_new_dir_version", version);
        e.apply();
    }

    public static int getNewDirVersion() {
        return getPrefs().getInt("app_new_dir_version", 0);
    }

    /**
     * Returns -1 when nothing has been stored; other values are whatever the setter last wrote.
     */
    public static int getUberstationsPageEnabled() {
        return getPrefs().getInt("upgrade_uberstations_page_enabled", -1);
    }

    public static void setUberstationsPageEnabled(int enabled) {
        Editor e = getEditor();
        e.putInt("upgrade_uberstations_page_enabled", enabled);
        e.apply();
    }

    public static void setSleepTimes(int sleepTimerTimeMin, int sleepFaderTimeMin) {
        Editor e = getEditor();
        e.putInt("sleep_timer_time_min", sleepTimerTimeMin);
        e.putInt("sleep_fader_time_min", sleepFaderTimeMin);
        e.apply();
    }

    /**
     * Index 0 is the sleep timer length and index 1 the fade length, both in minutes, defaulting
     * to 45 and 15.
     */
    public static int[] getSleepTimes() {
        int times[] = new int[2];
        SharedPreferences pref = getPrefs();
        times[0] = pref.getInt("sleep_timer_time_min", 45);
        times[1] = pref.getInt("sleep_fader_time_min", 15);
        return times;
    }

    /**
     * dirType is part of the key, so each directory type keeps its own last search; dirType 3, for
     * example, uses "dir_3_search_text".
     */
    public static void setSearchText(int dirType, String searchText) {
        Editor e = getEditor();
        e.putString("dir_" + dirType + "_search_text", searchText);
        e.apply();
    }

    public static String getSearchText(int dirType) {
        SharedPreferences pref = getPrefs();
        return pref.getString("dir_" + dirType + "_search_text", null);
    }

    /**
     * Only the first call reads the store; later calls return the cached field, so a value later
     * written to the file by any other path is not seen here.
     */
    public static boolean isPlayerCollapsed() {
        if (-1 == cachedPlayerCollapsed) {
            cachedPlayerCollapsed = getPrefs().getInt("player_collapsed", 0);
        }
        return 1 == cachedPlayerCollapsed;
    }

    public static void setPlayerCollapsed(boolean collapsed) {
        // The cache is updated before the write, so isPlayerCollapsed returns the new value at
        // once.
        cachedPlayerCollapsed = collapsed ? 1 : 0;
        Editor e = getEditor();
        e.putInt("player_collapsed", cachedPlayerCollapsed);
        e.apply();
    }

    public static void setFavoritesSelectedTab(int index) {
        Editor e = getEditor();
        e.putInt("favorites_selected_tab", index);
        e.apply();
    }

    public static void setHistorySelectedTab(int index) {
        Editor e = getEditor();
        e.putInt("history_selected_tab", index);
        e.apply();
    }

    public static void setFavoriteStationsQuery(String query) {
        Editor e = getEditor();
        e.putString("favorite_stations_query_extra", query);
        e.apply();
    }

    /**
     * Both share toggles count as enabled until a value is stored.
     */
    public static boolean isFacebookShareEnabled() {
        return getPrefs().getBoolean("share_facebook_enabled", true);
    }

    public static void setFacebookShareEnabled(boolean enabled) {
        Editor e = getEditor();
        e.putBoolean("share_facebook_enabled", enabled);
        e.apply();
    }

    public static boolean isTwitterShareEnabled() {
        return getPrefs().getBoolean("share_twitter_enabled", true);
    }

    public static void setTwitterShareEnabled(boolean enabled) {
        Editor e = getEditor();
        e.putBoolean("share_twitter_enabled", enabled);
        e.apply();
    }

    public static void setShareSelection(int option) {
        Editor e = getEditor();
        e.putInt("share_last_selection_option", option);
        e.apply();
    }

    public static int getShareSelection(int defValue) {
        // defValue when nothing has been stored.
        return getPrefs().getInt("share_last_selection_option", defValue);
    }

    public static void setCustomUserAgent(String userAgent) {
        Editor e = getEditor();
        e.putString("custom_user_agent", userAgent);
        e.apply();
    }

    /**
     * Returns null when no custom user agent has been set.
     */
    public static String getCustomUserAgent() {
        return getPrefs().getString("custom_user_agent", null);
    }
}
