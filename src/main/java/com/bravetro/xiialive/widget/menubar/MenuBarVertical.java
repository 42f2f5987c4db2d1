/*
 * A vertically scrolling menu bar that behaves like the horizontal one, but it builds a new
 * LinearLayout on every setMenuItems call and centers the selected item on the vertical axis.
 * setMenuItems must run before any method that reads itemContainer, because that field is null
 * until then. The whole area is painted black before the normal drawing. Selection, the delayed
 * centering runnable and the cancel-on-click forwarding work as in the horizontal bar, and
 * per-item expand enabling is ignored.
 */
package com.bravetro.xiialive.widget.menubar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.DroidLiveLite.R;

import java.util.ArrayList;

public class MenuBarVertical extends ScrollView implements MenuBarView {
	/**
	 * Null until the first setMenuItems call, then replaced on each call.
	 */
	ViewGroup itemContainer;
	private int selectedIndex = -1;
	private VerticalItemListener itemListener = new VerticalItemListener();
	private MenuBar.OnMenuBarEventListener eventListener;
	private MenuBar.OnMenuExpandListener expandListener;
	/**
	 * One shared instance, so removeCallbacks can cancel the scroll posted by the previous
	 * selection.
	 */
	private VerticalScrollRunnable scrollRunnable = new VerticalScrollRunnable();
	private boolean animationEnabled;
	
	private int dividerSize;
	
	
	
	public MenuBarVertical(Context context) {
		this(context, null);
	}

	private MenuBarVertical(Context context, AttributeSet attrs) {
		this (context, null, R.attr.menuBarStyle);
	}

	public MenuBarVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	
	@Override
	public void draw(Canvas c) {
		// Opaque black fill under the scroll view and its content, so the areas that the items
		// leave uncovered show black.
		c.drawColor(0xFF000000);
		super.draw(c);
	}
	
	@Override
	public View getMenuBarView() {
		return this;
	}
	
	@Override
	public void setMenuItems(ArrayList<MenuItem> items) {
		final Context c = this.getContext();
		// The old children are discarded, so the previous index would no longer point at a valid
		// item.
		selectedIndex = -1;
		// A ScrollView can host only one child, so the old container is removed before the new one
		// is added.
		removeAllViews();
		
		// ViewGroup
		LinearLayout vg = new LinearLayout(getContext());
		vg.setOrientation(LinearLayout.VERTICAL);
		final int size = items.size();

		for (int i = 0; i < size; i++) {
			MenuBarItem item = new MenuBarItem(c);
			item.setMenuItem(items.get(i));
			item.setOnMenuBarItemClickListener(itemListener);
			
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Top divider on every item and a bottom divider only on the last, e.g. three items
			// with divider 4 give (4,0), (4,0), (4,4).
			parms.setMargins(0, dividerSize, 0, (size-1) > i ? 0 : dividerSize);
			vg.addView(item, parms);
		}
		
		addView(vg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		itemContainer = vg;
	}

	@Override
	public void setExpandVisible(boolean visible) {
		// Out-of-range indexes, including -1, return null here, so the call does nothing without a
		// selection.
		View view = itemContainer.getChildAt(selectedIndex);
		if (null != view) {
			((MenuBarItem) view).setExpandVisible(visible);
		}
	}

	/**
	 * Not supported in this menu version.
	 */
	@Override
	public final void setItemExpandEnabled(int index, boolean enabled) {
	}

	@Override
	public void setSelected(int index) {
		final boolean smoothScroll = animationEnabled;
		final int lastIndex = selectedIndex;
		ViewGroup vg = itemContainer;
		
		// Reselecting the same item or passing an index outside the children changes nothing.
		if (lastIndex != index && index >= 0 && vg.getChildCount() > index){
			// With no previous selection, lastIndex is -1 and the lookup returns null.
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
			// Cancel-then-post keeps only the latest selection's scroll, which runs 100 ms later.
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
		// The rect stays empty when nothing is selected or the selected item has expand disabled.
		rect.setEmpty();

		if (-1 != selectedIndex) {
			View view = itemContainer.getChildAt(selectedIndex);
			if (null != view) {
				MenuBarItem item = (MenuBarItem) view;
				if (item.expandEnabled) {
				    item.getHitRect(rect);
				    // Only the horizontal scroll offset is subtracted.
				    rect.offset(-this.getScrollX(), 0);
				}
			}
		}
	}

	public void setDividerSize(int divider) {
		this.dividerSize = divider;
	}

	/**
	 * Set alpha animation enabled state.
	 */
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

	final class VerticalItemListener implements MenuBarItem.OnMenuBarItemClickListener {
		@Override
		public final void onItemClick(MenuItem item) {
			// A tap cancels any pending auto-scroll before notifying the listener.
			removeCallbacks(scrollRunnable);
			if (eventListener!= null) {
				eventListener.onMenuItemClick(item);
			}
		}
		
		@Override
		public final boolean onItemLongClick(MenuItem item) {
			removeCallbacks(scrollRunnable);
			// Reports the long click as not handled when there is no event listener.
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

	final class VerticalScrollRunnable implements Runnable {
		boolean smoothScroll = true;
		@Override
		public final void run() {
			// A selection of -1 means there is nothing to center.
			if (-1 != selectedIndex) {
				scrollToIndex(selectedIndex, smoothScroll);
			}
		}
	}
	

	private void scrollToIndex(int index, boolean smoothScroll) {
		ViewGroup vg = itemContainer;
		if (index >= 0 && vg.getChildCount() > index) {
			View view = vg.getChildAt(index);
			if (null != view) {
				// scroll to the middle
				int y = (view.getHeight()/2) + view.getTop() - (this.getHeight()/2);
				// Items near the top would need a negative scroll, so the offset is clamped to
				// zero.
				if (y < 0) y = 0;

				if (smoothScroll) {
					this.smoothScrollTo(0, y);
				} else {
					this.scrollTo(0, y);
				}
			}
		}
	}
}
