/*
 * Abstract ViewGroup base for screen layouts. Subclasses decide how the menu bar, mini player and
 * banner are shown, and they react to swipe offsets. The base class owns an optional ad view that
 * is inflated once from a ViewStub by setAdsEnabled. pauseAds and resumeAds act only on a visible
 * ad, and destroyAds releases it.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ads.BaseAdView;

public abstract class AbsLayoutManager extends ViewGroup {

    /**
     * Null until setAdsEnabled inflates it, and null again after destroyAds.
     */
    protected BaseAdView adView;

    public abstract int getLayoutType();

    public abstract void setMenuBarVisible(boolean value);

    public abstract void setMiniPlayerVisible(boolean value);

    public abstract void setBannerAdsVisible(boolean value);

    public abstract void updateVisibility(boolean menubar, boolean miniPlayer, boolean banner);

    // slider callbacks

    public abstract boolean onSwipeStart(float offset, boolean dragViewTouched);

    public abstract boolean onSwipeMove(float offset, boolean dragViewTouched);

    public abstract boolean onSwipeEnd(float offset, boolean dragViewTouched);

    public AbsLayoutManager(Context context) {
        super(context);
    }

    public AbsLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsLayoutManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void pauseAds() {
        // Hidden or gone ads are left untouched; only a VISIBLE ad is paused, and resumeAds uses
        // the same rule.
        if (null != adView && View.VISIBLE == adView.getVisibility()) {
            adView.pause();
        }
    }

    public final void resumeAds() {
        if (null != adView && View.VISIBLE == adView.getVisibility()) {
            adView.resume();
        }
    }

    public final void destroyAds() {
        if (null != adView) {
            adView.destroy();
            // Clearing the reference makes later pause, resume and destroy calls no-ops.
            adView = null;
        }
    }

    public void setAdsEnabled(Context context) {
        if (null == adView) {
            // The layout must contain a ViewStub with id stubAdViewHolder whose inflated view is a
            // BaseAdView, otherwise the cast fails. The null check above means repeated calls
            // inflate it only once.
            final ViewStub stubAdView = (ViewStub) findViewById(R.id.stubAdViewHolder);
            adView = (BaseAdView) stubAdView.inflate();
            adView.initialize(context);
        }
    }
}
