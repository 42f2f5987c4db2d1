/*
 * Arranges children row by row in a grid of equal cells separated by fixed-width gaps, and paints
 * divider drawables into those gaps. setColumns fixes the column and row counts and allocates one
 * rect per inner divider. onMeasure splits the given size into cells, onLayout places the children
 * and fills in the divider rects, and dispatchDraw paints the dividers before the children.
 * onFinishInflate calls setColumns(3), so the counts reflect the children present at that point.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GridLayout extends ViewGroup {

    private int columns;
    private int rows;
    
    /**
     * Gap width in pixels between cells; a new value is used from the next measure and layout.
     */
    private int dividerSize = 2;
    private Drawable horizontalDividerDrawable;
    private Drawable verticalDividerDrawable;
    /**
     * One rect per inner divider, allocated in setColumns and positioned in onLayout.
     */
    private ArrayList<Rect> horizontalDividerRects = new ArrayList<Rect>();
    private ArrayList<Rect> verticalDividerRects = new ArrayList<Rect>();

    private int cellWidth;
    private int cellHeight;

    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setColumns(3);
    }

    public void setColumns(int n) {
        final int childCount = getChildCount();
        
        // Rebuild the divider rects for the new column count.
        
        final ArrayList<Rect> verticalRects = verticalDividerRects;
        final ArrayList<Rect> horizontalRects = horizontalDividerRects;
        verticalRects.clear();
        horizontalRects.clear();
        
        // There are n - 1 vertical dividers between n columns.
        for (int i = 1; i < n; i++) {
            verticalRects.add(new Rect());
        }
        
        columns = n;
        // Rounds up. Example: 7 children in 3 columns give 2 + 1 = 3 rows, 2 vertical rects and 2
        // horizontal rects. Rows are fixed from the child count at this call, so later additions
        // need another call.
        rows = (childCount / columns) + (((childCount % columns) > 0) ? 1 : 0);
        
        for (int i = 1; i < rows; i++) {
            horizontalRects.add(new Rect());
        }
    }

    public void setDividerSize(int size) {
        dividerSize = size;
    }

    public void setHorizontalDividerDrawable(Drawable drawable) {
        horizontalDividerDrawable = drawable;
        invalidate();
    }

    public void setVerticalDividerDrawable(Drawable drawable) {
        verticalDividerDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int childCount = getChildCount();
        
        // Split the available width and height evenly into cells
        cellWidth = (width - (dividerSize * (columns - 1))) / columns;
        // Guards the division when there are no children, which leaves 0 rows.
        cellHeight = rows > 0 ? (height - (dividerSize * (rows - 1))) / rows : 0;

        int widthMeasure = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY); 
        int heightMeasure = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasure, heightMeasure);
        }
        
        // Height is rebuilt from whole cells, so it can be smaller than the spec. Example: height
        // 200 with 3 rows gives cells of 65 and a total of 195 + 4 = 199.
        int realHeight = rows > 0 ? rows * cellHeight + (dividerSize * (rows - 1)) : 0;
        setMeasuredDimension(width, realHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        
        // Place view on screen
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            
            // Row-major order: child i goes to row i / columns and column i % columns. Example:
            // child 4 with 98 px cells lands at left 100 and top 67.
            final int indexY = i / columns;
            int left = (i % columns) * (cellWidth + dividerSize);
            int right = left + child.getMeasuredWidth();

            int top = indexY * (cellHeight + dividerSize);
            int bottom = top + child.getMeasuredHeight();
            
            child.layout(left, top, right, bottom);
        }
        
        final int viewWidth = r - l;
        final int viewHeight = b - t;
        
        // Rects for vertical dividers
        int x = cellWidth;
        for (Rect rect : verticalDividerRects) {
            rect.left = x;
            rect.top = 0;
            rect.right = rect.left + dividerSize;
            rect.bottom = viewHeight;
            x = rect.right + cellWidth;
        }
        
        // Rects for horizontal dividers
        int y = cellHeight;
        for (Rect rect : horizontalDividerRects) {
            rect.left = 0;
            rect.top = y;
            rect.right = viewWidth;
            rect.bottom = rect.top + dividerSize;
            y = rect.bottom + cellHeight;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final ArrayList<Rect> horizontalRects = horizontalDividerRects;
        final ArrayList<Rect> verticalRects = verticalDividerRects;
        
        final Drawable horizontalDrawable = horizontalDividerDrawable;
        final Drawable verticalDrawable = verticalDividerDrawable;
        
        // Dividers are drawn before super.dispatchDraw, so children paint over any overlap.
        if (verticalDrawable != null) {
            for (Rect rect : verticalRects) {
                verticalDrawable.setBounds(rect);
                verticalDrawable.draw(canvas);
            }
        }
        
        if (horizontalDrawable != null) {
            for (Rect rect : horizontalRects) {
                horizontalDrawable.setBounds(rect);
                horizontalDrawable.draw(canvas);
            }
        }
        
        super.dispatchDraw(canvas);
    }

}
