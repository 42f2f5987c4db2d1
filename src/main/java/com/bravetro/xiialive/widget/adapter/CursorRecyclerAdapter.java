/*
 * Feeds a RecyclerView from a Cursor. swapCursor installs a new cursor, moves the data-set
 * observer from the old cursor to it, looks up its _id column and notifies the view; changeCursor
 * does the same and also closes the replaced cursor. Item count and ids are read from the cursor
 * only while dataValid is true, and the inner observer flips that flag when the cursor reports a
 * change or an invalidation. onBindViewHolder moves the cursor to the requested row before calling
 * bindViewHolder, so subclasses read the current row directly.
 */
package com.bravetro.xiialive.widget.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * CursorRecyclerAdapter.
 * RecyclerView capable CursorAdapter.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public Cursor cursor = null;
    boolean dataValid = false;
    private int idColumn = -1;
    private DataSetObserver observer = new CursorObserver();

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's _id value, or 0 when there is no valid cursor or the position cannot
        // be reached.
        return dataValid && cursor != null && cursor.moveToPosition(position)
                ? cursor.getLong(idColumn) : 0;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are switched on whatever the argument, matching getItemId's use of the _id
        // column.
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(viewHolder, cursor);
    }

    public abstract void bindViewHolder(VH viewHolder, Cursor cursor);

    public final void changeCursor(Cursor cursor) {
        final Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public final Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor does nothing and returns null, so changeCursor does not
        // close a cursor that is still in use.
        if (newCursor == cursor) {
            return null;
        }
        final Cursor oldCursor = cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if the new cursor has no _id
            // column.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        // The old cursor is returned unclosed, and the caller becomes responsible for it.
        return oldCursor;
    }

    /**
     * Observer that tracks cursor validity and forwards
     * cursor changes to the adapter.
     */
    private final class CursorObserver extends DataSetObserver {

        @Override
        public final void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

}
