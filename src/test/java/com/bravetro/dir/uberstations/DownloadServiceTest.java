/*
 * Drives DownloadService directly with LOAD_STATIONS intents carrying a query_id and a
 * ResultReceiver. Each reply Bundle is queued, and its results_uri is turned into rows by
 * UberStationsDirectory.buildCursor. Each test starts its own DirectoryServer on the stub stations
 * file, and tearDown stops it. One test follows a local reload that waits for a fix until a new
 * network fix arrives. The other runs a genre list and a search through the same receiver.
 */
package com.bravetro.dir.uberstations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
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

    /**
     * Assigned by each test before it starts the service, so tearDown can stop it.
     */
    private DirectoryServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLocalReloadWaitingForAFixDownloadsForTheNewPlace() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The later fix is simulated on the network provider, which is enabled here.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Replies are queued rather than checked in the receiver, because a ResultReceiver built
        // with a null handler calls onReceiveResult on the sending thread. poll then waits up to
        // ten seconds for each one.
        final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<Bundle>();
        final Intent intent = new Intent(app, DownloadService.class).setAction("com.bravetro.dir.intent.action.LOAD_STATIONS")
                .putExtra("results_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        results.add(resultData);
                    }
                }).putExtra("query_id", 4);
        // Austin, a fix that turns five minutes old three seconds from now
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30.27, -97.74, 297000));
        service.onStartCommand(intent, 0, 1);
        // While the fix is still under five minutes old, the first load answers status 4 at once.
        assertEquals(4, results.poll(10, TimeUnit.SECONDS).getInt("status"));
        // After this sleep the same fix is past five minutes old.
        Thread.sleep(3000);
        // putExtra changes the same intent object, so this request carries the query_id and
        // receiver set above plus reload_cache.
        service.onStartCommand(intent.putExtra("reload_cache", true), 0, 2);
        // The reload first answers 5 and no rows. A further reply comes only after a new fix is
        // delivered.
        assertEquals(5, results.poll(10, TimeUnit.SECONDS).getInt("status"));
        // the fix comes from the middle of the Atlantic: the public address places us in Nashville
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0, -30, 0));
        // Runs the location callback that simulateLocation posted to the main looper, which lets
        // the waiting reload go on.
        shadowOf(Looper.getMainLooper()).idle();
        final Bundle reply = results.poll(10, TimeUnit.SECONDS);
        final Cursor c = UberStationsDirectory.buildCursor(app, (Uri) reply.getParcelable("results_uri"), null);
        final List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(5));
        }
        c.close();
        assertEquals("4 [WCRK 104.3 FM, WSM 650 AM, WPOL 970 AM]", reply.getInt("status") + " " + names);
    }

    /**
     * Builds a fix whose time is age milliseconds before now.
     */
    private static Location fix(String provider, double latitude, double longitude, long age) {
        final Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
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
        // expected and queryIds pair by index. The genre query 2 expects results_type 1 and genre
        // names, and the search query 1 expects results_type 2 and station names.
        final String[] expected = {"4 1 [Rock, Pop, Jazz, Country, Electronic]", "4 2 [KROK 98.5 FM, WCRK 104.3 FM]"};
        final int[] queryIds = {2, 1};
        for (int i = 0; i < 2; i++) {
            // query_param is set only for the search, and null for the genre list.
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
            // Each reply is checked on its status, its results_type and column 5 of every row
            // behind its results_uri.
            assertEquals(expected[i], reply.getInt("status") + " " + reply.getInt("results_type") + " " + names);
        }
    }
}
