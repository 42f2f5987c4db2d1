// Stand-in for the Presage ad SDK's IADHandler (the SDK is not served here): what the SDK reports
// about an interstitial.
package io.presage;

public interface IADHandler {
    void onAdAvailable();

    void onAdNotAvailable();

    void onAdLoaded();

    void onAdClosed();

    void onAdError(int code);

    void onAdDisplayed();
}
