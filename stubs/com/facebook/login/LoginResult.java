// Stand-in for the Facebook SDK's LoginResult (sign-in is a service that is not rebuilt here): no
// login ever succeeds, so none is made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
