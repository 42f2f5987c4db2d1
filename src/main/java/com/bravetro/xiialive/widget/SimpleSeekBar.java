/*
 * Draws a horizontal bar as a background drawable with a progress drawable over it, whose right
 * edge follows an integer progress between 0 and max. Touches map the finger's x to a progress
 * value, an optional limit caps it, and every change goes through setProgressInternal, which
 * resizes the progress drawable, redraws and notifies the listener. max must be set before
 * progress values mean anything, since it is the divisor in both directions.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.DroidLiveLite.R;

public class SimpleSeekBar extends View {

    private Drawable backgroundDrawable;

    private Drawable progressDrawable;

    private OnSeekBarChangeListener listener;

    private Rect progressRect;

    private int progress;

    private int max;

    private int limit;

    private int thumbWidth;

    private int viewWidth;

    public SimpleSeekBar(Context context) {
        this(context, null);
    }

    public SimpleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SimpleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // -1 for limit means no cap; -1 for progress makes the first real value always count as a
        // change.
        limit = -1;
        progress = -1;

        progressRect = new Rect();

        final Resources r = context.getResources();

        if (!isInEditMode()) {
            backgroundDrawable = r.getDrawable(R.drawable.settings_seekbar_bg);

            progressDrawable = r.getDrawable(R.drawable.settings_seekbar_progress);

            thumbWidth = progressDrawable.getIntrinsicWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (null != backgroundDrawable) {
            final Drawable bg = backgroundDrawable;

            if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = bg.getIntrinsicHeight();
            }

            // Centres the background strip vertically: for height 40 and an intrinsic height of
            // 10, bgT is 15 and bgB 25, and progress uses the same top and bottom.
            int bgH = bg.getIntrinsicHeight();
            int bgT = (height / 2) - (bgH / 2);
            int bgB = bgT + bgH;

            bg.setBounds(0, bgT, width, bgB);

            progressRect.left = 0;
            progressRect.top = bgT;
            progressRect.bottom = bgB;
            progressRect.right = 0;
        }

        viewWidth = width;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout can change viewWidth, so progress is cleared to force setProgressInternal to
        // rebuild the rectangle; the listener then gets the old value with fromUser false.
        int oldProgress = progress;
        // force update of value
        progress = -1;
        // restore progress
        setProgressInternal(oldProgress, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action, moves included, sets progress; x is clamped to the view, so with
        // viewWidth 200 and max 100, a finger at x 50 gives progress 25.
        final float currentX = Math.max(0, Math.min(event.getX(), viewWidth));
        int newProgress = (int) (currentX / (float) viewWidth * max);
        setProgressInternal(newProgress, true);

        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != backgroundDrawable) {
            backgroundDrawable.draw(canvas);
        }
        if (null != progressDrawable) {
            progressDrawable.draw(canvas);
        }
    }

    private void setProgressInternal(int newProgress, boolean notifyChange) {

        // A non-negative limit caps values above it; values below zero are not raised.
        if (limit >= 0 && limit < newProgress) {
            newProgress = limit;
        }

        if (progress != newProgress) {
            progress = newProgress;

            // The bar spans thumbWidth plus the rest scaled by relative: with max 100, viewWidth
            // 200 and thumbWidth 20, progress 50 gives right = 90 + 20 = 110. Progress 0 gives
            // exactly 20, which the next check turns into 0, so the drawable vanishes.
            final float relative = newProgress / (float) max;
            progressRect.right = (int) (relative * (viewWidth - thumbWidth)) + thumbWidth;
            if (progressRect.right <= thumbWidth) {
                progressRect.right = 0;
            }
            progressDrawable.setBounds(progressRect);

            invalidate();

            if (null != listener) {
                listener.onProgressChanged(newProgress, notifyChange);
            }
        }
    }

    /**
     * Changing max does not redraw or recompute; it takes effect on the next progress change.
     */
    public void setMax(int value) {
        this.max = value;
    }

    /**
     * The cap applies only to later progress changes; the current progress is left as is.
     */
    public void setLimit(int value) {
        this.limit = value;
    }

    public void setProgress(int value) {
        setProgressInternal(value, false);
    }

    public int getProgress() {
        return this.progress;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        this.listener = l;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(int progress, boolean fromUser);
    }
}
