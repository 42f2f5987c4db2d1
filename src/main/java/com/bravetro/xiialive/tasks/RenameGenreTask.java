/*
 * Renames a genre across favorite station rows on a background thread while a non-cancelable
 * progress dialog is shown. The input Bundle carries a request code under "req", plus "old_genre"
 * and "new_genre". Only code 0 does any work, and the task always returns null.
 */
package com.bravetro.xiialive.tasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bravetro.xiialive.provider.UserDataContract.FavoriteStations;

public final class RenameGenreTask extends AsyncTask<Bundle, Void, Bundle> {
	public interface Callback {
	}

	public ProgressDialog progressDialog;

	private ContentResolver resolver;
	private Callback listener;
	private final int requestCode = 0;

	public RenameGenreTask(Context context, Callback listener) {
		this.resolver = context.getContentResolver();
		this.listener = null;

		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setCancelable(false);
	}

	@Override
	protected final void onPreExecute() {
		this.progressDialog.show();
	}

	@Override
	protected final Bundle doInBackground(Bundle... params) {
		Bundle data = params[0];
		// Bundle.getInt returns 0 for a missing key, so a bundle without "req" still performs the
		// rename. Any non-zero code does nothing.
		int requestCode = data.getInt("req");

		switch (requestCode) {
		case 0:
			FavoriteStations.updateGenre(resolver, data.getString("old_genre"), data.getString("new_genre"));
			break;
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Bundle result) {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
}
