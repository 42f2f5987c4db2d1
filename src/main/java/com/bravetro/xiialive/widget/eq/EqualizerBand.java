/*
 * A vertical, segmented level bar whose value the user sets by dragging up or down. Touches pass
 * through onTouchEvent to a GestureDetector. Each scroll step maps the finger's Y to a value in
 * min..max and hands it to updatePosition, which clamps it, works out how many segments are lit,
 * redraws only when that count changes, and tells the listener. onLayout sets the pixel-to-value
 * scale, which is 0 until the first layout, and setMin and setMax request a new layout so it is
 * recomputed. onDraw paints the title under the bar and lights segments from the bottom up.
 */
package com.bravetro.xiialive.widget.eq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

public class EqualizerBand extends View {

    /**
     * Callbacks for one band; onPositionChanged gets the clamped value and, as its second
     * argument, true when the change came from a drag or false when it came from setPosition.
     */
    public static interface EqualizerBandListener {
        public void onDragStarted();
        public void onPositionChanged(int position, boolean dragging);
        public void onDragStopped();
    }

    private EqualizerBandListener listener;

    private Drawable offDrawable;
    private Drawable onDrawable;

    private int segmentGap;
    private int segmentCount = 15;

    private int min = 0;
    private int max = 100;
    private int range = max - min;
    /**
     * Value units per content pixel, set in onLayout; it stays 0 until the first layout.
     */
    private float scale;

    private boolean dragging;
    private int position = 0;

    private String title;
    private float textSize;
    private float titleSpace;
    private Paint paint;

    private GestureDetector gestureDetector;
    /**
     * Number of segments drawn lit, counted from the bottom; onLayout and updatePosition keep it
     * in step with position.
     */
    private int litSegments = segmentCount;

    /**
     * Reused for every segment; left and right come from onLayout, top and bottom from onDraw.
     */
    private Rect bounds = new Rect();

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // The first scroll event of a gesture marks the drag as started; onTouchEvent clears
            // it on up or cancel.
            if(false == dragging) {
                dragging = true;

                if(null != listener) {
                    listener.onDragStarted();
                }
            }

            // Stops a scrolling parent from taking over the vertical gesture while the band is
            // being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);

            // Clamps the finger to the padded content area, so points above or below it map to max
            // or min.
            float y = Math.min(
                    getHeight() - getPaddingBottom(), Math.max(getPaddingTop(), e2.getY())
            );

            y = y - getPaddingTop();

            // Y grows downward, so the value is range minus the offset; e.g. range 100, scale 0.5
            // and y 40 give 100 - 20 = 80.
            int diff = range - Math.round(y * scale);

