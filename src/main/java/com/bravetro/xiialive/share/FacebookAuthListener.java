package com.bravetro.xiialive.share;

/**
 * Outcome of a Facebook sign-in started by FacebookAuthHelper.
 */
public interface FacebookAuthListener {
    void onLoginSuccess();

    void onLoginError();

    void onCancel();

    void onLogoutSuccess();

    void onLogoutError();
}
