/*
 * Tests the home-screen widgets with ShadowAppWidgetManager as host, sending the player's
 * broadcasts the way the service does. Each test creates a widget and calls onEnabled. It reads
 * the requestupdate broadcast, whose destination names the widget's own receiver, then broadcasts
 * metachanged, playstatechanged or playbackstats and reads the redrawn views. Clicks on the
 * rendered buttons are checked through the service or activity intents they start. WidgetHost
 * sends provider-wide updates to each widget id so those redraws land in the views the tests read.
 */
package com.bravetro.xiialive.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.StreamStatsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {

    /** The home screen: an update for a provider redraws each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Forwards an update addressed to a provider to every widget id of that provider, so
         * getViewFor returns the redrawn views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of this application's widget manager; it creates the widgets and renders their views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The player's broadcast as the service sends it: the app's category on it. */
    private void broadcast(String action, Intent extras) {
        // Prefixes the app's action namespace and adds the category the player's broadcasts carry;
        // idling then delivers the broadcast to the registered receivers.
        app.sendBroadcast(extras.setAction("com.bravetro.xiialive." + action).addCategory("com.android.DroidLiveLite"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The request each widget sends on update names its own receiver as the destination. */
    private Intent updateRequest() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the most recent broadcast, which must be the update request that onEnabled sent.
        final Intent request = sent.get(sent.size() - 1);
        assertEquals("com.bravetro.xiialive.requestupdate", request.getAction());
        // BrodcastRequestReceiver answers first, with the saved state of the stopped player
        shadowOf(Looper.getMainLooper()).idle();
        // destination is an Intent naming the receiver that should get the reply.
        return request.getParcelableExtra("destination");
    }

    @Test
    public void mainWidgetShowsTheStationAndItsButtonsDriveTheService() {
        final int id = widgets.createWidget(MainWidget4x1.class, R.layout.widget_main_4x1);
        new MainWidget4x1().onEnabled(app);
        assertEquals(MainWidgetBroadcastReceiver.class.getName(), updateRequest().getComponent().getClassName());

        broadcast("metachanged", new Intent().putExtra("active", true).putExtra("album", "Jazz FM")
                .putExtra("track", "So What").putExtra("artist", "Miles Davis").putExtra("bitrate", 128));
        View widget = widgets.getViewFor(id);
        assertEquals("Jazz FM", text(widget, R.id.txtWidgetTitle));
        // The subtitle joins track and artist as "track - artist".
        assertEquals("So What - Miles Davis", text(widget, R.id.txtWidgetSubTitle));

        widget.findViewById(R.id.btnWidgetCtrlPlayback).performClick();
        final Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_TOGGLE", toggle.getAction());
        // The toggle intent is limited to this app's package.
        assertEquals(app.getPackageName(), toggle.getPackage());
        // Next/prev belong to the full version: this build shows them off and sends nothing.
        widget.findViewById(R.id.btnWidgetCtrlNext).performClick();
        assertNull(shadowOf(app).getNextStartedService());

        widget.findViewById(R.id.btnWidgetGoToApp).performClick();
        final Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bravetro.xiialive.ActivityMain", open.getComponent().getClassName());
        // While the player is active, opening the app uses request_type 2; after playstatechanged
        // reports inactive, it uses 1.
        assertEquals(2, open.getIntExtra("request_type", 0));

        broadcast("playstatechanged", new Intent().putExtra("active", false));
        widgets.getViewFor(id).findViewById(R.id.btnWidgetGoToApp).performClick();
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("request_type", 0));
    }

    @Test
    public void tagWidgetTagsTheSongPlaying() {
        final int id = widgets.createWidget(TagWidget4x1.class, R.layout.widget_tag_4x1);
        new TagWidget4x1().onEnabled(app);
        assertEquals(TagWidgetBroadcastReceiver.class.getName(), updateRequest().getComponent().getClassName());

        broadcast("metachanged", new Intent().putExtra("active", true).putExtra("album", "Jazz FM")
                .putExtra("track", "So What").putExtra("artist", "Miles Davis").putExtra("favtrack", 0));
        // The tag button sends TAG_SONG with the track and artist from the last metachanged.
        widgets.getViewFor(id).findViewById(R.id.btnWidgetTag).performClick();
        final Intent tag = shadowOf(app).getNextStartedService();
        assertEquals("com.bravetro.xiialive.intent.action.TAG_SONG", tag.getAction());
        assertEquals("So What", tag.getStringExtra("track"));
        assertEquals("Miles Davis", tag.getStringExtra("artist"));
    }

    @Test
    public void statsWidgetAsksForStatsOnItsOwnReceiverAndShowsThem() {
        final int id = widgets.createWidget(StatsWidget4x2.class, R.layout.widget_stats_4x2);
        new StatsWidget4x2().onEnabled(app);
        final Intent destination = updateRequest();
        assertEquals(StatsWidgetBroadcastReceiver.class.getName(), destination.getComponent().getClassName());

        broadcast("metachanged", new Intent().putExtra("bitrate", 128).putExtra("samplerate", 44100)
                .putExtra("channels", 2).putExtra("mime", "audio/mpeg"));
        broadcast("playbackstats", new Intent().putExtra("baudrate", 130).putExtra("downloaded", 3L * 1024 * 1024)
                .putExtra("lifetime_downloaded", 10L * 1024 * 1024));
        final View widget = widgets.getViewFor(id);
        // The format line is built from bitrate, sample rate, channel count and the mime subtype
        // in upper case, so audio/mpeg shows as MPEG.
        assertEquals("Format: 128kbps 44100Hz 2ch MPEG", text(widget, R.id.txtWidgetStreamInfo));
        assertEquals("Baudrate: 130kbps", text(widget, R.id.txtWidgetBaudrate));
        // 3 MiB downloaded gives a line starting "Network: 3"; the rest of the text is not
        // checked.
        assertTrue(text(widget, R.id.txtWidgetNetworkReceived).startsWith("Network: 3"));

        // With the last widget gone its receiver is off again.
        new StatsWidget4x2().onDisabled(app);
        // Once onDisabled has run, the stats receiver is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, StatsWidgetBroadcastReceiver.class)));
    }

    @Test
    public void statsWidgetGetsTheStoredLifetimeStatsOnUpdate() {
        // Stores 5 MiB as the lifetime download total before the widget exists; the reply to the
        // update request reads it, so the network line ends with "/5.00MB".
        StreamStatsPrefs.getEditor().putLong("stat_downloaded_bytes", 5L * 1024 * 1024).commit();
        final int id = widgets.createWidget(StatsWidget4x2.class, R.layout.widget_stats_4x2);
        new StatsWidget4x2().onEnabled(app);
        updateRequest();
        // The request asks for stats before the stream info; the stats answer must carry its own action.
        assertTrue(text(widgets.getViewFor(id), R.id.txtWidgetNetworkReceived).endsWith("/5.00MB"));
    }
}
