/*
 * Limits a compound button's touches to a polygon built from fractions of its width and height, so
 * only presses inside that shape count. onSizeChanged rebuilds the region for each new size, and
 * dispatchTouchEvent checks every event against it before passing it to the base onTouchEvent.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Compound button with a non-rectangular hit region that follows
 * its ribbon-shaped background.
 */
public class TagButton
	extends CCompoundButton
{
	private Region hitRegion;

	public TagButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Skipped in the layout editor preview, where no region is built.
		if(isInEditMode()) {
			return;
		}

		Path path = new Path();
		path.moveTo(0, 0.52f*h);
		path.lineTo(0.923f*w, 0);
		path.lineTo(w, 0.417f*h);
		path.lineTo(0.4846f*w, 0.715f*h);
		path.lineTo(0.38f*w, 0.6f*h);
		path.lineTo(0.23f*w, 0.625f*h);

		path.lineTo(0.1f*w, 0.8f*h);
		path.lineTo(0.0692f*w, 0.958f*h);

		path.lineTo(0, h);
		path.lineTo(0, 0.52f*h);

		// The path is clipped to the view's bounds to form the hit region.
		hitRegion = new Region();
		hitRegion.setPath(path,
				new Region(0, 0, w, h));

	}

	/**
	 * A down outside the shape is refused, so the touch can go to other views. A later event
	 * outside is turned into a cancel, so the press is dropped and no click fires. Other actions
	 * are rejected.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch(event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			if(!hitTest(x, y)) {
				return false;
			}
			super.onTouchEvent(event);
		} break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE: {
			boolean inside = hitTest(x, y);
			if(!inside) {
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
			super.onTouchEvent(event);
			if(!inside) {
				return false;
			}
		} break;

		default: {
			return false;
		}

		}

		return true;
	}
	private boolean hitTest(int x, int y) {
		return hitRegion.contains(x, y);
	}
}
