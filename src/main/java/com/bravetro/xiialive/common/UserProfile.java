package com.bravetro.xiialive.common;

import android.content.SharedPreferences;

import com.bravetro.xiialive.prefs.UserInfo;

import java.util.Calendar;

/**
 * What the user shares with ads, read from the "UserInfo" prefs (the keys ads/AdRequests reads).
 */
public final class UserProfile {

    public boolean locationEnabled;

    /**
     * Null when no year of birth is stored.
     */
    public Calendar birthDate;

    /**
     * 1 and 2 are the two genders, anything else unset.
     */
    public int gender;

    public static UserProfile getInstance() {
        final SharedPreferences prefs = UserInfo.getPrefs();
        final UserProfile profile = new UserProfile();
        profile.locationEnabled = prefs.getBoolean("location_data_enabled", true);
        profile.gender = prefs.getInt("ads_gender", 0);
        final int year = prefs.getInt("ads_year_of_birth", 0);
        if (0 < year) {
            profile.birthDate = Calendar.getInstance();
            profile.birthDate.clear();
            profile.birthDate.set(year, Calendar.JANUARY, 1);
        }
        return profile;
    }
}
