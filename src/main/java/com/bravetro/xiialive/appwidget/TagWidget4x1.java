/*
 * Home-screen widget that shows the current album, track and artist, a play/stop button, a
 * five-step signal meter and a tag button. Its state lives in static fields. The receiver feeds
 * metadata, play-state and stats broadcasts into the update methods, and each one rebuilds and
 * pushes the whole RemoteViews. The meter compares the network baud rate with the bitrate from the
 * last metadata broadcast. onUpdate resets the favourite flag to -1, which hides the tag action
 * until new metadata arrives, and asks the player for metadata broadcasts.
 */
package com.bravetro.xiialive.appwidget;

import com.bravetro.xiialive.ActivityMain;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.bravetro.xiialive.AppConfig;
import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.TextFormat;

public class TagWidget4x1 extends AppWidgetProvider {

	private static String track;
	private static String artist;
	private static String album;

	private static int favTrack;
	private static int bitrate;
	private static int baudrateLevel;
	private static boolean playing;
		
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                        final int[] appWidgetIds) {
		favTrack = -1;
		refreshViews(context);

		// ask for updates
		final Intent callback = new Intent(context, TagWidgetBroadcastReceiver.class);

		final Intent updateRequest = new Intent("com.bravetro.xiialive.requestupdate");
		updateRequest.addCategory(AppConfig.getRequestCategory());
		updateRequest.putExtra("destination", callback);
		updateRequest.putExtra("request_actions", new String[] {
			"com.bravetro.xiialive.metachanged"
		});

		context.sendBroadcast(updateRequest);
	}

	@Override
	public void onEnabled(final Context context) {
		final PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(context, TagWidgetBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(final Context context) {
		final PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(context, TagWidgetBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Maps the rate to a meter level of 0 to 5. If either value is -1, or the baud rate is not
	 * positive, the level is 0. A baud rate at or above the bitrate gives 5. Otherwise the level
	 * is baudrate / (bitrate/5), truncated, with fractions below 1 raised to 1. With bitrate 128:
	 * a baud rate of 100 gives 3.9, so 3; a rate of 10 gives 0.39, so 1. Before any metadata the
	 * bitrate is 0, so any positive baud rate gives 5.
	 */
	public static void updateBaudrate(final Context context, final Bundle extras) {
			final int level;

			final int bitrate = TagWidget4x1.bitrate;
			final int baudrate = extras.getInt("baudrate");

			if(-1 == bitrate || -1 == baudrate) {
				level = 0;
			} else {
				if(baudrate >= bitrate) {
					level = 5;
				} else if(baudrate > 0) {
					final double newLevel = baudrate / (bitrate / 5d);
					level = (1d > newLevel && 0 < newLevel) ? 1 : (int) newLevel;
				} else {
					level = 0;
				}
			}

			baudrateLevel = level;
			refreshViews(context);
	}

	public static void updateTrackInfo(final Context context, final Bundle extras) {
		// populate current song
		album = extras.getString("album");
		bitrate = extras.getInt("bitrate");
		track = extras.getString("track");
		artist = extras.getString("artist");
		// A missing favtrack key gives -1, the same value onUpdate uses to hide the tag action.
		favTrack = extras.getInt("favtrack", -1);
		// Stores the play state and, when stopped, clears the meter so a stale level is not shown
		// on the next start.
		if(!(playing = extras.getBoolean("active"))) baudrateLevel = 0;

		refreshViews(context);
	}

	public static void updatePlayState(Context context, Bundle extras) {
		if(!(playing = extras.getBoolean("active"))) baudrateLevel = 0;
		refreshViews(context);
	}

	private static void refreshViews(final Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_tag_4x1);

		views.setTextViewText(R.id.txtWidgetTitle, album);
		views.setTextViewText(R.id.txtWidgetSubTitle, TextFormat.concatWithSeparator(track, artist, "-"));

		// While playing, the button shows stop and the meter shows the current level; while
		// stopped, it shows play and an empty meter.
		if(playing){
			views.setImageViewResource(R.id.btnWidgetCtrlPlayback,
					R.drawable.btn_widget_tag_4x1_stop);

			final int baudrateId;
			// Any level outside 1 to 5 falls back to the empty meter.
			switch(baudrateLevel) {
				case 1: baudrateId = R.drawable.widget_baudrate_1; break;
				case 2: baudrateId = R.drawable.widget_baudrate_2; break;
				case 3: baudrateId = R.drawable.widget_baudrate_3; break;
				case 4: baudrateId = R.drawable.widget_baudrate_4; break;
				case 5: baudrateId = R.drawable.widget_baudrate_5; break;
				default: baudrateId = R.drawable.widget_baudrate_0; break;
			}

			views.setImageViewResource(R.id.ivWidgetBaudrate,
					baudrateId);

		} else {
			views.setImageViewResource(R.id.btnWidgetCtrlPlayback,
					R.drawable.btn_widget_tag_4x1_play);
			views.setImageViewResource(R.id.ivWidgetBaudrate,
					R.drawable.widget_baudrate_0);
		}

		// Only a favTrack of 0 shows the active tag icon and, further down, gets a click action.
		views.setImageViewResource(R.id.btnWidgetTag,
				favTrack == 0 ? R.drawable.btn_widget_tag_4x1_tag : R.drawable.btn_widget_tag_4x1_tag_disabled);

		// clicks

		final Intent goToApp;
		final PendingIntent appIntent;

		final boolean goPlay = playing;
		final String packageName = context.getPackageName();

		// Both branches open the main screen over any activities above it; they differ only in
		// request_type, 2 while playing and 1 while stopped.
		if(goPlay) {
			goToApp = new Intent(context, ActivityMain.class);
			goToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goToApp.putExtra("request_type", 2);
		} else {
			goToApp = new Intent(context, ActivityMain.class);
			goToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goToApp.putExtra("request_type", 1);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on each redraw.
		appIntent = PendingIntent.getActivity(context, 0, goToApp, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnWidgetGoToApp, appIntent);

		final Intent togglePlayback = new Intent("com.bravetro.xiialive.intent.action.PLAYBACK_TOGGLE");
		togglePlayback.setPackage(packageName);
		final PendingIntent togglePlaybackIntent = PendingIntent.getService(context, 0, togglePlayback, 0);
		views.setOnClickPendingIntent(R.id.btnWidgetCtrlPlayback, togglePlaybackIntent);

		// When favTrack is anything but 0, this RemoteViews sets no click action on the tag
		// button.
		if(favTrack == 0) {
			final Intent tagSong = new Intent("com.bravetro.xiialive.intent.action.TAG_SONG");
			tagSong.setPackage(packageName);
			tagSong.putExtra("track", track);
			tagSong.putExtra("artist", artist);
			tagSong.putExtra("album", album);
			// FLAG_UPDATE_CURRENT rewrites the track, artist and album extras, so a tap tags
			// whatever was shown at the last redraw.
			final PendingIntent tagSongIntent = PendingIntent.getService(context, 0, tagSong, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btnWidgetTag, tagSongIntent);
		}

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, TagWidget4x1.class), views);
	}
}
