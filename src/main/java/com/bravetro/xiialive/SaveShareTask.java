/*
 * Saves the stations and songs that the share screen parsed, counting each insert that succeeds,
 * then toasts the count and closes the screen. It iterates the activity's lists, so they must be
 * filled and left unchanged while it runs.
 */
package com.bravetro.xiialive;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Song;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract;

/**
 * Adds the stations and songs of a shared list to the favorites, reports how many were saved and
 * closes the request screen.
 */
final class SaveShareTask extends AsyncTask<Void, Void, Integer> {

	private final ActivityShareRequest activity;

	SaveShareTask(ActivityShareRequest activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		final ContentResolver cr = activity.getContentResolver();
		int saved = 0;
		for (Station station : activity.stations) {
			// A station counts only when addFavoriteStation returns a positive value, and a song
			// only when addFavorite returns true.
			if (0 < UserDataContract.FavoriteStations.addFavoriteStation(cr, station)) {
				saved++;
			}
		}
		for (Song song : activity.songs) {
			if (UserDataContract.FavoriteSongs.addFavorite(cr, song.track, song.artist)) {
				saved++;
			}
		}
		return saved;
	}

	@Override
	protected void onPostExecute(Integer saved) {
		Toast.makeText(activity, activity.getString(R.string.toast_share_request_saved, saved),
				Toast.LENGTH_SHORT).show();
		activity.finish();
	}
}
