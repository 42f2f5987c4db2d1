/*
 * Shows a licensing-failure dialog built from the shared dialog_message layout, formatting the
 * error code passed in the launching intent into the message text. Every button click goes through
 * one listener that ends the activity.
 */
package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravetro.xiialive.license.LicenseHelper;
import com.bravetro.xiialive.widget.DialogButton;

public class ActivityLicenseFail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_message);

		// Falls back to 0 when the intent carries no error extra, so the message still has a
		// number to format.
		final int errorCode = getIntent().getIntExtra("error", 0);

		final TextView title = (TextView) findViewById(R.id.title);
		final TextView message = (TextView) findViewById(R.id.message);
		final DialogButton button1 = (DialogButton) findViewById(R.id.button1);
		final DialogButton button2 = (DialogButton) findViewById(R.id.button2);

		// Only the dismiss button is shown. button2 is hidden but still gets the shared listener.
		button2.setVisibility(View.GONE);
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);

		title.setText(R.string.dialog_title_licensing_fail);
		message.setText(String.format(getString(R.string.dialog_message_licensing_failed), errorCode));

		button1.setText(R.string.dialog_action_dismiss);
	}

	// /////////////////////////////////////////////////////////////////////////
	// private classes && classes interfaces
	// /////////////////////////////////////////////////////////////////////////

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			final int id = v.getId();

			// A click on button2 sends a license report first; any click then finishes the
			// activity.
			if (id == R.id.button2) {
				LicenseHelper.sendReport(ActivityLicenseFail.this);
			}

			finish();
		}
	};
}
