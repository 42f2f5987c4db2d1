/*
 * Handles the result of a log-collection job. It first dismisses the progress toast it was given.
 * A negative result code is reported as a failure, with the code shown in the message. Otherwise
 * it reads the "output_file" path from the result Bundle and opens an e-mail chooser with that
 * file attached, or shows a warning if the path is null or empty.
 */
package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.bravetro.xiialive.util.CsvUtil;

import java.io.File;

class FragSettings$7 extends ResultReceiver {
	final SettingsAction action;
	final Toast toast;
	final Activity activity;

	FragSettings$7(SettingsAction action, Handler handler, Toast toast, Activity activity) {
		super(handler);
		this.action = action;
		this.toast = toast;
		this.activity = activity;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The progress toast is cancelled first so the outcome message is not queued behind it.
		toast.cancel();

		if (resultCode < 0) {
			Toast.makeText(activity, "Failed to collect logs... e:" + resultCode, Toast.LENGTH_LONG).show();
		} else {
			// For a non-negative code the Bundle is expected to be present; only the path's
			// emptiness is checked.
			String path = resultData.getString("output_file");

			if (!CsvUtil.isNullOrEmpty(path)) {
				// hand the collected log file to an e-mail app
				Uri uri = Uri.fromFile(new File(path));
				Intent intent = new Intent("android.intent.action.SEND");
				intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@app.example"});
				intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name) + " - Bug Report");
				intent.putExtra("android.intent.extra.TEXT", "Explain issue:\n");
				intent.putExtra("android.intent.extra.STREAM", uri);
				intent.setType("text/plain");
				activity.startActivity(Intent.createChooser(intent, "Send email with"));
			} else {
				Toast.makeText(activity, "Log output file is empty!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
