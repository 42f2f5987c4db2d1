/*
 * Sets the button image's opacity from the view's drawable state each time that state changes, so
 * the share icon dims while pressed, shows fully opaque when selected, and sits at half opacity
 * otherwise.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.StateSet;

public class ShareButton extends AppCompatImageButton {
    private static final int PRESSED_STATE[] = {android.R.attr.state_pressed};

    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};

    public ShareButton(Context context) {
        super(context);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        int opacity;

        final int[] vs = getDrawableState();
        // Pressed is tested first, so a state that is both pressed and selected gets 64 rather
        // than 255; values are on the 0–255 alpha scale, where 127 is about half.
        if (StateSet.stateSetMatches(PRESSED_STATE, vs)) {
            opacity = 64;

        } else if (StateSet.stateSetMatches(SELECTED_STATE, vs)) {
            opacity = 255;

        } else {
            opacity = 127;
        }

        // Below Jelly Bean the older setAlpha(int) call is used; from Jelly Bean on, setImageAlpha
        // sets the same image alpha.
        if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
            setAlpha(opacity);
        } else {
            setImageAlpha(opacity);
        }

        super.drawableStateChanged();
    }
}
