/*
 * A circular dial for choosing a value by dragging a finger around its center, drawn by a
 * CircularProgressDrawable set as the background. Progress runs from 0 to baseValue on a first
 * turn and, when rangeValue is positive, on to baseValue + rangeValue on a second turn.
 * setProgressInternal clamps each value, splits it between the drawable's primary and secondary
 * rings, and notifies the listener. Touches are turned into angles around centerX and centerY,
 * which onSizeChanged sets, and these angles are summed across moves.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.drawables.CircularProgressDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TimerView extends View {

	/**
	 * Looked up once per process. getMethod resolves the public setBackground that View declares,
	 * so it can be invoked on this view; the field stays null below API 16, where
	 * setBackgroundDrawable is used instead.
	 */
	private static Method backgroundMethod = null;

	static {
		if (16 <= Build.VERSION.SDK_INT) {
			try {
				backgroundMethod = ImageButton.class.getMethod("setBackground",
						Drawable.class);
			} catch (NoSuchMethodException e) {
			}
		}
	}

	private int progress = 0;
	private int baseValue = 0;
	private int rangeValue = 0;
	private int progressLimit = 0;

	private float centerX;
	private float centerY;
	/**
	 * angle is the last touch angle in degrees, 0 at the top of the dial and growing clockwise.
	 * totalAngle is the accumulated turn, from 0 to 360, or up to 720 when there is a range.
	 */
	private double angle;
	private double totalAngle;

	private OnTimerChangeListener listener;
	private CircularProgressDrawable drawable;

	public TimerView(Context context) {
		this(context, null);
	}

	public TimerView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.timerViewStyle);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int primary = 0;
		int primaryBackground = 0;
		int secondary = 0;
		int secondaryBackground = 0;
		int ringBackground = 0;
		float gap = 0f;

		final TypedArray array = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.TimerView, defStyle, 0);

		final int count = array.getIndexCount();
		for (int i = 0; i < count; i++) {
			final int attr = array.getIndex(i);
			if (attr == 0) {
				primary = array.getColor(attr, primary);
			} else if (attr == 4) {
				primaryBackground = array.getColor(attr, primaryBackground);
			} else if (attr == 2) {
				ringBackground = array.getColor(attr, ringBackground);
			} else if (attr == 3) {
				gap = array.getFloat(attr, gap);
			} else if (attr == 1) {
				secondary = array.getColor(attr, secondary);
			} else if (attr == 5) {
				secondaryBackground = array.getColor(attr, secondaryBackground);
			}
		}
		array.recycle();

		final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(
				getResources(), primary, primaryBackground, secondary,
				secondaryBackground, ringBackground, gap);

		if (null != backgroundMethod) {
			try {
				backgroundMethod.invoke(this, circularProgressDrawable);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		} else {
			setBackgroundDrawable(circularProgressDrawable);
		}

		drawable = circularProgressDrawable;
		setEnabled(true);
		setClickable(true);

		// With a zero range the limit is 0, so progress starts at 0 and the drawable's maxima are
		// synced.
		setRange(0, 0);
	}

	public void setOnTimerChangeListener(OnTimerChangeListener listener) {
		this.listener = listener;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Caps progress below base + range; a later setRange resets the limit to base + range.
	 */
	public void setProgressLimit(int limit) {
		progressLimit = limit;
		setProgressInternal(Math.min(progress, limit), false);
	}

	public void setProgress(int p) {
		setProgressInternal(p, false);
	}

	private final static int STEP_SIZE = 300;

	/**
	 * Both step helpers move by 300 and round down to a multiple of 300. Example: progress 450
	 * steps forward to 600 and back to 0. From 100, stepping back gives t = -200; Java's % keeps
	 * the sign, so -200 - (-200) gives 0.
	 */
	public final void stepBackward(int offset) {
		int t = progress - STEP_SIZE;
		setProgressInternal(t - (t % STEP_SIZE), false);
	}

	public final void stepForward(int offset) {
		int t = progress + STEP_SIZE;
		setProgressInternal(t - (t % STEP_SIZE), false);
	}

	private void setProgressInternal(int p, boolean fromUser) {
		// The value is clamped to 0..progressLimit, and an unchanged value does nothing, so
		// neither the drawable nor the listener sees it. Example: with base 3600, range 1800 and p
		// 4500, primary becomes 3600 and secondary becomes 900.
		p = Math.max(0, Math.min(progressLimit, p));
		if (progress != p) {
			progress = p;
			final int primaryProgress = Math.min(baseValue, p);
			if (drawable.primaryProgress != primaryProgress) {
				drawable.primaryProgress = primaryProgress;
				drawable.invalidateSelf();
			}
			final int secondaryProgress = Math.max(0, p - baseValue);
			if (drawable.secondaryProgress != secondaryProgress) {
				drawable.secondaryProgress = secondaryProgress;
				drawable.invalidateSelf();
			}
			if (null != listener) {
				listener.onProgressChanged(TimerView.this, p, fromUser);
			}
		}
	}

	public final void setRange(int base, int range) {
		baseValue = base;
		rangeValue = range;
		progressLimit = base + range;
		if (drawable.primaryMax != base) {
			drawable.primaryMax = base;
			drawable.invalidateSelf();
		}
		if (drawable.secondaryMax != range) {
			drawable.secondaryMax = range;
			drawable.invalidateSelf();
		}
		// Without the -1, an unchanged value would be skipped. Re-applying it clamps it to the new
		// limit and recomputes both ring values.
		final int current = progress;
		// force the progress to be applied again
		progress = -1;
		setProgressInternal(current, false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			centerX = w / 2f;
			centerY = h / 2f;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		// atan2 gives -180 to 180 degrees, and adding 270 then wrapping puts 0 at the top, growing
		// clockwise. Example: a touch straight above the center gives 90 + 270 = 360, which wraps
		// to 0; a touch to its right gives 180 + 270 = 450, which wraps to 90.
		double newAngle = Math.toDegrees(Math.atan2(centerY - y, centerX - x)) + 270;
		if (0 > newAngle) {
			newAngle += 270f;
		} else if (360 <= newAngle) {
			newAngle -= 360;
		}

		if (MotionEvent.ACTION_MOVE == action) {
			// When the finger crosses the top between the 315 and 45 degree zones, the stored
			// angle is moved to 0 or 360 so the step stays small. Example: going from 350 to 10
			// sets angle to 0, so totalAngle grows by 10 instead of falling by 340.
			if (315f < angle && 45f > newAngle) {
				angle = 0;
			} else if (315f < newAngle && 45f > angle) {
				angle = 360f;
			}

			double diff = newAngle - angle;
			totalAngle += diff;
			// Limited to one turn without a range and to two turns with one.
			totalAngle = Math.max(0, Math.min(0 < rangeValue ? 720f : 360f, totalAngle));
			angle = newAngle;

			if (0 >= totalAngle) {
				setProgressInternal(0, true);
			} else if (0 == rangeValue && 360f <= totalAngle) {
				setProgressInternal(baseValue, true);
			} else if (0 < rangeValue && 720f <= totalAngle) {
				setProgressInternal(baseValue + rangeValue, true);
			} else if (360f <= totalAngle && 0 < rangeValue) {
				// The second turn maps onto the range. Example: with base 3600 and range 1800,
				// totalAngle 540 gives radial 900 and progress 4500; on the first turn, totalAngle
				// 180 gives 1800.
				int radial = (int) ((totalAngle - 360f) / 360f * rangeValue);
				setProgressInternal(baseValue + radial, true);
			} else {
				setProgressInternal((int) (totalAngle / 360f * baseValue), true);
			}
		} else if (MotionEvent.ACTION_DOWN == action) {
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);

			final float fraction = (float) (newAngle / 360f);
			// A touch made while progress is past baseValue is read on the second turn, so the
			// dial does not jump back onto the first one.
			if (baseValue < progress) {
				totalAngle = newAngle + 360f;
				setProgressInternal((int) (fraction * rangeValue) + baseValue,
						true);
			} else {
				totalAngle = newAngle;
				setProgressInternal((int) (fraction * baseValue), true);
			}
			angle = newAngle;
		}
		return super.onTouchEvent(event);
	}

	public interface OnTimerChangeListener {
		void onProgressChanged(View v, int progress, boolean fromUser);
	}

} // class TimerView
