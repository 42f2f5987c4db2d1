/*
 * Runs alarm work started by AlarmReceiver on the IntentService worker thread, one intent at a
 * time, and picks the job by the req_type extra. A fired alarm is moved on to its next trigger or
 * disabled through AlarmScheduler.updateAlarm2, then handed to MediaService for playback. The
 * other requests re-announce the next alarm on older releases or reschedule every alarm. Each
 * intent ends by releasing the wake lock taken when it was started wakefully.
 */
package com.bravetro.xiialive.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.service.MediaService;

public class AlarmService extends IntentService {
	
	public final static String EXTRA_REQ_MASK = "req_type";
	
	public final static int REQ_TYPE_NEW_ALARM = 2;
	
	public final static int REQ_TYPE_UPDATE_TRIGGERED = 1;
	
	public final static int REQ_TYPE_ALL = 3;
	
	private static final String ARG_ALARM_ID = "alarm_id";
	
	public static Intent createAlarmIntent(final Context context, final long alarmId) {
		Intent i = new Intent(context, AlarmService.class);
		i.putExtra(EXTRA_REQ_MASK, REQ_TYPE_UPDATE_TRIGGERED);
		i.putExtra(ARG_ALARM_ID, alarmId);
		
		return i;
	}

	
	/**
	 * Default constructor.
	 */
	public AlarmService() {
		super("XiiaAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Compared by equality, so 3 runs only rescheduleAll and not the other two branches. A
		// missing extra gives 0, which, like any unknown value, does nothing.
		final int req = intent.getIntExtra(EXTRA_REQ_MASK, 0);
		
		Log.v("AlarmService", "onHandleIntent() -> req="+ req);

		if (REQ_TYPE_UPDATE_TRIGGERED == req) {
			
			final long alarmId = intent.getLongExtra(ARG_ALARM_ID, 0l);
			
			if (0 < alarmId) {
				final Alarm alarm = UserDataContract.Alarms.getAlarm(getContentResolver(), alarmId);
				
				if (null != alarm) {
					// a one-time alarm is disabled once it has fired
					if (0 == alarm.daysMask) {
						alarm.enabled = false;
					}
					
					// Zero makes updateAlarm2 compute a new trigger for a repeating alarm. For a
					// one-time alarm, now disabled, it cancels the system alarm instead.
					alarm.lastFiredMillis = 0l;
					
					boolean updated = AlarmScheduler.updateAlarm2(this, alarm);
					
					if (!updated) {
						Log.e("AlarmService", "updateAlarmTriggered() -> Unable to update alarm!");
					}
					

					final UserSettings uset = AppConfig.getSettings();
					
					Intent intent2 = new Intent(this, MediaService.class);
					intent2.setAction("com.bravetro.xiialive.intent.action.ALARM_TRIGGERED");
					intent2.putExtra("alarm_id", alarmId);
					intent2.putExtra("alarm_name", alarm.title);
					intent2.putExtra("alarm_volume", uset.getAlarmVolume());
					intent2.putExtra("alarm_timeout", uset.getAlarmTimeoutDuration());
					intent2.putExtra("alarm_fade_length", uset.getAlarmFadeDuration());
					intent2.putExtra("station_id", alarm.timeMillis);
					
					// Playback starts even when the update failed.
					startService(intent2);
					
				} else {
					Log.e("AlarmService", "updateAlarmTriggered() -> Alarm not found!");
				}
			} else {
				Log.e("AlarmService", "updateAlarmTriggered() -> Invalid alarmId!");
			}
			
			
		} else if (REQ_TYPE_NEW_ALARM == req) {
			if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
				final Cursor cursor = UserDataContract.Alarms.queryNextAlarm(getContentResolver(), new String[]{"_id", "triggerTime"});
				
				if (cursor.moveToFirst()) {
					AlarmScheduler.notifyNextAlarm(this, cursor.getLong(1));
				}

				cursor.close();
			}
			
		} else if (REQ_TYPE_ALL == req) {
			AlarmScheduler.rescheduleAll(this);
		}
		
		// Reached on every path that returns normally, including the error logs, so the wake lock
		// is released.
		AlarmReceiver.completeWakefulIntent(intent);
	}

}
