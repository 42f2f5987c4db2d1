/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry here serves. Of its services
 * only location is had on this device (from the platform LocationManager, see LocationServices);
 * a client with any other service fails to connect with SERVICE_MISSING.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

    private final Context context;
    private final Set<Api<?>> apis;

    GoogleApiClient(Context context, Set<Api<?>> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionResult blockingConnect() {
        final boolean served = apis.size() == 1 && apis.contains(LocationServices.API)
                && null != context.getSystemService(Context.LOCATION_SERVICE);
        return new ConnectionResult(served ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
    }

    public void disconnect() {
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new HashSet<Api<?>>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
