package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 
 * <p>This widget has the ability to:</p>
 * <ul>
 * <li>Adjust the shadow based on the "state".</li> 
 * <li>Turn on and off the marquee text behavior.</li> 
 * </ul>
 * 
 * For the shadow feature: the widget uses a different shadow value for the following states: pressed or selected, not-checkable, everything else. 
 * 
 */
public class ExTextView extends CTextView {

    private static final int[] PRESSED_STATE_SET = {
        android.R.attr.state_pressed
    };
    private static final int[] SELECTED_STATE_SET = {
        android.R.attr.state_selected
    };
    
    /**
     * A negated attribute id means that state must be absent, so this matches any state set
     * without state_checkable.
     */
    private static final int[] NOT_CHECKABLE_STATE_SET = {
        -android.R.attr.state_checkable
    };

    private boolean marqueeEnabled;
    
    /**
     * gestureDetector is only consulted while this is true.
     */
    private boolean marqueeTouchToggleEnabled = false;

    private GestureDetector gestureDetector;
    
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;

    /**
     * These stay 0 until resetShadowRadii runs, and drawableStateChanged applies whichever one
     * matches the state.
     */
    private float defaultRadius;
    private float pressedRadius;
    private float uncheckableRadius;

    public ColorStateList shadowColor;
    
    private OnMarqueeToggleListener onMarqueeToggleListener;

    public ExTextView(Context context) {
        this(context, null);
    }

    public ExTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The listener is still null here, so this initial call notifies no one.
        setMarqueeEnabled(false);
        
