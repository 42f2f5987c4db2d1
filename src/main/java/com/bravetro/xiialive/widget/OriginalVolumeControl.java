/*
 * Draws a volume meter whose overlay image is revealed in ten steps, and lets the user set the
 * volume by pressing or dragging across it. onSizeChanged precomputes nine clip polygons and a
 * slanted touch band for the current size. onDraw picks a polygon from the animator's level. Touch
 * events turn the x position into a volume and then a level, which repaints the meter and notifies
 * listeners. The level lives in the VolumeAnimator instance, which drawing, touch handling and
 * setVolume all share.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.android.DroidLiveLite.R;

public class OriginalVolumeControl extends VolumeControlInf {
	private Drawable overlayDrawable;
	private float density;
	/**
	 * Right edge of the drag range in pixels; any x at or beyond it maps to full volume.
	 */
	private float maxDragX;

	private VolumeAnimator animator;

	private Region touchRegion;
	private Path[] segmentPaths;

	public OriginalVolumeControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setBackgroundResource(R.drawable.volume_original_bg);
		Resources res = getResources();
		this.density = res.getDisplayMetrics().density;
		this.overlayDrawable = res.getDrawable(R.drawable.volume_original_overlay);

		this.touchRegion = new Region();
		this.animator = new VolumeAnimator();

		this.setHapticFeedbackEnabled(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Leaves a 15 dp margin at the right, e.g. a width of 300 px at density 2 gives 270.
		this.maxDragX = w - (15 * density);
		this.overlayDrawable.setBounds(0, 0, w, h);
		// Entry k-1 reveals the overlay for level k, from 1 to 9; level 10 draws the overlay
		// unclipped, so no tenth path is needed.
		this.segmentPaths = new Path[] {
				createSegment(w, h, 0, h * 0.0513f, w * 0.1854f, h), // V1
				createSegment(w, h, w * 0.0927f, 0, w * 0.2878f, h),
				createSegment(w, h, w * 0.200f, 0, w * 0.3902f, h),
				createSegment(w, h, w * 0.3024f, 0, w * 0.4927f, h),
				createSegment(w, h, w * 0.4049f, 0, w * 0.5951f, h),
				createSegment(w, h, w * 0.5073f, 0, w * 0.6976f, h),
				createSegment(w, h, w * 0.6098f, 0, w * 0.8049f, h),
				createSegment(w, h, w * 0.7122f, 0, w * 0.9073f, h),
				createSegment(w, h, w * 0.8146f, 0, w, h * 0.9316f) // V9
		};

		// Slanted band running from the lower left to the upper right; an ACTION_DOWN outside it
		// is ignored.
		Path region = new Path();
		region.moveTo(0, h);
		region.lineTo(0, h * 0.470f);
		region.lineTo(w * 0.7902f, 0);
		region.lineTo(w, 0);
		region.lineTo(w, h * 0.4957f);
		region.lineTo(w * 0.1560f, h);
		region.lineTo(0, h);
		// setPath needs a clip region; the view's own bounds keep the whole polygon.
		this.touchRegion.setPath(region, new Region(0, 0, w, h));
	}

	/**
	 * Closed polygon along the bottom and left edges, returning through (p1,p2) and (p3,p4), so
	 * clipping to it shows only the part of the overlay left of that slanted cut.
	 */
	private static Path createSegment(int w, int h, float p1, float p2, float p3,
			float p4) {
		Path seg = new Path();
		seg.moveTo(w, h);
		seg.lineTo(0, h);
		seg.lineTo(0, 0);
		seg.lineTo(p1, p2);
		seg.lineTo(p3, p4);
		seg.lineTo(w, h);
		return seg;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int level = animator.level;
		// Level 0 leaves only the background; levels 1 to 9 clip the overlay, and 10 draws all of
		// it.
		if (0 < level) {
			if(10 > level){
				try {
					canvas.clipPath(segmentPaths[level - 1]);
				} catch (UnsupportedOperationException e) {
					/*
					 * clipPath is not supported on a hardware accelerated canvas.
					 */
					Log.w(OriginalVolumeControl.class.getName(),
							"onDraw() -> Error! This view should not be hardware accelerated!", e);
				}
			}
			overlayDrawable.draw(canvas);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumed = false;
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press inside the band falls through into the ACTION_UP case, so the press itself
			// already sets the volume; outside the band the whole gesture is left unconsumed.
			if (touchRegion.contains(x, y)) {
				// keep the parent from intercepting the drag
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				break;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			updateVolumeFromX(x);
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			updateVolumeFromX(x);
			consumed = true;
			break;
		}

		return consumed;
	}

	private void updateVolumeFromX(int x) {
		// Clamps x to 0..maxDragX and scales it linearly: with maxDragX 270 and maxVolume 100, x
		// 135 gives 50 and any negative x gives 0.
		int val = (int) (Math.max(0, Math.min(x, maxDragX)) / maxDragX * maxVolume);
		// True only when the visible level changed, which also triggers a key-like haptic tick.
		final boolean drawUpdated = setAnimationTarget(val);
		if (drawUpdated) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		// Listeners are told when the value or the level changed; the true flag marks changes made
		// by touch, while setVolume passes false.
		if (val != volume || drawUpdated) {
			volume = val;
			notifyVolumeChange(val, true);
		}
	}

	private boolean setAnimationTarget(int val){
		boolean changed = false;
		// Maps the value to ten levels clamped to 0..10: with maxVolume 100, a value of 50 gives 5
		// and 100 gives 10.
		final int _level = (int) Math.max(0d, Math.min((double)val / maxVolume * 10d, 10d));
		if (_level != animator.level) {
			// A level change snaps the display: pending animator steps are cancelled and both
			// level and target jump straight to the new level.
			removeCallbacks(animator);
			animator.targetLevel = _level;
			animator.level = _level;
			invalidate();
			changed = true;
		}
		return changed;
	}

	@Override
	public void setVolume(int val){
		// A repeated value is ignored, so listeners get no duplicate notification.
		if(val != volume){
			volume = val;
			setAnimationTarget(val);
			notifyVolumeChange(val, false);
		}

	}

	/**
	 * Each run moves the meter one level and reposts itself 50 ms later. It counts up to 10, then
	 * switches to reversing and counts down to targetLevel, where it stops reposting.
	 */
	final class VolumeAnimator implements Runnable {
		int level;
		int targetLevel;
		private boolean reversing;

		@Override
		public final void run() {
			if (reversing) {
				if (level > targetLevel) {
					level--;
					postDelayed(this, 50);
				} else {
					reversing = false;
				}
			} else {
				if (level < 10) {
					level++;// 0:1, 1:2, 2:3, 3:4, 4:5, 5:6, 6:7, 7:8, 8:9, 9:10
				} else {
					reversing = true;
				}
				postDelayed(this, 50);
			}
			invalidate();
		}
	}
}
