/*
 * Draws a two-state switch as a track drawable with a thumb drawable translated by thumbX, and
 * turns taps, drags and flings into the checked state. onMeasure sizes the view to the track and
 * sets thumbTravel from the track and thumb widths. onLayout and setChecked put the thumb at rest
 * for the state: 0 when checked, thumbTravel otherwise. onTouchEvent runs a down/drag state
 * machine, and on release picks the state from fling velocity or thumb position. AnimationHandler
 * then steps thumbX 10 px every 10 ms until it reaches an end. Listeners get animate true for user
 * input and false from setChecked.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

import com.android.DroidLiveLite.R;

import java.lang.ref.WeakReference;

/**
 * A two-state toggle switch. The user may drag the thumb back and forth
 * or simply tap to toggle it.
 */
public class SwitchView extends View
{
    public static interface OnToggleListener {
    	public void onToggle(View view, boolean checked, boolean animate);
    }

    private Drawable trackDrawable;
    private Drawable thumbDrawable;
    private OnToggleListener  toggleListener;
    private AnimationHandler animHandler;

    private float lastTouchX;
    private float touchSlop;
    private int minFlingVelocity;

    /**
     * IDLE means no gesture, DOWN means pressed but not yet past touch slop, and MOVE means
     * dragging the thumb.
     */
    private int touchState = TOUCH_STATE_IDLE;
	private static final int
		TOUCH_STATE_IDLE	= 0,
		TOUCH_STATE_DOWN	= 1,
		TOUCH_STATE_MOVE	= 2;

    // thumb offset and its travel range
    float thumbX, thumbTravel;

    /**
     * Set directly by performClick, touch release, snapToNearest and setChecked; the animation
     * then moves the thumb to match.
     */
    boolean checked;

	/**
	 * One tracker lasts the view's life and is cleared on a release that was not a drag.
	 */
	@SuppressLint("Recycle")
	private VelocityTracker velocityTracker =
		VelocityTracker.obtain();

    public SwitchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Resources resources = context.getResources();

        trackDrawable = resources.getDrawable(R.drawable.toggle_onoff_bg);
        thumbDrawable = resources.getDrawable(R.drawable.toggle_onoff_slider);

        setClickable(true);
        setFocusable(true);
        setEnabled(true);

        animHandler = new AnimationHandler(this);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    /**
     * Ignores the specs and uses the track's intrinsic size. Both drawables are bounded at the
     * origin, so draw only has to translate the thumb. For example, a 100 px track and a 40 px
     * thumb give a thumbTravel of 60.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int useWidth = MeasureSpec.getSize(widthMeasureSpec);
        int useHeight = MeasureSpec.getSize(heightMeasureSpec);

        Drawable bg = trackDrawable;

        useWidth = bg.getIntrinsicWidth();
        useHeight = bg.getIntrinsicHeight();

        bg.setBounds(0, 0, useWidth, useHeight);

        Drawable thumb = thumbDrawable;
        thumb.setBounds(0, 0,
                thumb.getIntrinsicWidth(),
                thumb.getIntrinsicHeight());

        thumbTravel = useWidth - thumb
        		.getIntrinsicWidth();

        setMeasuredDimension(useWidth, useHeight);
    }

    /**
     * Every layout resets the thumb to the rest position for the current state, dropping any
     * partial drag offset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);

    	thumbX = (checked) ? 0.0f : thumbTravel;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        trackDrawable.draw(canvas);

        canvas.save();
        canvas.translate(thumbX, 0);
        thumbDrawable.draw(canvas);
        canvas.restore();
    }
    /**
     * Down stops any animation and records the start x. Moving past touch slop switches to drag;
     * below slop the base view keeps the event, so a tap becomes a click and reaches performClick.
     */
    @Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
    {
		velocityTracker.addMovement(event);

		final int action = event.getAction();

		boolean handled = false;

		switch(action) {

		case MotionEvent.ACTION_DOWN:
		{
			float x = event.getX();

			if(isEnabled()) {
				getParent().requestDisallowInterceptTouchEvent(true);

				animHandler.stopAnimation();

				touchState = TOUCH_STATE_DOWN;
				lastTouchX = x;
			}

			handled = super.onTouchEvent(event);
		} break;

		case MotionEvent.ACTION_MOVE:
		{
			switch(touchState) {

			case TOUCH_STATE_DOWN:
			{
				handled = true;

				final float x = event.getX();

				if(Math.abs(x - lastTouchX) > touchSlop) {

					touchState = TOUCH_STATE_MOVE;
					getParent()
						.requestDisallowInterceptTouchEvent(true);

					lastTouchX = x;
				}
				else {
					handled = super.onTouchEvent(event);
				}

			} break;

			case TOUCH_STATE_MOVE:
			{
				handled = true;

				final float x = event.getX();

				// In a drag, lastTouchX advances only when the thumb actually moves, so later
				// deltas are measured from the last point that moved it.
				final float value = Math.max(x - lastTouchX + thumbX, thumbTravel);
				final float newThumbX = Math.min(0, value);

				if(newThumbX != thumbX) {
					thumbX = newThumbX;
					lastTouchX = x;
					invalidate();
				}
			} break;

			default:
			{
				handled = super.onTouchEvent(event);
			} break;

			}

		} break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			handled = true;

			switch(touchState) {

			case TOUCH_STATE_MOVE:
			{
				touchState = TOUCH_STATE_IDLE;

				// Only an UP on an enabled view commits a new state; a CANCEL or a disabled view
				// just animates the thumb back to rest for the current state.
				final boolean commitChange = (MotionEvent.ACTION_UP == action)
						&& isEnabled();

				// Cancel the pressed state in the base view
				final MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancelEvent);
				cancelEvent.recycle();

				if(commitChange) {

			        // Velocity is in pixels per second. Above the minimum fling speed, a positive
			        // x velocity sets checked, and the listener is called on every such fling.
			        velocityTracker.computeCurrentVelocity(1000);
			        float xVelocity = velocityTracker.getXVelocity();

			        if (Math.abs(xVelocity) > minFlingVelocity) {
			        	checked = (0.0f < xVelocity);
			        	animHandler.startAnimation();

			        	if(null != toggleListener) {
			        		toggleListener.onToggle(this, checked, true);
			        	}
			        }
					else {

						// For a slow release the thumb position decides the state, and the
						// listener hears only when the state changed.
						boolean dispatch =
							animHandler.snapToNearest();

						if(dispatch && null != toggleListener) {
							toggleListener.onToggle(this, checked, true);
						}
					}
				} else {
					animHandler.startAnimation();
				}

			} break;

			// A release without a drag goes to the base view, which performs the click for a tap.
			default:
			{
				touchState = TOUCH_STATE_IDLE;
				velocityTracker.clear();

				handled = super.onTouchEvent(event);
			} break;

			}

		} break;

