/*
 * Plays stub streams with StreamMediaPlayer under Robolectric, whose MediaPlayer shadow is told to
 * play any source for an hour. The listener set in setUp records every state event as "what:arg1",
 * song titles from cue points, the latest byte count and a copy of each MediaInfo. Tests start a
 * source and then call waitFor until the expected events appear. waitFor advances the main
 * looper's clock while the player's own threads run in real time. tearDown releases the player
 * before stopping the server.
 */
package com.bravetro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class StreamMediaPlayerTest {

    private StreamServer server;
    private StreamMediaPlayer player;
    /**
     * These lists are written from the player's threads while the test thread reads them, hence
     * copy-on-write lists and a volatile byte count.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<MediaInfo> infos = new CopyOnWriteArrayList<>();
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private volatile long bytes;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        // Robolectric's android.media.MediaPlayer plays any source for an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        player = new StreamMediaPlayer();
        player.setPrebufferLength(1000);
        player.setOnMediaPlayerListener(new MediaPlayer.PlayerListener() {
            @Override
            public void onStateEvent(int what, int arg1) {
                events.add(what + ":" + arg1);
                // A state event 41 with a positive arg1 is looked up as a cue point, and a cue
                // that is found adds "title / artist" to titles.
                CuePoint cue = 41 == what && arg1 > 0 ? player.getCuePoint(arg1) : null;
                if (null != cue) {
                    titles.add(cue.data.getString("song_title") + " / " + cue.data.getString("song_artist"));
                }
            }

            @Override
            public void onStatsEvent(int what, long value) {
                // Only stats event 1 is kept, and each one replaces the previous byte count.
                if (1 == what) {
                    bytes = value;
                }
            }

            @Override
            public void onMediaInfo(MediaInfo mediaInfo) {
                // Stores a copy, so later changes to the object passed in do not alter what was
                // recorded.
                MediaInfo copy = new MediaInfo();
                copy.copyFrom(mediaInfo);
                infos.add(copy);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.stop();
    }

    /** Lets the player's threads work while the clock of the main looper runs ten times faster. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each advancing the looper clock 200 ms and sleeping 20 ms. That is
        // about ten seconds of real time and a hundred seconds of looper time. The final assertion
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mediaInfoKeepsTheItemsLogoAndCountryAcrossAParcel() {
        MediaInfo info = new MediaInfo();
        info.mediaItemInfo = new MediaInfo.MediaItemInfo();
        info.mediaItemInfo.logoUrl = "http://radio.example/logo.png";
        info.mediaItemInfo.country = "DE";
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The read must start from the beginning of the parcel that writeToParcel just filled.
        parcel.setDataPosition(0);
        MediaInfo read = MediaInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("http://radio.example/logo.png", read.mediaItemInfo.logoUrl);
        assertEquals("DE", read.mediaItemInfo.country);
    }

    @Test
    public void playsTheFirstStreamOfAPlaylistAndReportsItsSongs() throws Exception {
        player.start("Stub", server.url("/live.pls"), null, null, null, null);

        waitFor(() -> titles.contains("Second Song / Other Artist"));
        assertTrue(events.contains("10:0"));
        // The first song must be reported before the second.
        assertTrue(titles.indexOf("First Song / Some Artist") < titles.indexOf("Second Song / Other Artist"));
        assertEquals(2, player.getPlaylistItems().size());
        assertEquals(server.url("/live.mp3"), player.getPlaylistItems().get(0).url);
        MediaInfo last = infos.get(infos.size() - 1);
        assertEquals(server.url("/live.pls"), last.playlistUri);
        assertEquals("Stub FM", last.mediaItemInfo.title);
        // Bitrate and sample rate come from the stream itself, while the title comes from its
        // station name.
        assertEquals(32, last.mediaItemInfo.bitrate);
        assertEquals(22050, last.mediaItemInfo.sampleRate);

        player.pause();
        waitFor(() -> events.contains("6:0") && player.isPaused());
        // The index of the last "10:0" before resuming, so that only a newer "10:0" proves
        // playback came back.
        int playing = events.lastIndexOf("10:0");
        player.resume();
        waitFor(() -> events.lastIndexOf("10:0") > playing && !player.isPaused());

        player.stop();
        waitFor(() -> events.contains("8:0"));
        // The byte count from stats event 1 must exceed 8000 by the time the stop event 8:0
        // arrives.
        assertTrue(bytes > 8000);
    }

    @Test
    public void playsAnAacStationOfADarFmPlaylist() throws Exception {
        // The third argument names the DAR.fm playlist type, since the URL alone ends in .xml.
        player.start("KSTB", server.url("/station.xml"), "application/darfm", null, null, null);

        waitFor(() -> titles.contains("Blue Tune / Quartet"));
        assertTrue(events.contains("10:0"));
        MediaInfo last = infos.get(infos.size() - 1);
        assertEquals("Stub AAC", last.mediaItemInfo.title);
        assertEquals("audio/aac", last.mediaItemInfo.mime);
    }

    @Test
    public void aShortStallOfThePlayerDoesNotStopTheStream() throws Exception {
        // The player stalls for 2.5 s of its clock, under a second of real time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
            // The stall starts 500 ms into playback and lasts 2500 ms of player time.
            info.scheduleBufferUnderrunAtOffset(500, 2500);
            return info;
        });
        player.start("KSTB", server.url("/station.xml"), "application/darfm", null, null, null);

        // Playback reaching 5000 ms means the stall was ridden out. The wait also stops if error
        // -19 appears, which the next line rejects.
        waitFor(() -> player.getPlaybackPosition() > 5000 || events.contains("8:-19"));
        assertFalse(events.contains("8:-19"));
    }

    @Test
    public void aMissingLocalFileEndsWithItsError() throws Exception {
        // The metadata retriever shadow throws for this path, and the player must end with 8:-206.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"), new IllegalArgumentException());
        player.start(null, "file:///no/such.mp3", null, null, null, null);

        waitFor(() -> events.contains("8:-206"));
    }

    @Test
    public void refusedDeadAndEmptySourcesEndWithTheirErrors() throws Exception {
        // Each case pairs a stub path with the final event it must produce, and the same player is
        // started again for each without a stop between.
        String[][] cases = {{"/full.mp3", "8:-41"}, {"/down.mp3", "8:-42"}, {"/empty.pls", "8:-28"}};
        for (String[] c : cases) {
            player.start(null, server.url(c[0]), null, null, null, null);
            waitFor(() -> events.contains(c[1]));
        }

        // A source that keeps failing is retried until the playlist has wrapped more than the
        // repeat count.
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        player.setRepeatCount(1);
        player.start(null, "http://127.0.0.1:" + unused.getLocalPort() + "/x.mp3", null, null, null, null);
        waitFor(() -> events.contains("8:-29"));
        // With repeat count 1, the failing source reports -35 exactly twice before the final
        // 8:-29.
        assertEquals(2, events.stream().filter("8:-35"::equals).count());
    }

    @Test
    public void aMissingNativeLibraryFailsEveryNativePlayer() {
        // The media service falls back to StreamMediaPlayer on this error, each time it tries.
        for (int i = 0; i < 2; i++) {
            try {
                new MediaPlayer();
                fail();
            } catch (UnsatisfiedLinkError expected) {
            }
        }
    }
}
