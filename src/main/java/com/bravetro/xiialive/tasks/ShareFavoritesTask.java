/*
 * Collects all favorite songs into one text block off the UI thread and then shares it.
 * doInBackground appends a header and one line per row to songList, returning 0 if any row was
 * found and -1 if none. onPostExecute then either passes the text to ShareHelper.shareText or
 * shows a toast.
 */
package com.bravetro.xiialive.tasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongs;
import com.bravetro.xiialive.share.ShareHelper;

public final class ShareFavoritesTask extends AsyncTask<Void, Void, Integer> {
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Written only in doInBackground and read only in onPostExecute; AsyncTask makes the
	 * background writes visible to that UI-thread callback.
	 */
	private StringBuffer songList;

	public ShareFavoritesTask(Context context) {
		this.context = context;

		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setCancelable(false);

		this.songList = new StringBuffer();
	}

	@Override
	protected final void onPreExecute() {
		this.progressDialog.setMessage("Preparing favorite songs...");
		this.progressDialog.show();
	}

	@Override
	protected final Integer doInBackground(Void... params) {
		int result = -1;
		StringBuffer output = this.songList;

		ContentResolver cr = context.getContentResolver();

		final String[] projection = {"title", "artist"};

		// Columns are later read by index, so the order of projection fixes index 0 as title and
		// index 1 as artist.
		Cursor c = cr.query(FavoriteSongs.favoritesUri, projection, null, null, null);

		// moveToFirst returns false for an empty result, which skips the header and leaves the
		// result at -1.
		if (c.moveToFirst()) {
			output.append("Xiialive Favorite Songs:\n");

			do {
				String title = c.getString(0);
				String artist = c.getString(1);

				String songInfo = TextFormat.concatWithSeparator(artist, title, "-");

				output.append(songInfo + "\n");
			} while (c.moveToNext());

			result = 0;
		} else {
			result = -1;
		}

		c.close();

		return result;
	}

	@Override
	protected final void onCancelled(Integer result) {
		progressDialog.dismiss();
	}

	@Override
	protected final void onPostExecute(Integer result) {
		progressDialog.dismiss();

		if (result == 0) {
			String subject = context.getString(R.string.share_all_tags_subject);
			String message = this.songList.toString();

			ShareHelper.shareText(this.context, subject, message);
		} else {
			Toast.makeText(this.context, "There are no favorite songs to share!", Toast.LENGTH_SHORT).show();
		}
	}
}
