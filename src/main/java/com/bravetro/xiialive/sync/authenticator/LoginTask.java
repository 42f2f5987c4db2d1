/*
 * Runs SyncHelper.signIn off the main thread with the first request passed to execute. The
 * activity's dialog 0 is shown before the call and removed when the answer is handed over;
 * SignUpTask reuses this dialog handling and result path.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.os.AsyncTask;

import com.bravetro.xiialive.sync.AuthResponse;
import com.bravetro.xiialive.sync.SignUpRequest;
import com.bravetro.xiialive.sync.SyncHelper;

/**
 * Signs in with the sync server behind the activity's progress dialog and hands the answer to
 * AuthenticatorActivity.onAuthResult.
 */
class LoginTask extends AsyncTask<SignUpRequest, Void, AuthResponse> {
    final AuthenticatorActivity activity;

    LoginTask(AuthenticatorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showDialog(0);
    }

    @Override
    protected AuthResponse doInBackground(SignUpRequest... requests) {
        return SyncHelper.signIn(requests[0]);
    }

    @Override
    protected void onPostExecute(AuthResponse result) {
        activity.removeDialog(0);
        activity.onAuthResult(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the activity is told here instead.
        activity.clearTasks();
    }
}
