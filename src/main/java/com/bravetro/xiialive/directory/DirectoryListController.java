/*
 * Wraps a StationsAdapter in the load-more list adapter. It gives callers one place to change that
 * adapter's filter key, expanded row, cursor and action-bar listener, and it does so by writing
 * the adapter's fields directly.
 */
package com.bravetro.xiialive.directory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bravetro.xiialive.callbacks.ToggleListener;
import com.bravetro.xiialive.widget.adapter.LoadMoreAdapter;

public final class DirectoryListController extends LoadMoreAdapter
{
    /**
     * Adapter holding the fetched stations.
     */
    private StationsAdapter adapter;

    public DirectoryListController(Context context, StationsAdapter adapter)
    {
        super(context, adapter);
        this.adapter = adapter;
    }

    public final void stopThread()
    {
        // Quitting the looper stops the adapter's background handler; work posted to it afterwards
        // does not run.
        this.adapter.workHandler.getLooper().quit();
    }

    public final StationItem getItem2(int position)
    {
        return adapter.readEntry(position);
    }

    public final void setFilter(String newFilter)
    {

        // TextUtils.equals treats two nulls as equal, so re-applying the same key, null included,
        // causes no redraw.
        if (!TextUtils.equals(adapter.activeKey, newFilter))
        {
            adapter.activeKey = newFilter;
            adapter.notifyDataSetChanged();
        }
    }

    public final void clearSelection()
    {
        // -1 marks that no row is expanded. The expanded view, if there is one, is collapsed
        // before the reference is dropped.
        adapter.expandedItemId = -1;
        if (null != adapter.expandedItem)
        {
            adapter.expandedItem.setActionBarExpanded(false);
            adapter.expandedItem = null;
        }
    }

    public final Cursor transformCursor(Uri uri, Cursor cursor)
    {
        // The uri is not used; the result is whatever the adapter's swapCursor returns for the
        // cursor it replaced.
        return adapter.swapCursor(cursor);
    }

    public final void setListener(ToggleListener listener)
    {
        adapter.actionBarListener = listener;
    }


}
