/*
 * Adds nothing to SettingsAdapter and passes its constructor arguments straight through.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.Context;

import com.bravetro.xiialive.prefs.UserSettings;

public final class SettingsLoader extends SettingsAdapter {
    public SettingsLoader(Context context, UserSettings settings, SettingsAdapter.SettingsListener settingsListener) {
        super(context, settings, settingsListener);
    }
}
