package com.telnedex.lib.util;

import com.telnedex.lib.engine.BWCommonEngine;

/**
 * Base for platform location providers. The constructor fetches the engine and logger singletons
 * once and does not fetch them again.
 */
public abstract class LocationInfo 
{
    public static class LocationData
    {
        public LocationData( LocationInfo owner )
        {
            this.owner = owner;
            mLocStatus = null;
            mLatitude = null;
            mLongitude = null;
            mStreet = null;
            mCity = null; 
            mState = null;
            mCntryCode = null;
            mZip = null;
            mHPE = null;
        }
        
        final LocationInfo owner;
        
        public String mLatitude;
        public String mLongitude;
        public String mStreet; //first line of address
        public String mCity;
        public String mState;
        public String mCntryCode; // CountryCode
        public String mZip;
        public String mHPE; //Horizontal Position Error
        /**
         * The STATUS_ constants are plain strings, so compare with equals, not ==.
         */
        public String mLocStatus;
        
    }
     
    /** 
     * A host server (or other means) was able to reverse geocode the latitude and longitude in to a physical address.
     */      
    public static final String STATUS_SUCCESS = "SUCCESS";
    
    /** 
     * There was an error requesting the physical address from a host web server.
     */    
    public static final String STATUS_ERROR = "ERROR";
    
    /** 
     * A host server (or other means) was unable to reverse geocode the latitude and longitude in to a physical address.
     */  
    public static final String STATUS_NOADDR = "NO_ADDRESS";
    
    /** 
     * The latitude, longitude can't be determined by the device.
     */  
    public static final String STATUS_INDETERMINATE = "INDETERMINATE";

    public abstract LocationData getLocationData();
     
    public abstract void startLocationRequest();
     
    public abstract void stopLocationRequest();
      
    protected abstract void shutdownSelf();

	protected BWCommonEngine mEngInstance = null;

	protected LocationData mLocData = null;
    
    /**
     * Handle to global Singleton for logging
     */
    public TraceLogger mLogger = null;

    protected LocationInfo()
    {
        this.mEngInstance = BWCommonEngine.instance();
        // Starts with every field, including mLocStatus, set to null.
        this.mLocData = new LocationData( this );
        mLogger = TraceLogger.instance();
    }

}
