package com.bravetro.xiialive.sync.authenticator;

import com.bravetro.xiialive.sync.AuthResponse;
import com.bravetro.xiialive.sync.SignUpRequest;
import com.bravetro.xiialive.sync.SyncHelper;

/**
 * Signs up with the sync server. The new account is signed in at once: onAuthResult names the
 * account from the sign-in fields, so they get the new email and password first.
 */
final class SignUpTask extends LoginTask {
    private SignUpRequest request;

    SignUpTask(AuthenticatorActivity activity) {
        super(activity);
    }

    @Override
    protected AuthResponse doInBackground(SignUpRequest... requests) {
        request = requests[0];
        return SyncHelper.signUp(request);
    }

    @Override
    protected void onPostExecute(AuthResponse result) {
        if ("OK".equals(result.status)) {
            activity.usernameEdit.setText(request.email);
            activity.passwordEdit.setText(request.password);
        }
        super.onPostExecute(result);
    }
}
