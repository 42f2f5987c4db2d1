/*
 * Edits the title and artist of one saved favorite song. onCreate adds two rows and, unless saved
 * state supplies the values, starts LoadSongTask to read them from the favorite-songs content URI
 * for the song_id extra. The row dialogs only change the text in the two views. Nothing is written
 * until onSave copies that text into a SaveSongTask, which updates the same URI and finishes the
 * activity.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.xiialive.dialog.EditTextDialog;
import com.bravetro.xiialive.provider.UserDataContract;

public class EditSongActivity extends EditBaseActivity {

    /**
     * Row id of the song. It defaults to 0 when the intent has no song_id and is replaced from
     * saved state on restore.
     */
    private long songId;

    TextView titleView;
    TextView artistView;

    /**
     * Logs an analytics event, then opens the editor for the given song id.
     */
    public static void startEdit(final Activity owner,
                                   final long songId) {
        /* Analytics, editing song */
        final FirebaseAnalytics fa = FirebaseAnalytics.getInstance(owner);
        fa.logEvent("edit_song_open", null);
        /* Start editing activity */
        final Intent intent = new Intent(owner, EditSongActivity.class);
        intent.putExtra("song_id", songId);
        owner.startActivity(intent);
    }

    /**
     * Kept so that onDestroy can cancel a load still in flight.
     */
    private LoadSongTask loadTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView list = this.listView;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        /* Add views required for song settings */
        setHeaderTitle(R.string.edit_song_header);
        addSectionHeader(inflater, list, R.string.common_advanced);
        titleView = addItem(inflater, list, 1, R.string.edit_song_title_name, R.string.edit_hint_unknown, null, this.clickListener);
        artistView = addItem(inflater, list, 2, R.string.edit_song_title_artist, R.string.edit_hint_unknown, null, this.clickListener);

        /* Set adapter (required) */
        list.setAdapter(null);

        /* Read the song id from the intent */
        this.songId = this.getIntent().getLongExtra("song_id", 0);

        /* Show saved instance (restored when app is killed) */
        if (savedInstanceState != null) {
            // On restore the values come from the saved view text instead of the provider, so
            // LoadSongTask is not started.
            this.songId = savedInstanceState.getLong("songId");
            this.showSong(savedInstanceState.getString("songTitle", ""),
                    savedInstanceState.getString("songArtist", ""));
        } else {
            /* Load song details on a background thread */
            loadTask = new LoadSongTask();
            loadTask.execute(this.songId);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            // Ids 1 and 2 match the items added in onCreate, and the same values go into dialogId
            // so the shared SongFieldDialog knows which row it edits.
            final int vid = v.getId();

            if (1 == vid) {
                final com.bravetro.xiialive.dialog.EditTextDialog dialog
                        = new SongFieldDialog();
                dialog.dialogId = 1;
                dialog.titleText = getString(R.string.edit_song_title_name);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                // The dialog starts from the row's current text, including any unsaved edit.
                dialog.inputText = titleView.getText().toString();
                dialog.allowEmptyInput = false;
                EditSongActivity.this.showDialog(dialog);
            } else if (2 == vid) {
                final com.bravetro.xiialive.dialog.EditTextDialog dialog
                        = new SongFieldDialog();
                dialog.dialogId = 2;
                dialog.titleText = getString(R.string.edit_song_title_artist);
                dialog.inputHintText = getString(R.string.edit_hint_unknown);
                dialog.inputText = artistView.getText().toString();
                dialog.allowEmptyInput = false;
                EditSongActivity.this.showDialog(dialog);
            }
        }
    };

    public static final class SongFieldDialog extends EditTextDialog implements
            EditTextDialog.TextConfirmListener {

        public SongFieldDialog() {
            this.confirmListener = this;
        }

        @Override
        public final void onConfirm(final int confirmId, final String text) {
            final EditSongActivity owner = (EditSongActivity) getActivity();

            if (owner != null) {
                // confirmId 1 targets the title and 2 the artist, matching the dialogId values set
                // in the click listener; only the view text changes here.
                if (1 == confirmId) {
                    owner.titleView.setText(text);
                } else if (2 == confirmId) {
                    owner.artistView.setText(text);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        /* Save app state member-variables to recreate it if app is killed */
        savedInstanceState.putLong("songId", songId);
        // The view text is saved rather than the stored values, so unsaved edits survive
        // recreation.
        savedInstanceState.putString("songTitle", titleView.getText().toString());
        savedInstanceState.putString("songArtist", artistView.getText().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected final boolean onSave() {
        /* Analytics, saving song */
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("edit_song_save", null);

        /* Save song on background thread */
        SaveSongTask task = new SaveSongTask();
        task.songId = this.songId;
        task.title = titleView.getText().toString();
        task.artist = artistView.getText().toString();

        // With both fields empty there is nothing to write, so the activity closes with the
        // failure toast instead of running the task.
        if (TextUtils.isEmpty(task.title)
                && TextUtils.isEmpty(task.artist)) {
            Toast.makeText(EditSongActivity.this,
                    R.string.toast_song_edit_save_failed,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            task.execute();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Cancel pending song load */
        if (loadTask != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a late
            // load cannot touch the destroyed views.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    final class LoadSongTask extends AsyncTask<Long, Integer, Integer> {

        private String title;
        private String artist;

        @Override
        protected final Integer doInBackground(final Long... args) {
            final long songId = args[0];
            final Uri uri = ContentUris.withAppendedId(UserDataContract.FavoriteSongs.favoritesUri,
                    songId);
            String[] cols = new String[] {
                    "title",
                    "artist",
            };
            final Cursor cursor = getContentResolver().query(uri, cols, null, null, null);

            // A null cursor and an empty result both give -1, which makes onPostExecute show an
            // error and finish.
            int code = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column order follows cols: title, then artist.
                    title = cursor.getString(0);
                    artist = cursor.getString(1);
                    code = 0;
                } else {
                    code = -1;
                }
                cursor.close();
            }

            return code;
        }

        @Override
        protected final void onPreExecute() {
            /* Disable view while loading */
            setContentEnabled(false);
        }

        @Override
        protected final void onPostExecute(final Integer code) {
            // Only code 0 re-enables the form; every other code closes the activity.
            if (code == 0) {
                setContentEnabled(true);
                showSong(title, artist);
            } else {
                Toast.makeText(EditSongActivity.this,
                        R.string.toast_song_load_failed,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void showSong(String title, String artist) {
        titleView.setText(title);
        artistView.setText(artist);
    }

    final class SaveSongTask extends AsyncTask<Void, Integer, Boolean> {

        long songId;
        String title;
        String artist;

        @Override
        protected final Boolean doInBackground(final Void... args) {
            /* Build field content uri */
            final Uri uri = ContentUris.withAppendedId(UserDataContract.FavoriteSongs.favoritesUri,
                    songId);
            /* Resolve & update */
            final ContentValues values = new ContentValues();
            // Empty fields are left out of the update, so they keep their stored values. For
            // example, a title of X with an empty artist updates only the title.
            if (!TextUtils.isEmpty(title))
                values.put("title", title);
            if (!TextUtils.isEmpty(artist))
                values.put("artist", artist);
            final ContentResolver contentResolver = getContentResolver();
            // Success means the provider reported at least one updated row.
            return contentResolver.update(uri, values, null, null) > 0;
        }

        @Override
        protected final void onPreExecute() {
            setContentEnabled(false);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The activity finishes on success and failure alike; only the toast differs.
            if (!result) {
                Toast.makeText(EditSongActivity.this,
                        R.string.toast_song_edit_save_failed,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EditSongActivity.this,
                        R.string.toast_song_edit_saved,
                        Toast.LENGTH_SHORT).show();
            }

            /* Close editing activity now that its done */
            finish();
        }
    }
}
