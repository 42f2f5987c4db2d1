/*
 * Writes a bug report and reports the outcome: on the IntentService worker thread it writes a
 * header with device, Android and app version, then streams a one-off logcat dump into the file
 * named by the "output_file" extra, and finally sends a result code through the "receiver" extra.
 * copyReceiver lets a caller turn its own ResultReceiver subclass into a plain one before putting
 * it in the intent. Result codes are 0 on success, -2 when logcat exits non-zero, and -1 for a
 * missing path or any failure while writing or closing.
 */
package com.bravetro.xiialive.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a bug report (device, app version and the app's log) to the "output_file" path and
 * answers the "receiver": 0 with "output_file" when written, a negative code when not.
 */
public class BugReportService extends IntentService {

    private static final String TAG = "BugReportService";

    public BugReportService() {
        super(TAG);
    }

    /**
     * Copies a ResultReceiver subclass into a plain ResultReceiver that sends to the same place,
     * so the intent carries no class of the caller.
     */
    public static ResultReceiver copyReceiver(ResultReceiver receiver) {
        // Writing the receiver out and reading it back gives a base ResultReceiver that carries
        // only the original's binder, so send() still reaches the caller's onReceiveResult.
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            // Rewind before reading, or createFromParcel would start at the end of the written
            // data.
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String outputFile = intent.getStringExtra("output_file");
        // Stays -1 when no output path is given, so the receiver still hears a failure.
        int result = -1;
        Bundle data = null;

        if (outputFile != null) {
            OutputStream out = null;
            Process logcat = null;
            try {
                out = new FileOutputStream(outputFile);
                String header = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + " (" + Build.VERSION.SDK_INT + ")\nApp: "
                        + AppConfig.getVersionName() + "\n\n";
                out.write(header.getBytes("UTF-8"));

                // "-d" dumps the current buffer and exits instead of following it, which lets the
                // read loop end; "-v time" puts a timestamp on each line.
                logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
                InputStream log = logcat.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = log.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                log.close();
                // The output is read to its end before waitFor, so the process does not sit on a
                // full pipe; a non-zero exit gives -2 even though the file has been written.
                result = logcat.waitFor() == 0 ? 0 : -2;
            } catch (Exception e) {
                Log.e(TAG, "Failed to collect logs", e);
                result = -1;
            } finally {
                if (logcat != null) {
                    logcat.destroy();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A failed close turns even a finished report into -1.
                        result = -1;
                    }
                }
            }
        }

        // Only a success sends the path back; on failure the receiver gets a null bundle.
        if (0 == result) {
            data = new Bundle();
            data.putString("output_file", outputFile);
        }
        if (receiver != null) {
            receiver.send(result, data);
        }
    }
}
