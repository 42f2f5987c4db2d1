/*
 * Click handler for the sign-up button that advances the activity's ViewSwitcher from the
 * credentials page to the new-user form.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.view.View;

final class ShowNextListener implements View.OnClickListener {
    final AuthenticatorActivity activity;

    ShowNextListener(AuthenticatorActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(View v) {
        activity.viewSwitcher.showNext();
    }
}
