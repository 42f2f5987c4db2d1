/*
 * Draws up to three text labels, right-aligned, at the top, middle and bottom of a vertical scale,
 * and sizes itself to the widest one. The labels are public fields read at measure and draw time.
 * Assigning them does not request a new layout or redraw on its own, so the caller has to trigger
 * one. A label left null is skipped.
 */
package com.bravetro.xiialive.widget.eq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.bravetro.xiialive.util2.FontCache;

public class YAxisLegend extends View {

    public String topLabel;
    public String middleLabel;
    public String bottomLabel;

    private float textSize;

    private Paint labelPaint;

    public YAxisLegend(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public YAxisLegend(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = context.getResources().getDisplayMetrics().density;

        textSize = 10 * density;

        final Paint p = new Paint();

        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.setColor(0xff262626);
        p.setShadowLayer(0.001f, 0.f, 1.f, 0xff4c4c4c);

        final Typeface font = FontCache.getTypeface(context, 6);
        if(null != font) {
            p.setTypeface(font);
        }

        labelPaint = p;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width is the widest non-null label with no padding added, and 0 when all are null;
        // height is whatever the parent offers.
        int width = 0;

        if(null != topLabel) {
            width = (int) labelPaint.measureText(topLabel);
        }

        if(null != middleLabel) {
           final int tmp = (int) labelPaint.measureText(middleLabel);
           if(tmp > width) {
               width = tmp;
           }
        }

        if(null != bottomLabel) {
            final int tmp = (int) labelPaint.measureText(bottomLabel);
            if(tmp > width) {
                width = tmp;
            }
        }

        setMeasuredDimension(width, heightMeasureSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float width = getWidth();

        final Paint paint = labelPaint;

        float x;
        float y;

        if(null != topLabel) {
            // Each label ends at the right padding edge, so labels of different lengths line up on
            // the right.
            x = (width - paint.measureText(topLabel)) - getPaddingRight();
            // A baseline one text size below the top padding keeps the top label just inside the
            // top edge.
            y = textSize + getPaddingTop();

            canvas.drawText(topLabel, x, y, paint);
        }

        if(null != middleLabel) {
            x = (width - paint.measureText(middleLabel)) - getPaddingRight();
            // The middle baseline is at half the content height, so the text sits just above the
            // centre line.
            y = ((height / 2)) + getPaddingTop();

            canvas.drawText(middleLabel, x, y, paint);
        }

        if(null != bottomLabel) {
            x = (width - paint.measureText(bottomLabel)) - getPaddingRight();
            // The bottom baseline is one text size above the bottom of the content area.
            y = (height + getPaddingTop()) - textSize;

            canvas.drawText(bottomLabel, x, y, paint);
        }
    }

}
