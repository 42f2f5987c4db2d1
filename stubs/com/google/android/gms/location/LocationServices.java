/*
 * Stand-in for Google Play services' LocationServices, which no registry here serves. The fused
 * location is the newest last-known fix of the platform LocationManager's providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api<Object> API = new Api<Object>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : lm.getAllProviders()) {
                try {
                    final Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                        newest = l;
                    }
                } catch (SecurityException e) {
                    // provider not allowed: skipped
                }
            }
            return newest;
        }
    };
}
