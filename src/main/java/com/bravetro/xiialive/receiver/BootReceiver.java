package com.bravetro.xiialive.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bravetro.xiialive.alarm.AlarmService;

/**
 * Disabled in the manifest; AlarmScheduler enables it only while an alarm is set. After a reboot
 * the system has forgotten the alarms, so it has AlarmService schedule them all again.
 */
public class BootReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final Intent i = new Intent(context, AlarmService.class);
            i.putExtra(AlarmService.EXTRA_REQ_MASK, AlarmService.REQ_TYPE_ALL);
            startWakefulService(context, i);
        }
    }
}