		default:
		{
			handled = super.onTouchEvent(event);
		} break;

		}

		return handled;
	}

    /**
     * Flips the state, starts the thumb animation and notifies the listener before running the
     * base click handling.
     */
    @Override
    public boolean performClick() {
    	checked = !checked;
    	animHandler.startAnimation();

    	if(null != toggleListener) {
    		toggleListener.onToggle(this, checked, true);
    	}

    	return super.performClick();
    }

    /**
     * Always stops any running animation. On a real change it moves the thumb straight to rest
     * without animating and notifies with animate false.
     */
    public void setChecked(boolean enabled)
    {
    	if(null != animHandler) {
    		animHandler.stopAnimation();
    	}

		if(checked != enabled) {
			checked = enabled;

			thumbX = (enabled) ? 0.0f : thumbTravel;
			invalidate();

			if(null != toggleListener) {
				toggleListener.onToggle(this, enabled, false);
			}
		}
    }

    public void setOnToggleListener(OnToggleListener listener) {
    	this.toggleListener = listener;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
    	return Switch.class.getName();
    }

    /**
     * Appends "ON" or "OFF" to any existing node text, separated by a space.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
    	super.onInitializeAccessibilityNodeInfo(info);

    	CharSequence switchText = (checked)
    			? "ON" : "OFF";

        if (!TextUtils.isEmpty(switchText)) {
            CharSequence oldText = info.getText();
            if (TextUtils.isEmpty(oldText)) {
                info.setText(switchText);
            } else {
                StringBuilder newText = new StringBuilder();
                newText.append(oldText).append(' ').append(switchText);
                info.setText(newText);
            }
        }
    }

    /**
     * Message 0 drives each animation step; the view is held weakly so that queued steps do not
     * keep it alive.
     */
    static final class AnimationHandler
        extends Handler
    {
        private final static int
            ANIM_STATE_NONE         = 0,
            ANIM_STATE_RUNNING      = 1;

        int animState = ANIM_STATE_NONE;
        WeakReference<SwitchView> viewRef;

        public AnimationHandler(SwitchView switchView) {
            viewRef = new WeakReference<SwitchView>(switchView);
        }

        public final void startAnimation()
        {
            animState = ANIM_STATE_RUNNING;

            removeMessages(0);
            sendEmptyMessage(0);
        }

        public final void stopAnimation()
        {
            removeMessages(0);
            animState = ANIM_STATE_NONE;
        }

        /**
         * Sets the checked state from the thumb position and animates
         * the thumb to its end. Returns whether the state changed.
         */
        public final boolean snapToNearest()
        {
        	SwitchView parent = viewRef.get();
        	if(null == parent) {
        		return false;
        	}

        	animState = ANIM_STATE_RUNNING;
        	removeMessages(0);

        	boolean changed = false;

        	// For example, with thumbTravel 60, thumbX 31 snaps to checked and thumbX 30 snaps to
        	// unchecked.
        	if(parent.thumbX > parent.thumbTravel / 2.0f) {
        		if(!parent.checked) {
        			parent.checked = true;
        			changed = true;
        		}
        	}
        	else if(parent.checked) {
        		parent.checked = false;
        		changed = true;
        	}

        	sendEmptyMessage(0);

        	return changed;
        }

        @Override
        public final void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                {
                	SwitchView parent = viewRef.get();
                	if(null == parent) {
                		break;
                	}

                    // Each step moves 10 px, in a direction set by checked. Reaching 0 or
                    // thumbTravel clamps the thumb there and ends the run; otherwise the next step
                    // is posted after 10 ms.
                    if(parent.checked) parent.thumbX += 10;
                    else parent.thumbX -= 10;

                    if(0.0f < parent.thumbX) {
                        parent.thumbX = 0.0f;
                        animState = ANIM_STATE_NONE;
                    }
                    else if(parent.thumbX < parent.thumbTravel) {
                    	parent.thumbX = parent.thumbTravel;
                        animState = ANIM_STATE_NONE;
                    }
                    else {
                        sendEmptyMessageDelayed(0, 10);
                    }
                    parent.invalidate();
                }
                break;

            }
        }

    }

}
