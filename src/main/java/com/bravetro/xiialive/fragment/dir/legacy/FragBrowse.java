/*
 * Browses a directory tree as a stack of BrowsePage entries, where the last entry is the page on
 * screen. Showing a page empties both adapters and calls loadStations2 with that page's query id
 * and parameter. Results arrive in onStationsLoaded. Type 1 cursors feed DirectoryAdapter, a list
 * whose rows open child pages, and type 2 cursors feed DirectoryListController, whose rows are
 * played. Every callback compares its query id with the top page's and ignores replies for any
 * other page. Tapping a type 1 row pushes a page, while back or the header title pops one. The
 * whole stack is saved and restored as a parcelable list.
 */
package com.bravetro.xiialive.fragment.dir.legacy;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryAdapter;
import com.bravetro.xiialive.directory.DirectoryListController;
import com.bravetro.xiialive.directory.StationItem;
import com.bravetro.xiialive.directory.StationsAdapter;
import com.bravetro.xiialive.widget.ListMessage;
import com.bravetro.xiialive.widget.SmartListLayout;
import com.bravetro.xiialive.widget.adapter.LoadMoreAdapter;

import java.util.ArrayList;

final public class FragBrowse extends AbstractDirFragment
implements LoadMoreAdapter.LoadMoreListener {
    private Handler handler = new Handler();
    private SmartListLayout listLayout;
    private DirectoryListController browseAdapter;
    private DirectoryAdapter cursorAdapter;
    /**
     * The last element is the active page. goBack never removes the final remaining entry, so the
     * root page stays at index 0.
     */
    private ArrayList<BrowsePage> pages;
    /**
     * Tracked so that onStationsLoaded calls setAdapter only when the list type changes. Pushing a
     * page resets the mode to 0, which forces a reattach.
     */
    private int listMode = 0; // 0: none, 1: cursor adapter, 2: station adapter

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        SmartListLayout view = new SmartListLayout(activity);
        listLayout = view;

        cursorAdapter = new DirectoryAdapter(activity, null);
        DirectoryListController adapter = new DirectoryListController(activity, new StationsAdapter(activity, null));
        // Setting the listener lets the controller call onLoadMore here when more stations are
        // needed.
        adapter.loadMoreListener = this;
        adapter.setListener(this);
        browseAdapter = adapter;

        getUserVisibleHint();

        view.setListType(3);
        view.setOnHeaderClickListener(headerClickListener);
        view.setOnActionListener(actionListener);
        view.setOnItemClickListener(itemClickListener);

        view.setAdapter(adapter);

        if (savedInstanceState != null) {
            // Restored pages still carry their saved list states. Without saved state, a single
            // untitled root page is built from parentQueryId, so its header is hidden.
            pages = savedInstanceState.getParcelableArrayList("list_browse_pages_state");
        } else {
            BrowsePage rootPage = new BrowsePage();
            rootPage.queryId = parentQueryId;
            pages = new ArrayList<>();
            pages.add(rootPage);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first load once the activity exists, without clearing the selection or
        // scrolling.
        showActivePage(false, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final ArrayList<BrowsePage> browsePages = pages;
        final int count = browsePages.size();
        // Only the top page needs its scroll state captured here. Lower pages stored theirs in
        // itemClickListener when the next page was pushed.
        if (count > 0) {
            BrowsePage page = browsePages.get(count - 1);
            page.listState = listLayout.saveListState();
        }

        outState.putParcelableArrayList("list_browse_pages_state", browsePages);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (browseAdapter != null) {
            browseAdapter.stopThread();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean onBackPressed() {
        return goBack();
    }

    @Override
    public void reload() {
        showActivePage(false, false);
    }

    @Override
    public void updateStation(long stationId, String staionFilter) {
        browseAdapter.setFilter(staionFilter);
    }

    @Override
    public void updateSong(long stationId, String songArtist, String songTitle) {

    }

    @Override
    public boolean hasPendingMenu() {
        return false;
    }

    @Override
    public void onRefresh() {
        // A refresh scrolls to the top if the list is scrolled, and reloads only when it is
        // already at the top.
        showActivePage(false, true);
    }

    @Override
    public StationItem getStationAt(int position) {
        return browseAdapter.getItem2(position);
    }

    /**
     * Returns the top of the stack, or null when the stack is empty.
     */
    private BrowsePage currentPage() {
        BrowsePage page = null;
        final int count = pages.size();
        if (count > 0) {
            page = pages.get(count - 1);
        }
        return page;
    }

    private void showActivePage(boolean clear, boolean scrollToTop) {
        final BrowsePage page = currentPage();

        final SmartListLayout view = listLayout;

        // trace message, not logged
        new StringBuilder("showActivePage() -> ").append(page.toString());

        // With scrollToTop set, a scrolled list is only moved to position 0 and nothing is
        // reloaded. A list already at the top is reloaded with clear=true, which also drops the
        // selection.
        if (scrollToTop && !clear && view != null) {
            if (view.getFirstVisiblePosition() > 0) {
                // scroll to top
                view.cancelTouch();
                view.setSelection(0);
            } else {
                // we are already at the top, reload the list
                loadPage(page, true);
            }
        } else {
            refreshMenuBar();
            loadPage(page, clear);
        }
    }

    /**
     * Pops only when more than one page exists and then shows the new top page. Returning false
     * lets the back press go on to the host when only the root is left.
     */
    private boolean goBack() {
        boolean back = false;

        BrowsePage removed = null;
        ArrayList<BrowsePage> pageList = pages;
        final int pageCount = pageList.size();
        if (1 < pageCount) {
            removed = pageList.remove(pageCount - 1);
        }
        if (removed != null) {
            back = true;
            showActivePage(false, false);
        }

        return back;
    }

    /**
     * Both adapters are emptied and the loading message is set before the request, so rows from
     * the previous page never show under the new header. clear additionally drops the active
     * selection.
     */
    private void loadPage(BrowsePage page, boolean clear) {
        DirectoryListController adapter = browseAdapter;

        // trace message, not logged
        new StringBuilder("loadPage(").append(clear).append(")");

        if (clear) {
            // clear active selection if any
            adapter.clearSelection();
        }

        listLayout.setLoadingMessage(getString(R.string.action_LOADING));

        adapter.reset();
        cursorAdapter.swapCursor(null);
        adapter.transformCursor(null, null);
        cursorAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        if (page != null && page.title != null) {
            listLayout.showHeaderTitle(page.title);
        } else {
            listLayout.hideHeader();
        }

        loadStations2(page.queryId, page.queryParam, clear);
    }

    /**
     * The load is posted to the handler rather than run inside the adapter callback. The isAdded
     * check covers a fragment that was detached before the post ran.
     */
    @Override
    public void onLoadMore(final int queryId) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    Log.w("FragBrowse", "Frag is no longer visible!");
                    return;
                }
                loadMoreStations2(queryId);
            }
        };
        handler.post(action);
    }

    @Override
    public void showLoadingMessage(int messageId) {
        listLayout.setLoadingMessage(getString(messageId));
    }

    /**
     * Results for any query other than the top page's are only logged. State 2 resets the station
     * controller. State 3 with no rows starts loading more. State 3 with rows shows a loading
     * indicator, on the whole list for type 1 or inside the station list for type 2.
     */
    @Override
    public void onLoadComplete2(int queryId, ListState status) {
        final BrowsePage page = currentPage();

        Log.v("FragBrowse", "onLoadComplete()");

        if (page.queryId == queryId) {
            if (2 == status.state) {
                if (1 == status.type) {
                    // nothing to do for cursor lists
                } else if (2 == status.type) {
                    browseAdapter.reset();
                }
            } else if (3 == status.state) {
                if (!status.hasData) {
                    // Start request if there are no items
                    loadMoreStations2(queryId);
                } else {
                    // There are items, show the progress.
                    if (1 == status.type) {
                        listLayout.setLoadingMessage(getString(R.string.action_LOADING));
                    } else if (2 == status.type) {
                        browseAdapter.showLoading();
                    }
                }
            } else {
                Log.w("FragBrowse", "onLoadComplete() -> State weird! " + status.toString());
            }
        } else {
            Log.w("FragBrowse", "onLoadComplete() -> We don't own the request!?");
        }
    }

    @Override
    public void onLoadError2(int queryId, ListState state) {
        final BrowsePage page = currentPage();

        Log.v("FragBrowse", "onLoadError()");

        // Check if this state belongs to active page
        if (page.queryId == queryId) {
            // With no rows yet, the whole list is replaced by a message carrying the state's
            // action type. With rows present, only station lists show an inline message, so the
            // loaded rows stay visible.
            if (!state.hasData) {
                if (2 == state.type) {
                    browseAdapter.reset();
                }
                // Show error message with required actions.
                listLayout.showMessage(state.actionType,
                        getString(state.actionLabelRes),
                        getString(state.messageRes));
            } else {
                if (2 == state.type) {
                    browseAdapter.showMessage(
                            getString(state.actionLabelRes),
                            getString(state.messageRes));
                }
            }
        } else {
            Log.w("FragBrowse", "onLoadError() -> We don't own the request!?");
        }
    }

    @Override
    public void onStationsLoaded(int queryId, int type, Uri directoryUri, Cursor cursor, boolean defaultStations) {
        final SmartListLayout view = listLayout;
        final BrowsePage page = currentPage();

        // Default-station results only update the filter state and empty the matching adapter.
        // They return before the page check, so they never fill the list.
        if (defaultStations) {
            if (1 == type) {
                updateFilterState(false);
                cursorAdapter.swapCursor(null);
            } else if (2 == type) {
                if (cursor != null && cursor.getCount() > 0) {
                    updateFilterState(true);
                } else {
                    updateFilterState(false);
                }
                browseAdapter.transformCursor(null, null);
            }
            return;
        }

        // Check if this state belongs to active page
        if (page.queryId == queryId) {
            if (1 == type) {
                updateFilterState(false);
                if (page.title == null) {
                    view.hideHeader();
                } else {
                    view.showHeaderTitle(page.title);
                }

                cursorAdapter.swapCursor(cursor);
                // The adapter is swapped only on a mode change, so repeated type 1 loads keep the
                // same list adapter.
                if (1 != listMode) {
                    listMode = 1;
                    view.setAdapter(cursorAdapter);
                }
            } else if (2 == type) {
                if (cursor != null && cursor.getCount() > 0) {
                    updateFilterState(true);
                } else {
                    updateFilterState(false);
                }

                if (page.title == null) {
                    view.hideHeader();
                } else {
                    view.showHeaderTitle(page.title);
                }

                // Provide cursor for adapter
                final DirectoryListController adapter = browseAdapter;
                // The controller records the page's query id as its load position before
                // transforming the cursor.
                adapter.loadPosition = page.queryId;
                adapter.transformCursor(directoryUri, cursor);

                if (2 != listMode) {
                    listMode = 2;
                    view.setAdapter(adapter);
                }
            }

            // restore list state if any
            if (view != null && page.listState != null) {
                view.restoreListState(page.listState);
                page.listState = null;
            }
        } else {
            Log.w("FragBrowse", "onUpdateCursor() -> We don't own the request!?");
        }
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The directory selector opens the main menu; tapping the header title pops one page.
            if (R.id.list_header_dir_selector == id) {
                showMainMenu();
            } else if (R.id.list_header_title == id) {
                goBack();
            }
        }
    };

    private ListMessage.ActionListener actionListener = new ListMessage.ActionListener() {
        @Override
        public void onAction(int actionId) {
            // Action 0 retries the page, action 1 resets filters first, and action 2 opens the
            // main menu.
            if (actionId == 0) {
                showActivePage(false, false);
            } else if (1 == actionId) {
                resetFilters();
                showActivePage(false, false);
            } else if (2 == actionId) {
                showMainMenu();
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object itemObj = parent.getItemAtPosition(position);
            if (itemObj != null) {
                // The cursor comes back positioned at the tapped row. In mode 1, columns 1, 2 and
                // 3 become the new page's title, query id and parameter. In mode 2, columns 3, 1
                // and 2 are passed to playSong in that order.
                Cursor item = (Cursor) itemObj;
                if (item != null && item.getCount() > 0) {
                    // Add page to backstack
                    if (1 == listMode) {
                        String title = item.getString(1);
                        int queryId = item.getInt(2);
                        String queryParam = item.getString(3);

                        // trace message, not logged
                        new StringBuilder("showNextPage() -> title: ").append(title)
                                .append(", queryId: ").append(queryId)
                                .append(", queryParam: ").append(queryParam);

                        // save current page list state
                        BrowsePage page = currentPage();
                        if (page != null) {
                            // The current scroll state is stored on the page being left, so it can
                            // be restored when goBack returns to it.
                            page.listState = listLayout.saveListState();
                        }

                        listLayout.setLoadingMessage(getString(R.string.action_LOADING));
                        listMode = 0;
                        // Detaching the adapter and zeroing the mode makes onStationsLoaded attach
                        // a fresh adapter for the new page.
                        listLayout.setAdapter(null);

                        BrowsePage newPage = new BrowsePage();
                        newPage.title = title;
                        newPage.queryId = queryId;
                        newPage.queryParam = queryParam;
                        pages.add(newPage);
                        showActivePage(false, false);
                    } else if (2 == listMode) {
                        // play station
                        playSong(item.getString(3),
                                item.getString(1),
                                item.getString(2));
                    }
                }
            }
        }
    };

    /**
     * One level of the browse stack: its header title, the query that fills it, and the list state
     * to restore when it is shown again.
     */
    static final class BrowsePage implements Parcelable {
        public String title;
        public int queryId;
        public String queryParam;
        public Uri uri;
        public Parcelable listState;

        public BrowsePage() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the read order in BrowsePage(Parcel): title, queryId,
            // queryParam, uri, listState. Any mismatch corrupts restored stacks.
            dest.writeString(title);
            dest.writeInt(queryId);
            dest.writeString(queryParam);
            dest.writeParcelable(uri, 0);
            dest.writeParcelable(listState, 0);
        }

        public BrowsePage(Parcel src) {
            title = src.readString();
            queryId = src.readInt();
            queryParam = src.readString();
            uri = src.readParcelable(null);
            listState = src.readParcelable(null);
        }

        public static final Creator<BrowsePage> CREATOR = new Creator<BrowsePage>() {
            @Override
            public BrowsePage createFromParcel(Parcel source) {
                return new BrowsePage(source);
            }

            @Override
            public BrowsePage[] newArray(int size) {
                return new BrowsePage[size];
            }
        };

        @Override
        public String toString() {
            // Reports only whether a list state exists, not its contents.
            return "title="+title+" queryId="+queryId+" queryParam="+queryParam
                + " data="+uri+" listState="+(listState != null);
        }
    }
}
