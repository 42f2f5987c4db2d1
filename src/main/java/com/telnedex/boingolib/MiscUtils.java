package com.telnedex.boingolib;

import com.telnedex.bal.base.external.BaseServicesMgmt;
import com.telnedex.bal.wifi.external.TelnedexAppLayer;
import com.telnedex.bal.wifi.external.TelnedexAppLayerFactory;

/**
 * This class contains miscellaneous utility API's used by other TelnedexLib files
 */
public class MiscUtils 
{
	/**
	 * A reference to the private static variable to the base services Mgmt API.
	 */
	private static BaseServicesMgmt mBaseServicesMgmt = null;
	
	/**
	 * Module and tag names used for tracing.
	 */
	private static final String MODULE = "LIB";
	private static final String TAG = "MiscUtils";

	/**
	 * Get instance of the TelnedexAppLayer and the BaseServicesMgmt.
	 */
	public static void traceLogMessage (String message)
	{
		// The first BaseServicesMgmt found is cached in a static field, so traces keep going to it
		// even after BAL is destroyed or recreated. Before any BAL exists, messages are dropped.
		// Static mBaseServicesMgmt object is only reference to the object one time. The factory
		// (whose lock instanceDestroy holds while BAL threads finish) is asked only until then.
		if (mBaseServicesMgmt == null)
		{
			TelnedexAppLayer mWiFiInstance = TelnedexAppLayerFactory.instance();
			if (mWiFiInstance != null)
				mBaseServicesMgmt = mWiFiInstance.getBaseServicesMgmt();
		}
		
		if (mBaseServicesMgmt != null)
			mBaseServicesMgmt.writeTrace(MODULE, message);
	}
}
