package com.bravetro.xiialive.sync;

/**
 * The sync server's answer to a sign-in or sign-up: status "OK" (with both tokens), "Failed" (with
 * a message for the user), "Error" or "InProgress".
 */
public final class AuthResponse {
    public String status;
    public String message;
    public String tokenId;
    public String tokenSecret;
}
