package com.android.vending.licensing;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Extends IInterface, so calls may cross a Binder process boundary and fail with RemoteException.
 */
public interface ILicensingService extends IInterface {
	/**
	 * Contacts the licensing service and performs a license check.
	 * 
	 * @param timestamp A value passed along with the request.
	 * @param packageName The package name.
	 * @param callback The callback that is called with the license check result.
	 */
    void checkLicense(long timestamp, String packageName, ILicenseResultListener callback)
            throws RemoteException;
}
