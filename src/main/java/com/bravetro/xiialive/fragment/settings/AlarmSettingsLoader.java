/*
 * Builds the alarm settings screen on a background thread. The result holds a fixed list of rows
 * (four choice rows for volume, fade, snooze and timeout, a "my alarms" header and an add button)
 * and a cursor over the stored alarms from a content resolver. Each result passes from
 * loadInBackground through deliverResult to deliverData, which keeps the newest one in currentData
 * and closes the cursor of any result it replaces. An observer on each cursor requests a reload
 * when the alarm data changes. The nested option classes convert between a list index, its label
 * and the value stored in settings.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.provider.UserDataContract;

import java.util.LinkedList;
import java.util.List;

public final class AlarmSettingsLoader extends android.support.v4.content.AsyncTaskLoader<AlarmSettingsLoader.AlarmData> {
    /**
     * The last delivered result. The loader owns its cursor until a newer result replaces it or
     * the loader is reset.
     */
    private AlarmData currentData;
    private UserSettings settings;
    /**
     * Non-null only while the query runs. Reads and writes use synchronized(this) so that
     * cancelLoadInBackground on another thread sees either null or the live signal.
     */
    android.support.v4.os.CancellationSignal cancellationSignal;
    /**
     * Registered on every new cursor. When the alarms change it forces a reload if the loader is
     * started, or marks the content changed for the next start.
     */
    final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Uri uri = UserDataContract.Alarms.alarmsUri;

    public AlarmSettingsLoader(Context context, UserSettings settings) {
        super(context);
        this.settings = settings;
    }

    // Releases a result whose load was canceled.
    @Override
    public final void onCanceled(AlarmData data) {
        AlarmData alarmData = (AlarmData) data;
        if (alarmData != null) {
            releaseData(alarmData);
        }
    }

    /**
     * All results, including cached ones replayed from onStartLoading, go through deliverData so
     * the cursor handoff is handled in one place.
     */
    @Override
    public final void deliverResult(AlarmData data) {
        deliverData((AlarmData) data);
    }

    /**
     * The new result is stored and delivered before the old one is released, so the consumer never
     * holds a closed cursor. Redelivering the same object does not close it. After reset nobody
     * consumes results, so an incoming one is released at once.
     */
    private void deliverData(AlarmData alarmData) {
        AlarmData previousData;
        if (isReset()) {
            if (alarmData != null) {
                releaseData(alarmData);
            }
        } else {
            previousData = currentData;
            currentData = alarmData;
            if (isStarted()) {
                super.deliverResult(alarmData);
            }
            if (previousData != null && previousData != alarmData) {
                releaseData(previousData);
            }
        }
    }

    /**
     * The rows are built first. The cancellation check and the query come after, so a cancel
     * during row building is still caught before the query starts.
     */
    @Override
    public final AlarmData loadInBackground() {
        AlarmData alarmData = new AlarmData();
        alarmData.items = new LinkedList();
        // Volume is stored as a Float fraction. VolumeOptions maps it to a percent index, for
        // example 0.5 maps to index 45.
        alarmData.items.add(SettingItem.createChoice(R.id.setting_item_alarm_volume, R.string.help_046_alarm_volume, R.string.settings_item_alarm_volume, false, new VolumeOptions(5, 100), "alarm_volume", Float.valueOf(settings.getAlarmVolume())));
        // Fade, snooze and timeout are stored as Integer milliseconds, matching what their option
        // classes return from getValue.
        alarmData.items.add(SettingItem.createChoice(R.id.setting_item_alarm_fade_duration, 0, R.string.settings_item_alarm_fade_length, false, new FadeOptions(getContext()), "alarm_fade_duration", Integer.valueOf(settings.getAlarmFadeDuration())));
        alarmData.items.add(SettingItem.createChoice(R.id.setting_item_alarm_snooze_duration, 0, R.string.settings_item_alarm_snooze_length, false, new SnoozeOptions(getContext()), "alarm_snooze_duration", Integer.valueOf(settings.getAlarmSnoozeDuration())));
        alarmData.items.add(SettingItem.createChoice(R.id.setting_item_alarm_timeout_duration, 0, R.string.settings_item_alarm_timeout_length, false, new TimeoutOptions(getContext()), "alarm_timeout_duration", Integer.valueOf(settings.getAlarmTimeoutDuration())));
        alarmData.items.add(SettingItem.createTitle(R.id.setting_header_my_alarms, R.string.settings_divider_header_my_alarms, false));
        alarmData.items.add(SettingItem.createAddButton(R.id.setting_item_add_alarm, R.string.list_item_add_alarm, 0, true));
        synchronized (this) {
            // Throwing OperationCanceledException here makes the loader treat the run as canceled,
            // so the result goes to onCanceled instead of being delivered.
            if (isLoadInBackgroundCanceled()) {
                throw new android.support.v4.os.OperationCanceledException();
            }
            cancellationSignal = new android.support.v4.os.CancellationSignal();
        }
        try {
            // With a null projection, selection and sort order, every column of every alarm row is
            // returned. The signal lets cancelLoadInBackground abort the query.
            alarmData.cursor = android.support.v4.content.ContentResolverCompat.query(getContext().getContentResolver(), uri, null, null, null, null, cancellationSignal);
            if (alarmData.cursor != null) {
                try {
                    // Fills the cursor window before the result is handed over
                    alarmData.cursor.getCount();
                    // Registering on the cursor ties change notifications to this result's data.
                    alarmData.cursor.registerContentObserver(observer);
                } catch (RuntimeException e) {
                    // Closes the cursor if counting or registering fails, so it is not leaked when
                    // the exception propagates.
                    alarmData.cursor.close();
                    throw e;
                }
            }
            synchronized (this) {
                cancellationSignal = null;
            }
            return alarmData;
        } catch (Throwable th) {
            synchronized (this) {
                cancellationSignal = null;
            }
            throw th;
        }
    }

    @Override
    protected final void onStartLoading() {
        // Replays the cached result right away. A reload follows only if the observer marked a
        // change or nothing has been loaded yet.
        if (currentData != null) {
            deliverData(currentData);
        }
        if (takeContentChanged() || currentData == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        // Stopping cancels any running load but keeps currentData, so the next start can redeliver
        // it.
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        // On reset the cached cursor is closed and dropped, and any result that arrives later is
        // released by deliverData.
        super.onReset();
        cancelLoad();
        if (currentData != null) {
            releaseData(currentData);
            currentData = null;
        }
    }

    // Cancels a running query through its cancellation signal.
    @Override
    public final void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    /**
     * Only an open cursor is closed and cleared. A cursor that is already closed stays referenced.
     */
    private static void releaseData(AlarmData data) {
        if (data.cursor != null) {
            if (!data.cursor.isClosed()) {
                data.cursor.close();
                data.cursor = null;
            }
        }
    }

    /**
     * Index 0 is off and stored as 0. Any other index i means 5·i minutes stored in milliseconds.
     * For example, index 3 gives 15 minutes, or 900000. getCount is (60 − 0) / 5 = 12.
     */
    final class TimeoutOptions implements SettingItem.OptionRange {
        private int minMinutes = 0;
        private int maxMinutes = 60;
        private int stepMinutes = 5;
        private Context context;

        public TimeoutOptions(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return (maxMinutes - minMinutes) / stepMinutes;
        }

        @Override
        public final String getLabel(int index) {
            String string;
            if (index == 0) {
                string = context.getString(R.string.OFF);
            } else {
                int minutes = minMinutes + stepMinutes * index;
                string = context.getResources().getQuantityString(R.plurals.time_minute, minutes, Integer.valueOf(minutes));
            }
            return string;
        }

        @Override
        public final Object getValue(int index) {
            return index == 0 ? Integer.valueOf(0) : Integer.valueOf((minMinutes + stepMinutes * index) * 60 * 1000);
        }

        @Override
        public final int indexOf(Object value) {
            int intValue = (Integer) value;
            // This is the inverse of getValue. For example, 900000 / (5·60·1000) = 3. Integer
            // division rounds a value that is not a whole step down to the lower index.
            return intValue == 0 ? 0 : intValue / (stepMinutes * 60 * 1000);
        }
    }

    /**
     * Index i means 1 + i minutes, so index 0 is 1 minute, and getCount is (30 − 1) / 1 = 29. For
     * example, getValue(4) is 5 minutes, or 300000 ms.
     */
    final class SnoozeOptions implements SettingItem.OptionRange {
        private int minMinutes = 1;
        private int maxMinutes = 30;
        private int stepMinutes = 1;
        private Context context;

        public SnoozeOptions(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return (maxMinutes - minMinutes) / stepMinutes;
        }

        @Override
        public final String getLabel(int index) {
            int minutes = minMinutes + stepMinutes * index;
            return context.getResources().getQuantityString(R.plurals.time_minute, minutes, Integer.valueOf(minutes));
        }

        @Override
        public final Object getValue(int index) {
            return (minMinutes + stepMinutes * index) * 60 * 1000;
        }

        @Override
        public final int indexOf(Object value) {
            // Converts milliseconds back to minutes and removes the 1-minute offset. For example,
            // 300000 / 60000 = 5 and 5 − 1 = 4.
            return (((Integer) value).intValue() / 60000 - minMinutes) / stepMinutes;
        }
    }

    // Index 0 is off, 1-2 are 15 second steps, 3 is one minute, higher ones are 5 minute steps.
    final class FadeOptions implements SettingItem.OptionRange {
        private Context context;

        public FadeOptions(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return 9;
        }

        @Override
        public final String getLabel(int index) {
            // For example, index 2 gives 30 seconds, index 3 gives 1 minute, and index 5 gives (5
            // − 3)·5 = 10 minutes.
            return index == 0 ? context.getString(R.string.OFF)
                    : 3 > index
                    ? context.getResources().getQuantityString(R.plurals.time_seconds, index * 15, Integer.valueOf(index * 15))
                    : 3 == index ? context.getResources().getQuantityString(R.plurals.time_minute, 1, Integer.valueOf(1))
                    : context.getResources()
                    .getQuantityString(R.plurals.time_minute, (index - 3) * 5, Integer.valueOf((index - 3) * 5));
        }

        @Override
        public final Object getValue(int index) {
            // For example, index 2 gives 30000 ms, index 3 gives 60000 ms, and index 5 gives
            // 600000 ms.
            return index == 0 ? Integer.valueOf(0)
                    : 3 > index ? Integer.valueOf(index * 15 * 1000)
                    : 3 == index ? Integer.valueOf(60000) : Integer.valueOf((index - 3) * 5 * 60 * 1000);
        }

        @Override
        public final int indexOf(Object value) {
            int index;
            // Unboxes the stored Integer, so only the exact millisecond values listed map to a
            // non-zero index.
            switch ((Integer) value) {
                case 15000:
                    index = 1;
                    break;
                case 30000:
                    index = 2;
                    break;
                case 60000:
                    index = 3;
                    break;
                case 300000:
                    index = 4;
                    break;
                case 600000:
                    index = 5;
                    break;
                case 900000:
                    index = 6;
                    break;
                case 1200000:
                    index = 7;
                    break;
                case 1500000:
                    index = 8;
                    break;
                case 1800000:
                    index = 9;
                    break;
                // Zero and any unlisted duration fall back to index 0, which is "off".
                default:
                    index = 0;
                    break;
            }
            return index;
        }
    }

    // Volume in percent, stored as a fraction of one.
    final class VolumeOptions implements SettingItem.OptionRange {
        /**
         * Index i stands for minPercent + i percent. getCount is 100 − 5 = 95.
         */
        private int minPercent = 5;
        private int maxPercent = 100;

        public VolumeOptions(int min, int max) {}

        @Override
        public final int getCount() {
            return maxPercent - minPercent;
        }

        @Override
        public final String getLabel(int index) {
            // For example, index 0 gives "5%" and index 45 gives "50%".
            return minPercent + index + "%";
        }

        @Override
        public final Object getValue(int index) {
            // For example, index 45 gives 50 / 100 = 0.5f.
            return (minPercent + index) / 100.0F;
        }

        @Override
        public final int indexOf(Object value) {
            // For example, 0.5f becomes 50, and 50 − 5 gives index 45. The int cast truncates any
            // fraction.
            return (int) (100.0F * (Float) value) - minPercent;
        }
    }

    /**
     * The result passed to the screen: the setting rows plus the alarms cursor, which deliverData
     * and releaseData close.
     */
    public static final class AlarmData {
        public List<SettingItem> items;
        public Cursor cursor;
    }
}
