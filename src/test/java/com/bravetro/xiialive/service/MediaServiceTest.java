/*
 * Drives MediaService the way intents, media-button broadcasts and the bound RemoteService binder
 * do, against a local StreamServer and DirectoryServer read from text files under stubs. Results
 * are observed through Robolectric: broadcast intents, toasts, started activities, the foreground
 * notification and the provider's rows. setUp clears ServicePrefs and then builds and creates the
 * service, and the player's threads run in real time while waitFor advances the main looper in
 * larger steps. Three shadow classes replace the audio-effect parameter reads so that unset
 * two-byte parameters read as zero.
 */
package com.bravetro.xiialive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.media.HttpClientTestRunner;
import com.bravetro.xiialive.ActivityLicenseFail;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.media.audiofx.AudioFxController;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;
import com.bravetro.xiialive.player.ErrorMessages;
import com.bravetro.xiialive.prefs.ServicePrefs;
import com.bravetro.xiialive.provider.UserDataContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import dirserver.DirectoryServer;
import streamserver.StreamServer;

/**
 * The media service started the way the app, the widgets and the media buttons start it, playing the
 * stand-in stream server through the Java stream engine.
 */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = { MediaServiceTest.DeviceEqualizer.class, MediaServiceTest.DeviceBassBoost.class,
        MediaServiceTest.DeviceVirtualizer.class })
public class MediaServiceTest {

    /**
     * Robolectric's audio effects answer a parameter nobody set with four zero bytes, too many for
     * the two-byte ones (band levels, strengths); the device answers zero in the size asked for.
     */
    private static int deviceDefault(IntSupplier shadow, byte[] value) {
        // Runs the shadow's own read and, only when it overflows the caller's array, zero-fills
        // that array and reports its full length as the size written; for example, a two-byte band
        // level gets {0, 0} and the result 2.
        try {
            return shadow.getAsInt();
        } catch (ArrayIndexOutOfBoundsException e) {
            Arrays.fill(value, (byte) 0);
            return value.length;
        }
    }

