package com.bravetro.xiialive.directory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class DirectoryCursorLoader extends android.support.v4.content.AsyncTaskLoader<Cursor>
{
    /**
     * Target uri data is loaded from
     */
    public Uri uri;
    
    /**
     * Extra arguments supplied by the caller 
     */
    public Bundle extras;

    /**
     * Sort order passed to the directory query; always null
     */
    String selection;

    /**
     * Cursor which will be loaded asynchronously
     */
    Cursor cursor;

    /**
     * Observer registered on the loaded cursor so content changes trigger a reload
     */
    final ForceLoadContentObserver observer;

    /**
     * The selection argument is not kept.
     */
    public DirectoryCursorLoader(Context context, Uri uri, String selection, Bundle extras)
    {
    	super(context);
        observer = new ForceLoadContentObserver();

        this.uri = uri;
        this.selection = null;
        this.extras = extras;
    }

    /**
     * Runs on a worker thread, loading in our data.
     */
	@Override
	public final Cursor loadInBackground()
    {
		Cursor c = DirectoryManager.getInstance().queryDirectory(getContext(), uri, selection);
        // getCount is called so the cursor is filled here on the worker thread, not on first use
        // on the UI thread.
        if (null != c)
        {
            // finished loading, then we fetch the content
            @SuppressWarnings("unused")
            int count = c.getCount();

            // register an observer so we can be notified of content changes
            c.registerContentObserver(observer);
        }

        return c;
    }

    /**
     * Called on the UI thread with the returned cursor.
     */
	@Override
	public final void deliverResult(Cursor _data)
    {
		replaceCursor((Cursor)_data);
    }

    /**
     * Releases resources associated with result.
     */
	@Override
	public final void onCanceled(Cursor _data)
    {
		// Null and already closed cursors are skipped, so releasing the same result twice does no
		// harm.
		Cursor data = (Cursor)_data;
        if (null != data)
        {
            if (!data.isClosed())
            {
                data.close();
            }
        }
    }

    /**
     * Starts an asynchronous load of the data. If a previous load has been completed
     * it is delivered immediately. A new load is started if the content changed or
     * nothing has been loaded yet.
     */
	@Override
	protected final void onStartLoading()
    {
        if (null != cursor)
        {
            replaceCursor(cursor);
        }

        if (takeContentChanged() || null == cursor)
        {
            forceLoad();
        }
    }

    /**
     * Stops loading.
     */
	@Override
	protected final void onStopLoading()
    {
        cancelLoad();
    }

    /**
     * Resets the loader: cancels any pending load and closes the current cursor.
     */
	@Override
	protected final void onReset()
    {
        super.onReset();
        cancelLoad();

        // The field is cleared after closing, so the next start begins a fresh load instead of
        // delivering a closed cursor.
        if (null != cursor)
        {
            if (!cursor.isClosed()) cursor.close();
        }
        cursor = null;
    }

    /**
     * Replaces and closes down any existing cursor with the new one
     * @param newCursor the new cursor to install
     */
    private void replaceCursor(Cursor newCursor)
    {
        // The new cursor is closed because nothing will keep it.
        if (isReset())
        {
        	// The loader has been abandoned
            if (null != newCursor)
            {
                newCursor.close();
            }
        }
        else
        {
            // The old cursor is closed only after the new one is stored and delivered. The
            // identity check stops a cursor that is delivered again, as from the start path above,
            // from being closed.
            Cursor oldCursor = cursor;
            cursor = newCursor;

            if (isStarted())
            {
                super.deliverResult(newCursor);
            }

            if (null != oldCursor && oldCursor != newCursor && !oldCursor.isClosed())
            {
                oldCursor.close();
            }
        }
    }

}
