/*
 * Keeps one process-wide object that gets a single network-provider location fix and, on request,
 * reverse-geocodes it into the street, city, state, country and zip fields of the inherited
 * location model. startLocationRequest blocks its calling thread in a Looper loop. When the
 * listener gets a fix, onLocationChanged stores latitude, longitude and accuracy, marks the status
 * NO_ADDRESS and ends the loop through stopLocationRequest. getLocationData stops any pending
 * request, geocodes only when some coordinate is non-zero and the login and WiFi checks pass, and
 * reports INDETERMINATE when no status is set.
 */
package com.telnedex.pal.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.telnedex.lib.util.LocationInfo;

import java.util.List;

public class LocationInfoImp extends LocationInfo
{
	/**
	 * Created lazily by instance() and cleared by shutdown(), so the next instance() call builds a
	 * fresh object.
	 */
	private static LocationInfoImp sInstance = null;

	private LocationManager mLocationManager = null;
	private Context mContext = null;
	private TelnedexLocationListener mLocListener = null;
	private final String LOC_PROVIDER = LocationManager.NETWORK_PROVIDER;
	/**
	 * The Looper of the thread blocked in startLocationRequest; it is null when no loop is
	 * running.
	 */
	private Looper mLooper = null;
		
	// mLatitude & mLongitude hold the actual value of Lat & Long
	private double mLongitude = 0;
	/**
	 * A latitude and longitude that are both zero count as "no fix" in getLocationData, and
	 * startLocationRequest resets both to zero before each request.
	 */
	private double mLatitude = 0;

	/**
	 * This technique of reading the data constitutes only non address parameters as 
	 * returned from location manager and assigned to the pal's location info model
	 * @param location
	 */
	final void extractNonAddressParameters(Location location)
	{
		// The raw doubles are kept so reverseGeocodeAddr can pass them to Geocoder, while the
		// model only gets string copies.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
				
		mLocData.mLatitude = String.valueOf(mLatitude);
		mLocData.mLongitude = String.valueOf(mLongitude);
		
		mLocData.mHPE = String.valueOf(location.getAccuracy());
		
		// This stays the status unless a later reverse geocode in getLocationData replaces it.
		mLocData.mLocStatus = "NO_ADDRESS";
		mLogger.writeInfoTrace("ENG", "Extracted location, Lat = " + 
							   mLatitude + "; Long = " + mLongitude + "; hpe = " + 
							   mLocData.mHPE);
	}
	
	public static synchronized LocationInfoImp instance()
	{
		if (sInstance == null)
		{
			sInstance = new LocationInfoImp();
		}

		return sInstance;
	}
	
	private void reverseGeocodeAddr()
	{
        mLogger.writeInfoTrace("ENG", "reverseGeocodeAddr() - Entered.");
		// Clearing the status first means a failed or empty lookup leaves null, which
		// getLocationData turns into INDETERMINATE instead of the earlier NO_ADDRESS.
		mLocData.mLocStatus = null;
		Geocoder geocoder = new Geocoder(mContext);
		List<Address> addresses;
		Address addr = null;
		try
		{
			// At most one result is requested, and any exception is handled the same way as
			// getting no result.
			addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
		}
		 catch(Exception ex)
		{
			addresses = null;
			mLogger.writeInfoTrace("ENG", "reverseGeocodeAddr() - " +
								   "Reverse gecode exception thrown and caught = " + ex);
		}

		if (addresses == null || addresses.isEmpty())
		{
			// With no result, the address fields keep whatever values they held before.
			return;
		}

		addr = addresses.get(0);

		mLocData.mStreet = addr.getThoroughfare();
		mLocData.mState = addr.getAdminArea();
		mLocData.mCity = addr.getLocality();
		mLocData.mCntryCode   = addr.getCountryCode();
		mLocData.mZip = addr.getPostalCode();
		mLocData.mLocStatus = "SUCCESS";
		mLogger.writeInfoTrace("ENG", "Reverse gecode complete, returning SUCCESS");
	}

	public static void shutdown()
	{
		if (sInstance != null)
		{
			sInstance.shutdownSelf();
			sInstance = null;
		}
	}
	
	/************************************************************************************************/
	/*                                   Public Member Functions                                    */
	/************************************************************************************************/
	