    // Each of the three shadows routes native_getParameter through deviceDefault, and the @Config
    // above registers them, so effect reads in these tests get the zero default instead of the
    // exception.
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            return deviceDefault(() -> super.native_getParameter(psize, param, vsize, value), value);
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            return deviceDefault(() -> super.native_getParameter(psize, param, vsize, value), value);
        }
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            return deviceDefault(() -> super.native_getParameter(psize, param, vsize, value), value);
        }
    }

    // Prefix for the service's command actions; send(String) appends names such as PLAYBACK_PAUSE
    // to it.
    private static final String ACTION = "com.bravetro.xiialive.intent.action.";

    private StreamServer server;
    private DirectoryServer directory;
    private Application app;
    private ServiceController<MediaService> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stream server, stopped in tearDown; server.url(path) builds the
        // station URLs used below.
        server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        // song and station art come from the stand-in directory
        directory = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        directory.use();
        // Robolectric's android.media.MediaPlayer plays any source for an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        app = RuntimeEnvironment.getApplication();
        // The service state is a process-wide singleton: the last station of another test is no
        // state of this one.
        ServicePrefs.getInstance().getEditor().clear().commit();
        // create() runs only onCreate; commands arrive later through send, and the binder through
        // bind().
        controller = Robolectric.buildService(MediaService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, while both servers are still running.
        controller.destroy();
        server.stop();
        directory.stop();
    }

    /** Lets the engine's threads work while the main looper's clock runs ten times faster. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times, each pass idling the main looper by 200 ms of its clock and
        // sleeping 20 ms of real time, so a wait lasts at most about 8 s of real time and 80 s of
        // looper time before the assert fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turned true on the last
        // pass still passes.
        assertTrue(done.getAsBoolean());
    }

    private void send(Intent intent) {
        // The flags 0 and startId 1 are fixed; idling afterward runs whatever the command posted
        // to the main looper before the test checks it.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(app, MediaService.class).setAction(ACTION + action));
    }

    private RemoteService bind() {
        // Calls onBind directly and wraps the returned binder as the AIDL interface, so binder
        // calls run in-process on the test thread.
        return RemoteService.Stub.asInterface(controller.get().onBind(new Intent(app, MediaService.class)));
    }

    /** The extras of the last broadcast with one of these actions, or null. */
    private Bundle last(String... actions) {
        // Walks the broadcast log from the newest entry backward, so the latest matching action
        // wins.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (Arrays.asList(actions).contains(sent.get(i).getAction())) {
                return sent.get(i).getExtras();
            }
        }
        return null;
    }

    private int playbackState() {
        return controller.get().playbackState;
    }

    /** The first state broadcast of this station since index from that stops with an error, or null. */
    private Bundle stoppedWithError(int from, String station) {
        // Scans only broadcasts from index from onward, so a failure of an earlier station in the
        // same test is ignored; a match needs a playstatechanged or playbackcomplete action,
        // playback_state 8, a nonzero playback_extra and album equal to the station title.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent.subList(from, sent.size())) {
            Bundle b = i.getExtras();
            if (i.getAction().endsWith("playstatechanged") || i.getAction().endsWith("playbackcomplete")) {
                if (8 == b.getInt("playback_state") && 0 != b.getInt("playback_extra") && station.equals(b.getString("album"))) {
                    return b;
                }
            }
        }
        return null;
    }

    private String meta(String key) {
        // Null until the first metachanged broadcast, which the waitFor conditions rely on.
        Bundle meta = last("com.bravetro.xiialive.metachanged");
        return meta == null ? null : meta.getString(key);
    }

    private long addFavorite(String title, String url, String mime) {
        Station station = new Station();
        station.title = title;
        station.playlistUrl = url;
        station.playlistMime = mime;
        // Returns the favorite's row id, which addedFavoriteHasItsPlaylistCached hands to the
        // cache service.
        return UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);
    }

    /** A media button press goes through RemoteControlReceiver, which starts the service. */
    private void pressMediaButton(int keyCode) {
        // Both key events share one timestamp, and each broadcast is followed by an idle so the
        // receiver handles it before the next one.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(now, now, action, keyCode, 0)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The receiver only starts the service; the started intent is taken from the shadow and
        // delivered to this controller so the command actually runs.
        send(shadowOf(app).getNextStartedService());
    }

    /** Next favorite by media button: the free version plays favorites from outside the app. */
    private void playFavoriteStation() throws InterruptedException {
        // The metadata later reports /live.mp3 as its uri, so the service plays an entry of this
        // .pls playlist rather than the playlist URL itself.
        addFavorite("Stub FM", server.url("/live.pls"), "audio/x-scpls");
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Playback state 10 together with a track title in the metadata is the point from which
        // the other tests start controlling playback.
        waitFor(() -> 10 == playbackState() && meta("track") != null);
    }

    /** How many rows of the list hold this value in this column. */
    private int count(Uri uri, String column, String value) {
        // Reads the whole list and counts matches in Java, so no provider selection or ordering is
        // involved.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = 0;
        while (c.moveToNext()) {
            n += value.equals(c.getString(c.getColumnIndex(column))) ? 1 : 0;
        }
        c.close();
        return n;
    }

    @Test
    public void playbackStartIsRefusedByTheLicenceCheck() throws Exception {
        // A playback intent sent straight to the service is refused: the licence check opens
        // ActivityLicenseFail in a new task with an error extra instead of playing.
        send(MediaService.createPlaybackIntent(app, "Stub FM", server.url("/live.pls"), null, null, null));

        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLicenseFail.class.getName(), error.getComponent().getClassName());
        assertEquals(0x231 * 1234, error.getIntExtra("error", 0));
        assertTrue((error.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The real sleep lets the service's worker threads finish before the looper is advanced
        // three seconds of its clock.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(bind().isPlaying());
        assertEquals(8, last("com.bravetro.xiialive.playbackcomplete").getInt("playback_state"));

        // The refusal screen built from the same intent must put the number from its error extra
        // into the message view.
        ActivityLicenseFail screen = Robolectric.buildActivity(ActivityLicenseFail.class, error).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.message)).getText().toString().contains("692274"));
    }

    @Test
    public void mediaButtonPlaysTheNextFavoriteWithItsSongs() throws Exception {
        playFavoriteStation();

        Bundle meta = last("com.bravetro.xiialive.metachanged");
        assertEquals("First Song", meta.getString("track"));
        assertEquals("Some Artist", meta.getString("artist"));
        assertEquals("Stub FM", meta.getString("album"));
        assertEquals(server.url("/live.mp3"), meta.getString("uri"));
        // The foreground notification mirrors the metadata: title is the song, text the artist,
        // subtext the station.
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("First Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Some Artist", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stub FM", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The song-history row is awaited rather than read at once; the station history must then
        // hold Stub FM exactly once.
        waitFor(() -> count(UserDataContract.SongHistory.historyUri, "title", "First Song") == 1);
        assertEquals(1, count(UserDataContract.StationLists.historyListUri, "title", "Stub FM"));
    }

    @Test
    public void controlsPauseResumeStepThePlaylistAndStop() throws Exception {
        playFavoriteStation();
        RemoteService service = bind();

        // Pause and resume are checked both by the service's state field, 6 and then 10, and by
        // the binder's isPaused.
        send("PLAYBACK_PAUSE");
        waitFor(() -> 6 == playbackState());
        assertTrue(service.isPaused());
        send("PLAYBACK_RESUME");
        waitFor(() -> 10 == playbackState());
        assertFalse(service.isPaused());

        // PLAYLIST_NEXT moves from /live.mp3 to /live.aac; the playlist holds two entries, the
        // same two URLs the cache test expects.
        send("PLAYLIST_NEXT");
        waitFor(() -> server.url("/live.aac").equals(meta("uri"))
                && 10 == playbackState());
        assertEquals(2, service.getPlaylist().size());

        // A favorite step sent with caller notification answers with the locked-feature toast.
        send(new Intent(app, MediaService.class).setAction(ACTION + "FAVORITE_PREV").putExtra("caller", "notification"));
        assertEquals(app.getString(R.string.toast_locked_feature), ShadowToast.getTextOfLatestToast());

        // Toggling while playing stops playback: the state reaches 8 and isPlaying turns false.
        send("PLAYBACK_TOGGLE");
        waitFor(() -> 8 == playbackState());
        assertFalse(service.isPlaying());
    }

    @Test
    public void addedFavoriteHasItsPlaylistCached() throws Exception {
        long id = addFavorite("Stub FM", server.url("/live.pls"), "audio/x-scpls");

        // startCaching only starts PlaylistCacheService; the test builds that service from the
        // started intent and runs handleIntent itself, on the test thread.
        PlaylistCacheService.startCaching(app, id, false);
        Robolectric.buildIntentService(PlaylistCacheService.class, shadowOf(app).getNextStartedService()).create()
                .handleIntent();

        // The cached sourceContent is the playlist's entries joined by a comma in playlist order,
        // /live.mp3 then /live.aac.
        assertEquals(1, count(UserDataContract.FavoriteStations.favoritesUri, "sourceContent",
                server.url("/live.mp3") + "," + server.url("/live.aac")));
    }

    @Test
    public void tagSongStoresAFavoriteSong() throws Exception {
        // TAG_SONG needs no playback: the track, artist and album extras become a favorite song,
        // announced with the tag-added toast.
        send(new Intent(app, MediaService.class).setAction(ACTION + "TAG_SONG").putExtra("track", "Blue Tune")
                .putExtra("artist", "Quartet").putExtra("album", "Stub AAC"));

        waitFor(() -> app.getString(R.string.toast_tag_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count(UserDataContract.FavoriteSongs.favoritesUri, "artist", "Quartet"));
    }

    @Test
    public void sleepTimerFadesAndStopsPlayback() throws Exception {
        RemoteService service = bind();
        // Before anything plays the timer is refused with -1; once playing, the same call returns
        // 0.
        assertEquals(-1, service.startSleepTimer(2000, 1000));
        playFavoriteStation();

        assertEquals(0, service.startSleepTimer(60000, 10000));
        assertTrue(service.isSleepTimerEnabled());
        // The stop is posted to the main looper; after idling, the last SLEEPTIMER_UPDATE
        // broadcast reports the timer as not running.
        service.stopSleepTimer();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(last(ACTION + "SLEEPTIMER_UPDATE").getBoolean("sleeptimer_running"));

        // This timer of 3000 with a second argument of 2000 runs out and playback stops;
        // getSleepTimerInfo then reports not running, a current value of 0 and the 3000 that was
        // set.
        assertEquals(0, service.startSleepTimer(3000, 2000));
        waitFor(() -> 8 == playbackState());
        Bundle info = service.getSleepTimerInfo();
        assertFalse(info.getBoolean("sleeptimer_running"));
        assertEquals(0, info.getInt("sleeptimer_current_timer"));
        assertEquals(3000, info.getInt("sleeptimer_set_timer"));
    }

    @Test
    public void audioEffectsFollowTheBinder() throws Exception {
        RemoteService service = bind();
        // Effects start disabled; enabling them shows in isAudioFxsEnabled, and each setting in
        // getAudioFxInfo.
        assertFalse(service.isAudioFxsEnabled());

        service.setEqualizerEnabled(true);
        service.setBassBoostEnabled(true);
        service.setBassBoostStrength(600);
        service.setVirtualizerEnabled(true);
        service.setVirtualizerStrength(300);
        service.setEqualizerPreset(1);
        AudioFxInfo info = service.getAudioFxInfo();
        assertTrue(service.isAudioFxsEnabled());
        assertTrue(info.eqEnabled && info.bassEnabled && info.virtEnabled);
        assertEquals(600, info.bassStrength);
        assertEquals(300, info.virtStrength);
        assertEquals(1, info.presetIndex);

        // Moving a single band drops the preset index to -1; choosing preset 1 again restores it
        // and stores 1 in ServicePrefs under audio_eq_preset.
        service.setEqualizerBandLevel(0, 300);
        assertEquals(300, service.getAudioFxInfo().bandLevels[0]);
        assertEquals(-1, service.getAudioFxInfo().presetIndex);
        // the preset chosen before the band moved can be chosen again
        service.setEqualizerPreset(1);
        assertEquals(1, service.getAudioFxInfo().presetIndex);
        assertEquals(1, ServicePrefs.getInstance().prefs.getInt("audio_eq_preset", -1));

        // a preset the equalizer refuses is not reported, and is applied when tried again
        AudioFxController fx = controller.get().player.audioFx;
        Equalizer refusingOnce = new Equalizer(0, 0) {
            boolean refused;
            @Override
            public void usePreset(short preset) {
                if (!refused) {
                    refused = true;
                    throw new IllegalStateException();
                }
                super.usePreset(preset);
            }
        };
        fx.equalizerWrapper.equalizer = refusingOnce;
        try {
            // The first attempt must let the IllegalStateException reach the binder caller and
            // leave the index at 1; the retry reaches the equalizer, which then holds preset 2.
            service.setEqualizerPreset(2);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, service.getAudioFxInfo().presetIndex);
        service.setEqualizerPreset(2);
        assertEquals(2, service.getAudioFxInfo().presetIndex);
        assertEquals(2, refusingOnce.getCurrentPreset());
    }

    @Test
    public void deadAndRefusedStreamsShowTheirMessages() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the Dead station's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        addFavorite("Dead", "http://127.0.0.1:" + closedPort + "/live.mp3", "audio/mpeg");
        addFavorite("Full", server.url("/full.mp3"), "audio/mpeg");

        for (String station : new String[] { "Dead", "Full" }) {
            // The broadcast count before each press is the start index for stoppedWithError, so
            // the Full check cannot match an earlier broadcast such as Dead's failure.
            int from = shadowOf(app).getBroadcastIntents().size();
            pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
            Bundle[] failed = new Bundle[1];
            // The one-element array lets the lambda hand the found bundle out, since a lambda can
            // capture only effectively final locals.
            waitFor(() -> null != (failed[0] = stoppedWithError(from, station)));
            int error = failed[0].getInt("playback_extra");
            // The station name is the assertion message; Dead must fail with -35 and Full with
            // -41, and playback_state_msg must equal ErrorMessages' text for that code.
            assertEquals(station, "Dead".equals(station) ? -35 : -41, error);
            assertEquals(ErrorMessages.getErrorMessage(app, error), failed[0].getString("playback_state_msg"));
        }
    }
}
