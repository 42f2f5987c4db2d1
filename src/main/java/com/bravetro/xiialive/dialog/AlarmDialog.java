/*
 * Alarm popup built on MessageDialog that acts as its own button callback: it shows the alarm
 * name, offers dismiss and, unless the state is 3, snooze. Snooze reschedules the alarm after the
 * configured snooze delay and stops playback through MediaService. On destroy it sends
 * PLAYBACK_STOP when the state is 2 and ALARM_HANDLED otherwise; id, name and state survive in the
 * saved instance state.
 */
package com.bravetro.xiialive.dialog;

import android.content.Intent;
import android.os.Bundle;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.alarm.AlarmScheduler;
import com.bravetro.xiialive.service.MediaService;

public final class AlarmDialog extends MessageDialog implements MessageDialog.DialogCallback {
	
	public long alarmId;
	private String alarmName;
	private int alarmState;
	
	public AlarmDialog() {
		super();
	}
	
	/**
	 * Called before the fragment is added, so the setters only store values; onActivityCreated
	 * applies them to the dialog.
	 */
	public static AlarmDialog newInstance(long alarmId, String alarmName, int alarmState) {
		AlarmDialog dialog = new AlarmDialog();
		dialog.alarmId = alarmId;
		dialog.setAlarmName(alarmName);
		dialog.setAlarmState(alarmState);
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTitleRes(R.string.dialog_title_alarm);
		setPositiveRes(R.string.dialog_action_dismiss);
		// Routes both button clicks to this class's onPrimaryClick and onSecondaryClick.
		listener = this;
		
		// Saved values replace those set by newInstance; a missing state reads as 0.
		if (null != savedInstanceState) {
			alarmId = savedInstanceState.getLong("alarm_id");
			alarmName = savedInstanceState.getString("alarm_name");
			alarmState = savedInstanceState.getInt("alarm_state", 0);
		}
		
		setMessage(alarmName);

		// Hide the snooze button in state 3
		if (3 == alarmState) {
			setNegativeRes(0);
		} else {
			setNegativeRes(R.string.dialog_action_snooze);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("alarm_id", alarmId);
		outState.putString("alarm_name", alarmName);
		outState.putInt("alarm_state", alarmState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only state 2 stops playback here; every other state reports the alarm as handled.
		if (2 == alarmState) {
			Intent intent = new Intent(getActivity(), MediaService.class);
			intent.setAction("com.bravetro.xiialive.intent.action.PLAYBACK_STOP");
			getActivity().startService(intent);
		} else {
			Intent intent = new Intent(getActivity(), MediaService.class);
			intent.setAction("com.bravetro.xiialive.intent.action.ALARM_HANDLED");
			getActivity().startService(intent);
		}
	}
	
	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
		
		// Updates the visible message only once attached; before that onActivityCreated shows the
		// stored name.
		if (isAdded()) {
			setMessage(alarmName);			
		}
	}
	
	public void setAlarmState(int alarmState) {
		this.alarmState = alarmState;
		
		if (isAdded()) {
			// Hide the snooze button in state 3
			if (3 == alarmState) {
				setNegativeRes(0);
			} else {
				setNegativeRes(R.string.dialog_action_snooze);
			}
		}
	}

	/**
	 * Takes no action of its own and returns false, as onSecondaryClick does.
	 */
	@Override
	public boolean onPrimaryClick() {
		return false;
	}

	@Override
	public boolean onSecondaryClick() {
		// Reschedule the alarm after the snooze delay
		AlarmScheduler.scheduleAfterMillis(getActivity(), alarmId, AppConfig.getInstance().getSnoozeMillis());
		
		// Stop the current playback
		Intent intent = new Intent(getActivity(), MediaService.class);
		// Same stop request onDestroy sends for state 2.
		intent.setAction("com.bravetro.xiialive.intent.action.PLAYBACK_STOP");
		getActivity().startService(intent);
		return false;
	}

}
