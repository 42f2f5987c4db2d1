/*
 * ListView that paints a drop-shadow drawable along its top edge across the full width, drawn
 * after the rows so it overlays them.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.android.DroidLiveLite.R;

public class CListView extends ListView {
	
	private Drawable dropShadow;

	public CListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public CListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final Resources r = getResources();
		// Loaded once here; its bounds are set on every layout.
		dropShadow = r.getDrawable(R.drawable.drop_shadow_top);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		final Drawable drop = dropShadow;
		if (null != drop) {
			// Width comes from the layout bounds and height from the drawable's intrinsic height,
			// placed at the view's top-left in local coordinates.
			final int w = r - l;
			final int height = drop.getIntrinsicHeight();
			dropShadow.setBounds(0, 0, w, height);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children keeps the shadow on top of the first visible row.
		super.dispatchDraw(canvas);
		if (null != dropShadow) {
			dropShadow.draw(canvas);
		}
	}
	
}
