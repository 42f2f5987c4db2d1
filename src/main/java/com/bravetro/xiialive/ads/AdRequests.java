package com.bravetro.xiialive.ads;

import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.bravetro.xiialive.prefs.UserInfo;

import java.util.Calendar;

/**
 * Helper class to build {@link AdRequest} instances with user extra information attached.
 *
 */
public final class AdRequests {

    /**
     * Build an ad request with extra user information, if available. User data (gender or year of birth)
     * will be attached into the ad request if available.
     *
     * @return The request object.
     */
    public static AdRequest buildAdRequest() {
        // Each call builds a new request from the current preferences.
        final AdRequest.Builder builder = new AdRequest.Builder();

        // Test devices
        builder.addTestDevice("169BACD3ACB8A6B05ED2064FD691FB39");
        // Requests from these registered devices receive test ads.
        builder.addTestDevice("e9b555e1d84daa4fc12c61d7f6817a54");
        builder.addTestDevice("FE8716AD5F7C258029D0ACB90DC7EC1F");

        // Check user data
        final UserInfo data = new UserInfo();
        final SharedPreferences prefs = UserInfo.getPrefs();
        // UserInfo fields are reused as holders: total gets gender, rank gets income, count gets
        // year of birth, and lastUpdated gets the birthday.
        data.enabled = prefs.getBoolean("location_data_enabled", true);
        data.total = prefs.getInt("ads_gender", 0);
        data.rank = prefs.getInt("ads_income", 0);
        data.count = prefs.getInt("ads_year_of_birth", 0);
        // A year of 0 or less means no birthday is attached.
        if (0 < data.count) {
            final Calendar calendar = Calendar.getInstance();
            // Month 0 is January, and day 1 is its first day.
            // So 1990 becomes 1 January 1990.
            calendar.set(data.count, 0, 1);
            data.lastUpdated = calendar;
        } else {
            data.lastUpdated = null;
        }

        // Add user data
        if (null != data.lastUpdated) {
            builder.setBirthday(data.lastUpdated.getTime());
        }
        // Only values 1 and 2 are passed to setGender. Anything else, including the default 0,
        // leaves gender unset.
        switch (data.total) {
            case 1:
                builder.setGender(1);
                break;
            case 2:
                builder.setGender(2);
                break;
            default:
                // Do nothing
                break;
        }

        return builder.build();
    }
}
