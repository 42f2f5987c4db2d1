/*
 * Draws a rotary control as two arcs over a 270-degree track, with a caption beneath, and turns
 * touches into either an on/off toggle or a value. Each gesture is judged on its own: one that
 * stays within the touch slop is a tap that flips the enabled state. One that moves further
 * becomes a drag only if the view is enabled and knob movement is allowed, and each drag step maps
 * the finger's angle to a value through valueAt. Both paths go through the private setters, which
 * redraw and tell the single listener that the change came from the user.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bravetro.xiialive.util2.MathUtils;

/**
 * Rotary knob with a title below it. A tap switches the effect on or off; dragging around the
 * knob (while it is on and movable) sets the value. The knob turns through 270 degrees clockwise
 * from the lower left (0) to the lower right (max); the gap at the bottom is the dead zone.
 */
public class KnobView extends View {

    /**
     * Both callbacks carry a flag that is true only for changes made by touch in onTouchEvent; the
     * public setters pass false.
     */
    public interface KnobListener {
        void onKnobToggled(KnobView v, boolean enabled, boolean fromUser);

        void onKnobChanged(KnobView v, int value, boolean byUser);
    }

    /**
     * Angles follow Canvas and atan2 in screen coordinates, where y grows downward, so 0 points
     * right and angles run clockwise; 135 points to the lower left.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private String title = "";
    private int max = 100;
    private int position;
    private boolean knobMoveEnabled = true;
    private KnobListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF knobRect = new RectF();
    /**
     * Distance in pixels a finger may move from the down point and still count as a tap.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * True once the current gesture has been accepted as a drag; cleared on each down, up and
     * cancel.
     */
    private boolean dragging;

    public KnobView(Context context) {
        this(context, null);
    }

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    /** Sets the value (kept within 0..max), reported as not by the user. */
    public void setPosition(int position) {
        setPosition(position, false);
    }

    public void setKnobMoveEnabled(boolean enabled) {
        knobMoveEnabled = enabled;
    }

    public void setOnKnobChangeListener(KnobListener listener) {
        this.listener = listener;
    }

    /** Switches the effect on or off, reported as not by the user. */
    @Override
    public void setEnabled(boolean enabled) {
        setEnabled(enabled, false);
    }

    /**
     * The listener hears every call, even when the enabled state does not change.
     */
    private void setEnabled(boolean enabled, boolean fromUser) {
        super.setEnabled(enabled);
        invalidate();
        if (listener != null) {
            listener.onKnobToggled(this, enabled, fromUser);
        }
    }

    private void setPosition(int value, boolean byUser) {
        value = MathUtils.clamp(value, max);
        // Only a real change redraws and notifies, so repeated drag events at the same value stay
        // silent.
        if (value != position) {
            position = value;
            invalidate();
            if (listener != null) {
                listener.onKnobChanged(this, value, byUser);
            }
        }
    }

    /** The value of the knob angle that points at (x, y); the dead zone snaps to the nearer end. */
    int valueAt(float x, float y) {
        // Example with the center at the origin: a point straight above gives -90 degrees, so
        // turned = (-90 - 135 + 720) % 360 = 135, half of 270, which yields 50 for max 100.
        double angle = Math.toDegrees(Math.atan2(y - knobRect.centerY(), x - knobRect.centerX()));
        // Adding 720 keeps the sum positive, since atan2 gives no less than -180 degrees, so %
        // returns a value from 0 up to 360.
        double turned = (angle - START_ANGLE + 720) % 360;
        if (turned > SWEEP_ANGLE) {
            // The dead zone runs from 270 to 360 and its middle is 315: above it the finger is
            // nearer the start and gets 0, at or below it gets the max; straight down is exactly
            // 315 and snaps to max.
            turned = turned > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        return (int) Math.round(turned / SWEEP_ANGLE * max);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reserves one and a half text sizes at the bottom for the title; the knob square is the
        // smaller free side less one text size, leaving room for the stroke. Example: 200 x 200
        // with text size 24 gives size 140 at left 30, top 12.
        final float textHeight = paint.getTextSize() * 1.5f;
        final float size = Math.min(w, h - textHeight) - paint.getTextSize();
        final float left = (w - size) / 2;
        final float top = (h - textHeight - size) / 2;
        knobRect.set(left, top, left + size, top + size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                // Stops a scrolling parent from taking over the gesture, so a drag around the knob
                // is not lost to scrolling; returning true on down is what brings the later events
                // here.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drag acceptance is retried on each move until it succeeds, so enabling the knob
                // mid-gesture can still start a drag.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = isEnabled() && knobMoveEnabled;
                }
                if (dragging) {
                    setPosition(valueAt(event.getX(), event.getY()), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    setPosition(valueAt(event.getX(), event.getY()), true);
                } else if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    setEnabled(!isEnabled(), true);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final boolean on = isEnabled();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(knobRect.width() / 10);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(knobRect, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(on ? Color.rgb(0x33, 0xb5, 0xe5) : Color.GRAY);
        // Guards against dividing by zero when max is 0; position 50 of 100 fills 135 degrees.
        final float sweep = max > 0 ? SWEEP_ANGLE * position / max : 0;
        canvas.drawArc(knobRect, START_ANGLE, sweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? Color.WHITE : Color.LTGRAY);
        // Centers the title horizontally with its baseline half a text size above the bottom,
        // inside the strip kept free in onSizeChanged.
        canvas.drawText(title, getWidth() / 2f, getHeight() - paint.getTextSize() / 2, paint);
    }
}