        if (!isInEditMode()) {
            gestureDetector = new GestureDetector(context, new MarqueeGestureListener());
        }
    }

    /**
     * <p>Enables (or disables) the marquee animation and notifies the listener, if any.</p>
     * 
     * @param marqueeEnabled true to enable the marquee, false to disable it
     * 
     * @see #setMarqueeTouchToggleEnabled(boolean)
     */
    public void setMarqueeEnabled(boolean marqueeEnabled) {
        this.marqueeEnabled = marqueeEnabled;
        // The marquee flag is mirrored into the selected state. Selected also makes
        // drawableStateChanged pick pressedRadius.
        setSelected(marqueeEnabled);
        invalidate();
        
        // The listener hears every call, even when the value does not change.
        if (onMarqueeToggleListener != null) {
            onMarqueeToggleListener.onMarqueeToggled(this, marqueeEnabled);
        }
    }
    
    /**
     * <p>Allows toggling of the marquee with a user action, i.e. double tap on the text view.</p>
     * 
     * <p>When enabled, touch events are also passed to a gesture detector that consumes them.
     * Any changes to the marquee are reported to the listener specified with {@link #setOnMarqueeToggleListener(com.bravetro.xiialive.widget.ExTextView.OnMarqueeToggleListener)}.</p> 
     * 
     * @param marqueeTouchToggleEnabled true to enable the toggling of the marquee with touch events
     * 
     * @see #setMarqueeEnabled(boolean)
     * @see #setOnMarqueeToggleListener(com.bravetro.xiialive.widget.ExTextView.OnMarqueeToggleListener)
     */
    public void setMarqueeTouchToggleEnabled(boolean marqueeTouchToggleEnabled) {
        this.marqueeTouchToggleEnabled = marqueeTouchToggleEnabled;
    }
    
    /**
     * Sets the listener for changes to the marquee.
     *  
     * @param listener the listener or null if none
     * 
     * @see #setMarqueeEnabled(boolean)
     */
    public void setOnMarqueeToggleListener(OnMarqueeToggleListener listener) {
        onMarqueeToggleListener = listener;
    }
    
    /**
     * <p>Resets the per-state shadow values to their fixed defaults. The arguments are not used.</p>
     * 
     * @param baseRadius unused
     * @param pressedOffset unused
     * @param uncheckableOffset unused
     */
    public final void resetShadowRadii(int baseRadius, int pressedOffset, int uncheckableOffset) {
        // These fixed values are picked by drawableStateChanged per state. The pressed or selected
        // value differs in sign from the other two.
        defaultRadius = 1.0f;
        pressedRadius = -1.0f;
        uncheckableRadius = 1.0f;
    }

    /**
     * Sets the shadow color.
     * @param colors the color state list
     * @see #setShadowLayer(float, float, float, int)
     */
    public void setShadowColor(final ColorStateList colors) {
        // A null list keeps whatever shadow layer is set, but state changes stop updating it.
        shadowColor = colors;
        if (shadowColor != null) {
            setShadowLayer(shadowDx, shadowDy, shadowRadius, shadowColor.getDefaultColor());
        }
    }
    
    /**  
     * {@inheritDoc}  
     */
    @Override
    public void setShadowLayer(float shadowDx, float shadowDy, float shadowRadius, int color) {
        // The values are cached so drawableStateChanged can reapply the layer with only the third
        // value and the colour changed.
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        this.shadowRadius = shadowRadius;
        super.setShadowLayer(shadowDx, shadowDy, shadowRadius, color);
    }

    /**  
     * {@inheritDoc}  
     */
    @Override
    protected void drawableStateChanged() {
        if (shadowColor != null) {
            final int[] state = getDrawableState();
            
            // Pressed or selected is tested first, so a selected view uses pressedRadius even when
            // it is not checkable.
            if (StateSet.stateSetMatches(PRESSED_STATE_SET, state) ||
                StateSet.stateSetMatches(SELECTED_STATE_SET, state)) {
                shadowRadius = pressedRadius;
            } else if (StateSet.stateSetMatches(NOT_CHECKABLE_STATE_SET, state)) {
                shadowRadius = uncheckableRadius;
            } else {
                shadowRadius = defaultRadius;
            }
            
            setShadowLayer(shadowDx, shadowDy, shadowRadius, shadowColor.getColorForState(state, shadowColor.getDefaultColor()));
        }
        super.drawableStateChanged();
    }

    /*
     * The overrides below keep the view treated as focused while the marquee is enabled,
     * so that the marquee keeps running.
     */

    /*
     * Ignore focus loss while the marquee is enabled.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Gaining focus always goes through; only a loss of focus is dropped while the marquee is
        // on.
        if (!marqueeEnabled || focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    
    /*
     * Ignore window focus loss while the marquee is enabled.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!marqueeEnabled || hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }


    /*
     * Report the view as focused while the marquee is enabled.
     */
    @Override
    public boolean isFocused() {
        return marqueeEnabled ? true : super.isFocused();
    }

    /*
     * Never report the view as horizontally scrollable.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /*
     * If the marquee can be toggled by touch, the gesture detector gets the event too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super sees the event first. Its result is ORed with the detector's, so the event counts
        // as handled if either handles it.
        boolean r = super.onTouchEvent(ev);
        if (marqueeTouchToggleEnabled) {
            r |= gestureDetector.onTouchEvent(ev);
        }
        return r;
    }

    /**
     * Toggles the marquee on a double tap. 
     */
    final class MarqueeGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public final boolean onDoubleTap(MotionEvent ev) {
            // Goes through setMarqueeEnabled so the listener also hears toggles made by touch.
            setMarqueeEnabled(!marqueeEnabled);
            return true;
        }
        
        /**
         * Claiming the down event makes onTouchEvent return true, so the view keeps getting the
         * rest of the gesture needed for a double tap.
         */
        @Override
        public final boolean onDown(MotionEvent ev) {
            return true;
        }
    }
    
    /**
     * The interface to notify the listener with changes to the marquee. 
     */
    public interface OnMarqueeToggleListener {
        
        /**
         * <p>Called whenever {@link ExTextView#setMarqueeEnabled(boolean)} is called,
         * including toggles caused by a double tap.</p>
         *
         * @param view the text view that has the new marquee state
         * @param state true if marquee is enabled, false otherwise
         */
        void onMarqueeToggled(View view, boolean state);
    }
}
