/*
 * Sign-in and sign-up screen for the app's account type, run by AccountManager through
 * AccountAuthenticatorActivity. onCreate builds a two-page ViewSwitcher (credentials, then
 * new-user form) only when no account of that type exists, and otherwise closes at once. The click
 * listeners validate input and start LoginTask or SignUpTask, storing them in fields here.
 * onAuthResult turns an AuthResponse into a stored account with its tokens, and the progress
 * dialog's cancel listener cancels whichever task is still referenced.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bravetro.xiialive.AppConfig;
import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.sync.AuthResponse;
import com.bravetro.xiialive.sync.SyncCredentials;
import com.bravetro.xiialive.sync.SyncHelper;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Read from R.string.account_type in onCreate, and used both to look up existing accounts and
     * to create the new one.
     */
    private String accountType;

    ViewSwitcher viewSwitcher;
    Button signInButton;
    Button signUpButton;

    EditText newUsernameEdit;
    EditText newPasswordEdit;
    EditText firstNameEdit;
    EditText lastNameEdit;
    DatePicker birthDatePicker;
    RadioButton maleButton;
    RadioButton femaleButton;
    RadioGroup genderGroup;
    Button createUserButton;

    EditText usernameEdit;
    EditText passwordEdit;

    View credentialsView;
    View newUserView;

    /**
     * Non-null while a login task is referenced; onAuthResult and clearTasks reset it, and the
     * dialog cancel listener checks it.
     */
    LoginTask loginTask = null;
    SignUpTask signUpTask = null;

    ProgressDialog progressDialog = null;

    AccountManager accountManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountType = getString(R.string.account_type);
        accountManager = AccountManager.get(this);

        Account[] accounts = accountManager.getAccountsByType(accountType);

        String message = "onCreate() -> mAccountType: " + accountType;

        if (accounts.length == 0) {

            // Both pages are inflated without a parent and added to the switcher at indexes 0 and
            // 1, so the credentials page shows first and showNext moves to the sign-up form.
            viewSwitcher = new ViewSwitcher(this);
            credentialsView = View.inflate(this, R.layout.account_credentials, null);
            newUserView = View.inflate(this, R.layout.new_user, null);
            setContentView(viewSwitcher);
            signInButton = (Button)credentialsView.findViewById(R.id.account_credentials_sign_in);
            signUpButton = (Button)credentialsView.findViewById(R.id.account_credentials_sign_up);

            usernameEdit = (EditText)credentialsView.findViewById(R.id.account_credentials_username_edit);
            passwordEdit = (EditText)credentialsView.findViewById(R.id.account_credentials_password_edit);

            newUsernameEdit = (EditText)newUserView.findViewById(R.id.new_user_username_edit);
            newPasswordEdit = (EditText)newUserView.findViewById(R.id.new_user_password_edit);
            firstNameEdit = (EditText)newUserView.findViewById(R.id.new_user_first_name_edit);
            lastNameEdit = (EditText)newUserView.findViewById(R.id.new_user_last_name_edit);
            birthDatePicker = (DatePicker)newUserView.findViewById(R.id.new_user_birth_date);
            genderGroup = (RadioGroup)newUserView.findViewById(R.id.new_user_gender_radio_group);
            maleButton = (RadioButton)newUserView.findViewById(R.id.new_user_male_radio);
            femaleButton = (RadioButton)newUserView.findViewById(R.id.new_user_female_radio);

            createUserButton = (Button)newUserView.findViewById(R.id.new_user_create_user_button);

            // The listener fields further down are already set here, because field initialisers
            // run during construction, before onCreate.
            signInButton.setOnClickListener(signInListener);

            signUpButton.setOnClickListener(showNextListener);

            createUserButton.setOnClickListener(createUserListener);

            viewSwitcher.addView(credentialsView, 0);
            viewSwitcher.addView(newUserView, 1);
        } else {
            Toast.makeText(getApplicationContext(), "Only one XiiaLive account is supported.",
                    Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    private View.OnClickListener createUserListener = new CreateUserListener (this);

    private View.OnClickListener showNextListener = new ShowNextListener(this);

    private View.OnClickListener signInListener = new SignInListener(this);

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public final void onAuthResult(AuthResponse authResult) {
        // Clears loginTask first, then acts on status: "OK" with both tokens adds the account,
        // "Failed" and "InProgress" show the server message, with InProgress also closing the
        // screen, and "Error" shows a fixed message. Other statuses do nothing, and the finally
        // block finishes only when finishActivity was set.
        loginTask = null;
        boolean finishActivity = false;

        if (authResult != null) {
            try {
                // A null status throws here, is caught below and leaves the activity open.
                if (authResult.status.equals("OK")) {
                    // An OK status without both tokens counts as a failure: tokenId present but
                    // tokenSecret empty shows the toast and keeps the form.
                    if (TextUtils.isEmpty(authResult.tokenId) || TextUtils.isEmpty(authResult.tokenSecret)) {
                        showToast("Unable to authenticate user Check entries and try again");
                    } else {
                        // The account name and the stored password are read from the sign-in
                        // fields at this moment, not from the new-user form.
                        Account account = new Account(usernameEdit.getText().toString(), accountType);
                        Bundle userData = new Bundle();
                        userData.putString("TokenID", authResult.tokenId);
                        userData.putString("TokenSecret", authResult.tokenSecret);
                        accountManager.addAccountExplicitly(account, passwordEdit.getText().toString(), userData);
                        // Marks the new account syncable for that provider authority so the sync
                        // framework can run the adapter for it.
                        ContentResolver.setIsSyncable(account, "com.bravetro.xiialive.sync.adapter.XiiaContentProvider", 1);
                        SyncCredentials credentials = new SyncCredentials();
                        credentials.tokenId = authResult.tokenId;
                        credentials.tokenSecret = authResult.tokenSecret;

                        SQLiteDatabase db = AppConfig.getDatabase();
                        // By this point the account has already been added; if the database is
                        // closed, the account is removed again and the method returns without a
                        // result, keeping the form open.
                        if ( null != db && db.isOpen() ) {
                            SyncHelper.onAccountAdded();
                        } else {
                            showToast("Database not accessible!");
                            accountManager.removeAccount(account, null, null);
                            return;
                        }

                        Intent intent = new Intent();
                        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, usernameEdit.getText().toString());
                        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

                        // Hands name and type to the AccountManager response through
                        // AccountAuthenticatorActivity, and also returns them as the activity
                        // result.
                        setAccountAuthenticatorResult(intent.getExtras());
                        setResult(RESULT_OK, intent);               
                        finishActivity = true;
                    }
                } else {
                    if (authResult.status.equals("Failed")) {
                        showToast(authResult.message);
                    } else if (authResult.status.equals("Error")) {
                        showToast("Unable to authenticate user Check entries and try again");
                        String error = authResult.message;
                    } else if ( authResult.status.equals("InProgress") ) {
                        showToast(authResult.message);
                        finishActivity = true;
                    }                   
                }
            }  catch (Exception e) {
                // Any exception, including one from the AccountManager calls, is only printed; a
                // failure before finishActivity was set leaves the screen open.
                e.printStackTrace();
            } finally {
                if ( finishActivity ) {
                    finish();
                }
            }
        } else {
            // A null response shows nothing and leaves the screen open, since finishActivity is
            // still false here.
            if ( finishActivity ) {
                finish(); 
            }
        }
    }

    /**
     * Drops both task references so the dialog cancel listener no longer cancels them.
     */
    public final void clearTasks() {
        loginTask = null;
        signUpTask = null;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Authenticating user...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (loginTask != null) {
                    loginTask.cancel(true);
                }

                if (signUpTask != null) {
                    signUpTask.cancel(true);
                }
            }
        });
        progressDialog = dialog;
        return dialog;
    }
}
