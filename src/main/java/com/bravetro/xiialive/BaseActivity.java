package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.bravetro.xiialive.settings.Settings2;
import com.bravetro.xiialive.util.CsvUtil;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Base for the app's activities. It applies the forced locale and skin before the window is
 * created, reapplies fullscreen and keep-screen-on settings on each resume, and runs a Flurry
 * session from onStart to onStop.
 */
public class BaseActivity extends FragmentActivity {

	private boolean started;
	private boolean receiverRegistered = false;
	/**
	 * Screen-on preference. <br>
	 * 0: never, 1: while plugged in, 2: always
	 */
	int powerState = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		final Resources resources = getResources();
		final String forceLanguage = Settings2.getForcedLanguage();

		// An empty forced language falls back to the system locale.
		if (CsvUtil.isNullOrEmpty(forceLanguage)) {
			final Locale systemLocale = Resources.getSystem()
					.getConfiguration().locale;
			applyLocale(resources, systemLocale);
		} else {
			// The forced value is "lang" or "lang_country", split on underscore, and tokens after
			// the second are ignored. For example, "pt_BR" gives Locale("pt", "BR").
			final StringTokenizer localeData = new StringTokenizer(
					forceLanguage, "_");

			final String language = localeData.nextToken();
			String country = null;

			if (localeData.hasMoreTokens()) {
				country = localeData.nextToken();
			}

			if (null != country) {
				applyLocale(resources, new Locale(language, country));
			} else {
				applyLocale(resources, new Locale(language));
			}
		}

		// Set theme before calling super!
		int current = Settings2.getSkin();
		// Skin values other than 0, 1 and 2 keep the light theme.
		int theme = R.style.Theme_Skin_Light;

		switch (current) {
		case 0: // Dark
			theme = R.style.Theme_Skin_Dark;
			break;
		case 1: // Light
			theme = R.style.Theme_Skin_Light;
			break;
		case 2: // Orig
			theme = R.style.Theme_Skin_Orig;
			break;
		}

		// The theme must be set before super.onCreate so it applies to the window being created.
		setTheme(theme);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Volume keys change music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(icicle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;

		// Flurry session
		FlurryAgent.onStartSession(this, AppConfig.getFlurryApiKey());
	}

	@Override
	protected void onResume() {
		super.onResume();

		applyFullscreen();
		updateBatteryMonitoring();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The power receiver lives only while resumed; onResume registers it again through
		// updateBatteryMonitoring.
		if (receiverRegistered) {
			unregisterPowerReceiver();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;

		// Flurry session
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void startActivity(final Intent intent) {
		// setFlags replaces any flags the caller set, so every start only reorders an existing
		// instance to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		super.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first press goes to handleBackKey; auto-repeats get the default handling.
			if (event.getRepeatCount() == 0) {
				handled = handleBackKey();
			}
			break;
		default:
			// Just go on ...
			break;
		}

		return handled ? handled : super.onKeyDown(keyCode, event);
	}

	/**
	 * Subclasses return true to consume back and skip the default handling.
	 */
	public boolean handleBackKey() {
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Accessors and helpers.
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Whether this activity is between onStart() and onStop().
	 */
	public final boolean isStarted() {
		return this.started;
	}

	/**
	 * Replace force locale.
	 */
	private static void applyLocale(final Resources resources,
			final Locale newLocale) {
		final Locale deviceLocale = Locale.getDefault();

		if (!(deviceLocale.getDisplayLanguage() == newLocale
				.getDisplayLanguage() && deviceLocale.getDisplayCountry() == newLocale
				.getDisplayCountry())) {
			final Configuration config = resources.getConfiguration();
			Locale.setDefault(newLocale);
			config.locale = newLocale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	/**
	 * Simple helper to restart this activity always the same way.
	 */
	public final void restartActivity() {
		final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Relaunches this activity class about 1000 ms from now with a bare intent, then finishes
		// the current instance.
		alarmManager.set(
				AlarmManager.RTC,
				System.currentTimeMillis() + 1000,
				PendingIntent.getActivity(BaseActivity.this, 0, new Intent(
						BaseActivity.this, this.getClass()), 0));
		finish();
	}

	/**
	 * Setup power monitoring and keep the screen on.
	 */
	protected final void updateBatteryMonitoring() {
		powerState = Settings2.getScreenOnMode();

		// Mode 1 keeps the screen on only while plugged in, and powerReceiver toggles the flag. It
		// registers once until unregistered.
		if (1 == powerState) {
			if (!receiverRegistered) {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_POWER_CONNECTED);
				filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(powerReceiver, filter);
				receiverRegistered = true;
			}
		} else if (2 == powerState) {
			// Modes 2 and 0 need no receiver, so it is dropped before the flag is set directly.
			unregisterPowerReceiver();
			setKeepScreenOn(true);
		} else {
			unregisterPowerReceiver();
			setKeepScreenOn(false);
		}
	}

	private void unregisterPowerReceiver() {
		// Repeated calls do nothing. If unregistering throws, receiverRegistered stays true.
		if (receiverRegistered) {
			try {
				unregisterReceiver(powerReceiver);
				receiverRegistered = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Apply status bar preference.
	 */
	protected final void applyFullscreen() {

		final Window window = getWindow();

		// Read on every resume, so a changed setting applies when returning to the activity.
		if (Settings2.isFullscreen()) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Accessor to set the state of the keep-screen-on flag.
	 */
	private void setKeepScreenOn(final boolean on) {
		if (on) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Dialog helpers.
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Add support lib dialog (keeps the proper backstack).
	 * 
	 * @param newFragment
	 *            the dialog fragment to show
	 */
	public final void showDialog(final DialogFragment newFragment) {
		showDialogWithTag(newFragment, "dialog", false);
	}

	/**
	 * Add support lib dialog with a relevant <b>tag</b>.
	 * 
	 * Careful this tag is also used to replace a dialog already shown.
	 * 
	 * @param newFragment
	 *            the dialog fragment to show
	 * @param tag
	 *            string tag associated with the created fragment
	 * @param keepInBackStack
	 *            false to add the transaction to the back stack, true to
	 *            skip it.
	 */
	public final void showDialogWithTag(final DialogFragment newFragment,
			final String tag, boolean keepInBackStack) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and remove the old one.
		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Any dialog with the same tag is removed in the same transaction, so only one dialog per
		// tag shows.
		final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}

		// Passing false adds the transaction to the back stack; true skips it.
		if (keepInBackStack != true) {
			ft.addToBackStack(null);
		}

		// Create and show the dialog.
		newFragment.show(ft, tag);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Private clases and classes interfaces.
	// ////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				setKeepScreenOn(true);
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				setKeepScreenOn(false);
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				final int pluggedState = intent.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, -1);

				// Stays on only for AC or USB power while mode is still 1. Any other plug state,
				// including the -1 default, turns it off.
				if ((BatteryManager.BATTERY_PLUGGED_AC == pluggedState
						|| BatteryManager.BATTERY_PLUGGED_USB == pluggedState)
						&& 1 == powerState) {
					setKeepScreenOn(true);
				} else {
					setKeepScreenOn(false);
				}
			}
		}

	};

}
