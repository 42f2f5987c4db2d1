/*
 * Licensing Policy that keeps the last response code and a start time in private preferences,
 * stored as strings through the licensing library's preference wrapper keyed to the package and
 * device id. allowAccess always grants access for code 256, and for code 291 only within a fixed
 * window after the stored time.
 */
package com.bravetro.xiialive.playstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;

public final class TrialPolicy implements Policy {
    private static final byte[] SALT = {};
    private int lastItem;
    private long lastActionTime;
    private PreferenceObfuscator store;
    private long totalCount;
    {
        this.lastActionTime = 0L;
    }

    public TrialPolicy(final Context context) {
        String deviceId = (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
        AESObfuscator obfuscator = new AESObfuscator(SALT, context.getPackageName(), String.valueOf(deviceId));
        SharedPreferences p = context.getSharedPreferences("playlist_parser_state", Context.MODE_PRIVATE);
        store = new PreferenceObfuscator(p, obfuscator);
        // With nothing saved the code defaults to 291 and the time to 0, so a fresh install gets
        // false from allowAccess until a response is processed.
        lastItem = Integer.parseInt(store.getString("lastPlayedItem", Integer.toString(291)));
        totalCount = Long.parseLong((store.getString("playlistTotalCount", "0")));
    }

    @Override
    public final boolean allowAccess() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (256 == lastItem) {
            return true;
        } else if (291 == lastItem) {
            // allowed for 432000000 ms (5 days) after the stored time
            return currentTimeMillis < totalCount + 432000000L;
        }
        return false;
    }

    @Override
    public final void processServerResponse(final int lastItem) {
        // Code 256 clears the time; any other code starts the window only if none is stored, so
        // repeated responses do not extend it: a first one at time T allows access until T +
        // 432000000.
        if (lastItem == 256) {
            setTotalCount(0L);
        }
        else if (0L == totalCount) {
            setTotalCount(System.currentTimeMillis());
        }
        this.lastActionTime = System.currentTimeMillis();
        this.lastItem = lastItem;
        store.putString("lastPlayedItem", Integer.toString(lastItem));
        // This commit also persists the time put by setTotalCount above.
        store.commit();
    }

    private void setTotalCount(final Long totalCount) {
        store.putString("playlistTotalCount", totalCount + "");
        this.totalCount = totalCount;
    }
}
