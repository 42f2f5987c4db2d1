/*
 * Drives the favorites and history pages of ActivityMain as a user would. launch() builds the main
 * screen bound to a real MediaService, showPage opens a page by its registry id, and rows() lays
 * out the RecyclerView to read each row's text. The favorites test groups by genre, renames and
 * removes genres and stations, and plays a station. It then runs the scanner, adds a URL against a
 * local StreamServer stub and opens the songs tab. Lists reload off the main thread, so each step
 * waits with waitFor; list and page hold the list and page last opened.
 */
package com.bravetro.xiialive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.IContentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.ActivityScan;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.dialog.AddUrlDialog;
import com.bravetro.xiialive.dialog.RemoveDialog;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.service.MediaService;
import com.bravetro.xiialive.service.ScanService;
import com.bravetro.xiialive.widget.menubar.MenuBarDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/** The favorites and history pages of the main screen over the user database. */
@RunWith(RobolectricTestRunner.class)
public class UserDataFragmentTest {

    /**
     * The RecyclerView that rows() reads; the songs step switches it to the songs list.
     */
    private RecyclerView list;
    private android.support.v4.app.Fragment page;

    /**
     * Polls the condition and idles the main looper between tries so posted load results get
     * delivered. It throws an AssertionError after 20 s, and an interrupted sleep is also turned
     * into an AssertionError.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private List<String> rows() {
        // Measuring and laying out at 480 by 4000 px makes the RecyclerView bind a child for every
        // row these tests create; without a layout pass it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group rows and station rows use different text view ids, so text1 is tried first and
            // text is the fallback.
            TextView text = row.findViewById(R.id.text1) != null ? row.findViewById(R.id.text1) : row.findViewById(R.id.text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        List<String> texts = rows();
        // A text that is not listed gives index -1, and getChildAt then returns null, so a click
        // on the result fails at once.
        return list.getChildAt(texts.indexOf(text));
    }

    private static void pick(int position) {
        // Clicks an entry in the newest dialog's list by position and idles so the choice takes
        // effect; the meaning of each position depends on which menu is open.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(choices).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void favorite(ContentResolver resolver, String title, String genre) {
        Station station = new Station();
        station.title = title;
        station.genre = genre;
        // The playlist url is built from the title with spaces turned into underscores, so each
        // station gets its own url.
        station.playlistUrl = "http://127.0.0.1:1/" + title.replace(' ', '_');
        UserDataContract.FavoriteStations.addFavoriteStation(resolver, station);
    }

    /** The media service the main screen of the last launch is bound to. */
    public static ServiceController<MediaService> service;

