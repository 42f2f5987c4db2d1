package com.bravetro.dir.uberstations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.bravetro.dir.uberstations.provider.UberStationsDirectory;

import dirserver.DirectoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The in-process UberStations directory for the legacy fragments: DownloadService intents, UberStationsDirectory cursors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

    private DirectoryServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void genresAndSearchAnswerThroughTheirResultsUri() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<Bundle>();
        final ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        };
        final String[] expected = {"4 1 [Rock, Pop, Jazz, Country, Electronic]", "4 2 [KROK 98.5 FM, WCRK 104.3 FM]"};
        final int[] queryIds = {2, 1};
        for (int i = 0; i < 2; i++) {
            final Intent intent = new Intent(app, DownloadService.class).setAction("com.bravetro.dir.intent.action.LOAD_STATIONS")
                    .putExtra("results_receiver", receiver).putExtra("query_id", queryIds[i]).putExtra("query_param", 1 == queryIds[i] ? "Beatles" : null);
            service.onStartCommand(intent, 0, i + 1);
            final Bundle reply = results.poll(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            final Cursor c = UberStationsDirectory.buildCursor(app, (Uri) reply.getParcelable("results_uri"), null);
            final List<String> names = new ArrayList<String>();
            while (c.moveToNext()) {
                names.add(c.getString(5));
            }
            c.close();
            assertEquals(expected[i], reply.getInt("status") + " " + reply.getInt("results_type") + " " + names);
        }
    }
}
