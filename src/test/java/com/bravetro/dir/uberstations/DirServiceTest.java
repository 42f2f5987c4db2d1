/*
 * Runs browse and search requests through DirService against a DirectoryServer built from a stub
 * stations file, the way the directory fragments do. query sends one request with request2, hands
 * the intent Robolectric recorded to onStartCommand by hand, and collects each status as
 * "status:statusExtra" until a status beginning with 3 arrives. rows then reads one column of the
 * stored results through a DirCursorLoader. Each test calls query before rows for the same query
 * id, and the server is stopped after every test.
 */
package com.bravetro.dir.uberstations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bravetro.dir.DirResultReceiver;
import com.bravetro.dir.uberstations.cursor.DirCursorLoader;
import com.bravetro.dir.uberstations.net.PlaylistUpdater;
import com.bravetro.dir.uberstations.net.SearchSuggestDownloader;

import dirserver.DirectoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browse and search as the directory fragments do it: DirService by intent, rows through DirCursorLoader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirServiceTest {

    private Application app;
    private DirectoryServer server;
    private DirService service;
    /**
     * Overwritten on each status the receiver gets, so after query returns it holds the extras of
     * the last status, which the search test reads recommended_search from.
     */
    private Bundle lastExtras;
    /**
     * Increased before each onStartCommand so that every request the one service instance handles
     * gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        // One service instance is created per test and handles every query of that test.
        service = Robolectric.buildService(DirService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends one query as BaseDirFragment does and returns the statuses up to the final one (3). */
    private List<String> query(int queryId, String param) throws InterruptedException {
        final List<String> statuses = new ArrayList<String>();
        // Collects statuses from whatever thread DirService reports on; the main looper is idled
        // below so that anything posted there also runs.
        final DirResultReceiver receiver = new DirResultReceiver(null);
        receiver.listener = (status, extras) -> {
            statuses.add(status + ":" + extras.getInt("com.bravetro.dir.statusExtra"));
            lastExtras = extras;
        };
        // Robolectric records the started service instead of running it, so the next line takes
        // that intent and delivers it to the service built in setUp.
        DirService.request2(app, 7, queryId, param, receiver, true);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        // Waits at most 1000 rounds of 10 ms, about ten seconds, idling the main looper each
        // round. On timeout it returns whatever statuses arrived, and the caller's assertEquals
        // fails on them.
        for (int i = 0; i < 1000 && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).startsWith("3:")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return statuses;
    }

    private List<String> rows(int queryId, String selection, int column) {
        // A fresh loader per call; loadInBackground runs synchronously on the test thread, so no
        // LoaderManager is involved.
        final DirCursorLoader loader = new DirCursorLoader(app);
        loader.setQuery(queryId, selection, null);
        final Cursor c = (Cursor) loader.loadInBackground();
        final List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(column));
        }
        c.close();
        return out;
    }

    @Test
    public void browseGenresThenTheStationsAndTopSongsOfAGenre() throws Exception {
        // The genre list answers only with its final status, while the station and song queries
        // below first report 2:0.
        assertEquals("[3:0]", query(2, null).toString());
        assertEquals("[Rock, Pop, Jazz, Country, Electronic]", rows(2, null, 4).toString());
        // Rock has children and top songs: a "Top songs" row (view type 11) comes first
        assertEquals("[11, 8, 8]", rows(2, "1", 1).toString());
        assertEquals("[3:0]", query(3, null).toString());
        assertEquals("[News, Sports, Talk]", rows(3, null, 4).toString());

        // Columns 5, 4 and 6 of the same genre query give each station's name, current song and
        // description, in matching row order.
        assertEquals("[2:0, 3:0]", query(8, "11").toString());
        assertEquals("[KROK 98.5 FM, WCRK 104.3 FM]", rows(8, "11", 5).toString());
        assertEquals("[The Beatles - Hey Jude, The Beatles - Let It Be]", rows(8, "11", 4).toString());
        assertEquals("[MP3 - Classic Rock - Austin, TX US, Classic Rock - Nashville, TN US]", rows(8, "11", 6).toString());

        assertEquals("[2:0, 3:0]", query(11, "1").toString());
        assertEquals("[Hey Jude, Paint It Black, Let It Be]", rows(11, null, 4).toString());
        // The same query with an unknown parameter still reports 2:0 but ends with -5 as its
        // status extra.
        assertEquals("[2:0, 3:-5]", query(11, "999").toString());
    }

    @Test
    public void searchFallsBackToRecommendationsAndSuggestsArtists() throws Exception {
        assertEquals("[2:0, 3:0]", query(1, "Beatles").toString());
        assertEquals(false, lastExtras.getBoolean("recommended_search"));
        assertEquals("[1, 13]", rows(1, null, 14).toString());

        final PlaylistUpdater updater = new PlaylistUpdater();
        // refreshStation returns 0 and fills stationName and songInfo on the updater for station
        // 13, one of the two ids the search returned.
        assertEquals(0, updater.refreshStation(app, 1, "13"));
        assertEquals("WCRK 104.3 FM", updater.stationName);
        assertEquals("Let It Be", updater.songInfo.title);

        // nobody plays Led Zeppelin now: the search finds nothing and recommends its genre
        assertEquals("[2:0, 3:0]", query(1, "Zeppelin").toString());
        assertEquals(true, lastExtras.getBoolean("recommended_search"));
        // The recommended results for this search give the same ids as the Beatles search above.
        assertEquals("[1, 13]", rows(1, null, 14).toString());

        final ArrayList<String> suggestions = new ArrayList<String>();
        // The suggestions are added to the list passed in, and the return value is 0 on success.
        assertEquals(0, new SearchSuggestDownloader().querySuggestions("zep", suggestions));
        assertEquals("[Led Zeppelin]", suggestions.toString());
    }

    @Test
    public void localStationsFromTheLocationElseFromThePublicIp() throws Exception {
        // Without these grants the location step cannot run. The last-known fix set by locate is
        // what the service reads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locate(30.27, -97.74); // Austin
        // A local query reports 1:0 before the 2:0 and 3:0 that the other queries give.
        assertEquals("[1:0, 2:0, 3:0]", query(4, null).toString());
        // the loader sorts local stations by band DESC, dial ASC
        assertEquals("[12, 6, 10, 1, 2, 8]", rows(4, null, 14).toString());

        // no station near the middle of the Atlantic: the public address (127.0.0.1) places us in Nashville
        locate(0, -30);
        assertEquals("[1:0, 2:0, 3:0]", query(4, null).toString());
        assertEquals("[13, 5, 9]", rows(4, null, 14).toString());
    }

    @Test
    public void aStaleFixWithTheNetworkProviderOffAnswersNoLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A GPS fix ten minutes (600000 ms) old, with the network provider off, so no fresh fix
        // can be obtained.
        fix.setTime(System.currentTimeMillis() - 600000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The request stops after 1:0, with no 2: step, and ends with -4.
        assertEquals("[1:0, 3:-4]", query(4, null).toString());
    }

    /**
     * Replaces the GPS last-known fix with one at the given place, timestamped now. The second
     * call in the local test therefore overrides Austin.
     */
    private void locate(double latitude, double longitude) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void noResultsAndAnUnreachableServerGiveTheirCodes() throws Exception {
        // A search with no match still reports 2:0 and ends with -12.
        assertEquals("[2:0, 3:-12]", query(1, "qwxyz").toString());
        server.stop();
        // With the server stopped, the same search that succeeded in another test ends with -10.
        assertEquals("[2:0, 3:-10]", query(1, "Beatles").toString());
    }
}
