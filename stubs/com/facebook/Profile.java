// Stand-in for the Facebook SDK's Profile (sign-in is a service that is not rebuilt here): no one
// is ever signed in, so there is no current profile.
package com.facebook;

public final class Profile {
    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return null;
    }
}
