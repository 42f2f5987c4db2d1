/*
 * A single-line text button that hides a linked shadow view while it is pressed or selected and
 * shows it again otherwise. drawableStateChanged watches the state and calls applyShadowVisibility
 * only when shadowShown has to flip; that call either fades the shadow with an alpha animation or
 * sets its visibility directly. Until setShadowView is called, state changes only update the flag.
 * The shadow is held through a weak reference, so the button does not keep it alive.
 */
package com.bravetro.xiialive.widget.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.bravetro.xiialive.widget.CTextView;

import java.lang.ref.WeakReference;

public class HomeMenuButton extends CTextView {


    private boolean shadowShown;
    private boolean animationEnabled;

    private WeakReference<View> shadowView;
    private Animation showAnimation;
    private Animation hideAnimation;

    public HomeMenuButton(Context context) {
        super(context);
        init();
    }

    public HomeMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine();

        animationEnabled = true;

    }

    /**
     * A parent that asks whether this view can scroll sideways always gets false.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /**
     * Enable animation when shadow change is applied.
     * This is enabled by default.
     */
    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public void setShadowView(View shadow) {
        shadowView = new WeakReference<View>(shadow);

        // The fade-in takes 200 ms and the fade-out 50 ms; fillAfter keeps the final alpha after
        // the animation ends, so a faded-out shadow stays transparent while its visibility is
        // unchanged.
        Animation showAnimation = new AlphaAnimation(0.f, 1.f);
        showAnimation.setDuration(200);
        showAnimation.setFillAfter(true);
        showAnimation.setFillBefore(true);
        this.showAnimation = showAnimation;

        Animation hideAnimation = new AlphaAnimation(1.f, 0.f);
        hideAnimation.setDuration(50);
        hideAnimation.setFillAfter(true);
        hideAnimation.setFillBefore(true);
        this.hideAnimation = hideAnimation;

        // Assumes the shadow starts visible; its actual visibility is not changed here.
        shadowShown = true;

    }

    @Override
    protected void drawableStateChanged() {

        // Pressed or selected hides the shadow; the flag prevents a repeat call on each later
        // state change that gives the same result.
        if(isPressed() || isSelected()) {
            if(shadowShown) {
                applyShadowVisibility(View.GONE, animationEnabled);
                shadowShown = false;
            }
        }
        else {
            if(false == shadowShown) {
                applyShadowVisibility(View.VISIBLE, animationEnabled);
                shadowShown = true;
            }
        }

        super.drawableStateChanged();

    }

    private void applyShadowVisibility(int visibility, boolean animate) {

        if(null != shadowView) {
            final View shadow = shadowView.get();

            if(null != shadow) {
                if(animate) {
                    // Clearing first drops any fade still running, so a quick press and release
                    // switches straight to the other animation.
                    shadow.clearAnimation();

                    if(View.VISIBLE == visibility) {
                        shadow.startAnimation(showAnimation);
                    }
                    else {
                        shadow.startAnimation(hideAnimation);
                    }
                }
                else {
                    // Without animation, the shadow is taken out of layout with GONE or brought
                    // back with VISIBLE.
                    shadow.setVisibility(visibility);
                }
            }
        }

    }

    /**
     * Accessibility services announce this view as a button.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }
}
