/*
 * Plain themed Dialog that shows one list; the show methods install an adapter over an int or
 * String array plus a click handler that reports the tapped position and then dismisses. Int
 * arrays are shown through TextView.setText(int), so their entries must be string resource ids.
 * The nested Fragment is a DialogFragment form that forwards item clicks to its listener and
 * dismisses only when one is set.
 */
package com.bravetro.xiialive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;

public final class ListDialog extends Dialog {
	
	/**
	 * Hidden from construction until setTitle gets a non-null title.
	 */
	private TextView titleView;
	public ListView listView;
	public DialogInterface.OnClickListener clickListener;
	/**
	 * Closed and cleared in onStop when set.
	 */
	private Cursor cursor;
	
	public ListDialog(Context context) {
		super(context, AppConfig.getInstance().getDialogTheme());
		
		// Setting the content view in the constructor lets findViewById return the title and list
		// right away.
		setContentView(R.layout.dialog_list);
		titleView = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.list);
		
		titleView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		if (null != cursor) {
			cursor.close();
			cursor = null;
		}
		super.onStop();
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Null hides the title bar instead of showing empty text.
		if (null == title) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}
	
	/**
	 * Each int is a string resource id, resolved when its row is bound.
	 */
	public void showIntChoices(int[] list, DialogInterface.OnClickListener listener) {
		showChoices(new IntArrayAdapter(R.layout.select_dialog_item, list), listener);
	}
	
	public void showStringChoices(String[] list, DialogInterface.OnClickListener listener) {
		showChoices(new StringArrayAdapter(R.layout.select_dialog_item, list), listener);
	}

	public void showSingleChoice(int[] list, int checkedItem, DialogInterface.OnClickListener listener) {
		showChoices(new IntArrayAdapter(R.layout.select_dialog_singlechoice, list), listener);
		// Runs after the adapter is installed so the checked row exists; single choice mode set in
		// showChoices makes the check show.
		listView.setItemChecked(checkedItem, true);
	}

	public void showSingleChoice(String[] list, int checkedItem, DialogInterface.OnClickListener listener) {
		showChoices(new StringArrayAdapter(R.layout.select_dialog_singlechoice, list), listener);
		listView.setItemChecked(checkedItem, true);
	}

	/**
	 * Stores the listener in the public field, so replacing it later changes what a tap reports.
	 */
	private void showChoices(BaseAdapter adapter, DialogInterface.OnClickListener listener) {
		clickListener = listener;
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list position is passed as the which argument of
				// DialogInterface.OnClickListener.
				clickListener.onClick(ListDialog.this, position);
				// Every tap closes the dialog, including a single-choice selection.
				dismiss();
			}
		});
		listView.setAdapter(adapter);
	}
	
	public final class IntArrayAdapter extends BaseAdapter {

		int[] items;
		int layoutResId;
		LayoutInflater inflater;
		
		public IntArrayAdapter(int resource, int[] list) {
			layoutResId = resource;
			items = list;
			
			// Uses the enclosing dialog's inflater, which is why the adapter is an inner class.
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed resource id, not the resolved text.
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView textView;
			if (null == convertView) {
				// Recycled rows are reused as they are; only the text is rebound.
				textView = (TextView)inflater.inflate(layoutResId, null);
			} else {
				textView = (TextView)convertView;
			}
			// setText(int) looks the value up as a string resource, and an id with no resource
			// throws Resources.NotFoundException.
			textView.setText(items[position]);
			return textView;
		}
		
	}

	public final class StringArrayAdapter extends BaseAdapter {

		String[] items;
		int layoutResId;
		LayoutInflater inflater;
		
		public StringArrayAdapter(int resource, String[] list) {
			layoutResId = resource;
			items = list;
			
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView textView;
			if (null == convertView) {
				textView = (TextView)inflater.inflate(layoutResId, null);
			} else {
				textView = (TextView)convertView;
			}
			// Strings are shown verbatim, with no resource lookup.
			textView.setText(items[position]);
			return textView;
		}
		
	}

	public static class Fragment extends DialogFragment implements AdapterView.OnItemClickListener {
		TextView titleView;
		ListView listView;
		/**
		 * While null, clicks are ignored and the dialog stays open.
		 */
		AdapterView.OnItemClickListener itemClickListener;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Same theme the plain ListDialog uses.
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
				// Passing false turns off automatic requery of the cursor.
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
				// Rows are forced to one line whatever the column text length.
				view.setSingleLine();
				return view;
			}
		}
	}
}
