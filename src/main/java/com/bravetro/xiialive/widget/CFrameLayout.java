/*
 * FrameLayout that by default does not pass its pressed state down to its children, so the
 * children keep their own pressed look. setSkipChildDescendancy(false) restores normal
 * propagation.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CFrameLayout extends FrameLayout {
	
	/**
	 * True by default, so pressed state is withheld from children until the flag is cleared.
	 */
	private boolean skipChildDescendancy = true;
	
	public CFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CFrameLayout(Context context) {
		this(context, null);
	}
	
	public CFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setSkipChildDescendancy(boolean value) {
		skipChildDescendancy = value;
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		if (!skipChildDescendancy) {
			super.dispatchSetPressed(pressed);
		}
	}

}
