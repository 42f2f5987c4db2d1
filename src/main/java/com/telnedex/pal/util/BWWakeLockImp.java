package com.telnedex.pal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.BWWakeLock;

/**
 * This file contains the class that reserves the CPU to prevent sleep while connecting or connected to a wifi
 * hotspot. The wakelock permission needs to be granted to the app; without it no lock is created.
 * 
 */
public class BWWakeLockImp extends BWWakeLock {

    private static final String WAKE_LOCK_NAME = "com.telnedex.lib.WAKE_LOCK";

    private PowerManager.WakeLock mLock = null;

    public BWWakeLockImp() {

        // Create the wake lock only if the app holds the wake lock permission.
        final Context contextObject = (Context) BWCommonEngine.instance().getContextObj();

        if (contextObject != null && hasPermission(contextObject)) {
            mLock = ((PowerManager) contextObject.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
            mLock.setReferenceCounted(true);
        }

    }

    private boolean hasPermission(Context context) {
        return (context.getPackageManager().checkPermission(android.Manifest.permission.WAKE_LOCK,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
	 *  Attempts to acquire cpu
	 *  
     * @see PowerManager.WakeLock
	 */
    @Override
	public boolean acquire() {
        boolean acquireStatus = false;
        if (mLock != null) {
            try {
                mLock.acquire();
                acquireStatus = true;
            } catch (Exception e) {
            }
        }
        return acquireStatus;
    }

    /**
	 *  Attempts to know if the lock is held
	 *  
     * @see PowerManager.WakeLock
	 */
    @Override
	public boolean isHeld() {
        return (mLock != null) ? mLock.isHeld() : false;
    }

    /**
	 *  Attempts to release lock
	 *  
     * @see PowerManager.WakeLock
	 */
    @Override
	public boolean release() {
        boolean releaseStatus = false;
        if (mLock != null) {
            mLock.release();
            releaseStatus = true;
        }
        return releaseStatus;
    }
}
