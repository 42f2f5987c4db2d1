/*
 * Keeps the alarm rows in UserDataContract and the system AlarmManager in step. Each insert,
 * update or delete writes the row first. Only on success does it refresh the next-alarm
 * announcement and boot receiver state through updateNextAlarm, and then set or cancel the system
 * alarm keyed by the alarm id. An Alarm carries its trigger time in lastFiredMillis, where zero
 * means not yet computed; insertAlarm and updateAlarm2 fill it from computeNextTrigger for enabled
 * alarms. rescheduleAll rebuilds the trigger of every row returned by queryLastEnabledAlarm.
 */
package com.bravetro.xiialive.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.bravetro.xiialive.db.type.Alarm;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.receiver.BootReceiver;
import com.bravetro.xiialive.util2.AlarmDaysUtil;

import java.util.Calendar;

public final class AlarmScheduler {

	public static String logTag = "AlarmScheduler";
	

    /**
     * Reschedule all alarms for next trigger.
     * 
     * @param context the app context
     */
    public static void rescheduleAll(final Context context) {
        final ContentResolver cr = context.getContentResolver();
        final long systemMillis = System.currentTimeMillis();
        
        // reschedule next trigger for all enabled alarms:
        final Cursor cursor = UserDataContract.Alarms.queryLastEnabledAlarm(cr, new String[]{
        		"_id",
        		"alarmHrOfDay",
        		"alarmMin",
        		"repeat",
        		"triggerTime",
        });

        // Columns are read by index, in the order of the projection above: id, hour, minute,
        // repeat mask and stored trigger time.
        while (cursor.moveToNext()) {
            final long alarmId = cursor.getLong(0);
            final int hour = cursor.getInt(1);
            final int min = cursor.getInt(2);
            final int repeat = cursor.getInt(3);
            final long lastTiggerMillis = cursor.getLong(4);
            
            // A one-time alarm whose stored trigger has passed is disabled rather than moved on. A
            // repeating alarm, or a one-time alarm still ahead, gets a fresh trigger computed from
            // its hour and minute.
            if (0 == repeat && systemMillis > lastTiggerMillis) {
            	new StringBuilder("Alarm id=").append(alarmId).append(" has expired! Disabling it...");
            	
            	final ContentValues values = new ContentValues();
                values.put("triggerTime", 0);
                values.put("enabled", 0);
                
                final int updates = cr.update(ContentUris.withAppendedId(UserDataContract.Alarms.alarmsUri, alarmId), values, null, null);
                
                if (updates <= 0) {
                	Log.w(logTag, "Failed to update alarm "+ alarmId +"!");
                }
            	
            } else {
            	new StringBuilder("Rescheduling alarm id=").append(alarmId).append("!");

            	final long trigger = computeNextTrigger(hour, min, repeat);

                final ContentValues values = new ContentValues();
                values.put("triggerTime", trigger);
                
                final int updates = cr.update(ContentUris.withAppendedId(UserDataContract.Alarms.alarmsUri, alarmId), values, null, null);
                
                // The system alarm is set only when the row was updated.
                if (updates > 0) {
                    scheduleSystemAlarm(context, alarmId, trigger);
                }
            }
            
        }
        
        cursor.close();
        
        // Runs once after the loop, so the announcement reflects all updated rows.
        updateNextAlarm(context, cr);
    }
    
    
    /**
     * Schedules only the system alarm, trigger milliseconds from now, without touching the
     * database. As an int, trigger can reach at most about 24.8 days.
     */
    public static void scheduleAfterMillis(final Context context, final long alarmId, final int trigger) {
        final Calendar instance = Calendar.getInstance();

        instance.add(Calendar.MILLISECOND, trigger);

        scheduleSystemAlarm(context, alarmId, instance.getTimeInMillis());
    }

    
    /**
     * Set the alarm enabled or disabled.
     * 
     * @param context the app or service context
     * @param alarmId the id of the alarm to be updated
     * @param enabled the new alarm enabled status
     * @return True on success, otherwise false.
     */
    public static boolean setAlarmEnabled(final Context context, final long alarmId, final boolean enabled) {
    	
		boolean success = false;

		final Alarm alarm = UserDataContract.Alarms.getAlarm(context.getContentResolver(), alarmId);
    	
        // check if alarm is found:
        if (null != alarm) {
            alarm.enabled = enabled;
            
            // force to re-compute next alarm trigger:
            alarm.lastFiredMillis = 0l;
            
            // Returns false when the alarm is not found or when updateAlarm2 rejects or fails the
            // update.
            success = updateAlarm2(context, alarm);
        }
        
        return success;
    }
    
    
    
