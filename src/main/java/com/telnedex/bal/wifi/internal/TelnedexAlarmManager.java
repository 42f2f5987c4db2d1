/*
 * Schedules a repeating elapsed-realtime wake-up alarm through Android's AlarmManager and passes
 * each firing to the handler given at construction. setAlarm registers this receiver for a
 * package-specific action and schedules a PendingIntent for that action, and onReceive forwards
 * each delivery. cancelAlarm undoes both steps.
 */
package com.telnedex.bal.wifi.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Repeating wake-up alarm on Android's AlarmManager; each expiry is handed to the AlarmHandler.
 */
public class TelnedexAlarmManager extends BroadcastReceiver
{
    public interface AlarmHandler
    {
        void onAlarmTriggered(Context context, Intent intent);
    }

    private static final String ACTION_ALARM = "com.telnedex.bal.wifi.internal.ALARM";

    private final Context mContext;
    private final AlarmHandler mHandler;
    /**
     * Non-null only while an alarm is scheduled and this receiver is registered; cancelAlarm
     * relies on it to decide whether there is anything to undo.
     */
    private PendingIntent mPendingIntent = null;

    public TelnedexAlarmManager(Context context, AlarmHandler handler)
    {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Starts the alarm at firstElapsedRealtime, then every intervalMs.
     */
    public synchronized void setAlarm(long firstElapsedRealtime, long intervalMs)
    {
        // Clearing any earlier alarm first also unregisters the receiver, so the registration
        // below never stacks on an older one.
        cancelAlarm();
        String action = ACTION_ALARM + "." + mContext.getPackageName();
        mContext.registerReceiver(this, new IntentFilter(action));
        // With the same request code 0 and the same intent, FLAG_UPDATE_CURRENT updates the
        // matching PendingIntent instead of making another one. setPackage keeps the broadcast
        // inside this app.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(action).setPackage(mContext.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, firstElapsedRealtime, intervalMs, mPendingIntent);
    }

    public synchronized void cancelAlarm()
    {
        // Because of this check, a second cancel, or a cancel before any setAlarm, does nothing
        // and never unregisters a receiver that is not registered.
        if (mPendingIntent != null)
        {
            ((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);
            mContext.unregisterReceiver(this);
            mPendingIntent = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mHandler.onAlarmTriggered(context, intent);
    }
}
