/*
 * Offers an app update. The last-check time in AppPrefs is stamped each time the fragment is
 * created and reset to -1 when the user picks update, which also opens the store; the first button
 * only closes the dialog.
 */
package com.bravetro.xiialive.dialog;

import android.os.Bundle;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.market.MarketLinks;
import com.bravetro.xiialive.prefs.AppPrefs;

public final class UpdateDialog extends MessageDialog implements MessageDialog.DialogCallback {
	
	public UpdateDialog() {
		// empty public constructor required for fragment
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPrefs.setDiagLastChecked(System.currentTimeMillis());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleRes(R.string.dialog_title_new_update);
		// The app name fills the format placeholder in the message resource.
		setMessage(
				String.format(
						getString(R.string.dialog_message_new_update),
						getString(R.string.app_name)
				)
		);
		setPositiveRes(R.string.dialog_action_dismiss);
		setNegativeRes(R.string.dialog_action_update);
		listener = this;
	}
	
	@Override
	public boolean onPrimaryClick() {
		return false;
	}

	@Override
	public boolean onSecondaryClick() {
		AppPrefs.setDiagLastChecked(-1);
		MarketLinks.openStore(getActivity());
		return false;
	}
}
