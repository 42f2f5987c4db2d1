/*
 * Callback that receives the menu item behind a tapped home menu button.
 */
package com.bravetro.xiialive.widget.home;

import com.bravetro.xiialive.widget.menubar.MenuItem;

public interface OnHomeMenuClickListener {
    public void onItemSelected(MenuItem item);
}
