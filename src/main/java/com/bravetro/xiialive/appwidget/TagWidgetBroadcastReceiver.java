/*
 * Dispatches player broadcasts to TagWidget4x1. Stats update the signal meter. Metadata updates
 * the track text, favourite flag and play state. Playback-complete and play-state changes update
 * only the play state. Other actions are ignored.
 */
package com.bravetro.xiialive.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TagWidgetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String command = intent.getAction();

		if("com.bravetro.xiialive.playbackstats".equals(command)) {
			TagWidget4x1.updateBaudrate(context, intent.getExtras());

		} else if("com.bravetro.xiialive.metachanged".equals(command)) {
			TagWidget4x1.updateTrackInfo(context, intent.getExtras());

		} else if("com.bravetro.xiialive.playbackcomplete".equals(command)
				|| "com.bravetro.xiialive.playstatechanged".equals(command)) {
			TagWidget4x1.updatePlayState(context, intent.getExtras());
		}
	}
}
