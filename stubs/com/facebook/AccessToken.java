// Stand-in for the Facebook SDK's AccessToken (sign-in is a service that is not rebuilt here): no
// one is ever signed in, so there is no current token and none is ever made.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public Set<String> getPermissions() {
        return Collections.emptySet();
    }
}
