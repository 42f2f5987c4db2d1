// Stand-in for Play services' Api (Play services are not served here): an API a client connects to.
package com.google.android.gms.common.api;

public final class Api {
    final boolean requiresSignIn;

    /** @param requiresSignIn whether the API needs a signed-in Google account */
    public Api(boolean requiresSignIn) {
        this.requiresSignIn = requiresSignIn;
    }
}
