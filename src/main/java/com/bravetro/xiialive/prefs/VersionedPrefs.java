package com.bravetro.xiialive.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.bravetro.xiialive.AppConfig;

/**
 * Base for stores that keep a "version" integer in their SharedPreferences and upgrade older data
 * when opened.
 */
public abstract class VersionedPrefs {

    public abstract boolean migrate(SharedPreferences pref, int from, int to);

    public final synchronized SharedPreferences getVersionedPrefs(String prefName, final int currentVersion) {
        int mode = 0;
        if(Build.VERSION_CODES.GINGERBREAD<=Build.VERSION.SDK_INT) {
            mode |= Context.MODE_MULTI_PROCESS;
        }
        final Context context = AppConfig.getContext();
        SharedPreferences pref = context.getSharedPreferences(prefName, mode);

        // -1 means the version key is missing; an empty store counts as current, while a non-empty
        // store without a version is migrated from -1.
        int oldVersion = pref.getInt("version", -1);
        if (-1==oldVersion && pref.getAll().isEmpty()) {
            // New store, no need to migrate
            oldVersion = 2;
        }

        if (oldVersion < 2) {
            // If migration fails, the store is returned without a version key, so the next open
            // tries the migration again.
            if (!migrate(pref, oldVersion, 2)) {
                return pref;
            }

            Editor editor = pref.edit();
            editor.putInt("version", 2);
            editor.commit();
        }

        return pref;
    }
}
