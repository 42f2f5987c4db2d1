package com.bravetro.xiialive.sync;

/**
 * The token pair the sync server handed out at sign-in; the account keeps it as user data
 * "TokenID" and "TokenSecret".
 */
public final class SyncCredentials {
    public String tokenId;
    public String tokenSecret;
}
