package com.bravetro.xiialive.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;

/**
 * Base list dialog. Subclasses set the adapter and itemClickListener once the views exist.
 */
public class ListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	TextView titleView;
	ListView listView;
	AdapterView.OnItemClickListener itemClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list, container, false);
		
		titleView = (TextView) v.findViewById(R.id.title);
		listView = (ListView) v.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is dismissed only when a listener handled the click. Otherwise it stays open.
		if (null != itemClickListener) {
			itemClickListener.onItemClick(parent, view, position, id);
			dismiss();
		}
	}
	
	/*
	 * Cursor adapter that shows one text column per row,
	 * always using the select_dialog_item layout.
	 */
	final class CursorListAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private int layoutRes;
		private int textColumn;
		
		public CursorListAdapter(Context context, int layout, Cursor c, int textColumn) {
			// false: the adapter does not requery the cursor on content changes.
			super(context, c, false);
			
			this.layoutRes = R.layout.select_dialog_item;
			this.textColumn = textColumn;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(textColumn));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			TextView view = (TextView) inflater.inflate(layoutRes, null);
			view.setSingleLine();
			return view;
		}
	}
}
