/*
 * Exercises the station, song and alarm edit activities against the user-data content provider.
 * Each test first inserts a row through UserDataContract, opens the edit screen with that row's
 * id, changes values through the text dialog tagged "dialog", then presses one of the two bottom
 * buttons: button1 leaves the stored row as it was and button2 saves and finishes. Values are
 * checked by querying the provider again, not by reading the activity. AsyncTasks run inline and
 * the main looper is idled after each click, so dialogs appear and saves reach the database before
 * the next step.
 */
package com.bravetro.xiialive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // Saves and loads run as AsyncTasks; running them inline lets one looper idle finish them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's text dialog, types the value and confirms it. */
    private static void edit(FragmentActivity activity, int rowId, String value) {
        // The row click shows a DialogFragment; the idle lets its transaction commit so
        // findFragmentByTag can see it.
        activity.findViewById(rowId).performClick();
        idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.editText)).setText(value);
        // button2 in the text dialog confirms the value; the idle lets the dialog apply it to the
        // activity.
        dialog.getView().findViewById(R.id.button2).performClick();
        idle();
    }

    private String column(Uri uri, String name) {
        // Reads one column of the first row at uri; the uri names a single row, so that row is the
        // one just edited.
        final Cursor c = app.getContentResolver().query(uri, new String[] {name}, null, null, null);
        c.moveToFirst();
        final String value = c.getString(0);
        c.close();
        return value;
    }

    private long station() {
        final Station station = new Station();
        station.title = "Jazz FM";
        station.genre = "Jazz";
        station.playlistUrl = "http://127.0.0.1:8000/jazz.pls";
        station.playlistMime = "audio/x-scpls";
        // The returned row id is what the tests append to the favorites uri and pass as
        // station_id.
        return UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);
    }

    @Test
    public void editStationSavesTheChangeAndCancelLeavesIt() {
        final Uri uri = ContentUris.withAppendedId(UserDataContract.FavoriteStations.favoritesUri, station());
        // station_id is the same id, taken back out of the row uri.
        final Intent open = new Intent(app, EditStationActivity.class).putExtra("station_id", ContentUris.parseId(uri));

        EditStationActivity activity = Robolectric.buildActivity(EditStationActivity.class, open).setup().get();
        edit(activity, R.id.edit_station_genre, "Blues");
        // button1 closes without saving, so the genre typed above never reaches the database.
        activity.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Jazz", column(uri, "genre"));

        activity = Robolectric.buildActivity(EditStationActivity.class, open).setup().get();
        edit(activity, R.id.edit_station_title, "Jazz 24");
        edit(activity, R.id.edit_station_genre, "Blues");
        // button2 saves both edits; the idle lets the save task and finish run.
        activity.findViewById(R.id.button2).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("Jazz 24", column(uri, "title"));
        assertEquals("Blues", column(uri, "genre"));
    }

    @Test
    public void editingTheSecondStreamUrlChangesThatUrl() {
        final Station station = new Station();
        station.title = "Jazz FM";
        // The stream urls go in tags, and the provider stores them in sourceContent joined by a
        // comma with no space.
        station.tags.add("http://127.0.0.1:8000/a");
        station.tags.add("http://127.0.0.1:8000/b");
        final Uri uri = ContentUris.withAppendedId(UserDataContract.FavoriteStations.favoritesUri,
                UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station));
        final EditStationActivity activity = Robolectric.buildActivity(EditStationActivity.class,
                new Intent(app, EditStationActivity.class).putExtra("station_id", ContentUris.parseId(uri))).setup().get();

        // List positions count the header views first, so header count + 1 is the second stream
        // url row, with id 1.
        activity.listView.performItemClick(null, activity.listView.getHeaderViewsCount() + 1, 1);
        idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.editText)).setText("http://127.0.0.1:8000/c");
        dialog.getView().findViewById(R.id.button2).performClick();
        idle();
        activity.findViewById(R.id.button2).performClick();
        idle();
        // Only the second url changed; the first keeps its place ahead of it.
        assertEquals("http://127.0.0.1:8000/a,http://127.0.0.1:8000/c", column(uri, "sourceContent"));
    }

    @Test
    public void editSongSavesTheChangeAndCancelLeavesIt() {
        UserDataContract.FavoriteSongs.addFavorite(app.getContentResolver(), "So What", "Miles Davis");
        // addFavorite returns no id, so the new row's _id is read back with a query and its first
        // row is used.
        final Cursor c = app.getContentResolver().query(UserDataContract.FavoriteSongs.favoritesUri,
                new String[] {"_id"}, null, null, null);
        c.moveToFirst();
        final Uri uri = ContentUris.withAppendedId(UserDataContract.FavoriteSongs.favoritesUri, c.getLong(0));
        c.close();
        final Intent open = new Intent(app, EditSongActivity.class).putExtra("song_id", ContentUris.parseId(uri));

        EditSongActivity activity = Robolectric.buildActivity(EditSongActivity.class, open).setup().get();
        assertEquals("So What", activity.titleView.getText().toString());
        // The row with view id 2 edits the artist, as the final check on the artist column shows.
        edit(activity, 2, "Bill Evans");
        activity.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Miles Davis", column(uri, "artist"));

        activity = Robolectric.buildActivity(EditSongActivity.class, open).setup().get();
        edit(activity, 2, "Bill Evans");
        activity.findViewById(R.id.button2).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("Bill Evans", column(uri, "artist"));
        assertEquals("So What", column(uri, "title"));
    }

    @Test
    public void newAlarmForAStationAndDaysIsScheduled() {
        final long stationId = station();
        // newStationIntent opens a new alarm for the station; the activity loads the station's
        // name into the alarm.
        final EditAlarmActivity activity = Robolectric.buildActivity(EditAlarmActivity.class,
                EditAlarmActivity.newStationIntent(app, stationId)).setup().get();
        assertEquals("Jazz FM", activity.alarm.stationName);

        // Repeat on the first two days of the week.
        activity.findViewById(3).performClick();
        // The repeat-days dialog is a plain AlertDialog rather than a fragment, so it is fetched
        // as the latest shown dialog.
        final AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list items toggles them; positions 0 and 1 are the first two days.
        days.getListView().performItemClick(null, 0, 0);
        days.getListView().performItemClick(null, 1, 1);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.button2).performClick();
        idle();
        // Saving a new alarm sets RESULT_OK for the caller before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // dbId is filled in by the save, so the stored alarm is read back by that id.
        final Alarm stored = UserDataContract.Alarms.getAlarm(app.getContentResolver(), activity.alarm.dbId);
        assertEquals(stationId, stored.timeMillis);
        // The first list item sets bit 64 and the second bit 32, giving a mask of 96.
        assertEquals(64 | 32, stored.daysMask);
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is scheduled with alarm clock info, and its trigger time must match the
        // lastFiredMillis stored for the alarm.
        assertEquals(stored.lastFiredMillis, shadowOf(am).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }
}
