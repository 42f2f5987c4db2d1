// Stand-in for the Play licensing library's LicenseChecker (the library is not served here). Its
// licence server is a local stand-in of ILicensingService that always answers NOT_LICENSED: the
// answer goes to the app's Policy and then to the callback's dontAllow. No key is checked, as no
// signed answer ever comes.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final ILicensingService service = new RefusingServer();

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        final ResultListener listener = new ResultListener(callback);
        try {
            service.checkLicense(new SecureRandom().nextLong(), context.getPackageName(), listener);
        } catch (RemoteException e) {
            // A server that cannot be reached counts as a refusal.
            listener.verifyLicense(Policy.NOT_LICENSED, null, null);
        }
    }

    public synchronized void onDestroy() {
        // Nothing is bound to the local server, so nothing is released.
    }

    private final class ResultListener implements ILicenseResultListener {
        private final LicenseCheckerCallback callback;

        ResultListener(LicenseCheckerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void verifyLicense(int responseCode, String signedData, String signature) {
            policy.processServerResponse(responseCode);
            callback.dontAllow(responseCode);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** The licence server: it refuses every package. */
    private static final class RefusingServer implements ILicensingService {
        @Override
        public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
            listener.verifyLicense(Policy.NOT_LICENSED, null, null);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