    /**
     * Insert a new alarm.
     * 
     * @param context the app or service context
     * @param alarm the alarm to be inserted
     * @return True on success, otherwise false.
     */
    public static boolean insertAlarm(final Context context, final Alarm alarm) {
		boolean success = false;

    	final ContentResolver cr = context.getContentResolver();
    	
    	// Alarms with a non-positive timeMillis are rejected before any write.
    	if (0l >= alarm.timeMillis) {
			Log.w(logTag, "updateAlarm() -> Invalid stationId!");
			
		} else {
			// check "enabled" state:
			
			if (!alarm.enabled) {
				alarm.lastFiredMillis = 0l;
			} else {
				// check next trigger time, if not yet set:
				
				if (0l >= alarm.lastFiredMillis) {
					alarm.lastFiredMillis = computeNextTrigger(alarm.hour, alarm.minute, alarm.daysMask);
				}
			}
			
			
			// insert into database:
			
			alarm.dbId = UserDataContract.Alarms.insertAlarm(context.getContentResolver(), alarm);
			
			
			// The inserted row id is positive on success and becomes the id the system alarm is
			// keyed by.
			if (0l < alarm.dbId) {
	            success = true;
	            
	            // Runs only after a successful write, so the next-alarm lookup includes this row.
	            updateNextAlarm(context, cr);
	            
	            if (alarm.enabled) {
	            	scheduleSystemAlarm(context, alarm.dbId, alarm.lastFiredMillis);
	            } else {
	            	// A disabled alarm gets any system alarm registered under the same id
	            	// cancelled.
	            	cancelSystemAlarm(context, alarm.dbId);
	            }
			}
		}
       
        return success;
    }
    
   
    /**
     * Update an alarm.
     * 
     * @param context the app or service context
     * @param alarm the alarm to be updated
     * @return True on success, otherwise false.
     */
    public static boolean updateAlarm2(final Context context, final Alarm alarm) {
		boolean success = false;

    	final ContentResolver cr = context.getContentResolver();
    	
    	// An existing row id and a positive timeMillis are both required. Otherwise nothing is
    	// written and false is returned.
    	if (0 >= alarm.dbId) {
			Log.w(logTag, "updateAlarm() -> Invalid alarmId!");
			
    	} else if (0l >= alarm.timeMillis) {
			Log.w(logTag, "updateAlarm() -> Invalid stationId!");
			
		} else {
			// check "enabled" state:
			
			if (!alarm.enabled) {
				alarm.lastFiredMillis = 0l;
			} else {
				// check next trigger time, if not yet set:
				
				if (0l >= alarm.lastFiredMillis) {
					// An enabled alarm keeps a positive stored trigger as given; only zero or less
					// is recomputed. This is why callers zero lastFiredMillis to move an alarm on
					// to its next trigger.
					alarm.lastFiredMillis = computeNextTrigger(alarm.hour, alarm.minute, alarm.daysMask);
				}
			}
			
			
			// update in database:
			
			if (UserDataContract.Alarms.updateAlarm(context.getContentResolver(), alarm)) {
	            success = true;
	            
	            updateNextAlarm(context, cr);
	            
	            if (alarm.enabled) {
	            	scheduleSystemAlarm(context, alarm.dbId, alarm.lastFiredMillis);
	            } else {
	            	cancelSystemAlarm(context, alarm.dbId);
	            }
			}
		}
       
        return success;
    }
    
    
    /**
     * Delete an alarm.
     * 
     * @param context the app or service context
     * @param alarmId the ID of the alarm to be deleted
     * @return True on success, otherwise false.
     */
    public static boolean deleteAlarm(final Context context, long alarmId) {
		final ContentResolver cr = context.getContentResolver();

		final int deletes = cr.delete(ContentUris.withAppendedId(UserDataContract.Alarms.alarmsUri, alarmId), null, null);
		
		boolean success = false;
		
		// Cancels and refreshes only when a row was removed, so an unknown id returns false with
		// no side effects.
		if (deletes > 0) {
			success = true;
			
			cancelSystemAlarm(context, alarmId);
			
			updateNextAlarm(context, cr);
		}

		return success;
    }

    
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public static void notifyNextAlarm(final Context context, final long triggerMillis) {
        // Broadcast with alarmSet true. The second extra marks it as sent from here; AlarmReceiver
        // checks it so it does not start AlarmService again.
        final Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        
        alarmChanged.putExtra("alarmSet", true);
        alarmChanged.putExtra("", true);
        
        context.sendBroadcast(alarmChanged);
        
        
    	// Publishes the trigger time, formatted and prefixed with a label, as the system's
    	// next-alarm text.
    	String timeString = "Xiialive: "+ DateFormat.format((DateFormat.is24HourFormat(context) ? "" : "") +"", triggerMillis).toString();
    	Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, timeString);
	}
	
	
    /**
     * Looks up the next alarm through queryNextAlarm. When a row is found, older releases get its
     * time announced and BootReceiver is enabled. When none is found, older releases get the
     * announcement cleared and BootReceiver is disabled, so the receiver stays enabled only while
     * this query returns a row.
     */
    private static void updateNextAlarm(final Context context, final ContentResolver cr) {
    	final Cursor cursor = UserDataContract.Alarms.queryNextAlarm(cr, new String[]{"_id", "triggerTime"});
        
        if (cursor.moveToFirst()) {
        	// Lollipop and later skip the broadcast and the setting; there the system learns of
        	// the alarm through setAlarmClock.
        	if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
        		notifyNextAlarm(context, cursor.getLong(1));
        	}
        	
            setBootReceiverEnabled(context, true);
        } else {
        	if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
        		final Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        		
        		alarmChanged.putExtra("alarmSet", false);
        		alarmChanged.putExtra("", true);
    			
        		context.sendBroadcast(alarmChanged);
    			
    			Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, null);
        	}
			
            setBootReceiverEnabled(context, false);
        }
        
        cursor.close();
    }
    
    
    
    //
    // SYSTEM ALARMS
    //
    
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleSystemAlarm(final Context context, final long alarmId, final long triggerMillis) {
    	final Intent intent2 = new Intent(context, AlarmReceiver.class);
    	intent2.putExtra("alarmid", alarmId);
    	
        // The request code is the alarm id, giving one PendingIntent per alarm, so scheduling the
        // same id again replaces its earlier system alarm.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) alarmId, intent2, 0);
        
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // Before KitKat, set() fires at the exact time. KitKat needs setExact for that. Lollipop
        // and later use setAlarmClock, whose info also takes the broadcast as its show intent.
        if (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) {
            am.set(AlarmManager.RTC_WAKEUP, triggerMillis, alarmIntent);
        } else if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, alarmIntent);
        } else {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerMillis, alarmIntent), alarmIntent);
        }
    }
    
    private static void cancelSystemAlarm(final Context context, final long alarmId) {
    	// This intent carries no extra, yet it matches the one built in scheduleSystemAlarm,
    	// because PendingIntent matching ignores extras; the request code picks the alarm.
    	final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) alarmId, new Intent(context, AlarmReceiver.class), 0);
    	
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        am.cancel(alarmIntent);
    }
    
    
    private static void setBootReceiverEnabled(final Context context, final boolean enabled) {
    	final ComponentName receiver = new ComponentName(context, BootReceiver.class);
    	final PackageManager pm = context.getPackageManager();
    	
    	if (enabled) {
    	    // DONT_KILL_APP keeps the app process running while the component state changes.
    	    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    	} else {
    	    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    	}
    }
    
    
    
    /**
     * Computes the next trigger time of an alarm.
     * 
     * @param alarmHrOfDay the alarm hour of day
     * @param alarmMin the alarm minute
     * @param repeatMask the repeat days mask, 0 for a one-time alarm
     * @return the next alarm trigger time
     */
    private static long computeNextTrigger(final int alarmHrOfDay, final int alarmMin, final int repeatMask) {
    
		final Calendar instance = Calendar.getInstance();
		
    	// Calendar counts Sunday as 1, so this gives 0 for Sunday up to 6 for Saturday, which are
    	// the indexes dayFlags is read with.
    	final int currentDay = (instance.get(Calendar.DAY_OF_WEEK) - 1); //-1 to match our format.
    	final int currentHrOfDay = instance.get(Calendar.HOUR_OF_DAY);
    	final int currentMin = instance.get(Calendar.MINUTE);
		
		final boolean[] dayFlags = AlarmDaysUtil.toDayFlags(repeatMask);

		Log.v(logTag, "getAlarmNextTriggerTime() -> today='"+ instance.getTime().toString() +"'");
		
		if (repeatMask != 0) {
			int dayOffset = 0;
			// Searches today and the next six days for the first flagged day. Today counts only if
			// the alarm time is still ahead, so a time equal to the current minute counts as
			// passed. Example: on Wednesday (3) at 10:00 with an 08:00 alarm flagged for Wednesday
			// and Friday, offset 0 is Wednesday but has passed, offset 1 Thursday is unflagged,
			// and offset 2 Friday breaks the loop, so two days are added.
			while (dayOffset < 7) {
				if (dayFlags[(dayOffset + currentDay) % 7]) {
					if (0 < dayOffset) {
						break;
					} else if (alarmHrOfDay > currentHrOfDay || (alarmHrOfDay == currentHrOfDay && alarmMin > currentMin)) {
						// today, alarm time still ahead
						break;
					}
	            }
				dayOffset++;
			}
			// no matching day found: same weekday next week (dayOffset is 7)
			
			if (dayOffset > 0) {
				// Adding to DAY_OF_WEEK moves the date by whole days, rolling into the next month
				// or year as needed.
				instance.add(Calendar.DAY_OF_WEEK, dayOffset);
			}
			
		} else {
			// A one-time alarm fires today if its time is strictly ahead, otherwise tomorrow. At
			// 10:00, an alarm for 09:59 or 10:00 goes to tomorrow, while one for 10:01 stays
			// today.
			if (alarmHrOfDay < currentHrOfDay) {
	            instance.add(Calendar.DAY_OF_WEEK, 1);
	        } else if (alarmHrOfDay == currentHrOfDay) {
	            if (alarmMin <= currentMin) {
	                instance.add(Calendar.DAY_OF_WEEK, 1);
	            }
	        }
		}

		// The time of day is set after the day shift, so the result is the alarm's local hour and
		// minute on the chosen date, with zero seconds.
		instance.set(Calendar.MILLISECOND, 0);
		instance.set(Calendar.SECOND,  0);
		instance.set(Calendar.MINUTE,  alarmMin);
		instance.set(Calendar.HOUR_OF_DAY, alarmHrOfDay);

		Log.v(logTag, "getAlarmNextTriggerTime() -> scheduled='"+ instance.getTime().toString() +"'");
		
		return instance.getTimeInMillis();
        
    }
    
    
    
}
