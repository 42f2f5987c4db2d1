package com.telnedex.common;

/**
 * Location
 * 
 * Basic structure for representing a Hotspot location
 */
public final class Location {
	
    /**
     * Constructor
     * 
     * @param double latitude
     * @param double longitude
     * 
     * @throws IllegalArgumentException if bad parameter values are supplied.
     */
    public Location(double latitude, double longitude) {
        // Both bounds are inclusive, so latitude 90.0 and longitude -180.0 are accepted, while
        // (91.0, 0.0) throws. No other form or precision check is made.
        if (Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0) {
            // Thrown with no message, so callers cannot tell which coordinate failed.
            throw new IllegalArgumentException();
        }
        mLatitude = latitude;
        mLongitude = longitude;
    }
    
    /**
     * Returns a latitude of a geo location
     * 
     * @return double
     */
    public final double getLatitude() {
    	return mLatitude;
    }
    
    /**
     * Returns a longitude of a geo location
     * 
     * @return double
     */
    public final double getLongitude() {
    	return mLongitude;
    }

	/** Latitude */
	private final double mLatitude;
	
	/** Longitude */
	private final double mLongitude;
}
