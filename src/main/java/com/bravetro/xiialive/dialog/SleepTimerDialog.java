/*
 * Lets the user pick a sleep-timer length and a fade length, by 5-minute steps or by dragging. It
 * starts or stops the timer on the hosting activity when that activity implements PlayerListener.
 * Durations are kept in the TimerViews as seconds and in AppPrefs as minutes. A state value
 * records whether the host reports a running timer (1), the user has edited the values (2), or
 * neither (0). In state 1 the handler polls the host every 5 seconds, the views show the remaining
 * time, and the start button's label and action follow the state.
 */
package com.bravetro.xiialive.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.PlayerListener;
import com.bravetro.xiialive.callbacks.Callback;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.DialogButton;
import com.bravetro.xiialive.widget.TimerView;

public final class SleepTimerDialog extends DialogFragment implements TimerView.OnTimerChangeListener {
	private PlayerListener host;
	private DialogButton startButton;

	private TimerView timerView;
	private TimerView faderView;
	private TextView timerTimeView;
	private TextView faderTimeView;
	private TextView titleView;
	/**
	 * Starts at 0, so an early setState(0) does nothing and the button keeps the start label set
	 * in onCreateView.
	 */
	private int state = 0;
	private SleepTimerHandler handler;

	/**
	 * The last used timer and fade lengths in minutes, read once at construction: index 0 is the
	 * timer, index 1 the fader.
	 */
	private int[] savedDurations;

	public SleepTimerDialog() {
		// empty constructor required for fragment
		savedDurations = AppPrefs.getSleepTimes();
		handler = new SleepTimerHandler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_sleep_timer, container, false);
		
		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(R.string.dialog_title_sleep_timer);
		timerTimeView = (TextView) view.findViewById(R.id.timerTime);
		faderTimeView = (TextView) view.findViewById(R.id.faderTime);
		TimerView timer = (TimerView) view.findViewById(R.id.timer);
		TimerView fader = (TimerView) view.findViewById(R.id.fader);
		timerView = timer;
		faderView = fader;
		DialogButton button1 = (DialogButton) view.findViewById(R.id.button1);
		DialogButton button2 = (DialogButton) view.findViewById(R.id.button2);
		startButton = button2;
		
		view.findViewById(R.id.timerLess).setOnClickListener(clickListener);
		view.findViewById(R.id.timerMore).setOnClickListener(clickListener);
		view.findViewById(R.id.faderLess).setOnClickListener(clickListener);
		view.findViewById(R.id.faderMore).setOnClickListener(clickListener);
		
		timer.setOnTimerChangeListener(this);
		timer.setRange(3600, 3600);
		// Converts minutes to seconds: a saved 30 becomes 1800.
		timer.setProgress(savedDurations[0] * 60);
		
		fader.setOnTimerChangeListener(this);
		fader.setRange(3600, 0);
		// The fader's limit follows the timer's progress. It is set before the fader's own
		// progress here and updated again in onProgressChanged.
		fader.setProgressLimit(timer.getProgress());
		fader.setProgress(savedDurations[1] * 60);
		
		
		button1.setText(R.string.dialog_action_cancel);
		button2.setText(R.string.dialog_action_start);
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		// host stays null when the activity does not implement PlayerListener; the start and stop
		// buttons then only dismiss.
		if (activity instanceof PlayerListener) {
			host = (PlayerListener) activity;
		}
		
		// register our timer listener
		if (host != null) {
			host.registerSleepTimerCallback(timerListener);
		}
		
