package com.bravetro.xiialive;

import android.os.AsyncTask;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.appconfig.ConfigService;

/**
 * Gets the app ready behind the splash: the user settings, then the user database (created or
 * upgraded on opening). Then the app counts as initialized, the app config is fetched when due,
 * and the splash opens the next screen.
 */
final class SplashLoadTask extends AsyncTask<Void, Integer, Void> {

    private final ActivitySplash activity;

    SplashLoadTask(ActivitySplash activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        publishProgress(R.string.splash_loading_settings);
        AppConfig.getSettings();

        publishProgress(R.string.splash_loading_user_data);
        AppConfig.getDatabase();

        AppConfig.getInstance().initialized = true;
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        activity.messageView.setText(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        ConfigService.start(activity);
        activity.launchNext();
    }
}
