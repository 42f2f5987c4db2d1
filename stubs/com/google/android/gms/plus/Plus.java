// Stand-in for Play services' Google+ entry points (not served here; Google sign-in is a service
// that is not rebuilt): its API needs a signed-in account, so a client with it never connects.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api(true);
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("plus.me");

    private Plus() {
    }
}
