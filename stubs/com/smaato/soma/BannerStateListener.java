// Stand-in for the Smaato SOMA ad SDK's BannerStateListener (the SDK is not served here).
package com.smaato.soma;

public interface BannerStateListener {
    void onWillOpenLandingPage(BaseView view);

    void onWillCloseLandingPage(BaseView view);
}
