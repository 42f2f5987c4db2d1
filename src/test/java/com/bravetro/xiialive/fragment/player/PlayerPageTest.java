/*
 * A Robolectric test with native graphics that plays a station served by a local StreamServer
 * through the real media service and drives the player page's controls. The station is saved as a
 * favorite before the activity launches, and the next button plays it. waitFor hands every intent
 * the app started to the service controller, advances the main looper and sleeps briefly, so the
 * engine's threads can fetch the stream and report back. The test then pauses, resumes, raises the
 * volume, toggles the equalizer, sets a sleep timer and stops, waiting each time for the page or
 * the activity to show the result.
 */
package com.bravetro.xiialive.fragment.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.media.HttpClientTestRunner;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.dialog.SleepTimerDialog;
import com.bravetro.xiialive.fragment.EqualizerFragment;
import com.bravetro.xiialive.fragment.UserDataFragmentTest;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.prefs.ServicePrefs;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.service.MediaService;
import com.bravetro.xiialive.service.MediaServiceTest;
import com.bravetro.xiialive.widget.ExTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/** The player page shows what the media service plays and its controls act on the service. */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { MediaServiceTest.DeviceEqualizer.class, MediaServiceTest.DeviceBassBoost.class,
        MediaServiceTest.DeviceVirtualizer.class })
public class PlayerPageTest {

    private StreamServer server;
    // The controller of the media service the launch created, so started intents go to that
    // instance.
    private ServiceController<MediaService> service;
    private View page;

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Delivers the intents the page started to the service and lets the engine work. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 400 rounds of 200 ms of main looper time plus 20 ms of real sleep, about 80 s of
        // looper time in all; the assertion after the loop fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // The round index is passed as the start id.
                service.withIntent(started).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The real sleep gives background threads time to run, which idling the looper alone
            // does not.
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayingStationAndItsControlsActOnTheService() throws Exception {
        server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        // Every source reports a duration of 3600000 ms, one hour, with no preparation delay, so
        // playback starts at once and the time display can advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The service's saved preferences are cleared, so this run starts without settings from an
        // earlier one.
        ServicePrefs.getInstance().getEditor().clear().commit();
        Application app = RuntimeEnvironment.getApplication();
        Station station = new Station();
        station.title = "Stub FM";
        station.playlistUrl = server.url("/live.pls");
        station.playlistMime = "audio/x-scpls";
        // The favorite's playlist URL points at the local server's /live.pls, read as a PLS
        // playlist.
        UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);

        ActivityMain activity = UserDataFragmentTest.launch();
        service = UserDataFragmentTest.service;
        int index = activity.pagerAdapter.registry.indexOf(101);
        activity.showPage(index, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) activity.pagerAdapter.getCachedFragment(index);
        // In this build the player page is a PlayerFragment3.
        assertTrue(player instanceof PlayerFragment3);
        page = player.getView();
        // the page draws as the screen does each frame
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));

        // next plays the next favorite (the free version's way to play)
        page.findViewById(R.id.btnNext).performClick();
        // The song title arrives from the stream's metadata, so the wait covers connecting and
        // parsing.
        waitFor(() -> "First Song".equals(text(R.id.songTitle1)));
        assertEquals("Some Artist", text(R.id.songTitle2));
        assertEquals("Stub FM", text(R.id.mediaTitle1));
        assertEquals(activity.getString(R.string.state_playing).toUpperCase(), text(R.id.playbackStatus));
        // The time must move past 0:00 and not be empty, showing the position advances.
        waitFor(() -> !"0:00".equals(text(R.id.playbackTime)) && !text(R.id.playbackTime).isEmpty());

        // The play button toggles: the first click pauses, the second resumes.
        page.findViewById(R.id.btnPlay).performClick();
        waitFor(() -> activity.getString(R.string.state_paused).toUpperCase().equals(text(R.id.playbackStatus)));
        assertTrue(activity.isPaused2());
        page.findViewById(R.id.btnPlay).performClick();
        waitFor(() -> !activity.isPaused2() && activity.isPlaying2());

        float volume = activity.getVolume2();
        View volumeBar = page.findViewById(R.id.volume);
        // Ten right-arrow presses on the volume bar; the service applies the change, so it is read
        // back through the activity after intents are delivered.
        for (int i = 0; i < 10; i++) {
            volumeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        waitFor(() -> activity.getVolume2() > volume);

        page.findViewById(R.id.btnActionEq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The equalizer opens in the dialog_fragment container of the activity.
        EqualizerFragment equalizer = (EqualizerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.dialog_fragment);
        boolean eq = activity.getAudioFxInfo().eqEnabled;
        equalizer.getView().findViewById(R.id.switchEq).performClick();
        // The switch updates the effect state at once, so no wait is needed before the check.
        assertEquals(!eq, activity.getAudioFxInfo().eqEnabled);

        page.findViewById(R.id.btnActionSleepTimer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep timer dialog is shown under the tag dialog; clicking button2 sets a timer,
        // after which the page marks its button selected.
        SleepTimerDialog sleep = (SleepTimerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        sleep.getDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> page.findViewById(R.id.btnActionSleepTimer).isSelected());

        // a double tap on the station title turns its scrolling on, and that is kept
        ((ExTextView) page.findViewById(R.id.mediaTitle1)).setMarqueeEnabled(true);
        // The kept flag is read back from AppPrefs, where index 1 is the one this title sets.
        assertTrue(AppPrefs.getMarqueeFlags()[1]);

        page.findViewById(R.id.btnStop).performClick();
        waitFor(() -> activity.getString(R.string.state_stopped).toUpperCase().equals(text(R.id.playbackStatus)));
        assertTrue(!activity.isPlaying2());
    }
}
