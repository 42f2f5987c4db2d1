/*
 * Compound button that accepts touches only inside a circle inset slightly from its edges.
 * onSizeChanged rebuilds the circular hit region, and dispatchTouchEvent filters each event
 * through it before handing it to onTouchEvent.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FavButton extends CCompoundButton {

    private final float density;
    private final int inset;
    
    private Region hitRegion;

    public FavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        density = getContext().getResources().getDisplayMetrics().density;
        // 2 dp converted to pixels.
        inset = (int) (2f * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            // Setup hit region
            int cx = (int) (w / 2d);
            int cy = cx;
            
            Path path = new Path();
            path.addCircle(cx, cy, cx - inset, Path.Direction.CCW);
            
            hitRegion = new Region();
            // The clip region bounds the circle to the view's rectangle.
            hitRegion.setPath(path, new Region(0, 0, w, h));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean r = false;

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the circle returns false, so the view does not take the rest of
                // that gesture.
                if (hitTest(x, y)) {
                    r = true;
                    super.onTouchEvent(ev);
                }
                break;
    
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                r = true;
                if (!hitTest(x, y)) {
                    // Once the pointer leaves the circle, the event is passed on as a cancel and
                    // false is returned.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    r = false;
                }
                super.onTouchEvent(ev);
                break;
        }
        
        return r;
    }

    private boolean hitTest(int x, int y) {
        return hitRegion.contains(x, y);
    }
}
