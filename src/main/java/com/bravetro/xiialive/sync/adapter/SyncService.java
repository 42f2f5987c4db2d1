/*
 * Bound service that gives the sync framework the binder of one SyncAdapterImpl shared by all
 * instances; onCreate builds it once under a static lock with the application context, and onBind
 * returns its binder.
 */
package com.bravetro.xiialive.sync.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static SyncAdapterImpl syncAdapter = null;
    
    private static final Object lock = new Object(); 
    
    public void onCreate() {
        synchronized (lock) {
            if ( null == syncAdapter ) {
                syncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    
    public IBinder onBind(Intent intent) {        
        return syncAdapter.getSyncAdapterBinder();
    }

    
}
