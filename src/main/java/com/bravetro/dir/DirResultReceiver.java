/*
 * Passes each result to the listener field, on the Handler given to the constructor; a result that
 * arrives while listener is null is dropped.
 */
package com.bravetro.dir;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DirResultReceiver extends ResultReceiver {

	public ResultListener listener;

	public DirResultReceiver(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle resultData) {
		if (listener != null) {
			listener.onResult(resultCode, resultData);
		}
	}

	public interface ResultListener {
		public void onResult(int resultCode, Bundle resultData);
	}

}
