/*
 * A FrameLayout that sizes itself to a width-to-height ratio, 1 by default, fitted inside its
 * parent's measure specs. onMeasure derives a content size from the spec sizes minus padding and
 * from the spec modes. It then passes FrameLayout exact specs with the padding added back. When no
 * size can be derived, the original specs pass through unchanged.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 16:9 is stored as about 1.778.
     */
    private float aspectRatio;
    
    public RatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        aspectRatio = 1f;
    }
    
    public void setAspectRatio(String ratio) {
        // The string needs two numeric parts around a colon. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
        String[] ratios = ratio.split(":");
        
        float ratio0 = Float.parseFloat(ratios[0]);
        float ratio1 = Float.parseFloat(ratios[1]);
        
        aspectRatio = ratio0 / ratio1;
        
        requestLayout();
    }
    
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        
        requestLayout();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        
        float width = 0;
        float height = 0;
        
        
        if (MeasureSpec.AT_MOST == widthSpecMode)
        {
            if (MeasureSpec.AT_MOST == heightSpecMode) {
                // With both sides bounded, each side is derived from the other. Example: ratio 2
                // within 300 by 200 gives width 400, which exceeds 300, so width becomes 300 and
                // height stays 150.
                width = aspectRatio * heightSpecSize;
                height = widthSpecSize / aspectRatio; 
                
                if (width > widthSpecSize) {
                    width = widthSpecSize;
                } else if (height > heightSpecSize) {
                    height = heightSpecSize;
                } else {
                    // Reached only when the bounds already match the ratio, since neither derived
                    // side exceeded its bound.
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else if (MeasureSpec.EXACTLY == heightSpecMode) {
                height = heightSpecSize;
                // Width is derived from height and limited to the width bound, while height keeps
                // the exact size even when the width was limited.
                width = Math.min(heightSpecSize * aspectRatio, widthSpecSize);
            } else if (MeasureSpec.UNSPECIFIED == heightSpecMode) {
                width = widthSpecSize;
                height = width / aspectRatio;
            } else {
                // Can't do nothing with it.
            }
        } else if (MeasureSpec.EXACTLY == widthSpecMode)
        {
            if (MeasureSpec.EXACTLY == heightSpecMode) {
                // Exact specs on both sides are still fitted to the ratio, so this view can report
                // a smaller size than the exact specs asked for.
                width = aspectRatio * heightSpecSize;
                height = widthSpecSize / aspectRatio;
                
                if (width > widthSpecSize) {
                    width = widthSpecSize;
                } else if (height > heightSpecSize) {
                    height = heightSpecSize;
                } else {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else if (MeasureSpec.AT_MOST == heightSpecMode) {
                width = widthSpecSize;
                height = Math.min(width / aspectRatio, heightSpecSize);
            } else if (MeasureSpec.UNSPECIFIED == heightSpecMode) {
                width = widthSpecSize;
                height = width / aspectRatio;
            } else {
                // Can't do nothing with it.
            }
        } else if (MeasureSpec.UNSPECIFIED == widthSpecMode)
        {
            if (MeasureSpec.EXACTLY == heightSpecMode) {
                height = heightSpecSize;
                width = aspectRatio * heightSpecSize;
            } else if (MeasureSpec.AT_MOST == heightSpecMode) {
                // An AT_MOST height is used in full here, giving a width of ratio times height.
                height = heightSpecSize;
                width = aspectRatio * heightSpecSize;
            } else if (MeasureSpec.UNSPECIFIED == heightSpecMode) {
                // can't do nothing with it.
            } else {
                // can't do nothing with it.
            }
        }
        else
        {
            // can't do nothing with it.
        }
        
        // Update the spec accordingly
        if (0 != width && 0 != height) {
            // Skipped when either side is zero, as with two UNSPECIFIED modes. Math.round turns a
            // value such as 168.75 into 169 before the padding is added.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(height) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
