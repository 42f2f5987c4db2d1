// Stand-in for the Play licensing library's ILicenseResultListener, the listener that the licence
// server (ILicensingService) answers through; the library is not served here.
package com.android.vending.licensing;

import android.os.IInterface;

public interface ILicenseResultListener extends IInterface {
    void verifyLicense(int responseCode, String signedData, String signature);
}
