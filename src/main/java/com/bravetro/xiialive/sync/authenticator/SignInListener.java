/*
 * Click handler for the sign-in button: it trims email and password, rejects an empty or
 * non-matching email or an empty password with one combined toast, and otherwise starts a
 * LoginTask. The task is stored on the activity, where the progress dialog's cancel listener finds
 * it.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.text.TextUtils;
import android.view.View;

import com.bravetro.xiialive.sync.SignUpRequest;

import java.util.regex.Pattern;

final class SignInListener implements View.OnClickListener {
    final AuthenticatorActivity activity;

    SignInListener(AuthenticatorActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(View v) {
        // Reuses SignUpRequest as the login payload, filling only email and password.
        SignUpRequest authRequest = new SignUpRequest();

        authRequest.email = activity.usernameEdit.getText().toString().trim();
        authRequest.password = activity.passwordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(authRequest.email)
                || !Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?").matcher(authRequest.email).matches()
                || TextUtils.isEmpty(authRequest.password)) {
            activity.showToast("Please enter a valid email address and/or check password");
        } else {
            activity.loginTask = new LoginTask(activity);            
            activity.loginTask.execute(authRequest);

        }
    }
}
