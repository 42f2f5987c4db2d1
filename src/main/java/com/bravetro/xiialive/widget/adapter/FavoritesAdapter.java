package com.bravetro.xiialive.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;

/**
 * Favorite station groups (StationCursorLoader grouped: _id, genre, station count): the first
 * row stands for all favorites, the others for one genre each, with their station count.
 */
public final class FavoritesAdapter extends CursorAdapter {

    public FavoritesAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String genre = cursor.getString(1);
        ((TextView) view.findViewById(android.R.id.text1)).setText(0 == cursor.getPosition()
                ? context.getString(R.string.list_category_all)
                : (genre == null || genre.length() == 0) ? context.getString(R.string.edit_hint_unknown) : genre);
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.valueOf(cursor.getInt(2)));
    }
}
