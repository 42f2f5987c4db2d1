/*
 * Lays out its children in a row. Every child except the last gets an equal cell of the width,
 * with a centred item no wider than a dimension resource; the last child is stretched from its own
 * left margin. onMeasure computes cellWidth and itemWidth and onLayout reuses them, so layout
 * relies on a measure pass having run first. At least two children are expected.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.DroidLiveLite.R;

public class MediaControls extends FrameLayout {


	private final int maxItemWidth;
	private int cellWidth;
	private int itemWidth;
	
	public MediaControls(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		LayoutInflater.from(context).inflate(R.layout.merge_media_controls, this, true);
		
		final Resources resources = getResources();
		maxItemWidth = resources.getDimensionPixelSize(R.dimen.player_original_land_button_max_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		final int childCount = getChildCount();
		
		// The width is split among childCount - 1 cells; for example, w 600 with 4 children gives
		// cellWidth 200, and with a 150 px maximum each item is 150 wide.
		cellWidth = w / (childCount - 1);
		itemWidth = Math.min(maxItemWidth, cellWidth);
				
		int childWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}
		
		View pItem = getChildAt(childCount - 1);
		LayoutParams params = (LayoutParams) pItem.getLayoutParams();
		
		// The last child's width is the full width minus one cell and its left margin; for
		// example, 600 - 200 - 40 = 360.
		childWidthSpec = MeasureSpec.makeMeasureSpec(w - cellWidth - params.leftMargin, MeasureSpec.EXACTLY);
		
		pItem.measure(childWidthSpec, childHeightSpec);
		
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		final int childCount = getChildCount();

		final int h = getHeight();
		// Centres each item in its cell: (200 - 150) / 2 = 25, then 225 and 425 as cl moves by one
		// cell each time.
		int cl = (cellWidth - itemWidth) / 2;
		
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			child.layout(cl, 0, cl + child.getMeasuredWidth(), h);
			cl += cellWidth;
		}
		
		View pItem = getChildAt(childCount - 1);
		
		FrameLayout.LayoutParams params = (LayoutParams)pItem.getLayoutParams();
		
		// The last child is placed by its left margin alone and may overlap the cells; its right
		// edge comes from its measured width.
		cl = params.leftMargin;
		pItem.layout(cl, 0, cl + pItem.getMeasuredWidth(), h);
	}

}
