/*
 * Plain holder for a username and password handed to probes and players; both public fields may be
 * null.
 */
package com.bravetro.media;

/* Server authentication credentials */
public final class Credentials {
    public String username;
    public String password;

    public Credentials() {}

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
