/*
 * Builds a compose intent whose body holds the error code from the activity's launching intent,
 * the app version, the device maker and model and the Android release, then starts it.
 */
package com.bravetro.xiialive.license;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.bravetro.xiialive.AppConfig;

/**
 * Reports a failed licence check to support by e-mail.
 */
public final class LicenseHelper {

    public static void sendReport(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Licence check failed");
        // The error extra reads as 0 when the launching intent does not carry it.
        intent.putExtra(Intent.EXTRA_TEXT, "Error " + activity.getIntent().getIntExtra("error", 0)
                + "\nVersion " + AppConfig.getVersionName()
                + "\nDevice " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app: nothing to report with.
        }
    }
}