	private LocationInfoImp()
	{
		// If the engine has no context, mLocationManager stays null, so startLocationRequest does
		// nothing and getLocationData returns null.
		mContext = (Context) mEngInstance.getContextObj();

		if (mContext != null)
		{
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}

		// Initialize the location Listener
		mLocListener = new TelnedexLocationListener();
	}

	@Override
	public LocationData getLocationData()
	{
        mLogger.writeInfoTrace("ENG", "getLocationData() - Entered.");

        if (mLocationManager == null)
		{
			return null;
		}

		// Stopping first releases the looping thread, and no later fix can change the coordinates
		// while they are read.
		stopLocationRequest();

		// For example, lat 0 and long 0 skip geocoding, and so does WiFi-only mode while the
		// device is not on WiFi.
		if (!mEngInstance.loginFailed() && (mLatitude != 0 || mLongitude != 0) && 
			(!mEngInstance.httpWiFionlySupport() || DeviceInfoImp.instance().getIsConnectedViaWiFi()))
		{
			reverseGeocodeAddr();
		}

		if (mLocData.mLocStatus == null)
		{
			mLocData.mLocStatus = "INDETERMINATE";
		}

        mLogger.writeInfoTrace("ENG", "getLocationData() - Exiting.");
        return mLocData;
	}
	
	@Override
	protected void shutdownSelf()
	{
		stopLocationRequest();
		mEngInstance = null;
		mLocData = null;
		mLogger = null;
	}

	@Override
	public void startLocationRequest()
	{
		if (mLocationManager == null)
		{
			return;
		}
		
		// The calling thread must not already own a Looper, because prepare throws in that case.
		// The listener's callbacks are delivered on this thread's queue.
		Looper.prepare();
		mLooper = Looper.myLooper();
		
		boolean providerExist = true;
		// checking that the provider is available
		try
		{
			mLocationManager.isProviderEnabled(LOC_PROVIDER);
		 }
		catch (Exception ex)
		{
			providerExist = false;
		}

		if (!providerExist)
		{
			return;
		}

		// Reset so a fix or status left from an earlier request is not taken as a new one.
		mLongitude = 0;
		mLatitude = 0;
		mLocData.mLocStatus = null;
		
		mLogger.writeInfoTrace("ENG",
							   "Location Manager requesting update, " +
							   "Location Provider = " + LOC_PROVIDER + "; Looper = " + mLooper);

		try
		{
			// A zero minimum time and zero minimum distance take the first update the provider
			// gives, and that update ends the loop.
			mLocationManager.requestLocationUpdates(LOC_PROVIDER, 0, 0, mLocListener);
		}
		catch (Exception exception)
		{
			// Even when the request fails, the loop still starts, so the thread stays blocked
			// until stopLocationRequest is called.
			mLogger.writeErrorTrace(0, "ENG", "Exception: " + exception.getMessage(), new Object[0]); 
		}
		
		// start the looper now, listener will get events from this thread only
		Looper.loop();
		// This line is reached only after stopLocationRequest has quit mLooper.
		mLogger.writeInfoTrace("ENG", "Terminating Location Looper loop ");
	}
	
	/**
	 * Synchronized because both the listener on the looper thread and other callers use it. A
	 * repeated call finds mLooper null and only removes updates.
	 */
	@Override
	synchronized public void stopLocationRequest()
	{
		if (mLocationManager != null)
		{
			try
			{
				mLocationManager.removeUpdates(mLocListener);
			}
			catch (Exception exception) {}
		}
		
		if (mLooper != null)
		{
			mLooper.quit();
			mLooper = null;
		}
	}

	
	public class TelnedexLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			mLogger.writeInfoTrace("ENG", "Event onLocationChanged");
			// Extracting before stopping lets the first fix end the request with its values
			// already stored.
			extractNonAddressParameters(location);
			stopLocationRequest();
			mLogger.writeInfoTrace("ENG", "Quit loop ");
		}

		protected boolean isRouteDisplayed()
		{
			return false;
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			mLogger.writeInfoTrace("ENG", "onProviderDisabled : " + provider.toString());
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			mLogger.writeInfoTrace("ENG", "Provider Disabled : " + provider.toString());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			mLogger.writeInfoTrace("ENG", "Provider Status : " + provider.toString() +
								   "; status= " + status);
		}
	}
}