            // Passes internal as false so the listener is called, with fromUser true.
            updatePosition(diff + min, true, false);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes the detector keep delivering the following moves as
            // scrolls.
            return true;
        }
    };

    public EqualizerBand(Context context) {
        this(context, null);
    }

    private EqualizerBand(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public EqualizerBand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setClickable(true);
        setFocusable(true);

        final Resources resources = getResources();
        final float density = resources.getDisplayMetrics().density;

        offDrawable = resources.getDrawable(R.drawable.eq_band_bar_off);
        onDrawable = resources.getDrawable(R.drawable.eq_band_bar_on);

        segmentGap = (int) (2 * density);

        // Start value before any setPosition; it does not pass through updatePosition, so
        // litSegments only catches up at the next layout.
        position = 10;

        textSize = 10 * density;
        titleSpace = 15 * density;

        final Paint p = new Paint();

        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.setColor(0xff262626);
        p.setShadowLayer(0.001f, 0.f, 1.f, 0xff4c4c4c);

        final Typeface font = FontCache.getTypeface(context, 6);
        if(null != font) {
            p.setTypeface(font);
        }

        paint = p;

        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        title = "60 kHz";

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The horizontal extent only changes with size; top and bottom are reset on every frame in
        // onDraw.
        if(changed) {
            bounds.left = getPaddingLeft();
            bounds.top = 0;
            bounds.right = getWidth() - getPaddingRight();
            bounds.bottom = 0;
        }

        // Recomputed on each layout; e.g. position 80 of 0..100 gives (80 / 100) * 15 = 12 lit
        // segments. Unlike updatePosition, this does not raise a small non-zero value to one
        // segment.
        litSegments = (int)((position - min) / (float)range *  segmentCount);

        // Uses the full padded height, title area included, so a drag across that height spans the
        // whole range.
        scale = range / (float)(getHeight() - getPaddingTop() - getPaddingBottom());

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final Rect bounds = this.bounds;
        final Drawable segmentOff = offDrawable;
        final Drawable segmentOn = onDrawable;

        // draw title
        if(null != title) {
            final float titleWidth = paint.measureText(title);
            final float x = (getWidth() - titleWidth) / 2;
            // The baseline sits inside the titleSpace strip reserved above the bottom padding.
            final float y = getHeight() - getPaddingBottom() - (titleSpace - textSize/2)/ 2;
            canvas.drawText(title, x, y, paint);
        }

        // draw EQ Bar
        final float segmentHeight = (getHeight() - getPaddingTop() - titleSpace
                - getPaddingBottom() - (segmentCount -1) * segmentGap) / segmentCount;

        // Segment height is the height left after padding, the title strip and the 14 gaps between
        // 15 segments, split evenly; e.g. 300 px tall at density 1 with no padding gives (300 - 15
        // - 28) / 15 ≈ 17.1, truncated to 17 here.
        bounds.top = 0;
        bounds.bottom = (int) segmentHeight;

        segmentOff.setBounds(bounds);
        segmentOn.setBounds(bounds);

        // Save and restore keep the per-segment translations from leaking into later drawing.
        canvas.save();
        canvas.translate(0, getPaddingTop());

        // Segments are drawn top to bottom, each shifted by height plus gap; segment i is lit when
        // i >= segmentCount - litSegments, so with 12 lit the bottom 12 (i from 3 to 14) use the
        // on drawable.
        for(int i=0; i<segmentCount; i++) {

            if (litSegments >= (segmentCount - i)) {
                //On
                segmentOn.draw(canvas);
            } else {
                //Off
                segmentOff.draw(canvas);
            }

            canvas.translate(0, bounds.bottom + segmentGap);
        }

        canvas.restore();

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        // Every event goes to the detector first, so scrolls update the position before the
        // drag-end check below.
        result = gestureDetector.onTouchEvent(event);

        final int action = event.getAction();

        // The end of the gesture ends any drag begun in onScroll and tells the listener once.
        if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
            if(dragging) {
                dragging = false;

                if(null != listener) {
                    listener.onDragStopped();
                }
            }
        }

        // Falling back to View handling keeps click, press state and focus behaviour, since the
        // view is clickable.
        if(result || super.onTouchEvent(event)) {
            return true;
        }

        return false;
    }

    private void updatePosition(int position, boolean fromUser, boolean internal) {

        // Out-of-range values are clamped, and a value that ends up unchanged does nothing, not
        // even a listener call.
        int newPosition = Math.max(min, Math.min(max, position));

        if(this.position != newPosition) {

            this.position = newPosition;
            int litSegments = (int)((this.position - min) / (float)range * segmentCount);

            // A value just above min still shows one segment; e.g. position 5 of 0..100 gives (5 /
            // 100) * 15 = 0.75, truncated to 0, then raised to 1.
            if(0 == litSegments && min < newPosition) {
                litSegments = 1;
            } else if(segmentCount == litSegments && max != newPosition) {
                litSegments = segmentCount;
            }

            // Redraws only when the number of lit segments changes, not on every change of value.
            if(litSegments != this.litSegments) {
                invalidate();
                this.litSegments = litSegments;
            }

            // The internal flag suppresses the callback; both callers shown pass false.
            if(!internal) {
                if(null != listener) {
                    listener.onPositionChanged(newPosition, fromUser);
                }
            }

        }

    }

    /**
     * Sets the value from code; the listener is still called, with fromUser false.
     */
    public void setPosition(int position) {
        updatePosition(position, false, false);
    }

    /**
     * requestLayout makes onLayout recompute scale and litSegments for the new range; the current
     * position is not clamped again.
     */
    public void setMin(int min) {

        this.min = min;
        range = max - min;

        requestLayout();

    }

    /**
     * Works like setMin, for the upper end of the range.
     */
    public void setMax(int max) {

        this.max = max;
        this.range = max - min;

        requestLayout();

    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * Only one listener is held; a new one replaces the old, and null stops callbacks.
     */
    public void setOnEqBandChangeListener(EqualizerBandListener listener) {
        this.listener = listener;
    }
}
