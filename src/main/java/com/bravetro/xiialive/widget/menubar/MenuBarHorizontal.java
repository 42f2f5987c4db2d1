/*
 * A horizontally scrolling menu bar that turns a list of MenuItem objects into MenuBarItem
 * children inside one LinearLayout, which the constructor creates and this view keeps for its
 * whole life. A single selected index is tracked, and each selection change posts a delayed
 * runnable that scrolls the selected child to the horizontal center. Item clicks go through the
 * inner listener to the event and expand listeners, and each one cancels any pending scroll.
 * setDividerSize takes effect only for items added by a later setMenuItems call.
 */
package com.bravetro.xiialive.widget.menubar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.DroidLiveLite.R;

import java.util.ArrayList;

public class MenuBarHorizontal extends HorizontalScrollView implements MenuBarView {
	/**
	 * Children are added in list order, so child index equals menu index; the other menu bar
	 * classes in this package read it too.
	 */
	ViewGroup itemContainer;
	/**
	 * -1 means no item is selected; setMenuItems resets it because the old children are removed.
	 */
	private int selectedIndex = -1;
	private HorizontalItemListener itemListener = new HorizontalItemListener();
	private MenuBar.OnMenuBarEventListener eventListener;
	private MenuBar.OnMenuExpandListener expandListener;
	/**
	 * One shared instance, so removeCallbacks can cancel a scroll that is still pending.
	 */
	private HorizontalScrollRunnable scrollRunnable = new HorizontalScrollRunnable();
	private boolean animationEnabled;

	private int dividerSize;


	public MenuBarHorizontal(Context context) {
		this(context, null);
	}

	private MenuBarHorizontal(Context context, AttributeSet attrs) {
		this (context, null, R.attr.menuBarStyle);
	}

	public MenuBarHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// ViewGroup
		LinearLayout vg = new LinearLayout(context);
		vg.setOrientation(LinearLayout.HORIZONTAL);
		vg.setFocusable(false);
		addView(vg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		itemContainer = vg;
	}

	@Override
	public View getMenuBarView() {
		return this;
	}

	@Override
	public void setMenuItems(ArrayList<MenuItem> items) {
		ViewGroup vg = itemContainer;
		Context c = this.getContext();
		selectedIndex = -1;
		vg.removeAllViews();

		int size = items.size();

		for (int i = 0; i < size; i++) {
			MenuBarItem item = new MenuBarItem(c);
			item.setMenuItem(items.get(i));
			item.setOnMenuBarItemClickListener(itemListener);

			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			// Every item gets a left divider and only the last also gets a right one, e.g. three
			// items with divider 4 give margins (4,0), (4,0), (4,4), so there is one divider
			// between items and at each end.
			parms.setMargins(dividerSize, 0, (size-1) > i ? 0 : dividerSize, 0);
			vg.addView(item, parms);
		}
	}

	@Override
	public void setExpandVisible(boolean expand) {
		// getChildAt returns null for an out-of-range index, so this does nothing while
		// selectedIndex is -1.
		View view = itemContainer.getChildAt(selectedIndex);
		if (null != view) {
			((MenuBarItem) view).setExpandVisible(expand);
		}
	}

	@Override
	public final void setItemExpandEnabled(int index, boolean enabled) {
		View view = itemContainer.getChildAt(index);
		if (null != view) {
			((MenuBarItem) view).setExpandEnabled(enabled);
		}
	}

	@Override
	public void setSelected(int index) {
		boolean smoothScroll = animationEnabled;
		int lastIndex = selectedIndex;
		ViewGroup vg = itemContainer;

		// Reselecting the current item, a negative index or an index past the last child leaves
		// selection and scroll unchanged.
		if (lastIndex != index && index >= 0 && vg.getChildCount() > index) {
			// When nothing was selected, lastIndex is -1 and this lookup yields null.
			View view = vg.getChildAt(lastIndex);
			if (null != view) {
				((MenuBarItem) view).setSelected(false);
			}

			view = vg.getChildAt(index);
			if (null != view) {
				((MenuBarItem) view).setSelected(true);
			} else {
				index = lastIndex;
			}

			this.selectedIndex = index;

			scrollRunnable.smoothScroll = smoothScroll;
			// Removing before posting makes rapid selections collapse into a single scroll to the
			// newest index after 100 ms.
			this.removeCallbacks(scrollRunnable);
			this.postDelayed(scrollRunnable, 100);
		}
	}

	@Override
	public int getSelected() {
		return selectedIndex;
	}

	@Override
	public final void getSelectedRect(Rect rect) {
		rect.setEmpty();

		// The rect stays empty when nothing is selected, the child is missing or its expand part
		// is disabled.
		if (-1 != selectedIndex) {
			View view = itemContainer.getChildAt(selectedIndex);
			if (null != view) {
				MenuBarItem item = (MenuBarItem) view;
				if (item.expandEnabled) {
				    item.getHitRect(rect);
				    // The hit rect is in content coordinates; subtracting the scroll offset turns
				    // it into coordinates relative to this visible bar.
				    rect.offset(-this.getScrollX(), 0);
				}
			}
		}
	}

	public void setDividerSize(int divider) {
		this.dividerSize = divider;
	}

	@Override
	public void setAnimationEnabled(boolean enabled) {
		this.animationEnabled = enabled;
	}

	@Override
	public void setOnMenuBarEventListener(MenuBar.OnMenuBarEventListener l) {
		eventListener = l;
	}

	@Override
	public void setOnMenuExpandListener(MenuBar.OnMenuExpandListener l) {
		expandListener = l;
	}

	final class HorizontalItemListener implements MenuBarItem.OnMenuBarItemClickListener {
		@Override
		public final void onItemClick(MenuItem item) {
			// A tap cancels the pending auto-scroll so the bar does not move under the user's
			// touch.
			removeCallbacks(scrollRunnable);
			if (eventListener!= null) {
				eventListener.onMenuItemClick(item);
			}
		}

		@Override
		public final boolean onItemLongClick(MenuItem item) {
			removeCallbacks(scrollRunnable);
			// Reports the long click as not handled when no event listener is set.
			return eventListener != null ? eventListener.onMenuItemLongClick(item) : false;
		}

		@Override
		public final void onExpandClick(MenuItem item) {
			if (expandListener != null) {
				expandListener.onMenuExpand();
			}
			removeCallbacks(scrollRunnable);
		}
	}

	final class HorizontalScrollRunnable implements Runnable {
		boolean smoothScroll = true;
		@Override
		public final void run() {
			if (-1 != selectedIndex) {
				MenuBarHorizontal.this.scrollToIndex(selectedIndex, smoothScroll);
			}
		}
	}

	private void scrollToIndex(int index, boolean smoothScroll) {
		ViewGroup vg = itemContainer;
		if (index >= 0 && vg.getChildCount() > index) {
			View view = vg.getChildAt(index);
			if (null != view) {
				// scroll to the middle
				int x = (view.getWidth() / 2) + view.getLeft() - (this.getWidth() / 2);
				// Items near the start would give a negative offset, so it is clamped to the first
				// position.
				if (x < 0) x = 0;

				if (smoothScroll) {
					this.smoothScrollTo(x, 0);
				} else {
					this.scrollTo(x, 0);
				}
			}
		}
	}
}
