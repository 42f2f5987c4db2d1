/*
 * Confirms deletion of saved items and then performs it off the main thread. confirmRemove sets
 * the warning text and the pending request. Pressing the second button starts a RemoveTask, which
 * disables both buttons, deletes through the content resolver for the request's kind, and
 * dismisses when done, showing a toast if the result is negative. The pending request goes into
 * the instance state so it survives recreation.
 */
package com.bravetro.xiialive.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.provider.UserDataContract;

/**
 * Suppresses the lint warning for calling toLowerCase() without a locale in confirmRemove.
 */
@SuppressLint("DefaultLocale")
public final class RemoveDialog extends MessageDialog implements MessageDialog.DialogCallback {
	public RemoveRequest pendingRequest;

	public RemoveDialog() {
		// empty public constructor required for fragment
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleRes(R.string.dialog_title_warning);
		setPositiveRes(R.string.dialog_action_cancel);
		setNegativeRes(R.string.dialog_action_remove_all);
		listener = this;
		
		// Restores the request from the keys written by onSaveInstanceState. If none were written,
		// the Bundle defaults give id 0 and a null extra, which the task's default case reports as
		// success without deleting anything.
		if (savedInstanceState != null) {
			pendingRequest = new RemoveRequest(
					savedInstanceState.getInt("req_id"),
					savedInstanceState.getString("req_extra")
			);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingRequest != null) {
			outState.putInt("req_id", pendingRequest.id);
			outState.putString("req_extra", pendingRequest.extra);
		}
	}
	
	/**
	 * A null group selects the all-stations warning; otherwise the lowercased group name is
	 * formatted into the message. Either way the request is GROUP with the group as its extra, so
	 * a null group later deletes every favorite station.
	 */
	public void confirmRemove(String group) {
		Resources r = AppConfig.getAppContext().getResources();
		if (group == null) {
			setMessageRes(R.string.dialog_message_warn_remove_all_stations);
		} else {
			setMessage(String.format(
					r.getString(R.string.dialog_message_warn_remove_station_group),
					group.toLowerCase()
			));
		}
		pendingRequest = new RemoveRequest(RemoveRequest.GROUP, group);
	}

	@Override
	public boolean onPrimaryClick() {
		return false;
	}

	/**
	 * Returns true so the dialog stays open while the task runs; onPostExecute dismisses it
	 * afterwards.
	 */
	@Override
	public boolean onSecondaryClick() {
		RemoveTask task = new RemoveTask();
		task.execute(pendingRequest);
		return true;
	}

	/**
	 * The kind of data to remove plus an optional extra; only GROUP reads the extra, as the genre
	 * filter.
	 */
	public static final class RemoveRequest {
		public final static int FAVORITE_SONGS = 1;
		public final static int GROUP = 2;
		public final static int HISTORY_SONGS = 3;
		public final static int HISTORY_STATION = 4;

		public int id;
		public String extra;

		public RemoveRequest(int id, String extra) {
			this.id = id;
			this.extra = extra;
		}
	}

	final class RemoveTask extends AsyncTask<RemoveRequest, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// Both buttons are disabled so neither can be clicked while the delete is running.
			positiveButton.setEnabled(false);
			negativeButton.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(RemoveRequest... params) {
			final RemoveRequest req = params[0];
			// The value stays -2 only when delete returns a negative count; any count from 0 up
			// sets 0, and an unknown id also yields 0.
			int error = -2;

			switch (req.id) {
				case RemoveRequest.FAVORITE_SONGS: {
					Uri uri = UserDataContract.FavoriteSongs.favoritesUri;
					int removed = getActivity().getContentResolver().delete(uri, null, null);
					if (removed >= 0) {
						error = 0;
					}
					break;
				}
				case RemoveRequest.GROUP: {
					Uri uri = UserDataContract.FavoriteStations.favoritesUri;
					// A null group is every favorite station, a named one only its genre.
					int removed = getActivity().getContentResolver().delete(uri,
							req.extra == null ? null : "genre=?",
							req.extra == null ? null : new String[] {req.extra});
					if (removed >= 0) {
						error = 0;
					}
					break;
				}
				case RemoveRequest.HISTORY_SONGS: {
					Uri uri = UserDataContract.SongHistory.historyUri;
					int removed = getActivity().getContentResolver().delete(uri, null, null);
					if (removed >= 0) {
						error = 0;
					}
					break;
				}
				case RemoveRequest.HISTORY_STATION: {
					Uri uri = UserDataContract.StationHistory.historyUri;
					int removed = getActivity().getContentResolver().delete(uri, null, null);
					if (removed >= 0) {
						error = 0;
					}
					break;
				}
				default:
					error = 0;
					break;
			}

			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			final int error = result.intValue();
			final Context c = AppConfig.getAppContext();

			// Only a negative result shows a toast; the dialog closes either way.
			if (error < 0) {
				Toast.makeText(c, "Error removing items! Error=" + error, Toast.LENGTH_LONG).show();
			}

			dismiss();
		}
	}
}
