/*
 * Bridges the Presage interstitial SDK into AdMob mediation: requestInterstitialAd starts a
 * Presage load, and Presage's IADHandler callbacks are relayed to the mediation listener. The
 * showRequested flag splits failures into two phases: before showInterstitial they are reported as
 * load failures, and after it they end as a close. Every close goes through the handler, so it
 * reaches the listener on the handler's thread after the current call returns.
 */
package com.bravetro.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import io.presage.IADHandler;
import io.presage.Presage;

public class PresageCustomEvent implements CustomEventInterstitial, IADHandler {

	private CustomEventInterstitialListener listener;

	/**
	 * Built with no Looper argument, so it is bound to the looper of the thread that constructs
	 * this object; any message sent to it becomes one onAdClosed.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			listener.onAdClosed();
			return true;
		}
	});

	private boolean showRequested;

	@Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		this.showRequested = false;
		// Requests tagged for child-directed treatment (value 1) fail at once, without storing the
		// listener or calling Presage.
		if (1 != mediationAdRequest.taggedForChildDirectedTreatment()) {
			this.listener = listener;
			Presage.getInstance().load(this);
		} else {
			listener.onAdFailedToLoad(3);
		}
	}

	@Override
	public void showInterstitial() {
		this.showRequested = true;
		if (Presage.getInstance().canShow()) {
			Presage.getInstance().show(this);
		} else {
			Log.w("PresageCustomEvent", "showInterstitial() -> Interstitial ad was not loaded!");
			// Reports a close so mediation is not left waiting on an ad that cannot show.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onDestroy() {
		// Drops closes still queued, so none reaches the listener after destroy.
		handler.removeMessages(0);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onAdAvailable() {

	}

	@Override
	public void onAdNotAvailable() {
		if (this.showRequested) {
			handler.sendEmptyMessage(0);
		} else {
			listener.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdLoaded() {
		listener.onAdLoaded();
	}

	@Override
	public void onAdClosed() {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onAdError(int code) {
		Log.w("PresageCustomEvent", "IADHandlers.onAdError() -> code=" + code);

		if (this.showRequested) {
			handler.sendEmptyMessage(0);
		} else {
			listener.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdDisplayed() {
		listener.onAdOpened();
	}

}
