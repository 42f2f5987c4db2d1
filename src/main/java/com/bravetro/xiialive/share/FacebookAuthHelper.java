/*
 * Signs an activity in through the Facebook SDK with the publish_actions permission. authorize
 * registers a callback on the shared LoginManager and starts the login, and the activity must pass
 * its onActivityResult calls to this helper so the SDK's CallbackManager can deliver the outcome
 * to that callback. isAuthenticated reads the SDK's current access token and needs no instance.
 */
package com.bravetro.xiialive.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in for an activity, with the publish permission that sharing needs. The SDK keeps
 * its own session, so the lifecycle calls have nothing to keep; only activity results are handed
 * on to the SDK.
 */
public final class FacebookAuthHelper {

    private final Activity activity;
    /**
     * One CallbackManager per helper: the callback registered in authorize is tied to it, so
     * results must reach this instance's onActivityResult.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookAuthHelper(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public static boolean isAuthenticated() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // A token without publish_actions counts as not signed in; for example, a session granted
        // only read permissions returns false.
        return null != token && token.getPermissions().contains("publish_actions");
    }

    public void authorize(final FacebookAuthListener listener) {
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                listener.onLoginSuccess();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onLoginError();
            }
        });
        // The login result comes back to the activity, not here; unless the activity forwards it
        // to onActivityResult, no listener method is called.
        loginManager.logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
