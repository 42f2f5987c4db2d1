package com.bravetro.dir.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.bravetro.dir.shoutcast.provider.DirectoryProvider;

import com.bravetro.dir.shoutcast.database.DatabaseManager;

import dirserver.DirectoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shoutcast-style directory as the legacy directory fragments use it: intents in, provider cursors out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

    private Application app;
    private DirectoryServer server;
    private DownloadService service;
    private final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<Bundle>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the connection and the genre-cache flag are process-wide: a new process starts without them
        DatabaseManager.getDatabase(app).close();
        DownloadService.cacheReady = false;
        server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent intent(String action, int queryId) {
        final Intent intent = new Intent(app, DownloadService.class).setAction("com.bravetro.dir.intent.action." + action);
        intent.putExtra("results_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        return intent.putExtra("query_id", queryId);
    }

    /** Starts the service with the intent; returns the reply's status and the rows of its results uri. */
    private String send(Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, ++startId);
        final Bundle reply = results.poll(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> rows = new ArrayList<String>();
        final Uri uri = reply.getParcelable("results_uri");
        final Cursor c = (uri == null) ? null : DirectoryProvider.buildCursor(app, uri, null);
        while (c != null && c.moveToNext()) {
            rows.add(c.getString(3));
        }
        if (c != null) {
            c.close();
        }
        return reply.getInt("status") + " " + rows;
    }

    @Test
    public void topHitsComePageByPage() throws Exception {
        assertEquals("3 [RCKL, WPOP, KROK, WSM, KALT, WCRK, WNWS, KSPT, KTRX, KLOL]", send(intent("LOAD_STATIONS", 0)));
        assertEquals("4 [RCKL, WPOP, KROK, WSM, KALT, WCRK, WNWS, KSPT, KTRX, KLOL, WJZZ, WPOL, PODX]",
                send(intent("LOAD_MORE_STATIONS", 0)));
    }

    @Test
    public void searchAndGenreSearchWithFormatAndQualityFilters() throws Exception {
        assertEquals("4 [KROK, WCRK]", send(intent("LOAD_STATIONS", 1).putExtra("query_param", "beatles")));
        // a format is a hard filter: the directory is asked again
        assertEquals("4 [WCRK]", send(intent("LOAD_STATIONS", 1).putExtra("query_param", "beatles")
                .putExtra("filter_audio_format", "audio/aacp")));

        // the root genres by name (Country, Electronic, Jazz, Pop, Rock, Talk), as genre ids
        assertEquals("4 [4, 5, 3, 2, 1, 6]", send(intent("LOAD_STATIONS", 2)));
        assertEquals("4 [KROK, WCRK]", send(intent("LOAD_STATIONS", 8).putExtra("query_param", "11")));
        // a quality preset is a soft filter: the stored rows are filtered (AAC 32-56, MP3 56-112 kbps)
        assertEquals("4 [WCRK]", send(intent("LOAD_STATIONS", 8).putExtra("query_param", "11")
                .putExtra("filter_audio_quality", 2)));
    }

    @Test
    public void anUnreachableDirectoryGivesNoConnection() throws Exception {
        server.stop();
        assertEquals("-4 []", send(intent("LOAD_STATIONS", 0)));
    }
}
