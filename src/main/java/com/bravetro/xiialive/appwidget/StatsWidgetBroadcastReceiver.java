/*
 * Routes the two requested broadcasts to StatsWidget4x2: playback stats refresh the rate, time and
 * data fields, and metadata changes refresh the stream format. Any other action is ignored.
 */
package com.bravetro.xiialive.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatsWidgetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String command = intent.getAction();

		if("com.bravetro.xiialive.playbackstats".equals(command)) {
			StatsWidget4x2.updatePlaybackInfo(context, intent.getExtras());

		} else if("com.bravetro.xiialive.metachanged".equals(command)) {
			StatsWidget4x2.updateStreamInfo(context, intent.getExtras());
		}
	}
}
