/*
 * Runs text-constraint queries against a cursor source and hands the resulting cursor back to that
 * source. performFiltering asks the callbacks for a cursor and wraps it with its row count.
 * publishResults then installs it through changeCursor unless it is null or already current. All
 * cursor access goes through the FilterCallbacks object passed to the constructor.
 */
package com.bravetro.xiialive.fragment;

import android.database.Cursor;
import android.widget.Filter;

final class CursorFilter extends Filter
        {
            interface FilterCallbacks
            {
                CharSequence convertToString(Cursor cursor);

                Cursor runQuery(CharSequence constraint);

                Cursor getCursor();

                void changeCursor(Cursor cursor);
            }

            FilterCallbacks callbacks;

            CursorFilter(FilterCallbacks callbacks)
            {
                this.callbacks = callbacks;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                return this.callbacks.convertToString((Cursor) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                Cursor cursor = this.callbacks.runQuery(constraint);

                FilterResults results = new FilterResults();
                if (cursor != null)
                {
                    results.count = cursor.getCount();
                    results.values = cursor;
                }
                else
                {
                    // A null cursor from runQuery gives an empty result, which publishResults
                    // ignores, so the current cursor stays in place.
                    results.count = 0;
                    results.values = null;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                Cursor oldCursor = this.callbacks.getCursor();

                // Only a new, non-null cursor reaches changeCursor, so a query that returns the
                // cursor already shown causes no swap.
                if (results.values != null && results.values != oldCursor)
                {
                    this.callbacks.changeCursor((Cursor) results.values);
                }
            }
        }
