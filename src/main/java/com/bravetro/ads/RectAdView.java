/*
 * Hosts one medium-rectangle AdView that fills this view, and forwards the host's lifecycle calls
 * to it. initialize builds and attaches the AdView once. resume and pause pass through only while
 * it exists. destroy releases it and empties the view, so a later initialize can build a new one.
 */
package com.bravetro.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bravetro.xiialive.ads.BaseAdView;

public class RectAdView extends BaseAdView {

    private AdView adView;

    public RectAdView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    public final void initialize(final Context context) {
	// The null check makes repeated initialize calls harmless: the AdView is built and added only
	// once until destroy clears it.
	if (this.adView == null) {
	    this.adView = new AdView(context);
	    this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
	    this.adView.setAdUnitId("YOUR_RECT_AD_UNIT_ID");
	    this.adView.setAdListener(this.adListener);

	    final FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	    addView(this.adView, adLayoutParams);
	}
    }

    @Override
    public final void resume() {
	// Before initialize or after destroy there is no AdView, so this call does nothing.
	if (this.adView != null) {
	    this.adView.resume();
	}
    }

    @Override
    public final void pause() {
	if (this.adView != null) {
	    this.adView.pause();
	}
    }

    @Override
    public final void destroy() {
	if (this.adView != null) {
	    this.adView.destroy();
	    // Clearing the field lets a later initialize build a fresh AdView; removeAllViews detaches
	    // the destroyed one.
	    this.adView = null;
	    removeAllViews();
	}
    }

    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {

	@Override
	public final void onAdClosed() {
	}

	@Override
	public final void onAdFailedToLoad(final int errorCode) {
	    // Code to be executed when an ad request fails.
	    new StringBuilder("RectAdView.AdListener.onAdFailedToLoad() -> errorCode=").append(errorCode);
	}

	@Override
	public final void onAdLeftApplication() {
	    // Code to be executed when the user has left the
	    // app.
	}

	@Override
	public final void onAdOpened() {
	}

	@Override
	public final void onAdLoaded() {
	}
    };

}
