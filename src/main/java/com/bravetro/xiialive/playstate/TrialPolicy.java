package com.bravetro.xiialive.playstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.i;
import com.google.android.vending.licensing.j;

public final class TrialPolicy implements i {
    private static final byte[] SALT = {};
    private int lastItem;
    private long lastActionTime;
    private j store;
    private long totalCount;
    {
        this.lastActionTime = 0L;
    }

    public TrialPolicy(final Context context) {
        String deviceId = (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
        a_2 obfuscator = new a_2(SALT, context.getPackageName(), String.valueOf(deviceId));
        SharedPreferences p = context.getSharedPreferences("playlist_parser_state", Context.MODE_PRIVATE);
        store = new j(p, obfuscator);
        lastItem = Integer.parseInt(store.b("lastPlayedItem", Integer.toString(291)));
        totalCount = Long.parseLong((store.b("playlistTotalCount", "0")));
    }

    @Override
    public final boolean a() {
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
    public final void a(final int lastItem) {
        if (lastItem == 256) {
            setTotalCount(0L);
        }
        else if (0L == totalCount) {
            setTotalCount(System.currentTimeMillis());
        }
        this.lastActionTime = System.currentTimeMillis();
        this.lastItem = lastItem;
        store.a("lastPlayedItem", Integer.toString(lastItem));
        store.a();
    }

    private void setTotalCount(final Long totalCount) {
        store.a("playlistTotalCount", totalCount + "");
        this.totalCount = totalCount;
    }
}
