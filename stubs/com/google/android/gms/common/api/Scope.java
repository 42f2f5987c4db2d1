// Stand-in for Play services' Scope (Play services are not served here): an OAuth scope to ask for.
// No account is ever signed in here, so no scope is ever granted.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
