/*
 * Shrinks its text when the view becomes shorter than the font's full line height, so one line
 * fits the new height.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that adjusts its size to the current height.
 *
 */
public class PlayerTextView extends AppCompatTextView {
    
    public PlayerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public PlayerTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        final TextPaint paint = getPaint();
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        final int textHeight = (int) (metrics.bottom - metrics.top);
        
        if (h < textHeight) {
            // The new pixel size is the height minus the current descent; for example, h 30 and
            // descent 6 give 24 px. Text is only shrunk here, never enlarged when the view grows
            // again.
            final int textSize = (int) (h - paint.descent());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
    }
}
