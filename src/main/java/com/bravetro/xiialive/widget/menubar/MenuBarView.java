package com.bravetro.xiialive.widget.menubar;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

/**
 * Public interface for menu bar children.
 */
public interface MenuBarView {
	
	/**
	 * Returns the root view object that will contain the menu and/or scrollable container.
	 */
	View getMenuBarView();


	/**
	 *  Updates the menu items.
	 */
	void setMenuItems(ArrayList<MenuItem> items);
	
	/**
	 *  Shows/hides the expand part on the last selected item.
	 */
	void setExpandVisible(boolean expand);


	/**
	 * Handles the expand part of the item at the given index.
	 */
	void setItemExpandEnabled(int index, boolean enabled);

	
	/**
	 *  Sets the selected state for a menu item.
	 */
	void setSelected(int index);

	
	/**
	 * Returns the selected index, or -1 when nothing has been selected since the items were last
	 * set.
	 */
	int getSelected();

	
	/**
	 *  Stores the Rect value of the last selected item expand.
	 */
	void getSelectedRect(Rect rect);
	

	/**
	 * Enable/disable animation for rollover expand or any other transition.
	 */
	void setAnimationEnabled(boolean enabled);


	/**
	 * Receives item clicks and long clicks. May be null.
	 */
	void setOnMenuBarEventListener(MenuBar.OnMenuBarEventListener l);


	/**
	 * Called when an item's expand button is tapped. May be null.
	 */
	void setOnMenuExpandListener(MenuBar.OnMenuExpandListener l);
}
