/*
 * Bound service that returns the AccountAuthenticatorImpl binder only for the AccountManager
 * authenticator intent action, creating the authenticator on the first such bind; any other action
 * gets a null binder.
 */
package com.bravetro.xiialive.sync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service {

    private AccountAuthenticatorImpl authenticator; 

    @Override
    public IBinder onBind(Intent intent) {
       
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if ( null == authenticator ) {
                authenticator = new AccountAuthenticatorImpl(this);
            }
            ret = authenticator.getIBinder();
        }
        return ret;
    }
}
