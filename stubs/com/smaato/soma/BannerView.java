// Stand-in for the Smaato SOMA ad SDK's BannerView (the SDK is not served here): a plain empty
// banner that never fetches, so its listeners are never called.
package com.smaato.soma;

import android.content.Context;

import com.smaato.soma.internal.requests.settings.UserSettings;

public class BannerView extends BaseView {
    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();

    public BannerView(Context context) {
        super(context);
    }

    public void addAdListener(AdListenerInterface listener) {
    }

    public void setBannerStateListener(BannerStateListener listener) {
    }

    public void setAutoReloadFrequency(int seconds) {
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void destroy() {
        removeAllViews();
    }
}
