package com.bravetro.dir;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Takes a location from the Play Services client when connecting succeeds, and otherwise from
 * LocationManager, possibly waiting for one network fix. The lock guards locationPending and the
 * lastLocation hand-off.
 */
public final class LocationHelper implements LocationListener {

	final Object lock = new Object();

	private Location lastLocation;

	private LocationManager locationManager;

	private Handler handler;

	private boolean locationPending;

	GoogleApiClient apiClient;

	public LocationHelper(final Context context) {
		// Bound to the constructing thread's looper, where the single-update request is posted.
		this.handler = new Handler();
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
	}

	public final Location getLocation() {
		synchronized (this.lock) {
			// Waits once, with no loop, until onLocationChanged, a failed request, a disabled
			// network provider or onDestroy
			// wakes it. A wake without a fix returns null. Waiting on the handler's own thread
			// would stop the posted request from ever running.
			if (this.locationPending) {
				try {
					lock.wait();
				} catch (final InterruptedException e) {
					// will use stale data
				}
			}
		}
		return this.lastLocation;
	}

	/***
	 * May return the following errors:
	 *      0 - all are ok / call to getLocation()
	 *     -2 - location api is not supported
	 *     -3 - no location available
	 *     
	 * Invoke getLocation() to get actual location!
	 * 
	 * @return an error code if any
	 */
	public final int requestLocation() {

		/*** Google Play Services Code **/
		
		ConnectionResult result = apiClient.blockingConnect();
		if (result.isSuccess()) {
			Log.w("LocationHelper", "Using GoogleApiClient for location!");
			lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		}
		else {
			Log.w("LocationHelper", "GoogleApiClient not available for location! err=" + result.getErrorCode());
			
			int errCode = 0;
			Location location = null;
			// Returns -2 without a LocationManager.
			if (this.locationManager == null) {
				errCode = -2;
			}

			/**
			 *  We don't want stale data, so we'll
			 * have to make sure everything's still valid.
			 */
			long age = -1;

			if (errCode == 0) {
				try {
					location = findLastKnownLocation();
					if (location != null) {
						age = System.currentTimeMillis() - location.getTime();
					} else {
						errCode = -3;
					}
				} catch (IllegalArgumentException ex) {
					errCode = -3;
				}
			}

			if (errCode == 0) {
				// A fix younger than 300000 ms (five minutes) is used directly. A negative age,
				// from a fix timestamped after the clock, counts as stale.
				if (0 <= age && 300000l > age) {
					/**
					 *  Location is recent enough, use it right away.
					 */
					lastLocation = location;
				} else {

					/***
					 * We'll need fresh location data and will request for a single-shot
					 * update.
					 */
					this.locationPending = true;
					// Cleared so a waiter never receives the older, stale fix.
					this.lastLocation = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// A null looper delivers the callback on the handler's thread.
								if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, LocationHelper.this, null);
								} else {
									onProviderDisabled(LocationManager.NETWORK_PROVIDER);
								}
							} catch (IllegalArgumentException ex) {
								// On failure, waiters wake with lastLocation still null.
								synchronized (lock) {
									locationPending = false;
									lock.notifyAll();
								}
							}
						}
					});

				}
			}

			// A fresh-fix request also returns 0. The result comes later through getLocation.
			return errCode;
		}
		
		return 0;
	}

	@Override
	public final void onLocationChanged(final Location location) {
		synchronized (this.lock) {
			// Updates that arrive with no request pending are ignored.
			if (locationPending) {
				lastLocation = location;
				this.lock.notifyAll();
				this.locationPending = false;
			}
		}
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public final void onProviderEnabled(String provider) {

	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			synchronized (this.lock) {
				if (locationPending) {
					locationPending = false;
					this.lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Picks the most accurate fix among those with getTime() above 300000. Only if there are none
	 * does it take the newest fix below 300000. A time of exactly 300000 is never chosen.
	 * Providers that throw SecurityException are skipped.
	 */
	private Location findLastKnownLocation() {
		long candidateTime = 0l;
		Location candidate = null;
		float bestAccuracy = Float.MAX_VALUE;
		final List<String> providers = locationManager.getAllProviders();
		for (final String provider : providers) {
			try {
				final Location lastLocation = locationManager.getLastKnownLocation(provider);
				if (null != lastLocation) {
					final float accuracy = lastLocation.getAccuracy();
					final long timeStamp = lastLocation.getTime();

					if (timeStamp > 300000l && accuracy < bestAccuracy) {
						candidate = lastLocation;
						candidateTime = timeStamp;
						bestAccuracy = accuracy;
					} else if (timeStamp < 300000l && bestAccuracy == Float.MAX_VALUE && timeStamp > candidateTime) {
						candidate = lastLocation;
						candidateTime = timeStamp;
					}
				}
			} catch (SecurityException ex) {
				Log.w("LocationHelper", ex.getMessage());
			}
		}
		return candidate;
	}

}
