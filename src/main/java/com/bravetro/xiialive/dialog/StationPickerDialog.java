/*
 * Lets the user choose among favorite stations, loading them from the user data provider on a
 * background task. When there are no favorites, the dialog closes itself and reports resultCode -1
 * to the listener. Otherwise the title column fills the list, and any scroll state saved before
 * recreation is restored.
 */
package com.bravetro.xiialive.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.AdapterView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.provider.UserDataContract;

public final class StationPickerDialog extends ListDialog.Fragment {
	public StationSelectListener selectListener;
	private CursorLoadTask loadTask;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		titleView.setText(R.string.dialog_title_choose_station);
		// selectListener must be set before this point, because its value is copied into the base
		// class's click listener here.
		itemClickListener = selectListener; 
		
		Parcelable listState = savedInstanceState != null ? savedInstanceState.getParcelable("list_state") : null;
		loadTask = new CursorLoadTask(listState);
		loadTask.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (null != listView) {
			outState.putParcelable("list_state", listView.onSaveInstanceState());
		}
	}
	
	
	@Override
	public void onDestroy() {
		// Cancelling lets onCancelled close a cursor that finishes loading after the fragment is
		// gone.
		loadTask.cancel(true);
		super.onDestroy();
	}

	final class CursorResult {
		public Cursor cursor;
		/**
		 * Stays 0 when rows were found; -1 means the query returned no rows.
		 */
		public int resultCode;
	}
	
	final class CursorLoadTask extends AsyncTask<Void, Void, Object> {
		private Parcelable restoredState;
		
		public CursorLoadTask(Parcelable listState) {
			restoredState = listState;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			CursorResult result = new CursorResult(); 
			
			Cursor cursor = getActivity().getContentResolver().query(UserDataContract.FavoriteStations.favoritesUri
					, new String[] { "_id", "title" }
					, null, null, null);
			
			// An empty cursor is closed here, so only a non-empty one is passed to the UI thread.
			if (cursor.moveToFirst()) {
				result.cursor = cursor;
			} else {
				cursor.close();
				result.resultCode = -1;
			}
			
			return result;
		}

		@Override
		protected void onCancelled(Object result) {
			if (result != null) {
				Cursor cursor = ((CursorResult) result).cursor;
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			CursorResult cursorResult = (CursorResult) result;
			// The task can finish after the fragment is detached, so the UI is touched only while
			// the fragment is still added.
			if (isAdded()) {
				if (cursorResult.resultCode < 0) {
					dismiss();
					if (null != selectListener) {
						selectListener.onStationSelected(cursorResult.resultCode);
					}
				} else {
					Cursor cursor = cursorResult.cursor;
					Context context = new ContextThemeWrapper(getActivity(), getTheme());
					listView.setAdapter(new CursorListAdapter(context
							, R.layout.select_dialog_item, cursor, 1));
					// Restored after setAdapter, so the list has rows to scroll to.
					if (restoredState != null) {
						listView.onRestoreInstanceState(restoredState);
					}
				}
			}
		}
	}
	
	public interface StationSelectListener extends AdapterView.OnItemClickListener {
		void onStationSelected(int resultCode);
	}
}
