package com.bravetro.xiialive;

import android.os.AsyncTask;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.appconfig.ConfigService;
import com.bravetro.xiialive.directory.DirectoryManager;

/**
 * Gets the app ready behind the splash: the user settings, then the user database (created or
 * upgraded on opening), then the station directories. Then the app counts as initialized, the app
 * config is fetched when due, and the splash opens the next screen.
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

        // the known directories and the active one (the main screen's pages depend on it)
        DirectoryManager.getInstance();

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
