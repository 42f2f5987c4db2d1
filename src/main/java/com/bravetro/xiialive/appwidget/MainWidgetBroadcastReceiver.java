/*
 * Routes playback broadcasts to the static handlers of MainWidget4x1 by action. Playback stats and
 * metadata changes each have their own handler, while playback completion and state changes share
 * onPlaybackState. Any other action is ignored, and each handler receives the intent's extras.
 */
package com.bravetro.xiialive.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainWidgetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if ("com.bravetro.xiialive.playbackstats".equals(action)) {
            MainWidget4x1.onPlaybackStats(context, intent.getExtras());
        } else
        if ("com.bravetro.xiialive.metachanged".equals(action)) {
            MainWidget4x1.onMetaChanged(context, intent.getExtras());
        } else
        if ("com.bravetro.xiialive.playbackcomplete".equals(action) ||
                "com.bravetro.xiialive.playstatechanged".equals(action)) {
            MainWidget4x1.onPlaybackState(context, intent.getExtras());
        }
    }
}
