/*
 * Tells the user a feature needs the paid app and offers its store page. The first button just
 * dismisses; the second opens the page and then dismisses too.
 */
package com.bravetro.xiialive.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.DroidLiveLite.R;

public final class UnlockDialog extends MessageDialog implements MessageDialog.DialogCallback {

	public UnlockDialog() {
		// empty public constructor required for fragment
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleRes(R.string.dialog_title_unlock);
		setMessageRes(R.string.dialog_message_paid_only);
		setPositiveRes(R.string.dialog_action_dismiss);
		setNegativeRes(R.string.dialog_action_purchase);
		listener = this;
	}
	
	@Override
	public boolean onPrimaryClick() {
		return false;
	}
	
	@Override
	public boolean onSecondaryClick() {
		Context context = getActivity();
		final String link = "https://play.google.com/store/apps/details?id=com.android.DroidLivePlayer";
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The flags open the page in a new task, keep it out of the history stack, and clear it
        // when the task is reset.
        intent.addFlags(
        		Intent.FLAG_ACTIVITY_NO_HISTORY
        		| Intent.FLAG_ACTIVITY_NEW_TASK
        		| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        );

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	final int length = Toast.LENGTH_LONG;
            Toast.makeText(context, "No market available!", length).show();
        }
		
		return false;
	}
}
