/*
 * A ViewPager that can derive its height from its width using a ratio read from styleable index 0,
 * and that stops its ancestors from intercepting its touch events. With no ratio, or one of zero
 * or less, measuring is left entirely to ViewPager.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.DroidLiveLite.R;

public class PlayerViewPager extends ViewPager {

    private float aspectRatio;
    
    public PlayerViewPager(Context context) {
        this(context, null);
    }
    
    public PlayerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The pager's state is not saved or restored with the view hierarchy's instance state.
        setSaveEnabled(false);
        
        aspectRatio = 0f;
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerViewPager);
        
        for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
            final int attr = a.getIndex(i);
            
            switch (attr) {
            case 0:
                aspectRatio = a.getFloat(attr, aspectRatio);
                break;
            }
        }
        
        a.recycle();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Sent on every intercepted event, so a scrolling ancestor cannot take over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (0f < aspectRatio) {
            // Force resize not bigger than current measure spec
            
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            
            // derive the height from the width
            int innerHeight = (int) (width / aspectRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                // An AT_MOST or EXACTLY bound wins over the ratio; for example, 450 becomes 400
                // under a 400 px bound.
                innerHeight = Math.min(height, innerHeight);
            }
            
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
