package com.bravetro.xiialive.source;

import android.content.Context;

import com.bravetro.xiialive.util.TextFormat;

/**
 * A list of stations that a page hands to the scanner (ActivityScan, ScanService): open it, walk the
 * rows with the move methods, read the current row, close it. Each page's source fills the getters
 * it has; the scanner reads name, url, image, now playing and description, which fall back on them.
 */
public abstract class AbstractCursorSource
{
    public abstract boolean open(Context context);

    public abstract void close();

    public abstract boolean moveFirst();

    public abstract boolean moveLast();

    public abstract boolean movePrevious();

    public abstract boolean moveNext();

    /**
     * Nothing is cached beside the cursor, so there is nothing to refresh; requery re-reads the
     * current row by stepping off it and back.
     */
    public boolean refresh()
    {
        return false;
    }

    public boolean requery()
    {
        return movePrevious() ? moveNext() : moveFirst();
    }

    public String getName()
    {
        return getTitle() != null ? getTitle() : getStationName();
    }

    public String getUrl()
    {
        return getStreamUrl() != null ? getStreamUrl() : getStationUrl();
    }

    public String getImageUrl()
    {
        return null;
    }

    public String getNowPlaying()
    {
        return TextFormat.joinNonEmpty(new String[] { getSongArtist(), getSongTitle() });
    }

    public String getDescription()
    {
        return getSubtitle() != null ? getSubtitle() : getDetail();
    }

    public String getTitle() { return null; }

    public String getSubtitle() { return null; }

    public String getDetail() { return null; }

    public String getGenre() { return null; }

    public String getId() { return null; }

    public String getMimeType() { return null; }

    public String getStreamUrl() { return null; }

    public String getStationName() { return null; }

    public String getStationUrl() { return null; }

    public String getSongTitle() { return null; }

    public String getSongArtist() { return null; }
}
