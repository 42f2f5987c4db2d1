/*
 * Base RecyclerView adapter that serves rows from a database cursor, with subclasses drawing each
 * row in bindView. The cursor, the dataValid flag and the cached "_id" column index change
 * together in the constructor and swapCursor, and item count, item ids and binding all read them.
 * The adapter also acts as its own CursorFilter callbacks, so filter results are installed through
 * changeCursor, which closes the replaced cursor. With no FilterQueryProvider set, runQuery
 * returns the current cursor, which publishResults then ignores.
 */
package com.bravetro.xiialive.fragment;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.FilterCallbacks
{
    private boolean dataValid;
    private int idColumn;
    Cursor cursor;
    private CursorFilter filter;
    private FilterQueryProvider queryProvider;

    public abstract void bindView(VH holder, Cursor cursor);

    public CursorRecyclerAdapter(Cursor c)
    {
        final boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        // The cursor must have an "_id" column, because getColumnIndexOrThrow throws otherwise; -1
        // marks the no-cursor state.
        idColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        if (!dataValid)
        {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // A false result means the position is outside the cursor's rows, so the adapter fails
        // loudly instead of binding whatever row the cursor was on.
        if (!cursor.moveToPosition(position))
        {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }

    @Override
    public int getItemCount()
    {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        // Positions the cursor cannot reach, and the no-cursor state, both report id 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position))
        {
            return cursor.getLong(idColumn);
        } else
        {
            return 0;
        }
    }

    @Override
    public final Cursor getCursor()
    {
        return cursor;
    }

    @Override
    public final void changeCursor(Cursor cursor)
    {
        Cursor old = swapCursor(cursor);
        if (old != null)
        {
            old.close();
        }
    }

    /**
     * Unlike changeCursor, this returns the replaced cursor without closing it, so the caller owns
     * it. Passing the cursor already held returns null and sends no change notification.
     */
    public final Cursor swapCursor(Cursor newCursor)
    {
        if (newCursor == cursor)
        {
            return null;
        }
        Cursor oldCursor = cursor;
        // The count is read before the cursor is replaced, so the removal notice covers the rows
        // that were shown; for example, 12 old rows give notifyItemRangeRemoved(0, 12).
        final int oldCount = getItemCount();
        cursor = newCursor;
        if (newCursor != null)
        {
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else
        {
            idColumn = -1;
            dataValid = false;
            notifyItemRangeRemoved(0, oldCount);
        }
        return oldCursor;
    }

    @Override
    public final CharSequence convertToString(Cursor cursor)
    {
        // The filter's string form of a result is the cursor object's toString, not a value read
        // from any column.
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public final Cursor runQuery(CharSequence constraint)
    {
        if (queryProvider != null)
        {
            return queryProvider.runQuery(constraint);
        } else
        {
            return cursor;
        }
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
