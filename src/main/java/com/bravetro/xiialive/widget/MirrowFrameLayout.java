/*
 * A FrameLayout that draws each child normally, clipped to its own bounds, then draws a flipped
 * copy below it under a dark translucent gradient to look like a reflection. Size and layout
 * changes set a flag that makes the next drawChild rebuild the reflection rectangle, pivot and
 * shader. These are kept in fields and reused across frames. Child clipping is turned off so the
 * copy can paint outside the child's bounds.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MirrowFrameLayout extends FrameLayout {
    
    private Paint reflectPaint;
    private Rect reflectRect;
    
    private float pivotX;
    private float pivotY;
    
	 /**
	  * Set by onSizeChanged and onLayout, and cleared when drawChild rebuilds the geometry.
	  */
	 boolean layoutChanged = false;
    
    public MirrowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrowFrameLayout(Context context, AttributeSet attr, int defStyles) {
        super(context, attr, defStyles);
                
        reflectRect = new Rect();
        reflectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reflectPaint.setStyle(Paint.Style.FILL);
        
        setClipChildren(false);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	 super.onSizeChanged(w, h, oldw, oldh);
    	 layoutChanged = true;
    }
    
    @Override
    protected void onLayout(boolean changed, int left , int top, int right, int bottom) {
    	 super.onLayout(changed, left, top, right, bottom);
    	 layoutChanged = true;
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    		final Rect reflectRect = this.reflectRect;
        final int sc = canvas.save(); 
    
        // Limits the normal pass to the child's own bounds; the save count sc lets restoreToCount
        // undo only this clip.
        canvas.clipRect(child.getLeft(), 
                child.getTop(),
                child.getRight(),
                child.getBottom());
        final boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(sc);
 
        // Reflection geometry is rebuilt after a size or layout change, and for every child when
        // there is more than one. It reaches at most one child height below the child and never
        // past this view's bottom.
        if( true == layoutChanged || getChildCount() > 1 ) {
       	 // With several children, each call overwrites the shared fields with its own child's
       	 // geometry before drawing that child's reflection.
       	 layoutChanged = false;
       	 
       	 
			// For example, a child 200 wide and 100 high at (0, 0) gives a pivot of (100, 50).
			pivotX = child.getLeft() + Math.round((float)child.getMeasuredWidth()/2f);
       	pivotY = child.getTop() + Math.round((float)child.getMeasuredHeight()/2f);
       	    	 
       	 
       	 reflectRect.left = child.getLeft();
       	 reflectRect.right = child.getRight();
       	 reflectRect.top = child.getBottom();
       	 // With that child and a view 150 high, the rectangle spans y 100 to 150.
       	 reflectRect.bottom = Math.min(reflectRect.top + child.getMeasuredHeight(), this.getMeasuredHeight());
       	 
       	 // The fill is translucent black, slightly darker at the top of the reflection than at its
       	 // bottom.
       	 Shader shader = new LinearGradient(0.0f, reflectRect.top, 
       				 0.0f, reflectRect.bottom, 0x48000000, 0x38000000, Shader.TileMode.MIRROR);
       	 reflectPaint.setShader(shader);
        }
        
        // An empty rectangle, as for a child touching the view's bottom, skips the reflection.
        if( !reflectRect.isEmpty() ) {
       	 final int sc2 = canvas.save();
       	 canvas.clipRect(reflectRect);
       	 // Flips about the child's centre and shifts by the child's height; the clip limits
       	 // the copy to the reflection area.
       	 canvas.scale(1f, -1f, pivotX, pivotY);
       	 // With top 0 and height 100, the translate and flip map the child's rows 0..100 to
       	 // 200..100, so its bottom edge meets the real bottom edge.
       	 canvas.translate(0, child.getTop() - reflectRect.top);
       	 final boolean more2 = super.drawChild(canvas, child, drawingTime);
       	 canvas.restoreToCount(sc2);
       	 
       	 // The gradient is painted over the flipped copy to darken it.
       	 canvas.drawRect(reflectRect, reflectPaint);
       	// Another frame is requested if either the normal pass or the reflected pass asks for one.
       	return more | more2;
        }
 
        return more;
    }
}
