/*
 * Opens the shared preferences file named app_state, adding multi-process mode on Gingerbread and
 * later so values written by another process of the app are reloaded.
 */
package com.bravetro.dir.uberstations;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppState {

	public static SharedPreferences getPreferences(Context context) {
		// generic preferences file name
		final String appStateFile = "app_state";
		int mode = 0;
		if (android.os.Build.VERSION_CODES.GINGERBREAD <= android.os.Build.VERSION.SDK_INT) {
			mode |= android.content.Context.MODE_MULTI_PROCESS;
		}

		return context.getSharedPreferences(appStateFile, mode);
	}
}
