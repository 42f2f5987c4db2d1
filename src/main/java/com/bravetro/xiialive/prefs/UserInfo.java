/*
 * Holds rank, total, enabled, count and last-update fields, and gives static access to the
 * "UserInfo" preferences file, opened in multi-process mode on API 11 and later.
 */
package com.bravetro.xiialive.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bravetro.xiialive.AppConfig;

import java.util.Calendar;

public final class UserInfo {

    public int rank;

    public int total;

    public boolean enabled;

    public int count;

    public Calendar lastUpdated;

    public static SharedPreferences getPrefs() {
        int mode = 0;
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            // multiprocess
            mode |= Context.MODE_MULTI_PROCESS;
        }
        return AppConfig.getContext().getSharedPreferences("UserInfo", mode);
    }
}
