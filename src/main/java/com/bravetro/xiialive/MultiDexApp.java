/*
 * Application class that installs MultiDex on the base context right after AppConfig attaches it.
 */
package com.bravetro.xiialive;

import android.content.Context;

public class MultiDexApp extends AppConfig {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        android.support.multidex.MultiDex.install(base);
    }

}
