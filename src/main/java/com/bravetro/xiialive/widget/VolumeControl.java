/*
 * A horizontal volume slider that moves a thumb drawable along a track drawable between minX and
 * maxX. Programmatic and key changes go through animateToVolume, which starts a Scroller toward
 * the thumb position for the target volume. Touches go through a GestureDetector that either sets
 * nextX directly or flings the Scroller. draw() is where the thumb actually moves: it advances the
 * Scroller, clamps the position and converts it back into a volume, notifying the listener when
 * the rounded value changes.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.MathUtils;

public class VolumeControl extends VolumeControlInf {

    private int minX;
    private int maxX;
    private int thumbWidth;
    /**
     * currentX is the left edge of the thumb as last drawn; nextX is where the next draw puts it,
     * set either by the Scroller or directly by a touch.
     */
    private int currentX;
    private int nextX;
    private int edgeInset;
    /**
     * The key step, a tenth of maxVolume truncated; key handling uses at least 1.
     */
    private int step;
    private int seekWidth;
    /**
     * True while the last change came from the user; it is passed to notifyVolumeChange so
     * listeners can tell drags, flings and key presses apart from setVolume.
     */
    private boolean dragging;

    private Drawable trackDrawable;
    private Drawable thumbDrawable;

    private Scroller scroller;
    private GestureDetector gestureDetector;

    public VolumeControl(Context context) {
        this(context, null);
    }

    public VolumeControl(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.volumeControlStyle);
    }

    public VolumeControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Drawable thumbDrawable = null;
        Drawable trackDrawable = null;

        final float scale = getContext().getResources().getDisplayMetrics().density;

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        // One density-independent pixel, kept clear at each end of the track.
        edgeInset = (int) (1 * scale);

        volume = 0;
        maxVolume = 100;
        // With maxVolume 100 the step is 10; setMaxVolume recomputes it.
        step = (int) (0.1f * maxVolume);

        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.VolumeControl, defStyle, 0);

        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = array.getIndex(i);
            if (attr == 0) {
                trackDrawable = array.getDrawable(attr);
            } else if (attr == 1) {
                thumbDrawable = array.getDrawable(attr);
            }
        }
        array.recycle();

        setFocusable(true);
        setClickable(true);

        // A stateful thumb needs this view as its callback so its pressed or focused look can
        // redraw; drawableStateChanged feeds it that state.
        if (null != thumbDrawable && thumbDrawable.isStateful()) {
            thumbDrawable.setCallback(this);
        }

        this.thumbDrawable = thumbDrawable;
        this.trackDrawable = trackDrawable;
    }

    @Override
    public void setMaxVolume(int max) {
        super.setMaxVolume(max);
        step = (int) (0.1f * maxVolume);
    }

    @Override
    public void setVolume(int volume) {
        animateToVolume(volume, 0, false);
    }

    private void animateToVolume(int volume, int duration, boolean fromUser) {
        // The superclass receives the raw value, while the clamped value only picks the target
        // position. draw() later rewrites volume from where the thumb lands.
        super.setVolume(volume);

        // Cancels a fling or an earlier animation so the new scroll starts from currentX. A
        // duration of 0, as setVolume passes, makes the next draw jump straight to the target.
        scroller.forceFinished(true);

        dragging = fromUser;

        final int targetX = volumeToX(MathUtils.clamp(volume, maxVolume));
        final int dx = targetX - currentX;

        scroller.startScroll(currentX, 0, dx, 0, duration);

        new StringBuilder("setVolume() -> volume=").append(volume)
                .append(" dx=").append(dx)
                .append(" mSeekWidth=").append(seekWidth);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Width is always taken from the spec. Height is the track's intrinsic height only when
        // the parent leaves it unspecified, or 0 when there is no track.
        final int h = MeasureSpec.UNSPECIFIED == modeHeight
                ? (null != trackDrawable
                ? trackDrawable.getIntrinsicHeight()
                : 0) : sizeHeight;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Drawable bgDrawable = trackDrawable;
        final Drawable timeThumb = thumbDrawable;
        // The layout is computed only when both drawables exist; otherwise minX, maxX and
        // seekWidth keep their previous values.
        if (null != bgDrawable && null != timeThumb) {
            final int width = getWidth();

            final int bgHeight = bgDrawable.getIntrinsicHeight();
            final int trackTop = (getHeight() / 2) - (bgHeight / 2);
            final int trackBottom = trackTop + bgHeight;
            bgDrawable.setBounds(0, trackTop, width, trackBottom);

            // The thumb takes the track's height and sits at x 0, and draw() translates it by
            // currentX.
            final int thHeight = bgHeight;
            final int thTop = (getHeight() / 2) - (thHeight / 2);
            final int thBottom = thTop + thHeight;
            timeThumb.setBounds(0, thTop, timeThumb.getIntrinsicWidth(), thBottom);

            thumbWidth = timeThumb.getIntrinsicWidth();

            minX = edgeInset;
            // Example: width 300, a thumb 40 wide and edgeInset 2 give minX 2, maxX 258 and
            // seekWidth 256.
            maxX = width - thumbWidth - edgeInset;

            seekWidth = maxX - minX;

            // Force scroller to jump to the new value
            scroller.forceFinished(true);
            // Puts the current volume at the same relative spot on the resized track.
            int targetX = volumeToX(MathUtils.clamp(volume, maxVolume));
            int dx = targetX - currentX;
            scroller.startScroll(currentX, 0, dx, 0, 0);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable tDrawable = thumbDrawable;
        if (null != tDrawable && tDrawable.isStateful()) {
            tDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Returns true while a scroll or fling is still running and moves the Scroller on;
        // otherwise nextX keeps the value a touch set.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }

        // Clamps drags past either end and stops any scroll there, so the thumb is drawn only
        // within minX..maxX.
        if (nextX < minX) {
            nextX = minX;
            scroller.forceFinished(true);
        } else if (nextX > maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        new StringBuilder("draw() -> mCurrentX=").append(currentX)
                .append(" mNextX=").append(nextX);

        currentX = nextX;

        final Drawable profileDrawable = trackDrawable;
        final Drawable thumbDrawable = this.thumbDrawable;

        if (null != profileDrawable) {
            profileDrawable.draw(canvas);
        }

        if (null != thumbDrawable) {
            canvas.save();
            canvas.translate(currentX, 0);
            thumbDrawable.draw(canvas);
            canvas.restore();
        }

        final int steps = currentX - minX;
        // The inverse of volumeToX, rounded. Example: with seekWidth 256, minX 2 and maxVolume
        // 100, a thumb at 98 gives steps 96, which is 37.5 and rounds to 38.
        final int newVolume = Math.round(((float) steps / (float) seekWidth) * maxVolume);
        if (newVolume != volume) {
            volume = newVolume;
            notifyVolumeChange(newVolume, dragging);
        }

        // Keeps redrawing frame by frame until the Scroller ends.
        if (!scroller.isFinished()) {
            invalidate();
        }

    }

    private int volumeToX(int volume) {
        // Example with the numbers above: volume 38 maps to 256 * 38 / 100 + 2 = 99.28, truncated
        // to 99. Drawing at 99 reads back as 37.89, which rounds to 38.
        return (int) ((float) seekWidth * volume / maxVolume + minX);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right are consumed whenever the view is enabled, even at the ends, and each
        // animates by one step over 250 ms as a user change.
        if (isEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (volume > 0) {
                        int newVolume = volume - Math.max(1, step);
                        animateToVolume(newVolume, 250, true);
                    }
                }
                return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (maxVolume > volume) {
                        int newVolume = volume + Math.max(1, step);
                        animateToVolume(newVolume, 250, true);
                    }
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // A press that misses the thumb returns false, so this view gets no more of that gesture;
        // only drags that begin on the thumb move it.
        if (MotionEvent.ACTION_DOWN == action) {
            final int x = (int) event.getX();

            final int thumbLeft = currentX;
            final int thumbRight = currentX + thumbWidth;
            if (thumbLeft <= x && x <= thumbRight) {
                // touch is on the thumb, let the gesture detector handle it
            } else {
                return false;
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            // Release or cancel clears the pressed state that onDown set.
            setPressed(false);
            invalidate();
        }

        final boolean handled = gestureDetector.onTouchEvent(event);
        return handled;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public final boolean onDown(MotionEvent e) {
            // Takes the drag from scrolling parents and centers the thumb under the finger. The
            // scroller is stopped so that draw() uses this nextX.
            getParent().requestDisallowInterceptTouchEvent(true);
            dragging = true;

            scroller.forceFinished(true);
            nextX = ((int) e.getX()) - (thumbWidth / 2);
            setPressed(true);
            invalidate();
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            dragging = true;

            // Velocity is divided by 1.25 to damp the fling, and the fling bounds keep the thumb
            // within minX..maxX.
            float friction = 1.25f;

            scroller.fling(nextX, 0, (int) (velocityX / friction), 0, minX, maxX, 0, 0);

            invalidate();
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragging = true;

            // distanceX is the previous x minus the current x, so subtracting it moves the thumb
            // with the finger.
            nextX -= (int) distanceX;

            invalidate();
            return true;
        }
    };

}
