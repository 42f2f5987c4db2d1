package com.bravetro.xiialive.widget.menubar;

/**
 * A light weight class that holds a menu item data.
 */
public final class MenuItem {
	/**
	 * The menu item id.
	 */
	public int id;
	
	/**
	 * MenuBarItem displays only title; it does not read this field.
	 */
	public int iconResId;
	
	public int badgeCount;
	
	/**
	 * The display title.
	 */
	public String title;
}
