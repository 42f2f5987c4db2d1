/*
 * Shows a list that begins with the ordinary settings rows and continues with one row per alarm
 * read from a cursor. Positions below the parent's item count go to the parent; later positions
 * are offset by that count into the cursor and get a sentinel view type that selects the alarm
 * layout. The owning fragment assigns the cursor field directly. Clicks, long clicks and toggle
 * changes on alarm rows go to the AlarmActionListener as the alarm id from cursor column 0.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.util2.AlarmDaysUtil;

import java.util.Calendar;

public final class AlarmListAdapter extends SettingsAdapter {

    /**
     * Receives alarm-row events keyed by the alarm id read from cursor column 0.
     */
    public interface AlarmActionListener {

        void onAlarmLongClick(long id);

        void onAlarmClick(long id);

        void onAlarmToggled(long id, boolean enabled);
    }

    /**
     * Holds one alarm row and reports its events through the outer adapter's listener2. The id is
     * resolved from the holder's adapter position when the event happens, not when the row was
     * bound.
     */
    final class AlarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        private AlarmListAdapter adapter;

        public TextView nameView;
        public TextView timeView;
        public TextView repeatView;
        public TextView stationView;

        public ToggleButton enableToggle;

        public AlarmViewHolder(View view, AlarmListAdapter adapter) {
            super(view);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            this.adapter = adapter;

            nameView = (TextView) view.findViewById(R.id.tvAlarmName);
            timeView = (TextView) view.findViewById(R.id.tvAlarmTime);
            repeatView = (TextView) view.findViewById(R.id.tvAlarmRepeat);
            stationView = (TextView) view.findViewById(R.id.tvStationName);

            enableToggle = (ToggleButton) view.findViewById(R.id.tbEnable);
            enableToggle.setOnCheckedChangeListener(this);

            nameView.setSingleLine();
            stationView.setSingleLine();
        }

        @Override
        public void onClick(View view) {
            // Unlike onLongClick, the id is forwarded without checking that it is positive.
            int position = getAdapterPosition();
            adapter.listener2.onAlarmClick(adapter.getItemId(position));
        }

        @Override
        public boolean onLongClick(View view) {
            final boolean[] handled = new boolean[1];

            long alarmId = adapter.getItemId(getAdapterPosition());
            // Only positive ids are forwarded. getItemId yields -1 when the cursor is missing or
            // cannot reach the row, and then false is returned so the long click counts as not
            // consumed.
            if (0L < alarmId) {
                adapter.listener2.onAlarmLongClick(alarmId);
                handled[0] = true;
            }

            return handled[0];
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            final int position = getAdapterPosition();
            adapter.listener2.onAlarmToggled(adapter.getItemId(position), checked);
        }
    }

    AlarmActionListener listener2;

    /**
     * Package-visible so the owning fragment can assign it. This class never calls
     * notifyDataSetChanged for a cursor swap, so whoever replaces the cursor must do it.
     */
    Cursor cursor;

    private Context context2;

    /**
     * Reused for every bind. Only hour and minute are overwritten, so the other fields keep what
     * getInstance returned at construction.
     */
    private Calendar calendar;
    private CharSequence timeFormat;

    public AlarmListAdapter(Context context, UserSettings preferences, AlarmActionListener listener, SettingsListener parentListener) {
        super(context, preferences, parentListener);
        context2 = context;
        listener2 = listener;
        // Chosen once here, so a later change of the system 24-hour setting shows only in a newly
        // built adapter. Example: hour 19 and minute 5 give 19:05 in 24-hour mode and 07:05 with
        // an AM/PM marker otherwise.
        timeFormat = DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm aaa";
        calendar = Calendar.getInstance();
    }

    @Override
    public int getItemCount() {
        // Settings rows come first, then one row per cursor row; with 2 settings items and 3
        // alarms this returns 5.
        return super.getItemCount() + (null == cursor ? 0 : cursor.getCount());
    }

    @Override
    public long getItemId(int position) {
        if (super.getItemCount() > position) {
            return super.getItemId(position);
        } else {
            // Positions past the settings rows are shifted into the cursor: with 2 settings items,
            // position 3 reads cursor row 1, whose column 0 is the alarm id.
            if (null != cursor && cursor.moveToPosition(position - super.getItemCount())) {
                return cursor.getLong(0);
            } else {
                return -1L;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The sentinel -1234567 marks every cursor row so onCreateViewHolder can pick the alarm
        // layout. It must differ from the parent's type codes 0, 1, 2, 3, 7 and 8.
        return super.getItemCount() > position ? super.getItemViewType(position) : -1234567;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (-1234567 == viewType) {
            return new AlarmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_alarm, parent, false), this);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (super.getItemCount() > position) {
            super.onBindViewHolder(holder, position);
        } else {
            // Uses the same offset as getItemId; a row the cursor cannot reach ends in
            // IllegalStateException instead of a half-bound view.
            if (cursor.moveToPosition(position - super.getItemCount())) {
                AlarmViewHolder alarm = (AlarmViewHolder) holder;

                String alarmName = cursor.getString(1);
                // Column 3 holds 1 for an enabled alarm, and any other value shows as disabled.
                // Column 6 holds the hour, 7 the minute, 8 the repeat days passed to AlarmDaysUtil
                // and 12 the station name.
                boolean alarmEnable = 1 == cursor.getInt(3);
                int alarmDays = cursor.getInt(8);
                String stationName = cursor.getString(12);

                // A null name, and likewise a null station below, falls back to the common unknown
                // string.
                if (alarmName != null) {
                    alarm.nameView.setText(alarmName);
                } else {
                    alarm.nameView.setText(R.string.common_unknown);
                }

                calendar.set(Calendar.HOUR_OF_DAY, cursor.getInt(6));
                calendar.set(Calendar.MINUTE, cursor.getInt(7));

                alarm.timeView.setText(DateFormat.format(timeFormat, calendar.getTimeInMillis()));

                alarm.repeatView.setText(AlarmDaysUtil.formatDays(context2, alarmDays));

                if (stationName != null) {
                    alarm.stationView.setText(stationName);
                } else {
                    alarm.stationView.setText(R.string.common_unknown);
                }

                // The listener is detached while the recycled toggle takes this row's state, so
                // binding does not fire onAlarmToggled; it is reattached afterwards for real user
                // changes.
                alarm.enableToggle.setOnCheckedChangeListener(null);
                alarm.enableToggle.setChecked(alarmEnable);
                alarm.enableToggle.setOnCheckedChangeListener(alarm);
            } else {
                throw new IllegalStateException("Unable to move cursor position!");
            }
        }
    }
}
