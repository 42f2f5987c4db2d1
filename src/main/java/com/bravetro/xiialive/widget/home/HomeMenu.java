/*
 * Home menu view contract: show menu items, report clicks to a listener, and toggle the
 * new-directory indicator and animation.
 */
package com.bravetro.xiialive.widget.home;

import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.util.ArrayList;

public interface HomeMenu {

    void setOnHomeMenuClickListener(OnHomeMenuClickListener l);

    void setNewDirAvailableEnabled(boolean enabled);

    void setHomeItems(ArrayList<MenuItem> items);

    void setAnimationEnabled(boolean enabled);
}
