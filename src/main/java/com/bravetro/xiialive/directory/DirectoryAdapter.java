/*
 * Shows one text column of a directory cursor per list row, caching each row's TextView so
 * rebinding a recycled row needs no view lookup.
 */
package com.bravetro.xiialive.directory;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;

public final class DirectoryAdapter extends CursorAdapter
{
	private LayoutInflater inflater;
	
	public DirectoryAdapter(Context context, Cursor c)
	{
		// Starts with no cursor, whatever c is, and with no auto-requery flags; rows appear only
		// once a cursor is swapped in.
		super(context, null, false);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view = inflater.inflate(R.layout.list_item_parent, parent, false);
		// The TextView is kept as the view's tag, and bindView writes column index 1 into it.
		view.setTag(
			(TextView)view.findViewById(R.id.text));
		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		((TextView)view.getTag()).setText(cursor.getString(1));
	}
}
