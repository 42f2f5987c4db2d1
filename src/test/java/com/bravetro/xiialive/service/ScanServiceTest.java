/*
 * Runs one step of a station scan in ScanService under Robolectric, with an in-memory two-row
 * source standing in for a page of stations. The source is posted to the service's handler, and
 * the listener pushes each event into a blocking queue that the test reads with time limits.
 * Playback requests are read back as started-service intents from the shadow application. The
 * expected order is: the first station is found and started, then a play-state broadcast and an
 * idle main looper move the scan to the second station, which is reported as a retry and started
 * in turn.
 */
package com.bravetro.xiialive.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.source.AbstractCursorSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /** Two stations, as a page hands them to the scanner. */
    private static final class Stations extends AbstractCursorSource {
        private final String[] names = { "One", "Two" };
        /**
         * Starts at -1, before the first row, so calling getTitle or getStreamUrl before any move
         * would index names at -1 and throw.
         */
        private int row = -1;

        @Override public boolean open(Context context) { return true; }
        @Override public void close() { }
        @Override public boolean moveFirst() { row = 0; return true; }
        @Override public boolean moveLast() { row = 1; return true; }
        /**
         * The decrement only runs when row > 0, so row stays within 0..1; from row 0 it returns
         * false and leaves row unchanged.
         */
        @Override public boolean movePrevious() { return row > 0 && --row >= 0; }
        /**
         * Moves -1 to 0 and 0 to 1, returning true; from row 1 it returns false without
         * incrementing, so two calls from the start visit both names.
         */
        @Override public boolean moveNext() { return row < 1 && ++row <= 1; }
        @Override public String getTitle() { return names[row]; }
        @Override public String getStreamUrl() { return "http://127.0.0.1/" + names[row]; }
    }

    /**
     * Polls up to 100 times, 20 ms apart, so it waits about two seconds for the next
     * started-service intent. It returns null on timeout, and the caller's getAction or
     * getStringExtra then throws, failing the test.
     */
    private Intent nextPlaybackStart(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void scanPlaysEachStationUntilTheCountdownMovesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanService scan = Robolectric.buildService(ScanService.class).create().get();
        // A blocking queue lets each expected event be awaited with poll and a time limit; poll
        // returns null when nothing arrives, and that null fails the assertEquals.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Both fields are set before the scan message is sent, so the scan sees them from its
        // first step.
        scan.timeoutMs = 0;
        scan.listener = new ScanService.ScanListener() {
            @Override public void onFailed(int error) { events.add("failed " + error); }
            @Override public void onStationFound(ScanService.TrackInfo station) { events.add("found " + station.name); }
            @Override public void onStationRetry(ScanService.TrackInfo station) { events.add("retry " + station.name); }
            @Override public void onStationUpdate(ScanService.TrackInfo station) { events.add("update " + station.name); }
            @Override public void onCountdown(int millis) { }
        };

        // The message's object is the source itself; a fresh Stations starts before its first row.
        scan.handler.sendMessage(scan.handler.obtainMessage(ScanService.ScanHandler.MSG_SCAN, new Stations()));
        assertEquals("found One", events.poll(5, TimeUnit.SECONDS));
        Intent start = nextPlaybackStart(app);
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_START", start.getAction());
        assertEquals("One", start.getStringExtra("media_title"));
        assertEquals("http://127.0.0.1/One", start.getStringExtra("uri"));

        // the station plays: the countdown runs out and the scan moves on to the next station
        app.sendBroadcast(new Intent("com.bravetro.xiialive.playstatechanged").addCategory(AppConfig.getBroadcastCategory())
                .putExtra("playback_state", 10));
        // Idling the main looper lets the queued broadcast reach its receivers before the next
        // event is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("retry Two", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Two", nextPlaybackStart(app).getStringExtra("media_title"));
    }
}
