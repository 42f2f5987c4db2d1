/*
 * Turns alarm broadcasts into AlarmService work and holds a wake lock until the service finishes.
 * On pre-Lollipop devices, a system ALARM_CHANGED broadcast triggers a re-announce of the next
 * alarm. Any other broadcast is treated as a fired alarm, identified by its id extra.
 */
package com.bravetro.xiialive.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	
	@Deprecated
	public static String extraAlarmId = "Extra Alarm ID";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.intent.action.ALARM_CHANGED".equals(intent.getAction())) {
			if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
				// Skips broadcasts that carry this extra set to true. AlarmScheduler sets it on
				// its own ALARM_CHANGED broadcasts, so they do not start another re-announce.
				if (!intent.getBooleanExtra("", false)) {
					Intent i = new Intent(context, AlarmService.class);
					i.putExtra(AlarmService.EXTRA_REQ_MASK, AlarmService.REQ_TYPE_NEW_ALARM);
					WakefulBroadcastReceiver.startWakefulService(context, i);
				}
			}
			
		} else {
			final long alarmId = intent.getLongExtra("alarmid", 0l);
			
			// fall back to the deprecated extra
			long finalId = (0 == alarmId) ? intent.getLongExtra(extraAlarmId, 0l) : alarmId;
			
			if (finalId > 0l) {
				WakefulBroadcastReceiver.startWakefulService(context, AlarmService.createAlarmIntent(context, finalId));
			} else {
				Log.w("AlarmReceiver", "onReceive() -> Invalid alarmId!");
			}
	        
		}
	}
	
}
