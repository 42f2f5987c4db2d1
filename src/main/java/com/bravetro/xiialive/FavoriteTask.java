/*
 * Loads one favorite station by id on a worker thread and copies its columns into the activity's
 * shared ShortcutData. Back on the UI thread, it either shows the shortcut editor prefilled with
 * the title or shows a failure toast. The UI step reads what the background step wrote, and
 * AsyncTask runs onPostExecute only after doInBackground returns.
 */
package com.bravetro.xiialive;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.provider.UserDataContract;

/**
 * Reads the favorite station picked for a shortcut into the activity's shortcut data, then shows
 * the name editor with the station title (which enables accept).
 */
final class FavoriteTask extends AsyncTask<Long, Void, Boolean> {

	private final CreateShortcutActivity activity;

	FavoriteTask(CreateShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Long... ids) {
		final ShortcutData sd = activity.shortcutData;
		// Only ids[0] is used, and the order of the projection fixes the column indexes 0 to 4
		// read below.
		final Cursor cursor = activity.getContentResolver().query(
				ContentUris.withAppendedId(UserDataContract.FavoriteStations.favoritesUri, ids[0]),
				new String[] { "title", "sourceUrl", "sourceMime", "encoding", "sourceContent" },
				null, null, null);
		boolean found = false;
		// A null cursor or an empty result leaves found false, and ShortcutData keeps its earlier
		// values.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sd.title = cursor.getString(0);
				sd.uri = cursor.getString(1);
				sd.mime = cursor.getString(2);
				sd.encoding = cursor.getString(3);
				sd.playlist = cursor.getString(4);
				found = true;
			}
			cursor.close();
		}
		return found;
	}

	@Override
	protected void onPostExecute(Boolean found) {
		if (found) {
			activity.shortcutView.setVisibility(View.VISIBLE);
			activity.nameEdit.setText(activity.shortcutData.title);
		} else {
			Toast.makeText(activity, R.string.toast_station_load_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
