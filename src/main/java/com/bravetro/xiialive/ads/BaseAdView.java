package com.bravetro.xiialive.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base container for ads; subclasses supply initialize, loadAd, resume and destroy.
 */
public abstract class BaseAdView extends FrameLayout {

    private AdViewListener listener;

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void initialize(final Context context);

    public abstract void loadAd();

    public abstract void destroy();

    public abstract void pause();

    public abstract void resume();

    /**
     * The listener is only stored; AdViewListener declares no callbacks.
     */
    public final void setAdViewListener(final AdViewListener listener) {
        this.listener = listener;
    }

    public interface AdViewListener {

    }
}
