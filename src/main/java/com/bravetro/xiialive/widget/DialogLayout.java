/*
 * Container that fills its given size and centers its single child, sized to the available space
 * minus padding on each side and capped at a maximum width and height. Pixel sizes are derived
 * from density in the constructor. onFinishInflate captures the child, onMeasure sizes it and
 * onLayout centers it.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DialogLayout extends ViewGroup {

    private View content;
    private int maxWidth;
    private int maxHeight;
    private int padding;

    public DialogLayout(Context context) {
        this(context, null);
    }

    public DialogLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Example: at density 2, the padding is 30 px and the caps are 640 by 960 px.
        float dp = context.getResources().getDisplayMetrics().density;
        padding = (int) (15f * dp);
        maxWidth = (int)(320 * dp);
        maxHeight = (int)(480 * dp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Inflation must produce exactly one child; zero or several throw.
        if (1 != getChildCount()) {
            throw new IllegalArgumentException("Must contain only one view inside!");
        }
        
        content = getChildAt(0);        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Example: width 1080 at density 3 gives min(1080 - 90, 960) = 960.
        int w = Math.min(width - padding - padding, maxWidth);
        int h = Math.min(height - padding - padding, maxHeight);

        // Measured EXACTLY, so the child always fills this box rather than wrapping its content.
        measureChild(content, 
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = content.getMeasuredWidth();
        final int h = content.getMeasuredHeight();
        // Integer division, so an odd leftover pixel ends up below and to the right.
        final int top = (getHeight() - h) / 2;
        final int left = (getWidth() - w) / 2;

        content.layout(left, top, left + w, top + h);
    }
}
