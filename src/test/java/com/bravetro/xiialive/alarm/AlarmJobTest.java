/*
 * Exercises the alarm path under Robolectric. AlarmScheduler.insertAlarm stores an alarm and sets
 * a system alarm clock; firing that alarm goes through a receiver to AlarmService, which starts
 * the media service with the alarm's extras. The shadow alarm manager stands in for the system
 * schedule, and runAlarmService hands each started service intent to a hand-built IntentService.
 * The tests also check BootReceiver's enabled state, next-day rescheduling, snooze, restore after
 * boot and the weekday bitmask.
 */
package com.bravetro.xiialive.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.receiver.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system alarm service; the tests read, fire and cancel scheduled alarms through
     * it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Builds an enabled alarm at hour:30 for the given day mask, after saving a favorite station
     * so the alarm has a station id. daysMask 0 makes a one-time alarm, and 0x7f sets all seven
     * day bits.
     */
    private Alarm alarm(int daysMask, int hour) {
        final Station station = new Station();
        station.title = "Jazz FM";
        station.playlistUrl = "http://127.0.0.1:8000/jazz";
        final Alarm alarm = new Alarm();
        alarm.title = "Wake up";
        // The alarm's station id travels in timeMillis (the stationId column).
        alarm.timeMillis = UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minute = 30;
        alarm.daysMask = daysMask;
        return alarm;
    }

    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    /** Delivers the service intent a receiver started, as Android runs the IntentService. */
    private void runAlarmService() {
        // Idle first so the receiver that the fired alarm or broadcast triggered has run and
        // started the service.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's intent handling on this thread, so its effects are in
        // place when this returns.
        Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
    }

    @Test
    public void alarmIsScheduledFiresThePlayerSnoozesAndComesBackAfterReboot() {
        final Alarm alarm = alarm(0x7f, 7);
        assertTrue(AlarmScheduler.insertAlarm(app, alarm));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // insertAlarm writes the computed trigger time back into lastFiredMillis, and the system
        // alarm clock is set to that time.
        assertEquals(alarm.lastFiredMillis, scheduled.getAlarmClockInfo().getTriggerTime());

        // The system fires it: AlarmReceiver -> AlarmService -> the media service plays the station.
        alarms.fireAlarm(scheduled);
        runAlarmService();
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.bravetro.xiialive.service.MediaService", play.getComponent().getClassName());
        assertEquals("com.bravetro.xiialive.intent.action.ALARM_TRIGGERED", play.getAction());
        assertEquals(alarm.dbId, play.getLongExtra("alarm_id", 0));
        // station_id comes from timeMillis, where alarm() put the favorite's row id.
        assertEquals(alarm.timeMillis, play.getLongExtra("station_id", 0));
        assertEquals("Wake up", play.getStringExtra("alarm_name"));
        // Volume and fade length are never set by the test, so these are the values the service
        // supplies itself.
        assertEquals(0.75f, play.getFloatExtra("alarm_volume", 0), 0.001f);
        assertEquals(60000, play.getIntExtra("alarm_fade_length", 0));
        // A repeating alarm stays on, set for its next day.
        final Alarm stored = UserDataContract.Alarms.getAlarm(app.getContentResolver(), alarm.dbId);
        assertTrue(stored.enabled);
        // Firing rescheduled the repeating alarm, so its stored trigger time is now in the future.
        assertTrue(stored.lastFiredMillis > System.currentTimeMillis());

        // Snooze sets it again a few minutes from now.
        AlarmScheduler.scheduleAfterMillis(app, alarm.dbId, 600000);
        scheduled = alarms.peekNextScheduledAlarm();
        // Allows 5 s of slack between the snooze call and this clock reading.
        assertEquals(System.currentTimeMillis() + 600000, scheduled.getAlarmClockInfo().getTriggerTime(), 5000);

        // A reboot forgets every system alarm; the boot receiver has them set again.
        alarms.getScheduledAlarms().forEach(a -> app.getSystemService(AlarmManager.class).cancel(a.operation));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        runAlarmService();
        // After boot the schedule holds the trigger time read from the database right after the
        // alarm fired.
        assertEquals(stored.lastFiredMillis, alarms.peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }

    @Test
    public void oneTimeAlarmIsDisabledOnceFiredAndTheBootReceiverGoesWithTheLastAlarm() {
        // Mask 0 makes the alarm fire only once.
        final Alarm alarm = alarm(0, 6);
        assertTrue(AlarmScheduler.insertAlarm(app, alarm));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runAlarmService();

        assertFalse(UserDataContract.Alarms.getAlarm(app.getContentResolver(), alarm.dbId).enabled);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With no alarm left set, the boot receiver is switched off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void nextTriggerFallsOnTheNextChosenDayAtTheAlarmTime() {
        final Calendar now = Calendar.getInstance();
        // Only the day after tomorrow is chosen (first day in the highest bit, Sunday first).
        final int day = (now.get(Calendar.DAY_OF_WEEK) + 1) % 7;
        final Alarm alarm = alarm(1 << (6 - day), 5);
        assertTrue(AlarmScheduler.insertAlarm(app, alarm));

        final Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.lastFiredMillis);
        assertEquals(day + 1, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(5, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        // The target is two calendar days ahead at 05:30, so even from 23:59 the gap is 29.5
        // hours, more than one day in milliseconds.
        assertTrue(alarm.lastFiredMillis - now.getTimeInMillis() > 24 * 3600 * 1000L);
    }

    @Test
    public void alarmWithoutStationIsRefused() {
        final Alarm alarm = alarm(0, 6);
        // A zero station id makes insertAlarm refuse the alarm and schedule nothing.
        alarm.timeMillis = 0;
        assertFalse(AlarmScheduler.insertAlarm(app, alarm));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
