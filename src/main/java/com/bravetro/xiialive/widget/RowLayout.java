/*
 * Lays children out in rows, splitting each row's width evenly among its children and centering
 * each child in its cell. A viewsPerRow above zero wraps children into rows of that many, with the
 * last row holding the rest; zero puts every child in one row. onMeasure stores the row count,
 * which onLayout uses to cut the view's height into equal bands.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * This layout distributes views per row in equal parts, basically
 * forcing the width of the views.
 *
 */
public class RowLayout extends ViewGroup {
    /**
     * Zero means a single row holding all children.
     */
    private int viewsPerRow = 0;

    /**
     * Written by onMeasure and read by onLayout; it is 1 when there are no children.
     */
    private int rowCount;

    public RowLayout(final Context context) {
        super(context);
    }
    
    public RowLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RowLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setViewsPerRow(int value) {
        viewsPerRow = value;
        // Forces a new measure, so the row count and cell widths are recomputed.
        requestLayout();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        
        int rows = 1;
        int height = 0;
        
        final int count = getChildCount();
        
        if (0 < count) {
            if (0 < viewsPerRow) {
                // For example, 5 children at 3 per row give ceil(5/3) = 2 rows, the second holding
                // 2 children.
                rows = (int) Math.ceil(((float)count) / viewsPerRow);
                
                for (int row = 0; row < rows; row++) {
                    final int childStart = row * viewsPerRow;
                    final int childEnd = Math.min(count, childStart + viewsPerRow);
                    // Each row divides the full width by its own child count, so a shorter last
                    // row gets wider cells. With w 300, a row of 3 gets 100 each and a row of 2
                    // gets 150 each.
                    final int childWidth = w / (childEnd - childStart);
                    
                    for (int i = childStart; i < childEnd; i++) {
                        final View child = getChildAt(i);
                        final LayoutParams lp = child.getLayoutParams();
                        final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, 
                                LayoutParams.MATCH_PARENT == lp.width ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
                        // The child's height layout param is used directly as an exact height.
                        final int childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                        measureChild(child, childWidthSpec, childHeightSpec);
                    }
                }
                
                // The total height assumes every row is as tall as the first child.
                height = getChildAt(0).getMeasuredHeight() * rows;
            } else {
                final int childWidth = w / count;
                
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    final LayoutParams lp = child.getLayoutParams();
                    final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, 
                            LayoutParams.MATCH_PARENT == lp.width ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
                    // In the single-row case, children measure against this view's own height
                    // spec.
                    measureChild(child, childWidthSpec, heightMeasureSpec);
                }
                
                height = getChildAt(0).getMeasuredHeight();
            }
        }
        
        rowCount = rows;
        
        // With UNSPECIFIED or AT_MOST height the computed height is reported; with EXACTLY the
        // spec size is kept.
        setMeasuredDimension(w, ((MeasureSpec.UNSPECIFIED == hMode) || (MeasureSpec.AT_MOST == hMode)) ? height : h);
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Each row gets an equal band of the laid-out height; for example, 300 px over 2 rows
        // gives 150.
        final int height = (int) (((float) getHeight()) / rowCount);
        
        final int count = getChildCount();
        
        if (0 < count) {
            for (int row = 0; row < rowCount; row++) {
                final int childStart = row * viewsPerRow;
                // With viewsPerRow 0 the single row takes all children, and rowCount is then 1.
                final int childEnd = 0 == viewsPerRow ? count : Math.min(count, childStart + viewsPerRow);
                final int y = row * height;
                final int itemWidth = getWidth() / (childEnd - childStart);
                int x = 0;
                
                for (int childIndex = childStart; childIndex < childEnd; childIndex++) {
                    final View child = getChildAt(childIndex);
                    // Half of the cell's spare width, used on both sides to center the child; for
                    // example, a 100 px cell with a 60 px child gives 20.
                    final int paddingLeft = (itemWidth - child.getMeasuredWidth()) / 2;
                    final int itemLeft = x + paddingLeft;
                    final int itemRight = itemLeft + child.getMeasuredWidth();
                    // Centers the child vertically within its row band.
                    final int itemTop = (height - child.getMeasuredHeight()) / 2 + y;
                    final int itemBottom = itemTop + child.getMeasuredHeight();
                    child.layout(itemLeft, itemTop, itemRight, itemBottom);
                    // Moves x to the next cell's start: the child's right edge plus the same spare
                    // half, for example 20 + 60 + 20 = 100.
                    x = itemRight + paddingLeft;
                }
            }
        }
    }
}
