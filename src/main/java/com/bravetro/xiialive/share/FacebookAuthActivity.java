/*
 * Runs a login through the auth helper and reports the outcome to the calling activity: RESULT_OK
 * when already authenticated, after login or after logout, and RESULT_CANCELED after a login
 * error. The helper is created first in onCreate, and the resume, pause, destroy, saved-state and
 * activity-result callbacks are all forwarded to it. A timestamp kept in private SharedPreferences
 * keeps the result toasts at least 50 milliseconds apart.
 */
package com.bravetro.xiialive.share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class FacebookAuthActivity extends Activity {

    private FacebookAuthHelper facebookAuth;

    /**
     * Holds only last_msg_time, the wall-clock time in milliseconds of the last toast shown by the
     * listener.
     */
    SharedPreferences preferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Created before the authentication check because onDestroy still runs after the early
        // finish() below and forwards to this helper.
        facebookAuth = new FacebookAuthHelper(this, savedInstanceState);

        preferences = getSharedPreferences("com.bravetro.xiialive.FacebookShare", Activity.MODE_PRIVATE);
        
        if ( FacebookAuthHelper.isAuthenticated() ) {
            Toast.makeText(this, "Already authenticated!", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            facebookAuth.authorize(new FacebookAuthListener() {
                
                // Cancel and logout errors set no result and do not finish, so the activity stays
                // open after them.
                @Override
                public final void onCancel() {
                }
                
                @Override
                public final void onLogoutError() {
                }
                
                @Override
                public void onLogoutSuccess() {                 
                    long msgTime = preferences.getLong("last_msg_time", 0);
                    // Shows the toast only if more than 50 ms passed since the last one: with
                    // last_msg_time 1000 and now 1030 it is skipped, at 1060 it is shown and 1060
                    // is stored. A missing key reads as 0, so the first toast is shown.
                    if ( (System.currentTimeMillis()-msgTime) > 50) {
                        Toast.makeText(getApplicationContext(), "Successfully logged out!", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong("last_msg_time", System.currentTimeMillis());
                        edit.commit();
                    }
                    
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                
                @Override
                public void onLoginError() {                 
                    long msgTime = preferences.getLong("last_msg_time", 0);
                    if ( (System.currentTimeMillis()-msgTime) > 50) {
                        Toast.makeText(getApplicationContext(), "There was an error logging in. Please try again in a few minutes!", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong("last_msg_time", System.currentTimeMillis());
                        edit.commit();
                    }              
                    // Login errors report RESULT_CANCELED, while both success paths report
                    // RESULT_OK.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }    
    
                @Override
                public final void onLoginSuccess() {
                    long msgTime = preferences.getLong("last_msg_time", 0);
                    if ( (System.currentTimeMillis()-msgTime) > 50) {
                        Toast.makeText(getApplicationContext(), "Successfully logged in!", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong("last_msg_time", System.currentTimeMillis());
                        edit.commit();
                    }
                    
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        facebookAuth.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        facebookAuth.onPause();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        facebookAuth.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        facebookAuth.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its requestCode, after the activity's own handling.
        facebookAuth.onActivityResult(requestCode, resultCode, data);
    }
}
