/*
 * Asks the user to rate the app. It stamps the prompt time when the fragment is built and sets the
 * last-prompt value to -1 once either button is pressed; the second button, labelled as the rate
 * action, also opens the store, and both then dismiss.
 */
package com.bravetro.xiialive.dialog;

import android.os.Bundle;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.market.MarketLinks;
import com.bravetro.xiialive.prefs.AppPrefs;

public final class RateAppDialog extends MessageDialog implements MessageDialog.DialogCallback {

	/**
	 * The constructor runs on every instantiation, including when the framework recreates the
	 * fragment, so each instance stamps the current time.
	 */
	public RateAppDialog() {
		// empty public constructor required for fragment
		AppPrefs.setRateItLastPrompt(System.currentTimeMillis());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleRes(R.string.dialog_title_rate_app);
		setMessage(
				getString(R.string.dialog_message_rate_app,
						getString(R.string.app_name)));
		setPositiveRes(R.string.dialog_action_no_thanks);
		setNegativeRes(R.string.dialog_action_rate);
		listener = this;
	}
	
	@Override
	public boolean onPrimaryClick() {
		AppPrefs.setRateItLastPrompt(-1);
		return false;
	}
	
	@Override
	public boolean onSecondaryClick() {
		AppPrefs.setRateItLastPrompt(-1);
		MarketLinks.openStore(getActivity());
		return false;
	}
}
