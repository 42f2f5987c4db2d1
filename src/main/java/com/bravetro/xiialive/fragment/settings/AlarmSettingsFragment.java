/*
 * Screen that lists alarms under a few settings rows. onCreateView builds the adapter and starts
 * loader 0, whose result carries both the settings items and an alarm cursor, and onLoadFinished
 * pushes both into the adapter. The add-alarm row and alarm clicks open EditAlarmActivity with
 * request code 1. A long click asks for confirmation and then deletes, while the toggle enables or
 * disables an alarm. Each alarm change runs on an AlarmUpdateTask off the main thread and is
 * reported with a toast.
 */
package com.bravetro.xiialive.fragment.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.EditAlarmActivity;
import com.bravetro.xiialive.alarm.AlarmScheduler;
import com.bravetro.xiialive.widget.DividerItemDecoration;

import java.util.List;

@SuppressLint({"DefaultLocale"})
public final class AlarmSettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<AlarmSettingsLoader.AlarmData>, SettingsAdapter.SettingsListener, AlarmListAdapter.AlarmActionListener {

    // Runs one alarm command off the main thread. values[0] is the command and values[1] the alarm
    // id: 1 enables, 0 disables, -1 deletes, and anything else yields the unknown-error text. The
    // result is the string resource shown as a toast.
    final class AlarmUpdateTask extends AsyncTask<Long, Void, Integer> {
        /**
         * Captured when the task is built on the main thread, so the background work does not call
         * getActivity itself.
         */
        private final FragmentActivity activity = getActivity();

        protected Integer doInBackground(Long[] values) {
            final Integer result;
            long command = values[0];
            long id = values[1];

            if (0 == command) {
                result = AlarmScheduler.setAlarmEnabled(activity, id, false) ?
                        R.string.toast_alarm_canceled :
                        R.string.toast_alarm_cancel_fail;
            } else if (1 == command) {
                result = AlarmScheduler.setAlarmEnabled(activity, id, true) ?
                        R.string.toast_alarm_scheduled :
                        R.string.toast_alarm_schedule_fail;
            } else if (-1 == command) {
                result = AlarmScheduler.deleteAlarm(activity, id) ?
                        R.string.toast_alarm_removed :
                        R.string.toast_alarm_remove_fail;
            } else {
                result = R.string.toast_alarm_error_unknown;
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            // The toast is skipped if the fragment is no longer added by the time the command
            // finishes.
            if (isAdded()) {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private AlarmListAdapter adapter;

    @Override
    public Loader<AlarmSettingsLoader.AlarmData> onCreateLoader(int id, Bundle arg1) {
        return new AlarmSettingsLoader(getContext(), AppConfig.getUserSettings());
    }

    @Override
    public void onLoadFinished(Loader<AlarmSettingsLoader.AlarmData> loader, AlarmSettingsLoader.AlarmData data) {
        // setItems already refreshes the list; the extra notify below runs only when a different
        // cursor object arrives.
        this.adapter.setItems(data.items);

        if (data.cursor != this.adapter.cursor) {
            this.adapter.cursor = data.cursor;
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<AlarmSettingsLoader.AlarmData> loader) {
        this.adapter.setItems((List<SettingItem>) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_alarm_settings, container, false);

        adapter = new AlarmListAdapter(getContext(), AppConfig.getUserSettings(), this, this);

        view.setLayoutManager(new LinearLayoutManager(getContext()));
        view.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider_skin_dark));
        view.setAdapter(adapter);

        // Started after the adapter exists because an already loaded result can be delivered to
        // onLoadFinished during this call.
        this.getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onItemClick(int itemId) {
        switch (itemId) {
            // Only the add-alarm row reacts; request code 1 is the same one used for editing in
            // onAlarmClick.
            case R.id.setting_item_add_alarm:
                startActivityForResult(EditAlarmActivity.newAddIntent(getActivity()), 1);
                break;
        }
    }

    @Override
    public boolean canChange() {
        // SettingsAdapter lets a row act when its enabled flag is false or this returns true, so
        // here only rows whose enabled flag is false respond to clicks and changes.
        return false;
    }

    @Override
    public void onItemValueChanged(int itemId, Object value) {
        // do nothing
    }

    @Override
    public void onAlarmClick(long alarmId) {
        startActivityForResult(EditAlarmActivity.newEditIntent(getActivity(), alarmId), 1);
    }

    @Override
    public void onAlarmLongClick(final long alarmId) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext())
                .setMessage(R.string.dialog_message_remove_alarm);

        b.setPositiveButton(R.string.dialog_item_remove, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletion runs only after the user confirms; the negative button just closes the
                // dialog.
                new AlarmUpdateTask().execute(new Long[]{-1L, alarmId});
            }
        }).setNegativeButton(R.string.dialog_action_cancel, null).show();
    }

    @Override
    public void onAlarmToggled(long alarmId, boolean enabled) {
        // true maps to command 1 and false to command 0 of AlarmUpdateTask.
        new AlarmUpdateTask().execute(new Long[]{enabled ? 1L : 0L, alarmId});
    }
}
