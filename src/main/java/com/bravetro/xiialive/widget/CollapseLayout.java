/*
 * Lays out children in a container whose height slides between a collapsed and an expanded size,
 * moving, hiding and fading children as it goes. setCollapsePosition maps a fraction to the
 * current height and requests layout. onMeasure shows or hides each child depending on whether
 * that height sits exactly at either end, then forces the container to that height. onLayout turns
 * the same height back into a fraction and uses it to interpolate each child's vertical inset and
 * alpha. Gravity, margins and hide flags come from the nested LayoutParams, which onMeasure and
 * onLayout cast every child's params to.
 */
package com.bravetro.xiialive.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;

public class CollapseLayout extends ViewGroup {

    /**
     * Per-child placement: the plain margins apply in the collapsed state, and expandedMarginTop
     * and expandedMarginBottom are the vertical targets when expanded.
     */
    public static final class LayoutParams extends ViewGroup.LayoutParams {

        public int gravity;

        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;

        public int expandedMarginLeft;
        public int expandedMarginTop;

        public int expandedMarginRight;
        public int expandedMarginBottom;

        public boolean goneWhenCollapsed;
        public boolean goneWhenExpanded;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet set) {
            super(context, set);
            // Each value is read by its index in the styleable array; attributes absent from XML
            // default to 0 or false.
            TypedArray a = context.obtainStyledAttributes(set, R.styleable.CollapseLayout_LayoutParams);
            try {
                goneWhenCollapsed = a.getBoolean(9, false);
                goneWhenExpanded = a.getBoolean(10, false);
                gravity = a.getInt(0, 0);
                marginLeft = a.getDimensionPixelSize(1, 0);
                marginTop = a.getDimensionPixelSize(2, 0);
                marginRight = a.getDimensionPixelSize(3, 0);
                marginBottom = a.getDimensionPixelSize(4, 0);
                expandedMarginLeft = a.getDimensionPixelSize(5, 0);
                expandedMarginTop = a.getDimensionPixelSize(6, 0);
                expandedMarginRight = a.getDimensionPixelSize(7, 0);
                expandedMarginBottom = a.getDimensionPixelSize(8, 0);
            } finally {
                // Recycled in finally so the TypedArray is released even if a read throws.
                a.recycle();
            }
        }
    }
    
    /**
     * Pixel heights at the two ends of the range; position 0 maps to collapsedSize and position 1
     * to expandedSize.
     */
    private int collapsedSize;
    private int expandedSize;
    
    private boolean collapsed;

    /**
     * The only value setCollapsePosition changes; onMeasure and onLayout both derive everything
     * from it.
     */
    private int currentSize;

    public CollapseLayout(Context context) {
        this(context, null);
    }

    public CollapseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CollapseLayout);
        try {
            collapsed = a.getBoolean(2, false);
            collapsedSize = a.getDimensionPixelSize(0, 0);
            expandedSize = a.getDimensionPixelSize(1, 0);
        } finally {
            a.recycle();
        }
        
        // The collapsed flag is read only here, to choose the starting height.
        currentSize = collapsed ? collapsedSize : expandedSize;
    }

    public void setCollapsePosition(float position) {
        // Example: collapsed 56, expanded 200, position 0.5 gives 56 + round(144 * 0.5) = 128.
        int newSize = collapsedSize + Math.round((expandedSize - collapsedSize) * position);
        // Skips the layout pass when rounding yields the same pixel height as before.
        if (newSize != currentSize) {
            currentSize = newSize;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        final int childCount = getChildCount();
        
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            // Exact equality is required, so at any in-between height every child is visible,
            // including those flagged to hide at an end, and onLayout fades them instead.
            if (collapsedSize == currentSize) {
                child.setVisibility(lp.goneWhenCollapsed ? GONE : VISIBLE);
            } else if (expandedSize == currentSize) {
                child.setVisibility(lp.goneWhenExpanded ? GONE : VISIBLE);
            } else {
                child.setVisibility(VISIBLE);
            }

            if (GONE == child.getVisibility()) {
                continue;
            }
            
            // The child gets the container's width minus its own horizontal margins, keeping the
            // parent's measure mode.
            final int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    width - (lp.marginLeft + lp.marginRight),
                    widthMode);
            
            measureChild(child, childWidthSpec, heightMeasureSpec);
        }
        
        int measuredHeight = currentSize; 
        
        // Height is forced EXACTLY to currentSize whatever the parent asked, while View.onMeasure
        // resolves the width from the incoming spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @SuppressLint("NewApi")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 0 when fully expanded, 1 when fully collapsed
        final float collapsePosition = (float)(expandedSize - currentSize) / (float)(expandedSize - collapsedSize);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (GONE == child.getVisibility()) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            int childLeft;
            int childRight;
            
            // Gravity is a bit mask checked in order, so right alignment wins over centering, and
            // the fallback is left alignment at marginLeft.
            if ((lp.gravity & 8) != 0) {
                // right aligned
                childRight = getMeasuredWidth() - lp.marginRight;
                childLeft = childRight - child.getMeasuredWidth(); 
            } else if ((lp.gravity & 0x20) != 0) {
                // horizontally centered
                childLeft = Math.round((getMeasuredWidth() - child.getMeasuredWidth()) / 2f);
                childRight = childLeft + child.getMeasuredWidth(); 
            } else {
                childLeft = lp.marginLeft;
                childRight = childLeft + child.getMeasuredWidth();
            }
            
            int childTop;
            int childBottom;
            
            if ((lp.gravity & 2) != 0) {
                // bottom aligned
                final int inset = lp.expandedMarginBottom + Math.round((lp.marginBottom - lp.expandedMarginBottom) * collapsePosition);
                childBottom = getMeasuredHeight() - inset;
                childTop = childBottom - child.getMeasuredHeight();
            } else if ((lp.gravity & 0x10) != 0) {
                // vertically centered
                childTop = Math.round((getMeasuredHeight() - child.getMeasuredHeight()) / 2f);
                childBottom = childTop + child.getMeasuredHeight();
            } else {
                // Example: with marginTop 8, expandedMarginTop 40 and a fraction of 0.5, yDiff is
                // round(32 * 0.5) = 16, so the top is 24.
                final int yDiff = Math.round((lp.expandedMarginTop - lp.marginTop) * (1f - collapsePosition));
                childTop = lp.marginTop + yDiff;
                childBottom = childTop + child.getMeasuredHeight();
            }
            
            child.layout(childLeft, childTop, childRight, childBottom);
            
            // Only children with exactly one hide flag are faded; one hidden when collapsed fades
            // out as the layout collapses, and the reverse holds for the other. Children with both
            // flags or neither keep their alpha.
            if (lp.goneWhenCollapsed && !lp.goneWhenExpanded) {
                ViewCompat.setAlpha(child, 1f - collapsePosition);
            } else if (!lp.goneWhenCollapsed && lp.goneWhenExpanded) {
                ViewCompat.setAlpha(child, collapsePosition);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // Makes the framework convert any other params through generateLayoutParams, so the casts
        // in onMeasure and onLayout hold.
        return lp instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public CollapseLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new CollapseLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected CollapseLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied, so gravity, margins and flags start at 0 or false.
        return new CollapseLayout.LayoutParams(
                p.width, 
                p.height);
    }
}
