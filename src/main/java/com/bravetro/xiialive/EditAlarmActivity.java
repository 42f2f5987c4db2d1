/*
 * Edits one alarm on a form with four rows: name, time, repeat days and station. onCreate builds
 * the rows. It then either restores the alarm from saved state or starts LoadAlarmTask on a
 * background thread, which reads a stored alarm or builds a new one with defaults. Until that
 * finishes, alarm is null and row clicks only show a toast. Each row click opens a dialog whose
 * callback writes straight into the shared alarm field and updates that row's text. onSave hands
 * the same alarm to SaveAlarmTask, which inserts or updates it through AlarmScheduler, sets the
 * activity result and finishes.
 */
package com.bravetro.xiialive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.alarm.AlarmScheduler;
import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.dialog.EditTextDialog;
import com.bravetro.xiialive.dialog.MessageDialog;
import com.bravetro.xiialive.dialog.StationPickerDialog;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.util2.AlarmDaysUtil;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditAlarmActivity extends EditBaseActivity {

	/**
	 * Alarm plus the station's display title, which the station picker and LoadAlarmTask fill in
	 * for the station row.
	 */
	class AlarmExtra extends Alarm {
		String stationName;
	}

	/**
	 * The alarm being edited. It is null until LoadAlarmTask finishes or saved state restores it,
	 * and every dialog callback and onSave work on this one instance.
	 */
	AlarmExtra alarm;
	private TextView stationView;
	TextView nameView;
	TextView timeView;
	TextView repeatView;

	/* One flag per weekday, in the order of weekdayNames */

	boolean[] repeatDays = new boolean[7];

	/**
	 * Localized weekday names built in onCreate, starting with Sunday, used as the repeat dialog's
	 * choices and matching the index order of repeatDays.
	 */
	String[] weekdayNames;

	/**
	 * Lets the station picker's error callback post its message dialog to the main thread.
	 */
	Handler handler = new Handler();

	/**
	 * Only the repeat-days AlertDialog is kept here, so that onPause can dismiss it; the other
	 * dialogs go through showDialog.
	 */
	Dialog activeDialog;
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			final AlarmExtra alarm = EditAlarmActivity.this.alarm;
			if (alarm == null) {
				Toast.makeText(EditAlarmActivity.this, "Loading alarm...", Toast.LENGTH_SHORT).show();
				return;
			}

			// The cases match the item ids 1 to 4 given to addItem in onCreate: name, time, repeat
			// and station.
			switch (v.getId()) {
				case 1: {
					final AlarmNameDialog dialog = new AlarmNameDialog();
					dialog.dialogId = 1;
					dialog.titleText = getString(R.string.edit_alarm_title_name);
					dialog.inputHintText = getString(R.string.edit_hint_unknown);
					dialog.inputText = alarm.title;
					// Blank names are refused, so the title stays non-empty; AlarmNameDialog
					// writes the confirmed text into alarm.title.
					dialog.allowEmptyInput = false;
					EditAlarmActivity.this.showDialog(dialog);
					break;
				}
				case 2: {
					final TimePickerFragment frag = new TimePickerFragment();
					// The picker opens at the alarm's current time; onCreateDialog reads these
					// plain fields.
					frag.hour = alarm.hour;
					frag.minute = alarm.minute;
					EditAlarmActivity.this.showDialog(frag);
					break;
				}
				case 3: {
					// repeatDays is reset from the stored daysMask each time the dialog opens and
					// also serves as its initial checked array. Only the accept button writes it
					// back to daysMask, so Cancel leaves the alarm's days unchanged.
					final boolean[] mask = EditAlarmActivity.this.repeatDays = AlarmDaysUtil.toDayFlags(alarm.daysMask);
					/* Prepare the dialog to be shown */
					final AlertDialog.Builder builder = new AlertDialog.Builder(EditAlarmActivity.this);
					builder.setTitle(R.string.edit_alarm_title_repeat);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.dialog_action_accept, new DialogInterface.OnClickListener() {
						// Index 0 maps to 64 and index 6 to 1. For example, Sunday and Saturday
						// checked give 64 | 1 = 65, and Monday alone gives 32.
						public void onClick(DialogInterface dialog, int id) {
							/* Pack the selected days into a bitmask, first day in the highest bit */
							alarm.daysMask = (repeatDays[0] ? 64 : 0) | (repeatDays[1] ? 32 : 0) | (repeatDays[2] ? 16 : 0) | (repeatDays[3] ? 8 : 0) | (repeatDays[4] ? 4 : 0) | (repeatDays[5] ? 2 : 0) | (repeatDays[6] ? 1 : 0);
							repeatView.setText(AlarmDaysUtil.formatDays(EditAlarmActivity.this, alarm.daysMask));
						}
					});
					builder.setMultiChoiceItems(weekdayNames, mask, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
											boolean isChecked) {
							// Only records the toggle; nothing reaches the alarm until the accept
							// button runs.
							repeatDays[which] = isChecked;
						}
					});
					builder.setNegativeButton(R.string.dialog_action_cancel, null);
					/* Create and display the dialog */
					final AlertDialog dialog = builder.create();
					dialog.show();
					EditAlarmActivity.this.activeDialog = dialog;
					break;
				}
				case 4: {
					final StationPickerDialog dialog = new StationPickerDialog();
					dialog.selectListener = new StationPickerDialog.StationSelectListener() {

						@Override
						public final void onItemClick(AdapterView<?> parent, View view,
													  int position, long id) {
							// Each picker row is a Cursor row with the station id in column 0 and
							// its title in column 1.
							Cursor data = (Cursor) parent.getItemAtPosition(position);

							final long stationId = data.getLong(0);
							final String stationName = data.getString(1);
							EditAlarmActivity.this.setStation(stationId, stationName);
						}

						// Called with an error code when no station can be picked; the message
						// dialog is posted through handler so it is shown on the main thread.
						@Override
						public final void onStationSelected(int result) {
							new StringBuilder("DialogFavStations.onStationSelected() -> error=").append(result);
							/* Display an error message on the UI thread */
							final int error = result;
							final Runnable errorMessage = new Runnable() {
								public void run() {
									// -1 means there are no favorite stations to choose from; any
									// other code is shown as an inaccessible database.
									if (-1 == error) {
										final MessageDialog diag = new MessageDialog();
										diag.setTitleRes(R.string.dialog_title_oops);
										diag.setMessageRes(R.string.dialog_message_alarm_no_favs_avail);
										diag.setPositiveRes(R.string.dialog_action_dismiss);
										EditAlarmActivity.this.showDialog(diag);
									} else {
										final MessageDialog diag = new MessageDialog();
										diag.setTitleRes(R.string.dialog_title_error);
										diag.setMessageRes(R.string.error_db_inaccessible);
										diag.setPositiveRes(R.string.dialog_action_dismiss);
										EditAlarmActivity.this.showDialog(diag);
									}
								}
							};
							EditAlarmActivity.this.handler.post(errorMessage);
						}
					};
					EditAlarmActivity.this.showDialog(dialog);
					break;
				}
			}
		}
	};

	/**
	 * Opens the editor for a new alarm with this station preselected; LoadAlarmTask uses the
	 * station only if a row exists for its id.
	 */
	public static Intent newStationIntent(final Context ctx,
  									 final long stationId) {
  		final Intent intent = new Intent(ctx, EditAlarmActivity.class);
  		intent.setAction("com.bravetro.xiialive.alarm.ACTION_ADD_ALARM");
  		intent.putExtra("station_id", stationId);
  		return intent;
  	}

  	/**
  	 * Opens the editor on a stored alarm; alarm_id must be positive for LoadAlarmTask to load it
  	 * instead of building a new one.
  	 */
  	public static Intent newEditIntent(final Context ctx,
									   final long alarmId) {
		final Intent intent = new Intent(ctx, EditAlarmActivity.class);
		intent.setAction("com.bravetro.xiialive.alarm.ACTION_EDIT_ALARM");
		intent.putExtra("alarm_id", alarmId);
		return intent;
	}

    /**
     * New alarm with no station; both missing extras read as 0, so LoadAlarmTask builds the
     * defaults.
     */
    public static Intent newAddIntent(final Context ctx) {
        final Intent intent = new Intent(ctx, EditAlarmActivity.class);
        intent.setAction("com.bravetro.xiialive.alarm.ACTION_ADD_ALARM");
        return intent;
    }

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ListView list = listView;
		final LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		/* Collect the localized weekday names */
		final String[] weekdayNames = new String[7];
		final SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		final DateFormatSymbols dateSymbols = dateFormat.getDateFormatSymbols();
		final String[] days = dateSymbols.getWeekdays();
		// getWeekdays is indexed by the Calendar day constants, which start at 1 for Sunday, so
		// i+1 skips slot 0 and fills Sunday through Saturday.
		for (int i = 0; i < weekdayNames.length; ++i) {
			weekdayNames[i] = days[i+1];
		}
		this.weekdayNames = weekdayNames;

  		/* Add views required for alarm settings */

		setHeaderTitle(R.string.edit_alarm_header);
        nameView = addItem(inflater, list, 1, R.string.edit_alarm_title_name, R
				.string.edit_hint_unknown, null, this.clickListener);
		timeView = addItem(inflater, list, 2, R.string.edit_alarm_title_time, R
				.string.edit_hint_unknown, null, this.clickListener);
		repeatView = addItem(inflater, list, 3, R.string.edit_alarm_title_repeat, R
				.string.edit_hint_unknown, null, this.clickListener);
		stationView = addItem(inflater, list, 4, R.string.edit_alarm_title_station, R
				.string.edit_alarm_hint_station, null, this.clickListener);

        /* Set adapter (required) */
		list.setAdapter(null);

		/* Show saved instance if it exists */

		if (savedInstanceState != null) {
			// A restored alarm takes priority, so LoadAlarmTask is not run again after the
			// activity is recreated.
			final Alarm edition = savedInstanceState.getParcelable("alarm");

			if (edition != null) {
				/* Restore alarm from duplicate */
				final AlarmExtra alarm = new AlarmExtra();
				alarm.copyFrom(edition);

				/* Store alarm and show it */
				this.alarm = alarm;
                // stationName is saved under its own key and set after copyFrom has filled the
                // Alarm fields.
                this.alarm.stationName = savedInstanceState.getString("stationName");
				showAlarm(alarm);
			}
		}

		/* Populate alarm details on a background thread (if saved alarm doesn't exist) */

        if (alarm == null) {
            final Intent intent = getIntent();
            // Missing extras read as 0, which LoadAlarmTask treats as no alarm and no station.
            final long alarmId = intent.getLongExtra("alarm_id", 0);
            final long stationId = intent.getLongExtra("station_id", 0);
            new LoadAlarmTask().execute(alarmId, stationId);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		final AlarmExtra al = alarm;
		if (al != null) {
			// Only a loaded alarm is saved; if loading had not finished, the next onCreate starts
			// the load again.
			savedInstanceState.putParcelable("alarm", al);
            savedInstanceState.putString("stationName", al.stationName);
		}
	}

	@Override
	protected void onPause() {
		/* Dismiss active dialog */
		super.onPause();
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
	}

	@Override
 	protected final boolean onSave() {
 		// Returns true right away; the save runs in SaveAlarmTask, which later finishes the
 		// activity.
 		new SaveAlarmTask().execute(alarm);
 		return true;
 	}

	/**
	 * Fills all four rows from the alarm and re-enables the content that LoadAlarmTask disabled.
	 */
	private void showAlarm(final AlarmExtra alarm) {
    	nameView.setText(alarm.title);
		repeatView.setText(AlarmDaysUtil.formatDays(this, alarm.daysMask));
		stationView.setText(alarm.stationName);
		// The calendar keeps today's date and only carries the hour and minute into formatTime.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
		calendar.set(Calendar.MINUTE, alarm.minute);
		timeView.setText(AlarmDaysUtil.formatTime(this,
				calendar.getTimeInMillis(),
				false));
		// In this class timeMillis holds the station id (see setStation), so saving is enabled
		// here only when a station is set.
		if (0L < alarm.timeMillis) {
			/* Station configured, enable confirmation */
			setSaveEnabled(true);
		}
		contentView.setEnabled(true);
    }

	/**
	 * Called from the station picker. It stores the station id in timeMillis, which LoadAlarmTask
	 * reads back as the station to look up when the alarm is edited again.
	 */
	protected final void setStation(final long stationId, final String stationName) {
 		final AlarmExtra alarm = this.alarm;
 		alarm.timeMillis = stationId;
 		alarm.stationName = stationName;
 		this.stationView.setText(stationName);
 		setSaveEnabled(true);
 	}

	/**
	 * Name editor whose confirm callback writes into the owning activity's alarm; it does nothing
	 * once it is no longer attached to an activity.
	 */
	public static final class AlarmNameDialog extends EditTextDialog implements
			EditTextDialog.TextConfirmListener {

		public AlarmNameDialog() {
			this.confirmListener = this;
		}

		@Override
		public final void onConfirm(int confirmId, String text) {
			EditAlarmActivity owner = (EditAlarmActivity) getActivity();

			if (owner != null) {
				owner.alarm.title = text;
				owner.nameView.setText(text);
			}
		}
	}

	/**
	 * Time picker dialog. hour and minute must be set before it is shown, since onCreateDialog
	 * builds the picker from them.
	 */
	public static final class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		int hour;
		int minute;

		@Override
		public final Dialog onCreateDialog(final Bundle savedInstanceState) {
			/* Create and return configured time dialog */
			return new TimePickerDialog(getActivity(),
					this,
					this.hour,
					this.minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public final void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			// Writes the picked time straight into the owner's alarm and refreshes the time row,
			// formatting it the same way as showAlarm.
			final EditAlarmActivity owner = (EditAlarmActivity) this.getActivity();
			/* Store time */
			final AlarmExtra alarm = owner.alarm;
			alarm.hour = hourOfDay;
			alarm.minute = minute;
			/* Show time */
			final Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			owner.timeView.setText(AlarmDaysUtil.formatTime(
					owner,
					calendar.getTimeInMillis(),
					false));
		}
	}

  	/**
  	 * Builds the AlarmExtra off the main thread from the ids in the intent; a null result closes
  	 * the activity with an error toast.
  	 */
  	final class LoadAlarmTask extends AsyncTask<Long, Integer, AlarmExtra> {

  		@Override
		protected final AlarmExtra doInBackground(final Long... params) {

			final long alarmId = params[0];
			final long stationId = params[1];

			// A positive alarm id edits a stored alarm; 0 or less creates a new one.
			if (0 < alarmId) {
				/* Get existing alarm details */
				final Alarm dao = UserDataContract.Alarms.getAlarm(getContentResolver(), alarmId);
				if (dao == null) {
                    Log.e("EditAlarmActivity",
                            "PopulateAlarmDetails() -> Alarm not found! alarmId=" + alarmId);
					return null;
				}
				final AlarmExtra alarm = new AlarmExtra();
				alarm.copyFrom(dao);
				// Editing an alarm enables it again, so SaveAlarmTask reports it as enabled.
				alarm.enabled = true;
				/* Query alarm station */
				final Uri uri = ContentUris.withAppendedId(UserDataContract.Stations.stationsUri, dao.timeMillis);
				final ContentResolver contentResolver = getContentResolver();
				final Cursor cursor = contentResolver.query(uri,
						new String[] { "title" }, null, null, null);
				if (cursor.moveToFirst()) {
					/* There may be an invalid station set in the DB */
					alarm.stationName = cursor.getString(0);
				}
				cursor.close();
				return alarm;
			} else {
				/* Create new alarm from default details */
				final AlarmExtra alarm = new AlarmExtra();
				alarm.enabled = true;
				alarm.title = getString(R.string.Alarm);
				alarm.daysMask = 0;
				// New alarms start at 12:00 with no repeat days, and with no station unless the
				// intent carried an id that matches a station row.
				alarm.hour = 12;
				alarm.minute = 0;
				if (0L < stationId) {
					/* Query alarm station */
					final Uri uri = ContentUris.withAppendedId(UserDataContract.Stations.stationsUri, stationId);
					final ContentResolver contentResolver = getContentResolver();
					final Cursor cursor = contentResolver.query(uri,
							new String[] { "title" }, null, null, null);
					if (cursor.moveToFirst()) {
						/* Station exists, save setting */
						alarm.timeMillis = stationId;
						alarm.stationName = cursor.getString(0);
					}
					cursor.close();
				}
				return alarm;
			}
		}

  		@Override
  		protected final void onPreExecute() {
  			// Keeps the form disabled until showAlarm re-enables it.
  			setContentEnabled(false);
  		}

		@Override
		protected final void onPostExecute(final AlarmExtra result) {
			if (null == result) {
				/* Show error message and close activity (error already logged) */
				Toast.makeText(getBaseContext(), R.string.toast_alarm_error_unknown, Toast.LENGTH_LONG).show();
				finish();
			} else {
				/* Show time, day repeat */
				EditAlarmActivity.this.alarm = result;
				showAlarm(result);
			}
		}
	}

    /**
     * Inserts or updates the alarm through AlarmScheduler and encodes the outcome. Success gives 1
     * if the alarm is enabled and 0 if not; failure gives -1 or -2 in the same way. A null alarm
     * also gives -1.
     */
    final class SaveAlarmTask extends AsyncTask<Alarm, Integer, Integer> {

        @Override
        protected final Integer doInBackground(final Alarm... alarms) {
            final Alarm alarm = alarms[0];
            if (alarm == null) {
                return -1;
            }

            /* Clear the last fired time */
            alarm.lastFiredMillis = 0;

            // A positive dbId means the alarm already has a row, so it is updated; otherwise it is
            // inserted. lastFiredMillis is cleared first in both cases.
            if (0L < alarm.dbId) {
                final boolean status = AlarmScheduler.updateAlarm2(EditAlarmActivity.this, alarm);
                if (status) {
                    return alarm.enabled ? 1 : 0;
                } else {
                    return alarm.enabled ? -1 : -2;
                }
            } else {
                final boolean status = AlarmScheduler.insertAlarm(EditAlarmActivity.this, alarm);
                if (status) {
                    return alarm.enabled ? 1 : 0;
                } else {
                    return alarm.enabled ? -1 : -2;
                }
            }
        }

         @Override
         protected final void onPreExecute() {
             setContentEnabled(false);
         }

        @Override
        protected final void onPostExecute(final Integer result) {
            // code becomes the activity result: -1 is Activity.RESULT_OK for success and 0 is
            // RESULT_CANCELED for failure. Any unmatched value keeps 0 and the unknown-error text.
            int code = 0;
            int msg = R.string.toast_alarm_error_unknown;

            if (result == 0) {
                code = -1;
                msg = R.string.toast_alarm_updated;
            } else if (1 == result) {
                code = -1;
                msg = R.string.toast_alarm_scheduled;
            } else if (-1 == result) {
                code = 0;
                msg = R.string.toast_alarm_schedule_fail;
            } else if (-2 == result) {
                code = 0;
                msg = R.string.toast_alarm_update_fail;
            }

            Toast.makeText(EditAlarmActivity.this, msg, Toast.LENGTH_SHORT).show();

            /* Return result to parent */
            setResult(code);

            finish();
        }
    }
}
