/*
 * Implements the framework's account authenticator for the app's account type. Only addAccount
 * does real work: it returns an intent that opens the sign-in screen with the framework's response
 * attached. The credential, token and property calls return null or throw, and hasFeatures answers
 * false.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The account type's authenticator: adding an account opens AuthenticatorActivity, which signs in
 * or signs up with the sync server. The server's tokens live in the account's user data, so no
 * auth token is handed out here.
 */
final class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

    private final Context context;

    AccountAuthenticatorImpl(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The response extra lets the activity report the new account, or a cancel, back to
        // whoever asked AccountManager to add it.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle result = new Bundle();
        // Returning an intent under KEY_INTENT makes AccountManager start that activity rather
        // than take a finished result from here.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any request to edit this account type's properties fails with this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Every feature query is answered false, whatever features are asked for.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
