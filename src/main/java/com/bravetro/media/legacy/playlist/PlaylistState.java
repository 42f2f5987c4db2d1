package com.bravetro.media.legacy.playlist;

import com.bravetro.media.PlaylistItem;

import java.util.ArrayList;

/**
 * The model of current playlist of play requests.
 */
public final class PlaylistState {
    /** An exposed playlist holding urls and media types. */
    public ArrayList<PlaylistItem> items;
    /** An exposed current playing media item index. */
    public int position;

    /**
     * For a playlist load, title holds the fetch url and url holds its mime. Both are null
     * otherwise.
     */
    public String title;
    public String url;
}
