// Stand-in for the Play licensing library's LicenseCheckerCallback (the library is not served here).
// The stand-in licence server always refuses, so no answer that allows access exists.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow(int reason);

    void applicationError(int errorCode);
}
