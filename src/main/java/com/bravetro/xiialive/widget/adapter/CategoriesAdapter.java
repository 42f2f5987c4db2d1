package com.bravetro.xiialive.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The favorite stations of one category (stationsTable rows): the title, and under it the stream
 * url (mode 0) or the genre (any other mode).
 */
public final class CategoriesAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private int mode;

    public CategoriesAdapter(Context context) {
        super(context, null, 0);
    }

    /** Gets the row inflater ready; call before the list shows. */
    public void prepare() {
        inflater = LayoutInflater.from(mContext);
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow(0 == mode ? "sourceUrl" : "genre")));
    }
}
