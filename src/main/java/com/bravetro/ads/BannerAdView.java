package com.bravetro.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bravetro.xiialive.ads.AdRequests;
import com.bravetro.xiialive.ads.BaseAdView;

/**
 * Hosts one AdView sized to the screen. State moves UNINITIALIZED to IDLE in initialize, to
 * LOADING in resume, to ON_HOLD in pause, and back to UNINITIALIZED in destroy.
 */
public class BannerAdView extends BaseAdView {

    private static final int STATE_IDLE = 0;

    private static final int STATE_UNINITIALIZED = 1;

    private static final int STATE_LOADING = 2;

    private static final int STATE_ON_HOLD = 3;

    private AdView adView;

    private int state;

    private boolean adRequested;

    public BannerAdView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	// Starts uninitialized so resume does nothing until initialize has built the AdView.
	this.state = STATE_UNINITIALIZED;
    }

    @Override
    public final void initialize(final Context context) {
	// Repeat calls keep the existing AdView. A new one is built only after destroy has cleared it.
	if (this.adView == null) {
	    this.adView = new AdView(context);
	    this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	    this.adView.setAdListener(this.adListener);

	    /** Determine banner size based on display width/height. **/
	    final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
		    .getDefaultDisplay();
	    final DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    // Pixels over density give dp. For example, 1080 px at density 3.0 is 360 dp.
	    final float dpWidth = metrics.widthPixels / metrics.density;
	    final float dpHeight = metrics.heightPixels / metrics.density;

	    int adHeightDp;

	    // Both sides must clear a threshold, so the smaller side picks the tier. For example,
	    // 800x1280 dp clears 728, but 600x1024 dp only clears 468.
	    if (dpHeight >= 728 && dpWidth >= 728) {
		this.adView.setAdSize(AdSize.LEADERBOARD);
		adHeightDp = 90;
	    } else if (dpHeight >= 468 && dpWidth >= 468) {
		this.adView.setAdSize(AdSize.FULL_BANNER);
		adHeightDp = 60;
	    } else {
		this.adView.setAdSize(AdSize.BANNER);
		adHeightDp = 50;
	    }

	    // Height in px is density times dp, truncated. For example, 90 dp at density 2.0 gives 180
	    // px.
	    final FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.WRAP_CONTENT,
		    (int) (getResources().getDisplayMetrics().density * adHeightDp));
	    adLayoutParams.gravity = Gravity.CENTER;

	    addView(this.adView, adLayoutParams);

	    this.state = STATE_IDLE;
	}
    }

    @Override
    public final void resume() {
	// Only IDLE or ON_HOLD may load, so a second resume while LOADING does nothing.
	if (this.state == STATE_IDLE || this.state == STATE_ON_HOLD) {
	    this.state = STATE_LOADING;
	    this.adView.resume();

	    // The request is built and sent once per lifetime. Only destroy resets the flag.
	    if (!this.adRequested) {
		this.adRequested = true;
		if (this.adView != null) {
		    this.adView.loadAd(AdRequests.buildAdRequest());
		}
	    }
	}
    }

    @Override
    public final void pause() {
	// Only a LOADING view moves to ON_HOLD, which lets a later resume run again.
	if (this.state == STATE_LOADING) {
	    this.state = STATE_ON_HOLD;
	    this.adView.pause();
	}
    }

    @Override
    public final void destroy() {
	// A no-op when uninitialized. Afterwards initialize can build a fresh AdView.
	if (this.state != STATE_UNINITIALIZED) {
	    this.state = STATE_UNINITIALIZED;
	    this.adRequested = false;

	    if (this.adView != null) {
		this.adView.destroy();
		this.adView = null;
		this.adRequested = false;
		this.state = STATE_UNINITIALIZED;

		removeAllViews();
	    }
	}
    }

    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {

	@Override
	public final void onAdClosed() {
	}

	@Override
	public final void onAdFailedToLoad(final int errorCode) {
	    // Code to be executed when an ad request fails.
	    new StringBuilder("AdListener.onAdFailedToLoad() -> errorCode=").append(errorCode);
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
