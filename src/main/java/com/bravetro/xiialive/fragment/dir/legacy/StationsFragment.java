/*
 * Shows a directory's stations in a SmartListLayout whose adapter is a DirectoryListController
 * wrapping a StationsAdapter. Loading starts in onActivityCreated through refresh, which empties
 * the controller and calls loadStations2 with parentQueryId. Results come back through
 * onStationsLoaded, onLoadComplete2 and onLoadError2, which either fill the controller or show
 * messages in the layout. Load-more requests from the controller are posted to a Handler and
 * dropped if the fragment is no longer added. A scroll state saved under "list_state" is restored
 * once, after the first load that does not keep the list.
 */
package com.bravetro.xiialive.fragment.dir.legacy;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryListController;
import com.bravetro.xiialive.directory.StationItem;
import com.bravetro.xiialive.directory.StationsAdapter;
import com.bravetro.xiialive.widget.ListMessage;
import com.bravetro.xiialive.widget.SmartListLayout;
import com.bravetro.xiialive.widget.adapter.LoadMoreAdapter;

public final class StationsFragment extends AbstractDirFragment implements
        LoadMoreAdapter.LoadMoreListener
{
    private SmartListLayout listLayout;
    private DirectoryListController adapter;
    /**
     * Scroll state read from the saved bundle; it is kept until the first onStationsLoaded with
     * keepList false, then cleared so it is applied only once.
     */
    private Parcelable listState;
    /**
     * Bound to the Looper of the thread that constructs the fragment; onLoadMore posts through it
     * so the page load runs later on that thread.
     */
    private Handler handler = new Handler();

    private View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.list_header_dir_selector:
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    };

    private ListMessage.ActionListener actionListener = new ListMessage.ActionListener() {

        @Override
        public void onAction(int action)
        {
            // Action codes: 0 retries the load, 1 resets filters before reloading, 2 opens the
            // main menu; any other value is ignored.
            if (action == 0) {
                loadMoreStations3(false);
            } else if (1 == action) {
                resetFilters();
                loadMoreStations3(false);
            } else if (2 == action) {
                showMainMenu();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
        {
            Object obj = adapterView.getItemAtPosition(position);
            if (null != obj) {
                Cursor cursor = (Cursor) obj;
                // An empty cursor has no row to read, so the click is ignored.
                if (null == cursor || cursor.getCount() <= 0) {
                    return;
                }
                // Columns are read by index, so 3, 1 and 2 must keep matching the layout of the
                // cursor given to transformCursor.
                playSong(cursor.getString(3), cursor.getString(1), cursor.getString(2));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        FragmentActivity context = getActivity();
        listLayout = new SmartListLayout(context);
        StationsAdapter listAdapter = new StationsAdapter(context, null);
        DirectoryListController controller = new DirectoryListController(context, listAdapter);
        controller.loadMoreListener = this;
        // The controller gets the same parentQueryId that loadMoreStations3 later passes to
        // loadStations2 as the mode.
        controller.loadPosition = parentQueryId;
        controller.setListener(this);
        adapter = controller;

        getUserVisibleHint();

        listLayout.setListType(1);
        listLayout.setOnHeaderClickListener(headerClickListener);
        listLayout.setOnActionListener(actionListener);
        listLayout.setOnItemClickListener(itemClickListener);
        listLayout.setAdapter(controller);

        // The state is only stored here; it is applied in onStationsLoaded once the list has rows
        // to scroll.
        if (null != savedInstanceState) {
            listState = savedInstanceState.getParcelable("list_state");
        }

        return listLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first load is not a user action, so refresh clears the selection and reloads.
        refresh(false, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Parcelable state = listLayout.saveListState();
        outState.putParcelable("list_state", state);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // adapter is null if onCreateView never ran, so stopThread is only called once a
        // controller exists.
        if (null != adapter) {
            adapter.stopThread();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void reload()
    {
        loadMoreStations3(false);
    }
    
    @Override
    public void updateStation(long id, String stationName) {
        // The id is ignored; only the station name is used, as the controller's filter.
        adapter.setFilter(stationName);
    }

    @Override
    public void updateSong(long id, String station, String song)
    {
        // currently we don't support to auto-update the station list.
    }

    public boolean canLoadMore()
    {
        return false;
    }

    @Override
    public void onRefresh()
    {
        refresh(false, true);
    }

    private void refresh(boolean forceReload, boolean userAction)
    {
        SmartListLayout listLayout = this.listLayout;
        // A user refresh while scrolled down only jumps to the top: with first visible position 5
        // it selects row 0 and loads nothing, and only a refresh at position 0 reloads with
        // userAction true.
        if (userAction) {
            final int first = listLayout.getFirstVisiblePosition();
            if (first > 0) {
                listLayout.cancelTouch();
                listLayout.setSelection(0);
            } else {
                loadMoreStations3(true);
            }
        } else {
            adapter.clearSelection();
            loadMoreStations3(false);
        }
    }

    @Override
    public StationItem getStationAt(int position)
    {
        return adapter.getItem2(position);
    }

    private void loadMoreStations3(boolean userAction)
    {
        DirectoryListController adapter = this.adapter;

        new StringBuilder("loadMoreStations(").append(userAction)
                .append(")");
        if (userAction) {
            adapter.clearSelection();
        }
        listLayout.setLoadingMessage(getString(R.string.action_LOADING));

        // The controller is emptied and notified before the new load, so the old rows disappear
        // while the loading message is shown.
        adapter.reset();
        adapter.transformCursor(null, null);
        adapter.notifyDataSetChanged();

        int mode = parentQueryId;
        // The filter is passed as null on every call.
        String filter = null;

        loadStations2(mode, filter, userAction);
    }

    @Override
    public void onLoadMore(final int position)
    {
        final Runnable pending = new Runnable() {

            @Override
            public void run()
            {
                // The fragment may be detached between post and run, so the load is skipped and
                // logged when it is no longer added.
                if (!isAdded()) {
                    Log.w("FragStations", "Frag is no longer visible!");
                } else {
                    listLayout.clearFocus();
                    loadMoreStations2(position);
                }
            }
        };
        handler.post(pending);
    }

    @Override
    public void showLoadingMessage(int msgId)
    {
        final String str = getString(msgId);
        listLayout.setLoadingMessage(str);
    }

    @Override
    public void onLoadComplete2(int position, ListState result)
    {
        // State 2 empties the controller; state 3 shows the controller's loading row if rows
        // already exist, otherwise it loads the next page at the same position; any other state is
        // only logged.
        if (2 == result.state) {
            adapter.reset();
        } else if (3 == result.state) {
            if (result.hasData) {
                adapter.showLoading();
            } else {
                loadMoreStations2(position);
            }
        } else {
            Log.w("FragStations", "onLoadComplete() -> State weird! " + result.toString());
        }
    }

    @Override
    public void onLoadError2(int position, ListState result)
    {
        // With rows present the error appears inside the list so those rows stay; without them the
        // list is emptied and a full message is shown, whose action comes back through
        // actionListener.
        if (result.hasData) {
            adapter.showMessage(getString(result.actionLabelRes),
                    getString(result.messageRes));
        } else {
            adapter.reset();
            listLayout.showMessage(result.actionType,
                    getString(result.actionLabelRes),
                    getString(result.messageRes));
        }
    }

    @Override
    public void onStationsLoaded(int position, int totalCount, Uri uri, Cursor cursor,
            boolean keepList)
    {
        // The filter state is true only when the cursor has at least one row.
        if (null == cursor || cursor.getCount() <= 0) {
            updateFilterState(false);
        } else {
            updateFilterState(true);
        }

        adapter.transformCursor(uri, cursor);

        // keepList false means the list was replaced, so the saved scroll state is restored now
        // and then dropped.
        if (!keepList) {
            if (null != listState) {
                listLayout.restoreListState(listState);
                listState = null;
            }
        }
    }
}
