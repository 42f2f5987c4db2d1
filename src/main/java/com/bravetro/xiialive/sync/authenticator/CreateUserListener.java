/*
 * Validates the new-user form of AuthenticatorActivity in order (email, password, gender) and,
 * when all pass, starts a SignUpTask with a SignUpRequest, storing the task on the activity. The
 * first failed check shows a toast and returns without starting anything.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.text.TextUtils;
import android.view.View;

import com.bravetro.xiialive.sync.SignUpRequest;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class CreateUserListener implements View.OnClickListener {
    final AuthenticatorActivity activity;

    CreateUserListener(AuthenticatorActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(View v) {
        Calendar today = Calendar.getInstance(TimeZone.getDefault());

        SignUpRequest newUser = new SignUpRequest();

        newUser.email = activity.newUsernameEdit.getText().toString().trim();

        if (!(!TextUtils.isEmpty(newUser.email) && Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?").matcher(newUser.email).matches())) {
            activity.showToast("Please enter a valid Email Address");
        } else {
            // Trimmed before the check, so a password of only spaces counts as empty.
            newUser.password = activity.newPasswordEdit.getText().toString().trim();

            if (TextUtils.isEmpty(newUser.password)) {
                activity.showToast("Please enter a password");
            } else {
                // Counts only the difference in years, ignoring month and day: a birth in the last
                // month of one year gives age 1 in the first month of the next.
                newUser.age = today.get(Calendar.YEAR) - activity.birthDatePicker.getYear();

                newUser.firstName = activity.firstNameEdit.getText().toString().trim();
                newUser.lastName = activity.lastNameEdit.getText().toString().trim();

                if ( activity.maleButton.isChecked() ) {
                    newUser.gender = "Male";
                } else if ( activity.femaleButton.isChecked() ) {
                    newUser.gender = "Female";
                } else {
                    activity.showToast("Please select a gender");
                    return;
                }

                activity.signUpTask = new SignUpTask(activity);
                activity.signUpTask.execute(newUser);
            }
        }
    }
}
