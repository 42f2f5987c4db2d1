/*
 * Image button that keeps a checked state, toggles it on click, and exposes it to drawables as
 * state_checked. A listener is told about each change before it is applied and may veto it, but a
 * veto only takes effect for touch-driven changes.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CCompoundButton extends AppCompatImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

	/**
	 * Set while the listener runs; any setChecked or toggle made from inside the listener is
	 * ignored.
	 */
	private boolean broadcasting;

	private boolean checked;

	private OnCheckedChangeListener checkedChangeListener;

	public interface OnCheckedChangeListener {
		/**
		 * 
		 * @param buttonView the compound button view whose state has changed
		 * @param isChecked the new check state
		 * @param fromTouch if this change was triggered by a touch event 
		 * @return return false to prevent the check state change
		 */
		boolean onCheckedChanged(CCompoundButton buttonView, boolean isChecked, boolean fromTouch);
	}

	public CCompoundButton (Context context) {
        this(context, null);
    }

    public CCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setClickable(true);
        setChecked(false);
    }

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
        setCheckedInternal(checked, false);
	}

    /**
     * The listener is called before the field changes, so isChecked() inside the listener still
     * returns the old value.
     */
    private void setCheckedInternal(boolean checked, boolean fromTouch) {
        if (checked != this.checked) {
        	if (!broadcasting) {
        		broadcasting = true;
        		boolean changed = true;
        		if (null != checkedChangeListener) {
        			changed = checkedChangeListener.onCheckedChanged(
        					this, checked, fromTouch);
        		}
        		broadcasting = false;
        		
        		// A false return blocks only touch changes. A click on an unchecked button whose
        		// listener returns false leaves it unchecked, while setChecked(true) checks it
        		// regardless of the listener.
        		if (changed || !fromTouch) {
	                this.checked = checked;
	                refreshDrawableState();
        		}
        	}
        }
    }
	
	@Override
	public void toggle() {
		toggleInternal(false);
	}
	
	private void toggleInternal(boolean fromTouch) {
		setCheckedInternal(!checked, fromTouch);
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick lets click listeners see the new state, unless the
		// change was vetoed.
		toggleInternal(true);
		return super.performClick();
	}

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

	/**
	 * Only one listener is kept; a new one replaces the old, and null removes it.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

}
