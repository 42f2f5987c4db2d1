/*
 * Drives several small activities under Robolectric: the shortcut creator, the shared-list import,
 * the track purchase picker, the database dump screen, the upgrade notice and the expired-version
 * warning. Each test builds its activity with a crafted intent and clicks through it. It then
 * checks the result intent, the next started activity, or rows written through the user-data
 * content resolver. favorite() seeds stations through the content provider, and list() writes a
 * temporary XML file for ActivityShareRequest to read. AsyncTasks run inline, but the
 * loader-backed lists of the shortcut screen still need settle() before their counts are read.
 */
package com.bravetro.xiialive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.widget.MsgListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The Robolectric application; its content resolver is the one every provider insert and query
     * in these tests goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // Running AsyncTask bodies on the calling thread makes work such as the share-list save
        // finish inside performClick, so the assertions right after it see its effects.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Inserts a favorite station and returns the row id that addFavoriteStation gives back; the
     * debug test appends this id to the Stations URI. The single tag, url + "/stream", is what the
     * shortcut test later expects as the playlist_cache extra.
     */
    private long favorite(String title, String genre, String url) {
        final Station station = new Station();
        station.title = title;
        station.genre = genre;
        station.playlistUrl = url;
        station.playlistMime = "audio/x-scpls";
        station.tags.add(url + "/stream");
        station.sampleRate = 1; // keep the stream urls (cached playlist)
        return UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);
    }

    /** Lets the list loaders (on their own threads) deliver to the main thread. */
    private static void settle(MsgListView list) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, which is about two seconds, and stops as soon as the
        // adapter has any row. It does not fail on timeout, so a list that never fills shows up as
        // the count assertion failing afterwards.
        for (int i = 0; i < 100 && (list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            // Idling the main looper delivers a load result that a background thread has posted to
            // it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the row count and closes the cursor, so a query can be counted in one expression
     * without leaving it open.
     */
    private static int count(Cursor cursor) {
        final int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void shortcutPicksAFavoriteStationAndReturnsItsPlayIntent() throws InterruptedException {
        // Two favorites with different genres give the group list three rows: the all-stations row
        // plus Jazz and Talk.
        favorite("Jazz FM", "Jazz", "http://127.0.0.1:8000/jazz.pls");
        favorite("Talk One", "Talk", "http://127.0.0.1:8000/talk.pls");
        final CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();

        // Favorites: one row for all, then a row per genre.
        final MsgListView groups = activity.findViewById(R.id.lv0);
        settle(groups);
        assertEquals(3, groups.getAdapter().getCount());
        final ListView groupList = groups.getListView();
        // Position 2 is the second genre row; the station list that follows holds only Talk One,
        // which the name check below confirms.
        groupList.performItemClick(groupList, 2, groupList.getItemIdAtPosition(2));

        final MsgListView stations = activity.findViewById(R.id.lv1);
        settle(stations);
        assertEquals(1, stations.getAdapter().getCount());
        final ListView stationList = stations.getListView();
        stationList.performItemClick(stationList, 0, stationList.getItemIdAtPosition(0));
        // Idling lets the station pick fill the name field and enable the create button before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        final EditText name = activity.findViewById(R.id.shortcutName);
        assertEquals("Talk One", name.getText().toString());
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
        // Clicking the create button sets the result intent and finishes the activity.
        activity.findViewById(R.id.button2).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Talk One", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut intent carries the station's playlist url and mime, and its cached stream
        // url taken from the tag, as string extras; ShortcutPlayTest feeds the same extras to
        // RedirectActivity.
        final Intent play = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.bravetro.xiialive.intent.action.PLAY_SHORTCUT", play.getAction());
        assertEquals("http://127.0.0.1:8000/talk.pls", play.getStringExtra("uri"));
        assertEquals("audio/x-scpls", play.getStringExtra("mime"));
        assertEquals("http://127.0.0.1:8000/talk.pls/stream", play.getStringExtra("playlist_cache"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Writes a shared-list XML file with one station and one song and returns its file URI. The
     * sender attribute decides how ActivityShareRequest treats it: "share" lists both items,
     * "backup" lists none. sourceContent holds two comma-separated stream urls, and
     * cacheSourceContent is 1.
     */
    private Uri list(String sender) throws IOException {
        final File file = File.createTempFile("shared", ".xml");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data sender=\"" + sender + "\" type=\"0\" ver=\"3\" >\n"
                    + "<station title=\"Jazz FM\" genre=\"Jazz\" sourceUrl=\"http://127.0.0.1:8000/jazz.pls\""
                    + " sourceMime=\"audio/x-scpls\" sourceContent=\"http://127.0.0.1:8000/a,http://127.0.0.1:8000/b\" cacheSourceContent=\"1\" />\n"
                    + "<song title=\"So What\" artist=\"Miles Davis\" />\n</data>");
        }
        return Uri.fromFile(file);
    }

    @Test
    public void sharedListIsListedAndSavedToTheFavorites() throws IOException {
        // A VIEW intent with the file as data and type text/xml is how the activity receives a
        // shared list.
        final ActivityShareRequest activity = Robolectric.buildActivity(ActivityShareRequest.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(list("share"), "text/xml")).setup().get();
        // One row per item, the station first, then the song shown as "artist - title".
        assertEquals(2, activity.listView.getAdapter().getCount());
        assertEquals("Miles Davis - So What", activity.listView.getAdapter().getItem(1));

        activity.findViewById(R.id.bSave).performClick();
        // Idling lets any work posted by the save button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        final Cursor station = app.getContentResolver().query(UserDataContract.FavoriteStations.favoritesUri,
                new String[] {"title", "sourceContent"}, null, null, null);
        assertTrue(station.moveToFirst());
        assertEquals("Jazz FM", station.getString(0));
        // The comma-separated stream list is stored unchanged in sourceContent.
        assertEquals("http://127.0.0.1:8000/a,http://127.0.0.1:8000/b", station.getString(1));
        station.close();
        // The song is saved to the favorite songs too, found here by its artist.
        assertEquals(1, count(app.getContentResolver().query(UserDataContract.FavoriteSongs.favoritesUri,
                null, "artist=?", new String[] {"Miles Davis"}, null)));
    }

    @Test
    public void backupIsNoSharedListAndCancelSavesNothing() throws IOException {
        final ActivityShareRequest activity = Robolectric.buildActivity(ActivityShareRequest.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(list("backup"), "text/xml")).setup().get();
        // A backup file lists no rows, although it holds the same station and song.
        assertEquals(0, activity.listView.getAdapter().getCount());
        activity.findViewById(R.id.bCancel).performClick();
        assertTrue(activity.isFinishing());
        // After cancel there are no favorite stations at all.
        assertEquals(0, count(app.getContentResolver().query(UserDataContract.FavoriteStations.favoritesUri,
                null, null, null, null)));
    }

    @Test
    public void buyTrackOpensTheStoreSearchForTheSong() {
        // The activity reads the artist_name and track_name extras to build its search query.
        final Intent intent = new Intent(app, ActivityBuyTrack.class).putExtra("artist_name", "Miles Davis")
                .putExtra("track_name", "So What");
        final ActivityBuyTrack activity = Robolectric.buildActivity(ActivityBuyTrack.class, intent).setup().get();
        // Clicking this store's item starts its search action with the query "artist - track" and
        // closes the picker.
        activity.findViewById(R.id.item_7digital).performClick();
        final Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("uk.co.sevendigital.android.intent.action.SEARCH", search.getAction());
        assertEquals("Miles Davis - So What", search.getStringExtra("query"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugDbShowsTheStationRow() {
        // The favorite's id is appended to the Stations URI; the dump screen queries that URI and,
        // as the checks show, prints columns as "name: value".
        final long id = favorite("Jazz FM", "Jazz", "http://127.0.0.1:8000/jazz.pls");
        final Intent start = new Intent(app, ActivityDebugDb.class).putExtra("content_uri",
                ContentUris.withAppendedId(UserDataContract.Stations.stationsUri, id));
        final ActivityDebugDb activity = Robolectric.buildActivity(ActivityDebugDb.class, start).setup().get();
        final String dump = ((TextView) activity.findViewById(R.id.tvData)).getText().toString();
        assertTrue(dump, dump.contains("title: Jazz FM"));
        assertTrue(dump, dump.contains("sourceUrl: http://127.0.0.1:8000/jazz.pls"));
    }

    @Test
    public void upgradeNoticePagesOnItsOwnThenForwardsOrOpensTheDirectoryPicker() {
        // The page flag is set to 1 before launch; accepting the notice resets it to 0.
        AppPrefs.setUberstationsPageEnabled(1);
        final ActivityUberStationsUpgrade activity = Robolectric.buildActivity(ActivityUberStationsUpgrade.class,
                new Intent("com.bravetro.xiialive.startupresume")).setup().get();
        final TextView accept = activity.findViewById(R.id.btnAcceptUpgrade);
        // Accept starts disabled and only turns on once the last page is shown.
        assertFalse(accept.isEnabled());

        // It slides to the last page by itself, which unlocks accept.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(accept.isEnabled());
        // Accepting starts ActivityMain with the same action the notice was launched with, clears
        // the page flag and finishes.
        accept.performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bravetro.xiialive.ActivityMain", next.getComponent().getClassName());
        assertEquals("com.bravetro.xiialive.startupresume", next.getAction());
        assertEquals(0, AppPrefs.getUberstationsPageEnabled());
        assertTrue(activity.isFinishing());

        // A second launch with no action; its cancel button opens the directory picker action
        // instead.
        final ActivityUberStationsUpgrade again = Robolectric.buildActivity(ActivityUberStationsUpgrade.class)
                .setup().get();
        again.findViewById(R.id.btnCancelUpgrade).performClick();
        assertEquals("com.bravetro.xiialive.showdirpicker", shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test
    public void expiredVersionScreenOpensTheStorePage() {
        // The action button opens the app's store listing with ACTION_VIEW and closes the warning
        // screen.
        final ActivityWarn activity = Robolectric.buildActivity(ActivityWarn.class).setup().get();
        activity.findViewById(R.id.bAction).performClick();
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.android.DroidLiveLite",
                store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
