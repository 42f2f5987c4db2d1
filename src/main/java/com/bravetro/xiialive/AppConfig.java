/*
 * Keeps the application object in a static field as soon as its base context is attached, and
 * serves everything through static methods: one category string, lazily created settings and user
 * database, and flags derived from the fixed BUILD_TYPE. Those methods assume attachBaseContext
 * has run; before that, instance is null and the ones that dereference it throw
 * NullPointerException. Settings and database are each created once, on first call, under the
 * class lock. The theme and timing helpers read their values through those settings.
 */
package com.bravetro.xiialive;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.UserDatabaseHelper;
import com.bravetro.xiialive.prefs.UserSettings;

/**
 * The application base (MultiDexApp extends it): the app singleton, its settings, the user
 * database and what this build is. The splash (SplashLoadTask) gets them ready.
 */
public class AppConfig extends Application {

    /**
     * One category tags the app's broadcasts and requests, so every sender meets its receivers.
     */
    private static final String CATEGORY = "com.android.DroidLiveLite";

    /**
     * Store listing of this build, as MarketLinks reads it: 0 lite, 1 full player, 2 beta.
     */
    private static final int BUILD_TYPE = 0;

    private static AppConfig instance;

    private UserSettings settings;

    private UserDatabaseHelper database;

    /**
     * Only set within this package; volatile so a write on one thread is seen by isInitialized on
     * another.
     */
    volatile boolean initialized;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before any provider or receiver of the process runs.
        instance = this;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * getInstance, getContext and getAppContext return the same object, which is null before
     * attachBaseContext.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance.initialized;
    }

    /**
     * Gives an empty string if the package manager does not know this package.
     */
    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getFlurryApiKey() {
        return "YOUR_FLURRY_API_KEY";
    }

    public static String getIntentCategory() {
        return CATEGORY;
    }

    /**
     * The four category getters return the same string, so a filter built from any one matches all
     * of them.
     */
    public static String getBroadcastCategory() {
        return CATEGORY;
    }

    public static String getCategory() {
        return CATEGORY;
    }

    public static String getRequestCategory() {
        return CATEGORY;
    }

    /**
     * Synchronized so concurrent first calls create a single UserSettings; later calls return that
     * one.
     */
    public static synchronized UserSettings getSettings() {
        if (null == instance.settings) {
            instance.settings = new UserSettings(instance);
        }
        return instance.settings;
    }

    public static UserSettings getUserSettings() {
        return getSettings();
    }

    public static UserSettings getPrefs() {
        return getSettings();
    }

    /**
     * Tells whether getSettings has created the settings yet, without creating them.
     */
    public static boolean isSettingsReady() {
        return null != instance.settings;
    }

    /**
     * The user database, opened (and created or upgraded) on first use.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        // The helper is made once and kept; each call then asks it for a writable database.
        if (null == instance.database) {
            instance.database = new UserDatabaseHelper(instance);
        }
        return instance.database.getWritableDatabase();
    }

    public static int getBuildType() {
        return BUILD_TYPE;
    }

    /**
     * With BUILD_TYPE 0 this is false, so isPremium, isUnlocked, isAdFree and isFavoritesPlayback
     * are false and isAdsEnabled is true.
     */
    public static boolean isFullVersion() {
        return 1 == BUILD_TYPE;
    }

    public static boolean isPremium() {
        return isFullVersion();
    }

    public static boolean isUnlocked() {
        return isFullVersion();
    }

    public static boolean isAdFree() {
        return isFullVersion();
    }

    public static boolean isAdsEnabled() {
        return !isAdFree();
    }

    public static boolean isLicenseCheckEnabled() {
        return true;
    }

    /**
     * Favorites next/prev from outside the app (widget) belong to the full version.
     */
    public static boolean isFavoritesPlayback() {
        return isFullVersion();
    }

    public static boolean showVolumeActions() {
        // Off unless the setting is stored as true.
        return getSettings().getBoolean("internal_volume_control_enabled", false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSettings().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSettings().getInt(key, defValue);
    }

    /**
     * Takes the theme from UserSettings, unlike getThemeResId, which maps the stored
     * app_skin_theme number itself.
     */
    public int getDialogTheme() {
        return getSettings().getSkinThemeResId();
    }

    public int getThemeResId() {
        // A stored 0 picks Dark and 2 picks Orig; 1, the default, and any other value pick Light.
        switch (getInt("app_skin_theme", 1)) {
            case 0:
                return R.style.Theme_Skin_Dark;
            case 2:
                return R.style.Theme_Skin_Orig;
            default:
                return R.style.Theme_Skin_Light;
        }
    }

    public int getScanTimeoutMs() {
        return getSettings().getStationScanDuration();
    }

    public int getSnoozeMillis() {
        return getSettings().getAlarmSnoozeDuration();
    }
}