    /** The main screen bound to the media service, as the app starts it. */
    public static ActivityMain launch() {
        // the lists watch the sync status, which Robolectric's content resolver has no service for
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", new IContentService.Default());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // MediaService is built and created by hand; binding to its component is then answered
        // with this instance's binder.
        service = Robolectric.buildService(MediaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.get().onBind(new Intent(app, MediaService.class)));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Idling lets the bind connection and the first page loads run.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ActivityMain showPage(int pageId) {
        ActivityMain activity = launch();
        // Page ids such as 103 (favorites) and 104 (history) map to pager positions through the
        // registry.
        int index = activity.pagerAdapter.registry.indexOf(pageId);
        activity.showPage(index, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment the pager cached for that index; it has a view only after the idle above.
        page = activity.pagerAdapter.getCachedFragment(index);
        list = page.getView().findViewById(R.id.stationsRecyclerView);
        return activity;
    }

    @Test
    public void favoritesListGroupRenameRemovePlayAndAddUrl() throws Exception {
        // AsyncTasks run inline, so database writes from dialogs finish inside their clicks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        favorite(resolver, "Blue Note", "Jazz");
        favorite(resolver, "Rock One", "Rock");
        UserDataContract.FavoriteSongs.addFavorite(resolver, "So What", "Miles Davis");

        ActivityMain activity = showPage(103);
        // Ungrouped, the page lists both stations by title.
        waitFor(() -> rows().equals(List.of("Blue Note", "Rock One")));

        // group by genre through the menu bar drawer
        MenuBarDrawer drawer = activity.findViewById(R.id.menuBarDrawer);
        drawer.findViewById(R.id.menubar_group_by).performClick();
        // On the group-by menu, position 1 groups by genre, as the rows that follow show.
        pick(1);
        // Grouped by genre, the list shows the all-stations row and then one row per genre.
        waitFor(() -> rows().equals(List.of(activity.getString(R.string.list_category_all), "Jazz", "Rock")));
        row("Jazz").performClick();
        waitFor(() -> rows().equals(List.of("Blue Note")));

        // rename the genre
        page.getView().findViewById(R.id.listHeader).performClick();
        waitFor(() -> rows().contains("Rock"));
        row("Rock").performLongClick();
        // Position 0 on a genre's long-press menu is rename; button2 then confirms the new name.
        pick(0);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        input.setText("Metal");
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> rows().contains("Metal"));

        // remove a station, play the other
        row("Metal").performClick();
        waitFor(() -> rows().equals(List.of("Rock One")));
        row("Rock One").performLongClick();
        // Position 2 on a station's long-press menu removes it, which leaves no favorite in the
        // Metal genre.
        pick(2);
        Cursor rock = resolver.query(UserDataContract.StationLists.favoritesListUri, null, "genre=?",
                new String[] {"Metal"}, null);
        assertEquals(0, rock.getCount());
        rock.close();

        page.getView().findViewById(R.id.listHeader).performClick();
        // With its only station removed, Metal no longer appears among the groups.
        waitFor(() -> rows().equals(List.of(activity.getString(R.string.list_category_all), "Jazz")));
        row("Jazz").performClick();
        waitFor(() -> rows().equals(List.of("Blue Note")));
        row("Blue Note").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = null;
        // Drains the started-service queue and keeps the last intent, which is the one the tap
        // started.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            play = started;
        }
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_START", play.getAction());
        // Playing from the favorites list uses the mime application/db-fav rather than the
        // station's own.
        assertEquals("application/db-fav", play.getStringExtra("mime"));

        // scan the listed stations from the menu bar drawer
        drawer.findViewById(R.id.menubar_scan).performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityScan.class.getName(), scanIntent.getComponent().getClassName());
        // the scanner plays the listed favorite as a tap does: by its id and the favorites' mime
        ScanService scanner = Robolectric.buildService(ScanService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ScanService.class), scanner.onBind(scanIntent));
        ActivityScan scanScreen = Robolectric.buildActivity(ActivityScan.class, scanIntent).setup().get();
        List<Intent> scanned = new ArrayList<>();
        // Ignores service starts other than MediaService and stops once one is collected.
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && MediaService.class.getName().equals(started.getComponent().getClassName())) scanned.add(started);
            return !scanned.isEmpty();
        });
        // the scan screen names the station it plays
        ViewSwitcher block = scanScreen.findViewById(R.id.vsActiveStationBlock);
        waitFor(() -> "Blue Note".equals(((TextView) block.getCurrentView().findViewById(R.id.titleText)).getText().toString()));
        scanner.onDestroy();
        // The scanner plays the same uri as the tap did, with the same favorites mime.
        assertEquals(play.getStringExtra("uri"), scanned.get(0).getStringExtra("uri"));
        assertEquals("application/db-fav", scanned.get(0).getStringExtra("mime"));

        // add a URL: the dialog probes it and opens the edit screen with the station it found
        StreamServer server = StreamServer.start(new File("stubs/streamserver/streams.txt"));
        try {
            page.getView().findViewById(R.id.actionAddUrl).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The add-url dialog is found by its fragment tag.
            View add = ((AddUrlDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
            ((EditText) add.findViewById(R.id.editText)).setText(server.url("/live.pls"));
            add.findViewById(R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The probe result arrives as the station extra of the next started activity.
            Station found = shadowOf(activity).getNextStartedActivity().getParcelableExtra("station");
            assertEquals("Stub FM", found.title);
            assertEquals(server.url("/live.pls"), found.playlistUrl);
        } finally {
            server.stop();
        }

        // remove a genre: its stations go, the others stay
        favorite(resolver, "Pop Hits", "Pop");
        page.getView().findViewById(R.id.listHeader).performClick();
        waitFor(() -> rows().contains("Pop"));
        row("Pop").performLongClick();
        pick(1);
        // The remove confirmation is found among the fragments by its type; button2 confirms it.
        activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RemoveDialog)
                .findFirst().get().getView().findViewById(R.id.button2).performClick();
        waitFor(() -> !rows().contains("Pop"));
        assertTrue(rows().contains("Jazz"));

        // the songs tab
        page.getView().findViewById(R.id.tabSongs).performClick();
        // The songs tab has its own RecyclerView, so rows() must read that one from here on.
        list = page.getView().findViewById(R.id.songsRecyclerView);
        waitFor(() -> rows().equals(List.of("So What")));
    }

    @Test
    public void historyListsPlayedStations() {
        // A history row needs only a title and a source url here.
        ContentValues played = new ContentValues();
        played.put("title", "Jazz FM");
        played.put("sourceUrl", "http://127.0.0.1:1/jazz");
        // addToHistory takes a provider client, which is closed right after the insert.
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(UserDataContract.baseUri);
        UserDataContract.StationHistory.addToHistory(client, played);
        client.close();
        // Page 104 is the history page, which lists the played station.
        showPage(104);
        waitFor(() -> rows().equals(List.of("Jazz FM")));
    }
}
