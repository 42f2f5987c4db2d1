/*
 * Callbacks for channel toggles: one reports the result of a channel change, the other handles a
 * button's checked change and returns a boolean.
 */
package com.bravetro.xiialive.callbacks;

import com.bravetro.xiialive.widget.CCompoundButton;
import com.bravetro.xiialive.widget.ListItemView;

public interface ToggleListener {

    public void onChannelChanged(final ListItemView lastItemView, final int channelId, boolean success, boolean isCurrent);

    public boolean onCheckedChanged(final CCompoundButton buttonView, final boolean checked, final int channelId);

}
