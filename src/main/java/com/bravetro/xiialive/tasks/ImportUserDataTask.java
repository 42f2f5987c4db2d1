/*
 * Imports station and song records from a backup file into the content provider acquired in the
 * constructor, while a determinate progress dialog runs from 0 to 100. startImport stores the URI
 * and runs the task. doInBackgroundNew opens the file and hands it to BackupImporter, which calls
 * back onStationParsed and onSongParsed per record; each callback inserts one row and publishes
 * progress, with stations filling 0–50 and songs 50–100. onPostExecute or onCancelled then
 * dismisses the dialog and releases the provider client, and onPostExecute reports the numeric
 * result as a toast or an alert.
 */
package com.bravetro.xiialive.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.backup.BackupImporter;
import com.bravetro.xiialive.backup.BackupImporter.ImportListener;
import com.bravetro.xiialive.backup.Song;
import com.bravetro.xiialive.backup.Station2;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongs;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStations;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ImportUserDataTask extends AsyncTask<Void, Integer, Integer> implements ImportListener {
	private Activity activity;
	private ProgressDialog progressDialog;
	private Uri importFile;
	/**
	 * Acquired once in the constructor and released in onPostExecute or onCancelled, so each
	 * instance serves a single run. acquireContentProviderClient returns null when no provider is
	 * registered for the authority.
	 */
	private ContentProviderClient provider;

	public ImportUserDataTask(Activity activity) {
		this.activity = activity;
		this.provider = this.activity.getContentResolver().acquireContentProviderClient("com.android.DroidLiveLite.userdataprovider");

		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setIndeterminate(false);
		this.progressDialog.setMax(100);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage(activity.getString(R.string.dialog_progress_import));
	}

	/**
	 * AsyncTask lets an instance be executed only once; a second call throws
	 * IllegalStateException, so create a new task for each import.
	 */
	public void startImport(Uri importFile) {
		this.importFile = importFile;
		this.execute();
	}

	@Override
	protected final void onPreExecute() {
		this.progressDialog.setProgress(0);
		this.progressDialog.show();
	}

	@Override
	protected final Integer doInBackground(Void... params) {
		Integer result = this.doInBackgroundNew();

		return result;
	}

	@Override
	protected final void onCancelled(Integer result) {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.provider.release();
	}

	@Override
	protected final void onPostExecute(Integer result) {

		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}

		this.provider.release();

		// 0 means success. Code 1 also comes from doInBackgroundNew itself when the content URI
		// cannot be opened; other codes come from BackupImporter. Codes 1, 4 and 7 get specific
		// texts, and any other value, for example 3, shows "There was an error importing. e3".
		if (result == 0) {
			Toast.makeText(this.activity, R.string.toast_import_success, Toast.LENGTH_LONG).show();
		} else {
			String dialogMessage = "There was an error importing. e" + result;

			if (1 == result) {
				dialogMessage = "Backup file not found!";
			} else if (4 == result) {
				dialogMessage = "Backup file corrupted!";
			} else if (7 == result) {
				dialogMessage = "Backup file empty!";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setTitle(R.string.dialog_title_import_failed);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.dialog_action_dismiss, null);
			builder.create().show();
		}
	}

	private Integer doInBackgroundNew() {
		BackupImporter importer = new BackupImporter();
		Integer result;

		// A content URI has to be opened through the ContentResolver because it has no readable
		// file path; any other scheme is read as a local file path.
		if (importFile.getScheme().equals("content")) {
			// Use FileDescriptor API
			ParcelFileDescriptor pfd = null;
			try {
				pfd = activity.getContentResolver().openFileDescriptor(importFile, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("AsyncTaskImportUserData", "File not found.");
				return 1;
			}

			// The stream and then the descriptor are closed in the finally block, so both are
			// released even if the importer throws; close failures are only logged.
			FileDescriptor fd = pfd.getFileDescriptor();
			InputStream is = new FileInputStream(fd);
			try {
				result = importer.importFromStream(is, this);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("AsyncTaskImportUserData", "Closing stream failed.", e);
				}
				try {
					pfd.close();
				} catch (IOException e) {
					Log.e("AsyncTaskImportUserData", "Closing file descriptor failed.", e);
				}
			}
		} else {
			// Read directly from the file path
			File file = new File(importFile.getPath());
			result = importer.importFromFile(file, this);
		}

		return result;
	}

	@Override
	protected final void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	public void onStationParsed(Station2 station, int max, int currentCount) {
		// Stations fill the first half of the bar: currentCount 3 of max 10 gives (int)(50 * 0.3)
		// = 15. With max 0 the float division yields NaN or Infinity, which the cast turns into 0
		// or Integer.MAX_VALUE.
		int progress = (int)(50.0f * ((float)currentCount / (float)max));
		this.publishProgress(progress);

		ContentValues values = new ContentValues();

		// Null or empty strings, and numbers that are not positive, are left out of the row rather
		// than stored.
		if (!TextUtils.isEmpty(station.title)) {
			values.put("title", station.title);
		}
		if (!TextUtils.isEmpty(station.genre)) {
			values.put("genre", station.genre);
		}
		if (!TextUtils.isEmpty(station.encoding)) {
			values.put("encoding", station.encoding);
		}
		if (!TextUtils.isEmpty(station.sourceUrl)) {
			values.put("sourceUrl", station.sourceUrl);
		}
		if (!TextUtils.isEmpty(station.sourceMime)) {
			values.put("sourceMime", station.sourceMime);
		}
		if (!TextUtils.isEmpty(station.sourceContent)) {
			values.put("sourceContent", station.sourceContent);
		}
		if (!TextUtils.isEmpty(station.sourceContentMime)) {
			values.put("sourceContentMime", station.sourceContentMime);
		}
		if (station.sourceContentBr > 0) {
			values.put("sourceContentBr", station.sourceContentBr);
		}

		// These two are put unconditionally, so a false flag or a zero count is still written.
		values.put("cacheSourceContent", station.cacheSourceContent);
		values.put("playCount", station.playCount);

		if (0 < station.dateLastPlayed) {
			values.put("dateLastPlayed", station.dateLastPlayed);
		}

		if (0 < station.dateCreated) {
			values.put("dateCreated", station.dateCreated);
		}

		// A failed insert is only logged and that record is skipped; the import carries on and
		// still reports the importer's overall result.
		try {
			this.provider.insert(FavoriteStations.favoritesUri, values);
		} catch (RemoteException e) {
			Log.e("AsyncTaskImportUserData", "Insert station failed!", e);
		}
	}

	@Override
	public void onSongParsed(Song song, int max, int currentCount) {
		// Songs fill the second half: currentCount 3 of max 10 gives 50 + 15 = 65.
		int progress = 50 + (int)(50.0f * ((float)currentCount / (float)max));
		this.publishProgress(progress);

		ContentValues values = new ContentValues();

		if (!TextUtils.isEmpty(song.title)) {
			values.put("title", song.title);
		}

		if (!TextUtils.isEmpty(song.artist)) {
			values.put("artist", song.artist);
		}

		if (0 < song.dateLastPlayed) {
			values.put("dateLastPlayed", song.dateLastPlayed);
		}

		if (0 < song.dateCreated) {
			values.put("dateCreated", song.dateCreated);
		}

		try {
			this.provider.insert(FavoriteSongs.favoritesUri, values);
		} catch (RemoteException e) {
			Log.e("AsyncTaskImportUserData", "Insert song failed!", e);
		}
	}
}
