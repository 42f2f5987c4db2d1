/*
 * Tests the favorites backup, import and share tasks against the app's content provider.
 * AsyncTasks run inline and external storage is reported as mounted. rows() renders a table as
 * text, so the tables as they were before a backup can be compared column for column, dateCreated
 * included, with the tables after an import. importFailure runs an import and returns the message
 * of the latest dialog. The first test covers a full backup and restore; the second covers import
 * errors, empty backup and share, and the text that share builds.
 */
package com.bravetro.xiialive.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteSongs;
import com.bravetro.xiialive.provider.UserDataContract.FavoriteStations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupUserDataTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private Activity activity;

    @Before
    public void setUp() {
        // Task background work runs on the calling thread, so idle() only has to drain the main
        // looper for a task to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tasks receive this skinned activity as their context.
        activity.setTheme(R.style.Theme_Skin_Light);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addSong(String title, String artist) {
        final ContentValues song = new ContentValues();
        song.put("title", title);
        song.put("artist", artist);
        resolver.insert(FavoriteSongs.favoritesUri, song);
    }

    /**
     * Each row becomes its values joined by "|" and ended by a newline, sorted by title; "So
     * What", "Miles Davis" and a date give "So What|Miles Davis|<date>\n", and a null column
     * appears as the text "null".
     */
    private String rows(Uri uri, String columns) {
        final StringBuilder text = new StringBuilder();
        // The columns are split on commas only, so callers must pass them without spaces.
        final Cursor c = resolver.query(uri, columns.split(","), null, null, "title");
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                text.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
            }
        }
        c.close();
        return text.toString();
    }

    private String importFailure(File file) {
        new ImportUserDataTask(activity).startImport(Uri.fromFile(file));
        idle();
        // Assumes a failed import shows a dialog with a standard message view; without one the
        // lookups throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backupWritesTheFavoritesAndImportRestoresThemIntoAnEmptyDatabase() throws Exception {
        final Station station = new Station();
        // The ampersand, quotes and angle brackets check that the attribute is escaped in the
        // written XML, as asserted further down.
        station.title = "Rock & \"Roll\" <FM>";
        station.genre = "Rock";
        station.playlistUrl = "http://127.0.0.1/rock.pls";
        station.playlistMime = "audio/x-scpls";
        FavoriteStations.addFavoriteStation(resolver, station);
        addSong("So What", "Miles Davis");
        // The snapshots include dateCreated, so import must restore the original creation dates
        // rather than stamp new ones.
        final String stations = rows(FavoriteStations.favoritesUri, "title,genre,sourceUrl,sourceMime,dateCreated");
        final String songs = rows(FavoriteSongs.favoritesUri, "title,artist,dateCreated");

        new BackupUserDataTask(activity).execute();
        idle();
        // The backup ends by starting a send intent whose stream extra is a file URI pointing at
        // the written backup.
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/xl", send.getType());
        final File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file name must be digits followed by ".xl".
        assertTrue(file.getName().matches("\\d+\\.xl"));
        final String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data sender=\"backup\" type=\"0\" ver=\"3\" >"));
        assertTrue(xml, xml.contains("<station title=\"Rock &amp; &quot;Roll&quot; &lt;FM&gt;\" genre=\"Rock\""));

        resolver.delete(FavoriteStations.favoritesUri, null, null);
        resolver.delete(FavoriteSongs.favoritesUri, null, null);
        // The concatenation is empty only if both tables are empty, so the import below restores
        // into an empty database.
        assertEquals("", rows(FavoriteStations.favoritesUri, "title") + rows(FavoriteSongs.favoritesUri, "title"));

        new ImportUserDataTask(activity).startImport(Uri.fromFile(file));
        idle();
        assertEquals(activity.getString(R.string.toast_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(stations, rows(FavoriteStations.favoritesUri, "title,genre,sourceUrl,sourceMime,dateCreated"));
        assertEquals(songs, rows(FavoriteSongs.favoritesUri, "title,artist,dateCreated"));
    }

    @Test
    public void importReportsBadFilesAndSharingListsTheFavoriteSongs() throws Exception {
        final File dir = activity.getCacheDir();
        final File bad = new File(dir, "bad.xl");
        Files.write(bad.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        // Three failures, each with its own message: content that is not a backup, a valid root
        // with no entries, and a file that does not exist.
        assertEquals("Backup file corrupted!", importFailure(bad));
        final File empty = new File(dir, "empty.xl");
        Files.write(empty.toPath(), "<data sender=\"backup\" type=\"0\" ver=\"3\" ></data>".getBytes(StandardCharsets.UTF_8));
        assertEquals("Backup file empty!", importFailure(empty));
        assertEquals("Backup file not found!", importFailure(new File(dir, "none.xl")));

        // Nothing to back up or share.
        new BackupUserDataTask(activity).execute();
        idle();
        // Each test gets a fresh database, so nothing has been added at this point and backup
        // reports there are no favorites.
        assertEquals(activity.getString(R.string.toast_backup_no_favorites), ShadowToast.getTextOfLatestToast());
        new ShareFavoritesTask(activity).execute();
        idle();
        assertEquals("There are no favorite songs to share!", ShadowToast.getTextOfLatestToast());
        // With no songs, share only shows the toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        addSong("So What", "Miles Davis");
        addSong("Blue in Green", "Bill Evans");
        new ShareFavoritesTask(activity).execute();
        idle();
        // The started activity wraps the real send intent in EXTRA_INTENT.
        final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_all_tags_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Songs are listed as "artist - title" in the order they were added, not by title: "So
        // What" comes before "Blue in Green".
        assertEquals("Xiialive Favorite Songs:\nMiles Davis - So What\nBill Evans - Blue in Green\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
