/*
 * Draws a row of page indicators, maxItems wide (3 by default), with the item at selectedItem
 * drawn using the active drawable and the rest using the inactive one. Item size comes from the
 * active drawable's intrinsic size, and the gap between items is half the item width. The measured
 * size is fixed by these values.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.DroidLiveLite.R;

public class ActivePageView extends View {

	private Drawable activeDrawable;
	private Drawable inactiveDrawable;

	private int itemWidth;
	private int itemHeight;
	private int itemSpacing;

	private int maxItems;
	private int selectedItem;

	public ActivePageView(Context context) {
		this(context, null);
	}

	public ActivePageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.activePageViewStyle);
	}

	public ActivePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Drawable activeDrawable = null;
		Drawable inactiveDrawable = null;

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.ActiveViewPage,
				defStyle, 0);

		// Index 0 of the styleable supplies the active drawable and index 1 the inactive one; any
		// other index is ignored.
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			if (0 == attr) {
				activeDrawable = a.getDrawable(attr);
			} else if (1 == attr) {
				inactiveDrawable = a.getDrawable(attr);
			}
		}
		a.recycle();

		maxItems = 3;

		Resources r = context.getResources();

		// Bundled drawables are used for whichever state the theme or XML did not supply.
		if (null == activeDrawable) {
			activeDrawable = r.getDrawable(R.drawable.player_card_selector_active);
		}
		if (null == inactiveDrawable) {
			inactiveDrawable = r.getDrawable(R.drawable.player_card_selector_inactive);
		}

		// Both drawables take the active drawable's intrinsic size, so the inactive one is drawn
		// at that size as well.
		final int itemWidth = activeDrawable.getIntrinsicWidth();
		final int itemHeight = activeDrawable.getIntrinsicHeight();

		activeDrawable.setBounds(0, 0, itemWidth, itemHeight);
		inactiveDrawable.setBounds(0, 0, itemWidth, itemHeight);

		this.activeDrawable = activeDrawable;
		this.inactiveDrawable = inactiveDrawable;

		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		// Integer halving; for example, a 15px item gives a 7px gap.
		itemSpacing = itemWidth / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Items plus the gaps between them. For itemWidth 10, spacing 5 and 3 items this gives 30
		// + 10 = 40. The incoming specs and padding are not considered.
		final int w = (itemWidth * maxItems) + (itemSpacing * (maxItems - 1));
		final int h = itemHeight;
		setMeasuredDimension(w, h);
	}

	public void setMaxItems(int count) {
		// Only a real change triggers layout, since the measured width depends on the count.
		if (count != maxItems) {
			maxItems = count;
			requestLayout();
		}
	}

	/**
	 * No range check: a position outside 0..maxItems-1 leaves every item inactive. A redraw is
	 * enough because the size does not change.
	 */
	public void setSelectedItem(int position) {
		selectedItem = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final Drawable itemActive = activeDrawable;
		final Drawable itemInactive = inactiveDrawable;

		// The loop shifts the canvas after each item; restore undoes the accumulated translation.
		canvas.save();

		int i = 0;
		while (i < maxItems) {
			if (selectedItem == i) {
				itemActive.draw(canvas);
			} else {
				itemInactive.draw(canvas);
			}

			// A gap follows every item except the last, so the total advance matches the measured
			// width.
			final int addSpace = (maxItems - 1 == i) ? 0 : itemSpacing;
			canvas.translate(itemWidth + addSpace, 0);
			i++;
		}

		canvas.restore();
	}

}
