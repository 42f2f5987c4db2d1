/*
 * A ViewPager whose touch and key paging stays off until setTouchPageChangeEnabled(true), and
 * whose page changes always jump without smooth scrolling, since both setCurrentItem overloads end
 * in the one-argument form. After construction or setAdapter, the first request for page 0 goes
 * straight to the stored listener instead of through the pager.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.DroidLiveLite.R;

/** ViewPager custom configuration. **/
public class CViewPager extends ViewPager {

	private android.support.v4.view.ViewPager.OnPageChangeListener pageChangeListener;
	boolean touchEnabled;
	/**
	 * True until the first setCurrentItem call after construction or setAdapter.
	 */
	boolean needsInitialPosition;

	public CViewPager(Context context) {
		super(context);
		initFromAttributes(context, null);
	}

	public CViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	private void initFromAttributes(Context context, AttributeSet attrs) {
		needsInitialPosition = true;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ViewPager, R.attr.viewPagerStyle, 0);

		// Page margin and margin drawable come from indexes 0 and 1 of the ViewPager styleable; a
		// zero resource id leaves the drawable unset.
		int margin = a
				.getDimensionPixelSize(
						0, 0);
		int marginDrawableId = a.getResourceId(
				1, 0);
		a.recycle();

		setPageMargin(margin);
		if (marginDrawableId != 0) setPageMarginDrawable(marginDrawableId);
		touchEnabled = false;
	}

	@Override
	public void setCurrentItem(int item) {
		// the first selection of page 0 is reported to the listener directly
		if (needsInitialPosition && item == 0 && pageChangeListener != null) {
			// super is skipped here, so the pager's own current item is not changed by this call.
			pageChangeListener.onPageSelected(item);
		} else {
			super.setCurrentItem(item, false);
		}
		// Cleared after any call, so later selections of page 0 go through super.
		needsInitialPosition = false;
	}

	@Override
	public final void setCurrentItem(int item, boolean smoothScroll) {
		// smoothScroll is ignored; every call ends in setCurrentItem(item), which jumps without
		// animation.
		setCurrentItem(item);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		needsInitialPosition = true;
		super.setAdapter(adapter);
	}

	@Override
	public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener listener) {
		// Kept so setCurrentItem can report the first page-0 selection directly.
		pageChangeListener = listener;
		super.setOnPageChangeListener(listener);
	}

	/**
	 * Enables or disables changing pages by touch and key events.
	 * 
	 * @param enabled
	 */
	public void setTouchPageChangeEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public final boolean executeKeyEvent(KeyEvent event) {
		// While disabled, keys, touches and child scroll checks are all declined so the user
		// cannot page, but setCurrentItem still works.
		return touchEnabled ? super.executeKeyEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return touchEnabled ? super.onInterceptTouchEvent(event) : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x,
			int y) {
		return touchEnabled ? super.canScroll(v, checkV, dx, x, y)
				: false;
	}
}
