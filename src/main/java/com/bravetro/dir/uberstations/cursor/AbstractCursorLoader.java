/*
 * Loader base that owns one Cursor result: subclasses supply loadInBackground, and this class
 * caches the delivered cursor, hands it back on start, reloads when content changed or nothing is
 * cached, and closes each cursor that is cancelled, replaced or dropped on reset.
 */
package com.bravetro.dir.uberstations.cursor;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

public abstract class AbstractCursorLoader extends AsyncTaskLoader {

    /**
     * Content observer bound to this loader; a change notification marks content as changed and
     * forces a reload.
     */
    final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();

    @Override
    public final void onCanceled(Object data) {
        // A result that finishes after cancellation is never delivered, so it is closed here.
        Cursor cursor = (Cursor) data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public final void deliverResult(Object data) {
        replaceCursor((Cursor) data);
    }
    Cursor cursor;

    private void replaceCursor(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one has been delivered, and not when the
        // same cursor is delivered again, as onStartLoading does.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected final void onStartLoading() {
        if (cursor != null) {
            replaceCursor(cursor);
        }
        // Reloads when an observer flagged a change while stopped, or when there is no cached
        // result yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