		// restore state values from the host
		if (host != null) {
			restoreState(host.getSleepTimerState());
		}
	}
	
	@SuppressLint("HandlerLeak")
	final class SleepTimerHandler extends Handler  {
		@Override
		public void handleMessage(Message msg) {
			// Message 33 reschedules itself every 5000 ms and refreshes the views from the host.
			// setState sends the first one on entering state 1 and removes pending ones on leaving
			// it, and onDestroy removes them too.
			if (33 == msg.what) {
				handler.sendEmptyMessageDelayed(33, 5000);
				if (host != null) {
					restoreState(host.getSleepTimerState());
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		handler.removeMessages(33);
		super.onDestroy();
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int id = view.getId();
			if (R.id.timerLess == id) {
				// Each arrow moves the value by 300 seconds (5 minutes) and marks it as
				// user-edited. That stops polling, so the next refresh does not overwrite the
				// edit.
				timerView.stepBackward(300);
				setState(2);
			} else if (R.id.timerMore == id) {
				timerView.stepForward(300);
				setState(2);
			} else if (R.id.faderLess == id) {
				faderView.stepBackward(300);
				setState(2);
			} else if (R.id.faderMore == id) {
				faderView.stepForward(300);
				setState(2);
			} else {
				if (R.id.button2 == id) {
					// In states 0 and 2 the button starts the timer. Progress is truncated to
					// whole minutes, so 1830 s gives 30 minutes, or 1,800,000 ms, and those
					// minutes are saved. In state 1 the button stops the host timer instead.
					if (2 == state || 0 == state) {
						int timer = timerView.getProgress() / 60;
						int fader = faderView.getProgress() / 60;
						if (host != null) {
							host.startSleepTimer(timer * 60 * 1000, fader * 60 * 1000);
						}
						AppPrefs.setSleepTimes(timer, fader);
					} else {
						if (host != null) {
							host.stopSleepTimer();
						}
					}
				} else if (R.id.button1 != id) {
					return;
				}
				dismiss();
			}
		}
	};

	private Callback timerListener = new Callback() {
		public void onDone() {
			if (host != null) {
				restoreState(host.getSleepTimerState());
			}
		}
	};
	
	/**
	 * A null bundle changes nothing. A running timer shows its current value, read in milliseconds
	 * and divided by 1000 to get seconds; otherwise both views go back to the saved durations.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			boolean run = savedInstanceState.getBoolean("sleeptimer_running", false);
			setState(run ? 1 : 0);
			if (run) {
				int current = savedInstanceState.getInt("sleeptimer_current_timer", 0) / 1000;
				timerView.setProgress(current);
			} else {
				timerView.setProgress(savedDurations[0] * 60);
				faderView.setProgress(savedDurations[1] * 60);
			}
		}
	}
	
	private void setState(int newState) {
		// Only real changes act, so the repeated setState(1) from each poll leaves the single
		// self-rescheduling message alone.
		if (state != newState) {
			if (1 == newState) {
				handler.removeMessages(33);
				handler.sendEmptyMessage(33);
				startButton.setText(R.string.dialog_action_stop);
			} else if (2 == newState || 0 == newState) {
				handler.removeMessages(33);
				startButton.setText(R.string.dialog_action_start);
			}
			state = newState;
		}
	}

	@Override
	public void onProgressChanged(View view, int progress, boolean fromUser) {
		final int id = view.getId();
		
		// A drag by the user counts as an edit, just like the arrow buttons.
		if (fromUser) {
			setState(2);
		}
		
		if (R.id.timer == id) {
			// While the timer runs, minutes are rounded up, so 90 s shows 2 and 1 s shows 1;
			// otherwise they are truncated, so 90 s shows 1.
			if (1 == state) {
				timerTimeView.setText("" + ((progress / 60) + 1));
			} else {
				timerTimeView.setText("" + (progress / 60));
			}
			
			// Start is disabled at 0 seconds, and the fader's limit follows the timer.
			startButton.setEnabled(progress > 0);
			faderView.setProgressLimit(progress);
		}

		else if (R.id.fader == id) {
			// A fade of 0 while the timer runs shows 0 rather than being rounded up to 1.
			if (1 == state && progress > 0) {
				faderTimeView.setText("" + ((progress / 60) + 1));
			} else {
				faderTimeView.setText("" + (progress / 60));
			}
		}
	}
}
