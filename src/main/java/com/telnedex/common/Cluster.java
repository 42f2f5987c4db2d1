package com.telnedex.common;

/**
 * Cluster
 * 
 * Basic structure for representing a Hotspot cluster
 */
public final class Cluster {
	
    /**
     * Constructor
     * 
     * @param int id
     * @param String locationCount
     * @param float radius
     * @param int latitude
     * @param int longitude
     * @param String distanceFromClient
     */
    public Cluster(int id, String locationCount, float radius, int latitude, int longitude, String distanceFromClient) {
        // Values are stored exactly as given, with no range or null checks. Location count and
        // distance are kept as text, so null or non-numeric strings pass through unchanged.
        mId = id;
        mLocationCount = locationCount;
        mRadius = radius;
        mLatitude = latitude;
        mLongitude = longitude;
        mDistanceFromClient = distanceFromClient;
    }
    
    /**
     * Returns a distance from a client point to a cluster
     * 
     * @return String
     */
    public final String getDistanceFromClient() {
    	return mDistanceFromClient;
    }
    
    /**
     * Returns a Cluster internal id
     * 
     * @return int
     */
    public final int getId() {
    	return mId;
    }
    
    /**
     * Returns the latitude of a cluster center point
     * 
     * @return int
     */
    public final int getLatitude() {
    	return mLatitude;
    }
    
    /**
     * Returns the location count within a Cluster
     * 
     * @return String
     */
    public final String getLocationCount() {
    	return mLocationCount;
    }
    
    /**
     * Returns the longitude of a cluster center point
     * 
     * @return int
     */
    public final int getLongitude() {
    	return mLongitude;
    }
    
    /**
     * Returns the radius of a cluster
     * 
     * @return float
     */
    public final float getRadius() {
    	return mRadius;
    }

	/**
	 * Returns string representation of the obj
	 * 
	 * @return String
	 */
    public final String toString() {
    	// For logging only. Null strings print as "null". Equality is by reference, because equals
    	// and hashCode are not overridden here, unlike in Hotspot.
    	return new StringBuffer().append("mId = ")
    	    .append(mId)
    	    .append(" mLocationCount = ")
    	    .append(mLocationCount)
    	    .append(" mRadius = ")
    	    .append(mRadius)
    	    .append(" mLatitude = ")
    	    .append(mLatitude)
    	    .append(" mLongitude = ")
    	    .append(mLongitude)
    	    .append(" mDistanceFromClient = ")
    	    .append(mDistanceFromClient)
    	    .toString();
    }

	/** Internal id */
	private final int mId;
	
	/** Location count */
	private final String mLocationCount;
	
	/** Radius */
	private final float mRadius;
	
	/** Latitude */
	private final int mLatitude;
    
	/** Longitude */
	private final int mLongitude;

	/** Distance from a client */
	private final String mDistanceFromClient;
}
