/*
 * Drives PresageCustomEvent inside a Robolectric application and records each interstitial
 * listener callback as a word in a shared string. Each test then asserts the whole ordered
 * sequence of callbacks at once. Idling the main looper shows which callbacks arrive at once and
 * which wait for the looper to run.
 */
package com.bravetro.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The custom event as the ads SDK drives it, over the Presage stand-in, which never has an ad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresageCustomEventTest {

    private final StringBuilder events = new StringBuilder();

    private final CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
        @Override public void onAdLoaded() { events.append("loaded "); }
        @Override public void onAdFailedToLoad(int errorCode) { events.append("failed" + errorCode + " "); }
        @Override public void onAdOpened() { events.append("opened "); }
        @Override public void onAdClosed() { events.append("closed "); }
    };

    /**
     * Both tests start here, and the request alone reports failure code 3 before the looper runs.
     */
    private PresageCustomEvent requested() {
        PresageCustomEvent event = new PresageCustomEvent();
        event.requestInterstitialAd(RuntimeEnvironment.getApplication(), listener, null,
                new MediationAdRequest() {
                    @Override public int taggedForChildDirectedTreatment() { return 0; }
                }, null);
        return event;
    }

    @Test
    public void missingAdFailsTheLoadAndAShowReportsClosedThroughTheHandler() {
        PresageCustomEvent event = requested();
        assertEquals("failed3 ", events.toString());

        // Neither showing nor the ad error reports anything until the main looper is idled, and
        // then two closed callbacks arrive. Error code 7 never reaches the listener as a load
        // failure.
        event.showInterstitial();
        event.onAdError(7);
        assertEquals("failed3 ", events.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed3 closed closed ", events.toString());
    }

    @Test
    public void destroyDropsPendingClose() {
        PresageCustomEvent event = requested();
        // After destroy, no close is delivered, even when the looper is then idled.
        event.showInterstitial();
        event.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed3 ", events.toString());
    }
}
