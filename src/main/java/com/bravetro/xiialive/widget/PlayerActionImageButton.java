/*
 * Image button that fades its image according to its state, on a 0–255 alpha scale. It is about
 * 15% opaque when disabled, fully opaque when pressed or selected while enabled, and half opaque
 * otherwise.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.StateSet;

public class PlayerActionImageButton extends AppCompatImageButton {
    private static final int[] PRESSED_ENABLED_STATE = {
        android.R.attr.state_pressed,
        android.R.attr.state_enabled };
    private static final int[] SELECTED_ENABLED_STATE = {
        android.R.attr.state_selected,
        android.R.attr.state_enabled };
    private static final int[] DISABLED_STATE = {
        -android.R.attr.state_enabled };

    public PlayerActionImageButton(Context context) {
        this(context, null);
    }

    public PlayerActionImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerActionImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        final int[] state = getDrawableState();
        // Disabled is tested first, so a disabled button stays faded even when pressed or
        // selected.
        if(StateSet.stateSetMatches(DISABLED_STATE, state)){
            setAlpha(38); //.15 * 255
        } else if(StateSet.stateSetMatches(PRESSED_ENABLED_STATE, state)){
            setAlpha(255);
        } else if(StateSet.stateSetMatches(SELECTED_ENABLED_STATE, state)){
            setAlpha(255);
        } else {
            setAlpha(127); //.5 * 255
        }
        // The alpha is set before the default handling refreshes the drawables for the new state.
        super.drawableStateChanged();
    }
}
