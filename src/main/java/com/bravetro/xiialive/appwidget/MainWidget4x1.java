/*
 * Drives a 4x1 home-screen playback widget from broadcast data. Static fields cache the station
 * title, track subtitle, bitrate, signal level and active flag. The handlers that
 * MainWidgetBroadcastReceiver calls update that cache, and each then calls updateViews, which
 * rebuilds the whole widget from it. onUpdate draws from the cache and asks for fresh metadata.
 * onEnabled and onDisabled switch the receiver on and off as widgets appear and disappear.
 */
package com.bravetro.xiialive.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.util.TextFormat;

public class MainWidget4x1 extends AppWidgetProvider {

    /**
     * Static, so the cache outlives individual provider instances within the process; until the
     * first broadcast arrives the titles are null, the bitrate and level are 0 and the widget is
     * inactive.
     */
    private static String album;
    private static String subtitle;
    private static int bitrate;
    private static int baudrateLevel;
    private static boolean active;

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Redraws at once from whatever is cached, which may still be the defaults.
        updateViews(context);

        // Request the current metadata
        final Intent receiver = new Intent(context, MainWidgetBroadcastReceiver.class);

        // The reply destination points at MainWidgetBroadcastReceiver and only the metachanged
        // action is asked for, so a reply, if one is sent, is routed to onMetaChanged.
        final Intent request = new Intent("com.bravetro.xiialive.requestupdate");
        request.addCategory(AppConfig.getRequestCategory());
        request.putExtra("destination", receiver);
        request.putExtra("request_actions", new String[]{"com.bravetro.xiialive.metachanged"});

        // Send request broadcast
        context.sendBroadcast(request);
    }

    /**
     * Runs when the first widget is placed; DONT_KILL_APP keeps the running process alive while
     * the component state changes.
     */
    @Override
    public void onEnabled(Context context) {
        // Enable widget receiver
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, MainWidgetBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs when the last widget is removed, so the handlers stop receiving broadcasts.
     */
    @Override
    public void onDisabled(Context context) {
        // Disable widget receiver
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, MainWidgetBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Maps the measured baudrate against the stream bitrate to a signal level from 0 to 5. A value
     * of -1 on either side means unknown and gives 0, and so does a baudrate of 0 or less. A
     * baudrate at or above the bitrate gives 5.
     */
    public static void onPlaybackStats(final Context context, final Bundle data) {
        int level = 0;
        int bitrate = MainWidget4x1.bitrate;
        final int baudrate = data.getInt("baudrate");

        if (-1 != bitrate && -1 != baudrate) {
            if (baudrate >= bitrate) {
                level = 5;
            } else if (0 < baudrate) {
                // Each level spans a fifth of the bitrate, and the ratio is below 5 here, so
                // truncation gives 0 to 4 and any value between 0 and 1 is raised to 1. Example:
                // bitrate 128 and baudrate 64 give 64 / 25.6 = 2.5, which is level 2; baudrate 10
                // gives 0.39, which is raised to level 1.
                final double redondeo = baudrate / (bitrate / (double)5);
                if (1.0 > redondeo && 0.0 < redondeo) {
                    level = 1;
                } else {
                    level = (int)redondeo;
                }
            }
        }

        baudrateLevel = level;

        updateViews(context);
    }

    public static void onMetaChanged(final Context context, final Bundle data) {
        album = data.getString("album");
        bitrate = data.getInt("bitrate");
        // Track and artist are joined into one line with "-" as the separator.
        subtitle = TextFormat.concatWithSeparator(
                data.getString("track"),
                data.getString("artist"), "-");

        active = data.getBoolean("active");
        // Resetting the level means a stale signal icon does not reappear when playback becomes
        // active again.
        if (!active) {
            baudrateLevel = 0;
        }

        updateViews(context);
    }

    /**
     * Only the active flag changes here; the title, subtitle and bitrate keep their last values.
     */
    public static void onPlaybackState(final Context context, final Bundle data) {
        active = data.getBoolean("active");
        if (!active) {
            baudrateLevel = 0;
        }

        updateViews(context);
    }

    /**
     * A new RemoteViews is built on each call, and updateAppWidget replaces the previous one for
     * every instance of this provider, so every text, image and click target is set again here.
     */
    private static void updateViews(final Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_4x1);

        // Set active station title and subtitle
        views.setTextViewText(R.id.txtWidgetTitle, album);
        views.setTextViewText(R.id.txtWidgetSubTitle, subtitle);

        // Set play/pause button state
        if (active) {
            views.setImageViewResource(R.id.btnWidgetCtrlPlayback, R.drawable.btn_widget_main_4x1_stop);

            // set baudrate level state
            int resId;
            // Any level outside 1 to 5 falls through to the level-0 image.
            switch (baudrateLevel) {
                case 1:
                    resId = R.drawable.widget_baudrate_1;
                    break;
                case 2:
                    resId = R.drawable.widget_baudrate_2;
                    break;
                case 3:
                    resId = R.drawable.widget_baudrate_3;
                    break;
                case 4:
                    resId = R.drawable.widget_baudrate_4;
                    break;
                case 5:
                    resId = R.drawable.widget_baudrate_5;
                    break;
                default:
                case 0:
                    resId = R.drawable.widget_baudrate_0;
                    break;
            }
            views.setImageViewResource(R.id.ivWidgetBaudrate, resId);
        } else {
            views.setImageViewResource(R.id.btnWidgetCtrlPlayback, R.drawable.btn_widget_main_4x1_play);
            views.setImageViewResource(R.id.ivWidgetBaudrate, R.drawable.widget_baudrate_0);
        }

        // Set favorites playback state
        if (AppConfig.isFavoritesPlayback()) {
            // Previous and next are usable only in favorites playback mode; otherwise they get
            // disabled images and no click intent below.
            views.setImageViewResource(R.id.btnWidgetCtrlPrev, R.drawable.btn_widget_main_4x1_prev);
            views.setImageViewResource(R.id.btnWidgetCtrlNext, R.drawable.btn_widget_main_4x1_next);
        } else {
            views.setImageViewResource(R.id.btnWidgetCtrlPrev, R.drawable.btn_widget_main_4x1_prev_disabled);
            views.setImageViewResource(R.id.btnWidgetCtrlNext, R.drawable.btn_widget_main_4x1_next_disabled);
        }

        // Set widget click actions
        final String packageName = context.getPackageName();
        Intent intent;
        PendingIntent pendingIntent;

        // Both branches open ActivityMain the same way and differ only in request_type: 2 while
        // active, 1 otherwise.
        if (active) {
            intent = new Intent(context, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("request_type", 2);
        } else {
            intent = new Intent(context, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("request_type", 1);
        }
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.btnWidgetGoToApp, pendingIntent);

        // Set playback action
        intent = new Intent("com.bravetro.xiialive.intent.action.PLAYBACK_TOGGLE");
        // setPackage limits these implicit service intents to this app; their differing actions
        // keep the three pending intents apart even though they share request code 0.
        intent.setPackage(packageName);
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.btnWidgetCtrlPlayback, pendingIntent);

        // Set favorites playback action if needed
        if (AppConfig.isFavoritesPlayback()) {
            intent = new Intent("com.bravetro.xiialive.intent.action.FAVORITE_NEXT");
            intent.setPackage(packageName);
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btnWidgetCtrlNext, pendingIntent);

            intent = new Intent("com.bravetro.xiialive.intent.action.FAVORITE_PREV");
            intent.setPackage(packageName);
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.btnWidgetCtrlPrev, pendingIntent);
        }

        // Push update for this widget to the home screen
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MainWidget4x1.class), views);
    }
}
