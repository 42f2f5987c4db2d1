/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves: the outcome of
 * GoogleApiClient.blockingConnect().
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return SUCCESS == errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
