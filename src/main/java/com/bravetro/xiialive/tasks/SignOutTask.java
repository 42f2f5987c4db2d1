/*
 * Signs the user out by overwriting stored account and sync fields, then resetting sync
 * bookkeeping for favorite stations and songs. doInBackground builds a SyncState around a new
 * Credentials object and writes each field under its existing key in the encrypted preferences, so
 * the stored values become whatever those fresh objects hold. It commits the preferences before
 * calling the two sync resets. The non-cancelable dialog stays up from onPreExecute until
 * onPostExecute.
 */
package com.bravetro.xiialive.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.UserInfo;
import com.bravetro.xiialive.util2.EncryptedPreferences;
import com.bravetro.xiialive.util2.EncryptedPreferences.EncryptedEditor;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongsSync;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStationsSync;
import com.bravetro.xiialive.sync.SyncState;

public final class SignOutTask extends AsyncTask<Void, Void, Void> {
	private Activity activity;
	private ProgressDialog progressDialog;

	public SignOutTask(Activity activity) {
		this.activity = activity;

		this.progressDialog = new ProgressDialog(this.activity);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage(activity.getString(R.string.dialog_progress_signing_out));
	}

	@Override
	protected final void onPreExecute() {
		this.progressDialog.show();
	}

	@Override
	protected final Void doInBackground(Void... params) {
		Context context = this.activity;
		SyncState syncState = new SyncState(new SyncState.Credentials());
		// These preferences are opened through AppConfig.getAppContext rather than the activity,
		// while the content resolver used for the sync resets comes from the activity.
		EncryptedEditor editor = new EncryptedPreferences(AppConfig.getAppContext(), UserInfo.getPrefs()).newEditor();

		editor.putEncryptedInt("accountType", syncState.credentials.type);
		editor.putEncryptedString("email", syncState.credentials.email);
		editor.putEncryptedString("psw", syncState.credentials.password);
		editor.putEncryptedString("facebookUserId", syncState.credentials.userName);
		editor.putEncryptedString("googleAccountId", syncState.credentials.accountId);

		editor.putEncryptedLong("songsRevision", syncState.songsRevision);
		editor.putEncryptedLong("stationsRevision", syncState.stationsRevision);
		editor.putEncryptedString("songsLastUpdatedDate", syncState.songsLastUpdatedDate);
		editor.putEncryptedString("stationsLastUpdatedDate", syncState.stationsLastUpdatedDate);
		editor.putEncryptedString("token", syncState.token);

		editor.commit();

		FavoriteStationsSync.resetStationSync(context.getContentResolver());
		FavoriteSongsSync.resetSongSync(context.getContentResolver());

		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
}
