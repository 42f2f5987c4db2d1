/*
 * Draws one string in a fixed-height view, using a Paint whose size, colour and typeface come from
 * resources and styled attributes. setText and setTypeface recompute the draw position, which is
 * always the left edge with the baseline one text size down. onDraw paints only while the text
 * field is non-null.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util2.FontCache;

public class SimpleTextView extends View {
    static final char[] ELLIPSIS = new char[]{'\u2026'};

    /**
     * Text to draw
     */
    private String text;

    /* the baseline to draw the text */
    private float baseline;

    /* the horizontal offset to draw the text */
    private float textX;

    private Paint paint;

    private float textSize;

    public SimpleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final Resources r = getResources();
        // Resource values are the defaults; styled attribute indices 0, 2 and 3 override colour,
        // size and typeface, and any other index is ignored.
        float textSize = r.getDimension(R.dimen.list_item_text1);
        int textColor = r.getColor(R.color.list_item_text1_skin_light);

        int typefaceSelect = -1;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleTextView,
                defStyleAttr, 0);

        final int attrCount = a.getIndexCount();

        for (int i = 0; i < attrCount; ++i) {
            int attr = a.getIndex(i);

            switch (attr) {
                case 0:
                    textColor = a.getColor(attr, 0);
                    break;
                case 2:
                    textSize = a.getDimension(attr, 15);
                    break;
                case 3:
                    typefaceSelect = a.getInt(attr, -1);
                    break;
            }
        }
        a.recycle();

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        p.setColor(textColor);

        // update typeface
        Typeface typeface = FontCache.getTypeface(context, typefaceSelect);
        // Only a non-null typeface from FontCache replaces the Paint's default; typefaceSelect
        // stays -1 when no attribute sets it.
        if (null != typeface) {
            p.setTypeface(typeface);
        }

        this.paint = p;

        this.textSize = textSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the text size truncated to whole pixels, so 15.5 gives 15, whatever the height
        // spec asks.
        setMeasuredDimension(widthMeasureSpec, (int) textSize);
    }

    /**
     * Recalculates the text position; the given text is not stored.
     */
    public void setText(String text) {
        updateTextPosition();
    }

    public void setHint(int resid) {

    }

    public void setTypeface(Typeface tf) {
        paint.setTypeface(tf);
        updateTextPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != text) {
            canvas.drawText(text, this.textX, baseline, this.paint);
        }
    }

    private void updateTextPosition() {
        textX = 0;
        // Using the text size as baseline keeps ascenders inside the view, whose height was
        // measured from the same size.
        baseline = paint.getTextSize();
    }
}
