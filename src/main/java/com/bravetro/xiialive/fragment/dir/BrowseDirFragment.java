/*
 * Shows a drill-down directory browser as a stack of BrowsePage entries, starting from the root
 * query given to newInstance, with the top entry on screen. Loading a page clears the list and
 * asks the directory service for its query. Status callbacks show a location or loading message,
 * and a completed query restarts loader 0, whose cursor either fills the StationAdapter or is
 * replaced by an error message with a retry action. Choosing a parent row pushes a page, while
 * back or a tap on the header pops one, stopping at the root. The page stack and the top page's
 * scroll position survive instance state saving, and a saved scroll position is applied once when
 * that page's data arrives.
 */
package com.bravetro.xiialive.fragment.dir;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.uberstations.cursor.DirCursorLoader;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.directory.StationAdapter;
import com.bravetro.xiialive.widget.ListHeader;
import com.bravetro.xiialive.widget.ListHeaderDirSelector;
import com.bravetro.xiialive.widget.ListMessage;

import java.util.ArrayList;

public final class BrowseDirFragment extends BaseDirFragment implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * One level of the browse stack: its header title, its query and the list scroll state saved
     * while it was hidden.
     */
    static final class BrowsePage implements Parcelable
    {
        public static final Parcelable.Creator<BrowsePage> CREATOR = new Parcelable.Creator<BrowsePage>()
        {
            @Override
            public BrowsePage createFromParcel(Parcel source)
            {
                BrowsePage page = new BrowsePage(source);

                return page;
            }

            @Override
            public BrowsePage[] newArray(int size)
            {
                return new BrowsePage[size];
            }
        };

        public String title;
        public int queryId;
        public String queryParam;
        public Uri data;
        public Parcelable listState;

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order here must match the read order in the Parcel constructor, or fields are
         * read from the wrong positions.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(title);
            dest.writeInt(queryId);
            dest.writeString(queryParam);
            dest.writeParcelable(data, 0);
            dest.writeParcelable(listState, 0); // LinearLayoutManager.SavedState
        }

        public BrowsePage()
        {
        }

        public BrowsePage(Parcel in)
        {
            title = in.readString();
            queryId = in.readInt();
            queryParam = in.readString();
            data = in.readParcelable(null);
            // The list state is a class nested in LinearLayoutManager, so its class loader is
            // passed to unparcel it.
            listState = in.readParcelable(LinearLayoutManager.class.getClassLoader());
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("title=").append(title);
            builder.append(" queryId=").append(queryId);
            builder.append(" queryParam=").append(queryParam);
            builder.append(" data=").append(data);
            // Logs only whether a scroll state is present, not its contents.
            builder.append(" listState=").append(listState != null);

            return builder.toString();
        }
    }

    private Handler handler;
    private AppBarLayout appBar;
    private ListMessage messageView;
    private ListHeader headerView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private StationAdapter adapter;

    /**
     * Set by newInstance and restored from saved state. It serves as both the root query and the
     * menu settings query id.
     */
    private int rootQueryId;
    /**
     * The page stack. The last element is the active page, and popPage never removes the first, so
     * once it is built it holds at least one page.
     */
    private ArrayList<BrowsePage> pages;

    public static BrowseDirFragment newInstance(int rootQueryId)
    {
        BrowseDirFragment frag = new BrowseDirFragment();
        frag.rootQueryId = rootQueryId;

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_dir_browse, container, false);

        handler = new Handler();

        appBar = view.findViewById(R.id.appbar);

        ListHeaderDirSelector directory = view.findViewById(R.id.directory);
        directory.setOnClickListener(clickListener);

        messageView = view.findViewById(R.id.listMessage);
        messageView.setOnActionListener(messageActionListener);
        messageView.setVisibility(View.GONE);

        headerView = view.findViewById(R.id.listHeader);
        headerView.setOnClickListener(clickListener);
        headerView.setVisibility(View.GONE);

        refreshLayout = view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Pull to refresh starts off and is enabled only by enableRefreshTask after some loads.
        refreshLayout.setEnabled(false);

        recyclerView = view.findViewById(R.id.list);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        adapter = new StationAdapter(getContext(), dirCallbacks);
        adapter.setShowImageArt(AppConfig.getInstance().getBoolean("global_album_art_enabled", true));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Without saved state, the stack starts with a root page that has no title, so no header
        // is shown. Otherwise the stack and root id come from onSaveInstanceState. This runs
        // before onStart, which reads the stack.
        if (savedInstanceState == null)
        {
            BrowsePage page = new BrowsePage();
            page.queryId = rootQueryId;

            pages = new ArrayList<BrowsePage>();
            pages.add(page);
        }
        else
        {
            rootQueryId = savedInstanceState.getInt("root_query_id");
            pages = savedInstanceState.getParcelableArrayList("list_browse_pages_state");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Adapter delivery follows the visibility hint, so it stays off while the fragment is off
        // screen.
        adapter.setDeliveryEnabled(getUserVisibleHint());
        // Every start reloads the active page without forcing a refresh.
        showActivePage(false, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        ArrayList<BrowsePage> backup = pages;
        int count = backup.size();

        if (count > 0)
        {
            // Only the top page's scroll position is captured here. Lower pages already saved
            // theirs when a child page was pushed.
            BrowsePage topPage = backup.get(count - 1);
            topPage.listState = layoutManager.onSaveInstanceState();
        }

        outState.putParcelableArrayList("list_browse_pages_state", backup);
        outState.putInt("root_query_id", rootQueryId);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops the adapter's worker together with the view. A new adapter is created in
        // onCreateView.
        adapter.quitWorker();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (adapter != null)
        {
            adapter.setDeliveryEnabled(isVisibleToUser);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true when a page was popped, so the host treats the back press as handled. At
        // the root it returns false.
        return popPage();
    }

    @Override
    protected int getRootQueryId()
    {
        return rootQueryId;
    }

    @Override
    protected int getQueryId()
    {
        // Returns the root rather than the active page's query, so every page in this fragment
        // shares one menu settings key.
        return rootQueryId;
    }

    @Override
    public void updateStation(long stationId, String uri)
    {
        // Marks the playing station in the list by its URI.
        adapter.setSelectedSongKey(uri);
    }

    @Override
    public void updateSong(long eventTime, String title, String artist)
    {
        StationAdapter adapter = this.adapter;
        // Redraws the list only when the title or artist changes. Null or empty values are stored
        // as "".
        if (!TextUtils.equals(title, adapter.currentTitle) || !TextUtils.equals(artist, adapter.currentArtist))
        {
            adapter.currentArtist = TextUtils.isEmpty(artist) ? "" : artist;
            adapter.currentTitle = TextUtils.isEmpty(title) ? "" : title;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasPendingMenu()
    {
        return false;
    }

    @Override
    protected void onDirStatus(int status, int error, Bundle extras)
    {
        new StringBuilder().append("onDirStatus() -> status=").append(status).append(" error=").append(error);

        // Status 1 shows the location message and status 2 shows the loading message. Status 3
        // restarts loader 0 with the result extras, and the loader reads its query from them.
        // Other statuses change nothing here.
        if (1 == status)
        {
            messageView.setLoadingMessage(getString(R.string.action_ACQUIRING_LOCATION));
            messageView.setVisibility(View.VISIBLE);
        }
        else if (2 == status)
        {
            messageView.setLoadingMessage(getString(R.string.action_LOADING));
            messageView.setVisibility(View.VISIBLE);
        }
        else if (3 == status)
        {
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.restartLoader(0, extras, this);
        }
    }

    @Override
    public void onRefresh()
    {
        // A refresh request scrolls back to the top or reloads, depending on the list position.
        showActivePage(false, true);
    }

    @Override
    public void reloadActivePage()
    {
        showActivePage(false, false);
    }

    /**
     * Returns null when the stack is empty.
     */
    private BrowsePage getActivePage()
    {
        final int count = pages.size();

        BrowsePage activePage = null;
        if (count > 0)
        {
            activePage = pages.get(count - 1);
        }

        return activePage;
    }

    /**
     * restoreState is passed to loadPage, which forwards it as the refresh flag of the directory
     * request.
     */
    private void showActivePage(boolean restoreState, boolean backToTop)
    {
        BrowsePage page = getActivePage();

        new StringBuilder().append("showActivePage() -> ").append(page.toString());

        // With backToTop, a scrolled list only jumps to the top and expands the app bar, with no
        // reload. For example, an offset of 350 scrolls up, while an offset of 0 forces a
        // refreshing reload.
        if (backToTop && !restoreState)
        {
            int pos = recyclerView.computeVerticalScrollOffset();
            if (pos > 0)
            {
                layoutManager.scrollToPosition(0);

                appBar.setExpanded(true, true);
            }
            else
            {
                loadPage(page, true);
            }
        }
        else
        {
            // Reattaches the menu bar before the load disables it.
            refreshMenuBar();
            loadPage(page, restoreState);
        }
    }

    private boolean popPage()
    {
        ArrayList<BrowsePage> pageList = pages;

        int count = pageList.size();
        int min = 1;

        BrowsePage poped = null;
        // The root page is never removed. With 3 pages, index 2 is removed and page 1 reloads.
        // With 1 page, nothing changes and false is returned.
        if (min < count)
        {
            poped = pageList.remove(count - 1);
        }

        boolean handled = false;

        if (poped != null)
        {
            // reload last page
            showActivePage(false, false);

            handled = true;
        }

        return handled;
    }

    private void loadPage(BrowsePage page, boolean restoreState)
    {
        new StringBuilder().append("loadPage(").append(restoreState).append(")");

        // The menu bar stays disabled while loading. onLoadFinished sets its final state.
        setMenuBarEnabled(false);

        messageView.setVisibility(View.GONE);

        // Clears the previous page's rows before the new query runs.
        adapter.changeCursor(null);
        adapter.notifyDataSetChanged();

        if (page != null && page.title != null)
        {
            headerView.setTitle(page.title);
            headerView.setVisibility(View.VISIBLE);
        }
        else
        {
            headerView.setVisibility(View.GONE);
        }

        // The restoreState argument becomes the refresh flag sent to DirService.
        queryDirectory(page.queryId, page.queryParam, restoreState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader's query id and param come from the result extras, and the extras are kept on
        // the loader for onLoadFinished.
        DirCursorLoader loader = new DirCursorLoader(getActivity());
        loader.setQuery(
                args.getInt("com.bravetro.dir.queryId"),
                args.getString("com.bravetro.dir.queryParam"), null);
        loader.extras = args;

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        DirCursorLoader dirLoader = (DirCursorLoader) loader;

        Bundle extras = dirLoader.extras;
        // The status extra is 0 on success. Any other value is turned into an error message.
        final int status = extras.getInt("com.bravetro.dir.statusExtra");
        final int queryId = extras.getInt("com.bravetro.dir.queryId");

        boolean newEnabled = false; // menubar
        BrowsePage page = getActivePage();

        // Each load finishes any refresh animation, disables pull to refresh and cancels a pending
        // enable, so only the latest load can schedule it again.
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);

        handler.removeCallbacks(enableRefreshTask);

        if (status == 0)
        {
            // Reads column 3 of the second row, which needs at least two rows. A value of 1
            // enables the menu bar, and any nonzero value enables pull to refresh after 10
            // seconds. For example, a value of 2 leaves the bar disabled but allows refresh.
            if (cursor.moveToPosition(1))
            {
                int nature = cursor.getInt(3);

                newEnabled = 1 == nature;

                if (nature != 0)
                {
                    // Enable pull to refresh after 10 seconds.
                    handler.postDelayed(enableRefreshTask, 10 * 1000);
                }
            }

            adapter.swapCursor(queryId, cursor);

            messageView.setVisibility(View.GONE);
        }
        else
        {
            int errorStringId = BaseDirFragment.getErrorStringRes(status);

            // The action id 0 given here comes back to messageActionListener, which reloads the
            // active page.
            messageView.showWarning(
                    0,
                    getString(R.string.action_RETRY),
                    getString(errorStringId));
            messageView.setVisibility(View.VISIBLE);
        }

        setMenuBarEnabled(newEnabled);

        // A saved scroll position is applied once, after the rows are in place, and then cleared
        // so later reloads keep the current position.
        if (page.listState != null)
        {
            layoutManager.onRestoreInstanceState(page.listState);
            page.listState = null;
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // A pull forces a refreshing reload of the active page without checking the scroll
            // position.
            loadPage(getActivePage(), true);
        }
    };

    private final ListMessage.ActionListener messageActionListener = new ListMessage.ActionListener()
    {
        @Override
        public void onAction(int resId)
        {
            // Action 0 reloads, action 1 cancels the menu bar before reloading, and action 2 opens
            // the directory picker.
            if (resId == 0)
            {
                showActivePage(false, false);
            }
            else if (1 == resId)
            {
                clearMenuBar();
                showActivePage(false, false);
            }
            else if (resId == 2)
            {
                showDirectoryPicker();
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int id = v.getId();
            if (R.id.directory == id)
            {
                showDirectoryPicker();
            }
            else if (R.id.listHeader == id)
            {
                // Tapping the header of a child page goes back one level, like the back key.
                popPage();
            }
        }
    };

    private final Runnable enableRefreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted on the handler by onLoadFinished after a 10-second delay.
            refreshLayout.setEnabled(true);
        }
    };

    private final StationAdapter.ActionListener dirCallbacks = new StationAdapter.ActionListener()
    {
        // Pushes a child page for a parent row.
        @Override
        public void onParentSelected(String title, int queryId, String queryParam)
        {
            new StringBuilder().append("showNextPage() -> title: ").append(title);
            new StringBuilder().append(", queryId: ").append(queryId);
            new StringBuilder().append(", queryParam: ").append(queryParam);

            // Save current list position
            BrowsePage currentPage = getActivePage();
            if (currentPage != null)
            {
                // Saves the current scroll position so returning to this page restores it.
                currentPage.listState = layoutManager.onSaveInstanceState();
            }

            // Clear current list
            adapter.swapCursor(null);

            // Add new page to stack
            BrowsePage page = new BrowsePage();
            page.title = title;
            page.queryId = queryId;
            page.queryParam = queryParam;

            pages.add(page);

            showActivePage(false, false);
        }

        @Override
        public void onStationSelected(String stationName, String uri,
                String stationSingleton)
        {
            // Starting playback is left to PlaybackFragment.playSong.
            playSong(stationName, uri, stationSingleton);
        }

        @Override
        public void onSongSelected(String artist, String title)
        {
            ActivityMain activity = (ActivityMain) getActivity();
            // Opens a "top_songs" song search for the chosen artist and title.
            activity.searchSongs("top_songs", artist, title);
        }

        @Override
        public void onShare(Bundle extras, Bundle songExtras)
        {
            // Either bundle may be null. The matching values are then passed as null to
            // shareStation.
            String stationName = null;
            if (extras != null)
            {
                stationName = extras.getString("title");
            }

            String artist = null;
            if (songExtras != null)
            {
                artist = songExtras.getString("artist");
            }

            String title = null;
            if (songExtras != null)
            {
                title = songExtras.getString("title");
            }

            shareStation(stationName, title, artist);
        }
    };
}
