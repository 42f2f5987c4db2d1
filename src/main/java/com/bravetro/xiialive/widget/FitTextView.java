/*
 * View that draws one line of text scaled so the font's ascent plus descent fill the view's
 * height, taking its width from the measured text. onMeasure computes the text size and baseline
 * that onDraw uses, and setText triggers a new measure and redraw.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class FitTextView extends View {

    private String text;
    private int baseline;
    private float textSize;

    private Paint paint; 
    
    public FitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        if (text != null) {
            paint.setTextSize(height);
            // The font is measured at a size equal to the height and scaled so that ascent plus
            // descent fill the height, so repeated passes give the same result.
            float fontHeight = paint.descent() - paint.ascent();
            // Example: with height 100 and a font height of 117 at size 100, the text size is
            // 10000 / 117 ≈ 85.47. A zero font height gives size 0.
            textSize = fontHeight > 0 ? height * height / fontHeight : 0;
            paint.setTextSize(textSize);
            
            float offset = (height - textSize) / 2f;
            // Example, continuing: the offset is (100 - 85.47) / 2 ≈ 7.26, so the baseline is
            // (int) 92.74 = 92.
            baseline = (int) (height - offset);
            
            // With text set, the width spec is ignored and the text's own width is used; without
            // text, the spec size is kept.
            width = (int) paint.measureText(text);
        }
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (text != null) {
            // Drawn at x 0 on the baseline computed during measure.
            canvas.drawText(text, 0, baseline, paint);
        }
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setTypeface(Typeface tf) {
        paint.setTypeface(tf);
    }
}
