/*
 * Runs directory searches and shows the results in a RecyclerView through StationAdapter. Every
 * search goes through performSearch, which records the text, clears the list, shows the refresh
 * spinner and calls queryDirectory. When onDirStatus gets reason 3, it restarts loader 0 with the
 * status extras. The resulting DirCursorLoader reports to onLoadFinished, which shows either the
 * rows or a retry warning. The query id, last search text and scroll state are saved in
 * onSaveInstanceState and read back in onViewStateRestored. The search view text is also kept per
 * active directory in AppPrefs, read in onCreateView and written in onDestroy.
 */
package com.bravetro.xiialive.fragment.dir;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.uberstations.cursor.DirCursorLoader;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.directory.StationAdapter;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.ListHeaderDirSelector;
import com.bravetro.xiialive.widget.ListMessage;
import com.bravetro.xiialive.widget.SearchView;

public class DirSearchFragment extends BaseDirFragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = DirSearchFragment.class.getSimpleName();

    private AppBarLayout appBar;
    private SearchView searchView;
    private ListMessage listMessage;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private StationAdapter resultAdapter;

    private Handler handler;

    /**
     * Set only by newInstance or by restored state, and returned as both the query id and the root
     * query id.
     */
    private int rootQueryId;
    /**
     * Recorded on every performSearch call, even for empty text, so that reload, refresh and retry
     * repeat exactly the last request.
     */
    private String lastSearchText;
    /**
     * Scroll state that is applied once, at the next onLoadFinished. A forced search drops it so
     * that fresh results start at the top.
     */
    private Parcelable listSearchState;

    /**
     * The query id is not put into the fragment arguments. After recreation it survives only
     * through the "root_query_id" key written in onSaveInstanceState.
     */
    public static DirSearchFragment newInstance(int queryId) {
        DirSearchFragment frag = new DirSearchFragment();
        frag.rootQueryId = queryId;
        return frag;
    }

    /**
     * Null or empty text only updates lastSearchText and triggers nothing. Otherwise the old
     * cursor and message are cleared before querying, so stale rows never stay under the spinner.
     * forceSearch is passed through to queryDirectory.
     */
    private void performSearch(String searchText, boolean forceSearch, boolean setTextInView) {
        lastSearchText = searchText;

        if (!CsvUtil.isNullOrEmpty(searchText)) {
            setMenuBarEnabled(false);

            if (forceSearch) {
                listSearchState = null;
            }

            if (setTextInView) {
                searchView.setSearchText(searchText);
            }

            refreshLayout.setRefreshing(true);
            listMessage.setVisibility(View.GONE);
            resultAdapter.setSearchMessage(null);
            resultAdapter.swapCursor(null);

            queryDirectory(rootQueryId, searchText, forceSearch);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Reads the same three keys that onSaveInstanceState writes; with no saved bundle the
        // fields keep the values set by newInstance.
        if (savedInstanceState != null) {
            rootQueryId = savedInstanceState.getInt("root_query_id");
            lastSearchText = savedInstanceState.getString("last_search_text");
            listSearchState = savedInstanceState.getParcelable("list_search_state");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_dir_search, container, false);

        handler = new Handler();

        appBar = (AppBarLayout) view.findViewById(R.id.appbar);

        final ListHeaderDirSelector directory = (ListHeaderDirSelector) view.findViewById(R.id.directory);
        directory.setOnClickListener(directoryClickListener);

        searchView = (SearchView) view.findViewById(R.id.search);
        searchView.setOnSearchActionListener(searchListener);

        listMessage = (ListMessage) view.findViewById(R.id.listMessage);
        listMessage.setOnActionListener(messageListener);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Pull-to-refresh starts disabled and is only enabled by enableRefreshRunnable after a
        // successful load.
        refreshLayout.setEnabled(false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        resultAdapter = new StationAdapter(getContext(), adapterListener);
        resultAdapter.setShowImageArt(
                AppConfig.getInstance().getBoolean("global_album_art_enabled", true));
        recyclerView.setAdapter(resultAdapter);

        // set search text
        String searchTextPref = AppPrefs.getSearchText(DirectoryManager.getInstance().getActiveDirectoryId2());
        if (searchTextPref != null) {
            searchView.setSearchText(searchTextPref);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter delivers results only while the fragment is visible to the user;
        // setUserVisibleHint keeps this flag current.
        resultAdapter.setDeliveryEnabled(this.getUserVisibleHint());

        refreshMenuBar();

        // handle restored state if any
        Bundle extras = this.takePendingState(true);

        // Precedence is bundle query first, then lastSearchText, then whatever the view holds. For
        // example, a pending bundle with "keywords"="jazz" wins over a lastSearchText of "rock".
        String queryParam = queryFromBundle(extras);
        if (queryParam != null) {
            // request took from bundle
            performSearch(queryParam, false, true);
        } else if (lastSearchText != null) {
            performSearch(lastSearchText, false, true);
        } else {
            String searchText = searchView.getSearchText();
            // The text came from the view itself, so it is not written back.
            performSearch(searchText, false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (resultAdapter != null) {
            resultAdapter.setDeliveryEnabled(isVisibleToUser);
        }
        if (!isVisibleToUser && searchView != null) {
            searchView.collapse();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the search view state
        searchView.saveState(outState);
        outState.putInt("root_query_id", rootQueryId);
        outState.putString("last_search_text", lastSearchText);
        // This stores the layout manager's current scroll position rather than listSearchState, so
        // a state that was never applied gets replaced by the live one.
        outState.putParcelable("list_search_state", layoutManager.onSaveInstanceState());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        resultAdapter.quitWorker();
    }

    @Override
    protected int getQueryId() {
        return rootQueryId;
    }

    @Override
    protected int getRootQueryId() {
        return rootQueryId;
    }

    @Override
    protected void onDirStatus(int reason, int queryId, Bundle extras) {
        // Reason 2 only collapses the search view. Reason 3 restarts loader 0 with the extras as
        // args, and onCreateLoader reads the query id and parameter from those args.
        if (2 == reason) {
            searchView.collapse();
        } else if (3 == reason) {
            getLoaderManager().restartLoader(0, extras, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppPrefs.setSearchText(DirectoryManager.getInstance().getActiveDirectoryId2(), searchView.getSearchText());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DirCursorLoader loader = new DirCursorLoader(getActivity());
        // args must carry the queryId and queryParam keys. Keeping args in loader.extras lets
        // onLoadFinished read the status and query id of the same request.
        loader.setQuery(args.getInt("com.bravetro.dir.queryId"),
                args.getString("com.bravetro.dir.queryParam"), null);
        loader.extras = args;
        return loader;
    }

    @Override
    public void onLoaderReset(Loader objectLoader) {
        resultAdapter.changeCursor((Cursor) null);
    }

    @Override
    public void onLoadFinished(Loader objectLoader, Object object) {
        Cursor data = (Cursor) object;
        DirCursorLoader loader = (DirCursorLoader) objectLoader;
        Bundle extras = loader.extras;
        // A status of 0 is treated as success; any other value selects an error string through
        // getErrorStringRes.
        int status = extras.getInt("com.bravetro.dir.statusExtra");
        int queryId = extras.getInt("com.bravetro.dir.queryId");

        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);
        // Cancelling any pending enable means the 10-second delay restarts from the latest load.
        handler.removeCallbacks(enableRefreshRunnable);

        if (status == 0) {

            // The "recommended_search" flag marks the rows as recently played, shown as a message
            // above the results.
            if (extras.getBoolean("recommended_search", false)) {
                resultAdapter.setSearchMessage(this.getString(R.string.list_msg_showing_recently_played));
            } else {
                resultAdapter.setSearchMessage(null);
            }
            listMessage.setVisibility(View.GONE);
            setMenuBarEnabled(true);
            resultAdapter.swapCursor(queryId, data);

            // delay search pull to refresh
            handler.postDelayed(enableRefreshRunnable, 10000);
        } else {
            setMenuBarEnabled(false);
            // The warning uses action id 0, which messageListener maps to a forced retry of
            // lastSearchText.
            listMessage.showWarning(0, getString(R.string.action_RETRY),
                    getString(getErrorStringRes(status)));
            listMessage.setVisibility(View.VISIBLE);
        }

        // handle list restored state if any
        if (listSearchState != null) {
            layoutManager.onRestoreInstanceState(listSearchState);
            // Cleared after one use so that later loads keep their own scroll position.
            listSearchState = null;
        }
    }

    @Override
    public void reloadActivePage() {
        // Not forced, so any saved scroll state still applies to the reloaded results.
        performSearch(lastSearchText, false, false);
    }

    @Override
    public void updateStation(long dirItemId, String dirItemFilter) {
        resultAdapter.setSelectedSongKey(dirItemFilter);
    }

    @Override
    public void updateSong(long dirItemId, String artist, String title) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean isBackHandled() {
        boolean handled = false;
        // Back counts as handled whenever the fragment is added; it clears the search text instead
        // of leaving the screen.
        if (isAdded()) {
            searchView.clearSearch();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // Scrolls to the top and expands the app bar; the swipe gesture itself is handled by
        // refreshListener.
        layoutManager.scrollToPosition(0);
        appBar.setExpanded(true, true);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A swipe always forces a new query for the last text.
            performSearch(lastSearchText, true, false);
        }
    };

    /**
     * Handler for station/song user actions, passed to StationAdapter.
     */
    private final StationAdapter.ActionListener adapterListener = new StationAdapter.ActionListener() {
        @Override
        public void onParentSelected(String title, int queryId, String queryParam) {

        }

        @Override
        public void onSongSelected(String artist, String title) {

        }

        @Override
        public void onStationSelected(String name, String location, String filter) {
            DirSearchFragment.this.playSong(name, location, filter);
        }

        @Override
        public void onShare(Bundle stationData, Bundle songData) {
            String name = null, artist = null, title = null;

            if (stationData != null) {
                name = stationData.getString("title");
            }
            if (songData != null) {
                artist = songData.getString("artist");
                title = songData.getString("title");
            }

            DirSearchFragment.this.shareStation(name, title, artist);
        }
    };

    @Override
    public boolean handleRestoredState(Bundle data) {
        // handle restored search param
        String query = queryFromBundle(data);
        if (query != null) {
            searchView.setSearchText(query);
            searchView.clearSearch();
        }
        return true;
    }

    private static String queryFromBundle(Bundle bundle) {
        String query = null;
        if (bundle != null) {
            if (bundle.containsKey("keywords")) {
                query = bundle.getString("keywords");
            } else if (bundle.containsKey("song_artist")) {
                if (101 == DirectoryManager.getInstance().getActiveDirectoryId2()) {
                    // add artist params
                    query = "@artist " + bundle.getString("song_artist");
                    if (bundle.containsKey("song_title")) {
                        // add title param
                        query += " @title " + bundle.getString("song_title");
                    }
                } else {
                    query = bundle.getString("song_artist");
                }
            } else if (bundle.containsKey("song_title")) {
                if (101 == DirectoryManager.getInstance().getActiveDirectoryId2()) {
                    query = "@title " + bundle.getString("song_title");
                } else {
                    query = bundle.getString("song_title");
                }
            }
        }
        return query;
    }

    private final SearchView.OnSearchActionListener searchListener =
            new SearchView.OnSearchActionListener() {
                @Override
                public void onSearch(String searchText) {
                    // Text submitted by the user always forces a new query.
                    performSearch(searchText, true, false);
                }
            };

    private final ListMessage.ActionListener messageListener = new ListMessage.ActionListener() {
        @Override
        public void onAction(int actionId) {
            // Action 0 retries with a forced query, action 1 clears the menu bar and repeats the
            // search without forcing, and action 2 opens the directory picker.
            if (actionId == 0) {
                performSearch(lastSearchText, true, false);
            } else if (1 == actionId) {
                clearMenuBar();

                performSearch(lastSearchText, false, false);
            } else if (2 == actionId) {
                showDirectoryPicker();
            }
        }
    };

    private final View.OnClickListener directoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.directory == id) {
                showDirectoryPicker();
            }
        }
    };

    private Runnable enableRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setEnabled(true);
        }
    };
}
