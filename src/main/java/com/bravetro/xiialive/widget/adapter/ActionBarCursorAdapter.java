/*
 * Binds cursor rows to ListItemView rows and tracks which row has its action bar expanded. newView
 * builds each row and registers the adapter as the row's toggle listener. bindView stamps the row
 * with its cursor position and column-0 id before handing it to the subclass's bindItemView.
 * Because row views are recycled, the expanded row is stored as an id in expandedItemId and
 * reapplied on every bind, while expandedItem keeps the live view that must be collapsed when
 * another row expands. Checked-change events from row buttons are passed on to actionBarListener.
 */
package com.bravetro.xiialive.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bravetro.xiialive.callbacks.ToggleListener;
import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.ListItemView;

/**
 * Base CursorAdapter class for ActionBar list.
 * Keeps track of the list item whose action bar is expanded.
 */
public abstract class ActionBarCursorAdapter
        extends CursorAdapter
        implements ToggleListener {

    public ListItemView expandedItem;
    public ToggleListener actionBarListener;
    private boolean expandButtonDisabled = false;
    public long expandedItemId = -1;

    public ActionBarCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        ListItemView listItemView = (ListItemView) itemView;
        final int position = cursor.getPosition();
        // Column 0 is taken as the row id; this is the value expandedItemId is compared against.
        final long id = cursor.getLong(0);
        listItemView.itemId = id;
        listItemView.position = position;

        bindItemView(listItemView, cursor);

        // A recycled view may still show another row's expanded bar, so the state is set from the
        // stored id on every bind.
        listItemView.setActionBarExpanded(expandedItemId == id);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ListItemView view = new ListItemView(context);
        view.setExpandButtonDisabled(expandButtonDisabled);
        view.setOnListActionBarListener(this);
        setupItemView(view);

        return view;
    }

    public abstract void setupItemView(ListItemView parent);

    public abstract void bindItemView(ListItemView listItemView, Cursor cursor);

    @Override
    public void onChannelChanged(
            ListItemView listItemView,
            int missingChannel,
            boolean checked,
            boolean save) {
        // a single tap expand only, should also collapse previous extended item.
        if (checked) {
            // Collapses the previously expanded row's live view so only the newly checked row
            // shows its bar.
            if (expandedItem != null && expandedItem != listItemView) {
                expandedItem.setActionBarExpanded(false);
            }
            expandedItem = listItemView;
        }
        if (save) {
            // Only saved changes update the stored id. For example, checking row id 7 with save
            // stores 7, unchecking it with save stores -1, and unsaved toggles leave the id
            // unchanged.
            expandedItemId = checked ? listItemView.itemId : -1;
        }
    }

    @Override
    public boolean onCheckedChanged(
            CCompoundButton buttonView,
            boolean isChecked,
            int which) {
        if (actionBarListener != null) {
            return actionBarListener.onCheckedChanged(buttonView, isChecked, which);
        }
        return false;
    }

}
