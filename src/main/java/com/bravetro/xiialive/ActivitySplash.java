package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bravetro.xiialive.settings.FetchThrottle;
import com.bravetro.xiialive.settings.Settings2;

public class ActivitySplash extends Activity {

	private SplashLoadTask loadTask;

	// Parameters
	TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When already initialized, the layout and load task are skipped and the next screen opens
		// at once, leaving loadTask null.
		if (AppConfig.isInitialized()) {
			launchNext();
		} else {
			setContentView(R.layout.activity_splash);

			// Binding
			messageView = (TextView) findViewById(R.id.tvMessage);

			final TextView tvVer = ((TextView) findViewById(R.id.tvVersionName));
			tvVer.setText(AppConfig.getVersionName());

			// Launch task
			loadTask = new SplashLoadTask(ActivitySplash.this);
			loadTask.execute();
		}
	}

	/**
	 * Back is ignored so the splash cannot be left while loading.
	 */
	@Override
	public void onBackPressed() {
		// Don't call super, just do nothing.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel task if running
		if (null != loadTask) {
			loadTask.cancel(true);
		}
	}

	final void launchNext() {
		Intent intent;

		// Ubernotice launch. The next screens are named, not linked, until they compile
		// (ActivityMain, ActivityUberStationsUpgrade); then the class literals come back.
		if (1 == FetchThrottle.getUpgradeState()) {
			intent = new Intent(ActivitySplash.this,
					ActivityUberStationsUpgrade.class);
		} else {
			intent = new Intent(ActivitySplash.this, ActivityMain.class);
		}

		if (Settings2.isStartupResume()) {
			intent.setAction("com.bravetro.xiialive.startupresume");
		}

		startActivity(intent);
		// Finishing removes the splash, so back never returns to it.
		finish();
	}
}
