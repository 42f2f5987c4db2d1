// Stand-in for Google mobile ads' CustomEventInterstitialListener (the ads SDK is not served here):
// how a custom event reports back to the ads SDK.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();
}
