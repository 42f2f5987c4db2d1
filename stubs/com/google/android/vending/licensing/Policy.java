// Stand-in for the Play licensing library's Policy (the library is not served here): the app's
// policy is told each answer of the licence server and decides on access.
package com.google.android.vending.licensing;

public interface Policy {
    /** The server's answer for an unlicensed user; the stand-in server gives no other. */
    int NOT_LICENSED = 0x231;

    void processServerResponse(int response);

    boolean allowAccess();
}
