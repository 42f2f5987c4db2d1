package com.telnedex.lib.engine;

import com.telnedex.pal.util.LocationInfoImp;

/**
 * Background thread to request location updates from the location provider
 */
class BWCommonEngine$LocationReqThread extends Thread
{
    BWCommonEngine$LocationReqThread(BWCommonEngine engine)
    {
        super();
        mEngine = engine;
        mLocInfo = LocationInfoImp.instance();
    }

    /**
     * pal util to call the Location Info
     */
    @Override
    public void run()
    {
        // Only starts the request and returns; results are collected later through
        // getLocationData().
        mLocInfo.startLocationRequest();
    }

    /**
     * Stores the current location data in the engine
     */
    public void getLocationData()
    {
        mEngine.mLocationData = mLocInfo.getLocationData();
    }

    /**
     * Stops the location request
     */
    @Override
    public void interrupt()
    {
        // Stops the location request; the thread's interrupt flag is not set.
        mLocInfo.stopLocationRequest();
        return;
    }
    final BWCommonEngine mEngine;

    
    LocationInfoImp mLocInfo;
}
