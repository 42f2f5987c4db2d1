/*
 * Home-screen widget that shows stream format, network rate, playback time and downloaded data.
 * The latest values are kept in static fields shared by every instance of the widget.
 * updateStreamInfo and updatePlaybackInfo each overwrite one group of fields from a broadcast
 * Bundle and redraw. onUpdate redraws from the cached values, then broadcasts a request asking the
 * player to send playback-stats and metadata broadcasts to the companion receiver. That receiver
 * is enabled only between onEnabled and onDisabled. The fields last only as long as the process,
 * so a fresh process shows zeros until new broadcasts arrive.
 */
package com.bravetro.xiialive.appwidget;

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
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.TextFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StatsWidget4x2 extends AppWidgetProvider {

	private static int bitrate = 0;
	private static int channels = 0;
	private static int samplerate = 0;
	private static String mime = null;

	private static int baudrate = 0;
	private static long downloaded = 0;
	private static long position = 0;
	private static long lifetimeDownloaded = 0;
	private static long lifetimePlayback = 0;

	/**
	 * DecimalFormat uses the default locale's symbols, so the separator may be a comma; the
	 * pattern always keeps two decimals.
	 */
	private static final NumberFormat sizeFormat = new DecimalFormat("0.00");
		
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                        final int[] appWidgetIds) {
		refreshViews(context);

		// ask for updates
		final Intent callback = new Intent(context, StatsWidgetBroadcastReceiver.class);

		// The request carries the callback Intent aimed at the receiver, plus the list of actions
		// the widget wants delivered there.
		final Intent updateRequest = new Intent("com.bravetro.xiialive.requestupdate");
		updateRequest.addCategory(AppConfig.getRequestCategory());
		updateRequest.putExtra("destination", callback);
		updateRequest.putExtra("request_actions", new String[] {
			"com.bravetro.xiialive.playbackstats", "com.bravetro.xiialive.metachanged"
		});

		context.sendBroadcast(updateRequest);
	}

	@Override
	public void onEnabled(final Context context) {
		final PackageManager pm = context.getPackageManager();

		// The receiver is switched on only while a widget exists; DONT_KILL_APP keeps the running
		// process alive through the change.
		pm.setComponentEnabledSetting(new ComponentName(context, StatsWidgetBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(final Context context) {
		final PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(context, StatsWidgetBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static void updateStreamInfo(final Context context, final Bundle extras) {
		// Missing keys read as 0, and a missing mime is passed as null to formatName; extras
		// itself must not be null.
		bitrate = extras.getInt("bitrate", 0);
		channels = extras.getInt("channels", 0);
		samplerate = extras.getInt("samplerate", 0);
		mime = extras.getString("mime");
		refreshViews(context);
	}

	public static void updatePlaybackInfo(final Context context, final Bundle extras) {
		baudrate = extras.getInt("baudrate", 0);
		downloaded = extras.getLong("downloaded", 0);
		position = extras.getLong("position", 0);
		lifetimeDownloaded = extras.getLong("lifetime_downloaded", 0);
		lifetimePlayback = extras.getLong("lifetime_playback", 0);
		refreshViews(context);
	}

	private static void refreshViews(final Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stats_4x2);

		// For example, this gives "Format: 128kbps 44100Hz 2ch " followed by the format name.
		final String streamInfo = "Format: " + bitrate + "kbps " + samplerate + "Hz " + channels + "ch "
				+ MediaTypes.formatName(mime);
		views.setTextViewText(R.id.txtWidgetStreamInfo, streamInfo);
		
		final String baudrateString = "Baudrate: " + baudrate + "kbps";
		views.setTextViewText(R.id.txtWidgetBaudrate, baudrateString);

		final String playbackTime = "Playback time: "
				+ TextFormat.formatDuration(position, true)
				+ "/" + TextFormat.formatDuration(lifetimePlayback, false);
		views.setTextViewText(R.id.txtWidgetTimePlayed, playbackTime);
		
		// Byte counts are divided by 1024*1024, so 5,242,880 downloaded bytes show as 5.00MB.
		final String networkState = "Network: "
				+ sizeFormat.format(downloaded / (1024d * 1024d))
				+ "MB" + "/"
				+ sizeFormat.format(lifetimeDownloaded / (1024d * 1024d))
				+ "MB";
		views.setTextViewText(R.id.txtWidgetNetworkReceived, networkState);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The update targets the provider's component, so every placed instance gets the same
		// views regardless of appWidgetIds.
		appWidgetManager.updateAppWidget(new ComponentName(context, StatsWidget4x2.class), views);
	}
}
