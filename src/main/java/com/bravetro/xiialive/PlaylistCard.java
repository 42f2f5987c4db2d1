/*
 * Holds a playlist's entries and the index being played, and builds an adapter that shows them as
 * single-choice rows. Callers change items or currentPosition directly and then have to tell the
 * adapter to refresh. The adapter reads these fields only when the list asks for rows.
 */
package com.bravetro.xiialive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.android.DroidLiveLite.R;
import com.bravetro.media.PlaylistItem;

import java.util.ArrayList;

/**
 * The player card that lists the playlist of the stream (PlayerFragment2); the entry that plays
 * (currentPosition) is checked.
 */
public final class PlaylistCard {
    public ListView listView;
    public final ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
    public int currentPosition;
    public AdapterView.OnItemClickListener itemClickListener;
    public final BaseAdapter adapter;

    public PlaylistCard(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The anonymous adapter reads items and currentPosition on each call instead of keeping
        // copies, so a refresh picks up their current values.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position serves as the id, so an entry's id changes when items are
                // reordered or removed.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.select_dialog_singlechoice, parent, false));
                final PlaylistItem item = items.get(position);
                // Falls back to the url when the title is null or empty; for example, an entry
                // with title "" shows its url.
                view.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
                view.setChecked(position == currentPosition);
                return view;
            }
        };
    }
}
