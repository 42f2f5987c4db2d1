/*
 * Robolectric tests that launch the main activity against a local DirectoryServer reading stations
 * from a stubs file, pick a directory and a pager page, then click rows, type searches and poll
 * until the expected rows show. open must run first, since list, rows and row all read the page it
 * stores. waitFor drains the services the app asked to start: DirService and DownloadService
 * intents go to one lazily created instance per class, and playback start intents are only
 * recorded. tearDown stops the server and resets the static state a test leaves behind.
 */
package com.bravetro.xiialive.fragment.dir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.shoutcast.DownloadService;
import com.bravetro.dir.shoutcast.database.DatabaseManager;
import com.bravetro.dir.uberstations.DirService;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.fragment.UserDataFragmentTest;
import com.bravetro.xiialive.widget.SearchView;
import com.bravetro.xiialive.widget.SmartListLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dirserver.DirectoryServer;

/** The directory pages browse, search and page through the stand-in directory server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectoryPagesTest.InProcessResultReceiver.class)
public class DirectoryPagesTest {

    /**
     * The legacy pages hand the directory service a copy of their receiver made through a Parcel;
     * Robolectric's Parcel carries no binder, so the copy is mapped back to the receiver here.
     */
    @Implements(ResultReceiver.class)
    public static class InProcessResultReceiver {
        /**
         * Static, so it outlives each test and only grows; a receiver's position here is all its
         * parcel carries, e.g. the first receiver written goes to index 0 and the parcel holds the
         * int 0.
         */
        private static final List<ResultReceiver> written = new ArrayList<>();
        @RealObject private ResultReceiver real;
        private ResultReceiver original;

        @Implementation
        protected void writeToParcel(Parcel out, int flags) {
            // The real receiver is kept, so a copy read back from this parcel can reach it.
            written.add(real);
            out.writeInt(written.size() - 1);
        }

        @Implementation
        protected void __constructor__(Parcel in) {
            // The copy made from the parcel looks its receiver up by the index the write stored.
            original = written.get(in.readInt());
        }

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // A copy forwards to the receiver it was made from; a receiver not built from a parcel
            // runs the framework's own send.
            if (original != null) {
                original.send(resultCode, resultData);
            } else {
                // Calling real.send here would land in this shadow again, so the @Direct reflector
                // skips it and runs the framework code.
                reflector(Sender.class, real).send(resultCode, resultData);
            }
        }

        @ForType(ResultReceiver.class)
        interface Sender {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    private DirectoryServer server;
    /**
     * One service per class, kept for the whole test, so state a service builds up stays between
     * requests.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by both services, so every start command gets a new id: 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * Intents with the playback start action, in the order they were started; the last one is the
     * latest request.
     */
    private final List<Intent> playback = new ArrayList<>();
    private ActivityMain activity;
    private View page;

    @After
    public void tearDown() {
        server.stop();
        // Sets the active directory back to 101, so the next test does not start with the one this
        // test chose.
        DirectoryManager.getInstance().setActiveDirectory2(101, true);
        // the shoutcast directory keeps its database and cache flag across tests: the next starts empty
        ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
        DownloadService.cacheReady = false;
    }

    /** Runs the directory services the pages start, keeps the playback requests. */
    private void waitFor(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        UserDataFragmentTest.waitFor(() -> {
            // getNextStartedService returns null once the queue is empty; services are matched by
            // component class name, playback requests by action, and any other intent is dropped.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                if (name.equals(DirService.class.getName())) {
                    start(DirService.class, started);
                } else if (name.equals(DownloadService.class.getName())) {
                    start(DownloadService.class, started);
                } else if ("com.bravetro.xiialive.intent.action.PLAYBACK_START".equals(started.getAction())) {
                    playback.add(started);
                }
            }
            // The condition is checked after each batch of intents is delivered, so a reply a
            // service posts counts on this pass or the next.
            return done.getAsBoolean();
        });
    }

    private void start(Class<? extends Service> type, Intent intent) {
        if (!services.containsKey(type)) {
            // create() runs onCreate once; later intents for the same class reuse that instance.
            services.put(type, Robolectric.buildService(type).create().get());
        }
        services.get(type).onStartCommand(intent, 0, ++startId);
    }

    private void open(int dirId, int pageId) throws Exception {
        // The server is set up before the directory is picked and the activity launched, so it
        // exists before any page is shown.
        server = new DirectoryServer(new File("stubs/dirserver/stations.txt"));
        server.use();
        DirectoryManager.getInstance().setActiveDirectory2(dirId, true);
        activity = UserDataFragmentTest.launch();
        // The registry maps a page id to its pager position, e.g. 106 to whatever index the pager
        // holds it at.
        int index = activity.pagerAdapter.registry.indexOf(pageId);
        activity.showPage(index, null, false);
        // Idling the main looper lets the pager create the fragment and its view before it is read
        // from the cache.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.pagerAdapter.getCachedFragment(index);
        page = fragment.getView();
    }

    /** The page's list: the recycler view of the new pages, the list view of the legacy ones. */
    private ViewGroup list() {
        // New pages have a view with id list; legacy pages hold an AbsListView as a direct child,
        // found by scanning the children in order.
        if (page.findViewById(R.id.list) != null) {
            return page.findViewById(R.id.list);
        }
        ViewGroup layout = (ViewGroup) page;
        for (int i = 0; ; i++) {
            if (layout.getChildAt(i) instanceof AbsListView) {
                return (ViewGroup) layout.getChildAt(i);
            }
        }
    }

    /** The texts of the rows laid out in the page's list. */
    private List<String> rows() {
        ViewGroup list = list();
        // Exact measure and layout at 480 by 8000 make the list bind its rows, and the tall height
        // lets most of them be laid out at once; only laid-out rows become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row layouts differ in where they put their title, so three ids are tried in order.
            TextView text = list.getChildAt(i).findViewById(R.id.text1);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.text);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.titleText);
            // A row with none of the ids adds an empty string, so each text keeps the index of its
            // child, as row relies on.
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        // rows() lays the list out again before the lookup, so the index matches the current
        // children.
        return list().getChildAt(rows().indexOf(text));
    }

    @Test
    public void genresLeadToStationsThatPlayAndSearchFindsAndSuggests() throws Exception {
        // Directory 101 on page 106: the genres must show in exactly this order before Jazz is
        // picked.
        open(101, 106);
        waitFor(() -> rows().equals(List.of("Rock", "Pop", "Jazz", "Country", "Electronic")));
        row("Jazz").performClick();
        waitFor(() -> rows().contains("Miles Davis - So What"));
        row("Miles Davis - So What").performClick();
        // Clicking a station makes the app start playback, which waitFor records rather than
        // delivers.
        waitFor(() -> !playback.isEmpty());
        assertEquals("com.bravetro.xiialive.intent.action.PLAYBACK_START", playback.get(playback.size() - 1).getAction());

        // The same activity switches to page 110, the search page.
        int index = activity.pagerAdapter.registry.indexOf(110);
        activity.showPage(index, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        page = activity.pagerAdapter.getCachedFragment(index).getView();
        SearchView search = page.findViewById(R.id.search);
        search.searchField.setText("zep");
        // Typing alone fills the suggestion adapter; the wait needs Led Zeppelin as its first
        // suggestion.
        waitFor(() -> search.searchField.getAdapter().getCount() > 0
                && "Led Zeppelin".equals(search.searchField.getAdapter().getItem(0).toString()));
        search.setSearchText("Beatles");
        // The search action on the field submits the text, which lists matching stations.
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows().containsAll(List.of("The Beatles - Hey Jude", "The Beatles - Let It Be")));
    }

    @Test
    public void shoutcastSearchShowsItsStationsOrNoneFound() throws Exception {
        // Directory 100 on page 110, whose view is a SmartListLayout holding the search view.
        open(100, 110);
        SearchView search = ((SmartListLayout) page).getSearchView();
        search.setSearchText("Beatles");
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the page is laid out while the loading row shows
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 800);
        waitFor(() -> rows().containsAll(List.of("KROK", "WCRK")));
        search.setSearchText("nomatchword");
        search.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match shows the warning title with the no stations found text.
        waitFor(() -> ((TextView) page.findViewById(R.id.tvWarnMessageTitle)).getText().toString()
                .contains(activity.getString(R.string.list_error_no_stations_found)));
    }

    @Test
    public void topHitsLoadMoreAtTheListEnd() throws Exception {
        // Directory 100 on page 107; the first wait makes sure PODX comes from a later request and
        // not from the first load.
        open(100, 107);
        // the first page, then the loader row at its end asks for the next one
        waitFor(() -> rows().containsAll(List.of("RCKL", "KLOL")) && !rows().contains("PODX"));
        waitFor(() -> rows().containsAll(List.of("RCKL", "KLOL", "WJZZ", "WPOL", "PODX")));
    }
}
