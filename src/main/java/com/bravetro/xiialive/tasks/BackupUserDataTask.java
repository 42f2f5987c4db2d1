/*
 * Exports the favorite stations and songs to an XML file on backup storage in the background,
 * behind a progress dialog, and then offers the file through a share intent. writeBackup runs on
 * the worker thread and returns a code: 0 for success, 2 for a write failure, 6 when neither list
 * has rows (the file is then deleted) and 9 when storage is unavailable. onPostExecute then turns
 * the code into a share intent, a toast or an alert. backupUri is set during the background write
 * and read afterwards in onPostExecute.
 */
package com.bravetro.xiialive.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.backup.BackupWriter;
import com.bravetro.xiialive.backup.Song;
import com.bravetro.xiialive.backup.Station2;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.util2.FileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class BackupUserDataTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * File URI of the backup being written; it is used only for sharing when the result code is 0.
     */
    private Uri backupUri;

    public BackupUserDataTask(final Activity activity) {
        this.activity = activity;

        // The dialog is built up front so onPreExecute only has to show it, and
        // setCancelable(false) stops the user from dismissing it while the file is written.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.dialog_progress_backup));
    }

    @Override
    protected final void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        return writeBackup();
    }

    @Override
    protected final void onCancelled(final Object result) {
        // Cancellation only closes the dialog; no result is reported and the file is not removed
        // here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // This is always an Integer, because doInBackground returns the code from writeBackup.
        final Integer resultCode = (Integer) result;

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (0 == resultCode.intValue()) {
            // Show "Share" dlg
            try {
                final Activity activity = this.activity;
                final Uri fileUri = backupUri;

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " Backup");
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sendIntent.setType("application/xl");

                // startActivity throws if no app accepts this send intent, and the catch turns
                // that into a short toast.
                activity.startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.settings_item_backup_xml_error, Toast.LENGTH_SHORT).show();
            }
        } else if (6 == resultCode.intValue()) {
            // Code 6 means neither favorites list had rows, so there was nothing to share.
            Toast.makeText(activity, R.string.toast_backup_no_favorites, Toast.LENGTH_LONG).show();
        } else {
            // Show error alert
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Backup failed");
            // Any other code is appended after "e", for example "e9" when storage is unavailable
            // or "e2" after a write error.
            builder.setMessage("There was an error trying to create the backup. e" + resultCode);
            builder.create().show();
        }
    }

    /**
     * Steps run in a fixed order: storage check, header and opening data element, stations
     * section, songs section, closing tag, then the emptiness check. A failure while writing
     * stations or songs sets code 2 but does not stop the later steps, so the closing tag is still
     * attempted.
     */
    private Integer writeBackup() {
        int result = 0;
        final BackupWriter backupWriter = new BackupWriter();

        // Check backup storage
        final FileManager.StorageInfo storageInfo = FileManager.getBackupStorageInfo();
        // Returns before any file is created, so nothing needs cleanup on this path.
        if (!storageInfo.available) {
            Log.e("AsyncTaskBackupUserData", "Backup storage not available!");
            return 9;
        }

        // Open backup writer
        final File file = new File(storageInfo.directory, System.currentTimeMillis() + ".xl");
        // The file is named by the current time in milliseconds plus ".xl", e.g. 1234567890123.xl,
        // and passing false to FileWriter truncates any existing file with that name.
        backupUri = Uri.fromFile(file);
        try {
            // If opening the file or writing the header fails, the method returns 2 at once and
            // neither table is queried.
            backupWriter.writer = new BufferedWriter(new FileWriter(file, false));
            backupWriter.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            backupWriter.writer.newLine();
            backupWriter.writer.write("<data ");
            if ("backup" != null) {
                backupWriter.writer.write("sender=\"" + "backup" + "\" ");
            }
            backupWriter.writer.write("type=\"0\" ");
            backupWriter.writer.write("ver=\"3\" ");
            backupWriter.writer.write(">");
            backupWriter.writer.newLine();
        } catch (IOException e) {
            Log.e("AsyncTaskBackupUserData", "Failed to open UserDataWriter", e);
            return 2;
        }

        // Find
        boolean hasStations = false;
        // These flags record whether each query returned any row, not whether writing succeeded;
        // together they decide code 6 at the end.
        boolean hasSongs = false;

        // Query stations
        final Cursor stationsCursor = activity.getContentResolver().query(
                UserDataContract.FavoriteStations.favoritesUri,
                new String[] {
                        "title",
                        "genre",
                        "encoding",
                        "sourceUrl",
                        "sourceMime",
                        "sourceContent",
                        "sourceContentMime",
                        "sourceContentBr",
                        "cacheSourceContent",
                        "playCount",
                        "dateLastPlayed",
                        "dateCreated"
                },
                null, null, null);
        // An empty table skips the section entirely, so no empty stations section is written.
        if (stationsCursor.moveToFirst()) {
            // Write station backup
            try {
                hasStations = true;

                // Write to file
                backupWriter.beginSection(1);
                // Column indexes follow the projection order above, from 0 for title to 11 for
                // dateCreated.
                do {
                    final Station2 station = new Station2();
                    station.title = stationsCursor.getString(0);
                    station.genre = stationsCursor.getString(1);
                    station.encoding = stationsCursor.getString(2);
                    station.sourceUrl = stationsCursor.getString(3);
                    station.sourceMime = stationsCursor.getString(4);
                    station.sourceContent = stationsCursor.getString(5);
                    station.sourceContentMime = stationsCursor.getString(6);
                    station.sourceContentBr = stationsCursor.getInt(7);
                    station.cacheSourceContent = stationsCursor.getInt(8);
                    station.playCount = stationsCursor.getInt(9);
                    station.dateLastPlayed = stationsCursor.getLong(10);
                    station.dateCreated = stationsCursor.getLong(11);

                    final BufferedWriter writer = backupWriter.writer;
                    writer.write("<station");
                    // Text attributes are left out when null or empty, and otherwise escaped with
                    // htmlEncode so that quotes or ampersands cannot break the attribute.
                    if (!TextUtils.isEmpty(station.title)) {
                        writer.write(" title=\"" + TextUtils.htmlEncode(station.title) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.genre)) {
                        writer.write(" genre=\"" + TextUtils.htmlEncode(station.genre) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.encoding)) {
                        writer.write(" encoding=\"" + TextUtils.htmlEncode(station.encoding) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.sourceUrl)) {
                        writer.write(" sourceUrl=\"" + TextUtils.htmlEncode(station.sourceUrl) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.sourceMime)) {
                        writer.write(" sourceMime=\"" + TextUtils.htmlEncode(station.sourceMime) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.sourceContent)) {
                        writer.write(" sourceContent=\"" + TextUtils.htmlEncode(station.sourceContent) + "\"");
                    }
                    if (!TextUtils.isEmpty(station.sourceContentMime)) {
                        writer.write(" sourceContentMime=\"" + TextUtils.htmlEncode(station.sourceContentMime) + "\"");
                    }
                    // The bitrate is written only when positive, while cacheSourceContent and
                    // playCount are always written, even when 0.
                    if (station.sourceContentBr > 0) {
                        writer.write(" sourceContentBr=\"" + station.sourceContentBr + "\"");
                    }
                    writer.write(" cacheSourceContent=\"" + station.cacheSourceContent + "\"");
                    writer.write(" playCount=\"" + station.playCount + "\"");
                    // A date of 0 or less counts as unset and is skipped; otherwise
                    // BackupWriter.formatDate renders the stored long.
                    if (0L < station.dateLastPlayed) {
                        writer.write(" dateLastPlayed=\"" + BackupWriter.formatDate(station.dateLastPlayed) + "\"");
                    }
                    if (0L < station.dateCreated) {
                        writer.write(" dateCreated=\"" + BackupWriter.formatDate(station.dateCreated) + "\"");
                    }
                    writer.write(" />");
                    writer.newLine();
                } while (stationsCursor.moveToNext());
                backupWriter.endSection(1);
            } catch (IOException e) {
                // hasStations is already true, so the songs step still runs, the file is kept and
                // the result stays 2.
                Log.e("AsyncTaskBackupUserData", "Failed to write station", e);

                // signal error
                result = 2;
            }
        }
        // The cursor is closed whether writing succeeded or failed.
        stationsCursor.close();

        // Query songs
        final Cursor songsCursor = activity.getContentResolver().query(
                UserDataContract.FavoriteSongs.favoritesUri,
                new String[]{
                        "title",
                        "artist",
                        "dateLastPlayed",
                        "dateCreated"
                },
                null, null, null);
        if (songsCursor.moveToFirst()) {
            // Write song backup
            try {
                hasSongs = true;

                // Songs use section id 0 and stations use 1; on the normal path each beginSection
                // is matched by an endSection with the same id.
                backupWriter.beginSection(0);
                do {
                    final Song song = new Song();
                    song.title = songsCursor.getString(0);
                    song.artist = songsCursor.getString(1);
                    song.dateLastPlayed = songsCursor.getLong(2);
                    song.dateCreated = songsCursor.getLong(3);

                    final BufferedWriter writer = backupWriter.writer;
                    writer.write("<song");
                    if (!TextUtils.isEmpty(song.title)) {
                        writer.write(" title=\"" + TextUtils.htmlEncode(song.title) + "\"");
                    }
                    if (!TextUtils.isEmpty(song.artist)) {
                        writer.write(" artist=\"" + TextUtils.htmlEncode(song.artist) + "\"");
                    }
                    if (0L < song.dateLastPlayed) {
                        writer.write(" dateLastPlayed=\"" + BackupWriter.formatDate(song.dateLastPlayed) + "\"");
                    }
                    if (0L < song.dateCreated) {
                        writer.write(" dateCreated=\"" + BackupWriter.formatDate(song.dateCreated) + "\"");
                    }
                    writer.write(" />");
                    writer.newLine();
                } while (songsCursor.moveToNext());
                backupWriter.endSection(0);
            } catch (IOException e) {
                Log.e("AsyncTaskBackupUserData", "Failed to write song", e);

                // Signal error
                result = 2;
            }
        }
        songsCursor.close();

        // If the closing tag, flush or close throws, a second close is attempted so the file
        // handle is released.
        try {
            backupWriter.writer.write("</data>");
            backupWriter.writer.flush();
            backupWriter.writer.close();
        } catch (IOException e) {
            Log.e("AsyncTaskBackupUserData", "Failed to close UserDataWriter", e);

            // Signal error
            result = 2;
            try {
                backupWriter.writer.close();
            } catch (IOException ignored) {
                // Already reported above.
            }
        }

        // Make sure there is something to export before
        // sharing
        if (!hasStations && !hasSongs) {
            // Code 6 replaces any earlier code, including 2, and the file, which holds no entries,
            // is removed.
            result = 6;

            // Delete file
            if (file.exists()) {
                file.delete();
            }
        }

        // Returns 0 only if every write and the close succeeded and at least one list had rows.
        return result;
    }
}
