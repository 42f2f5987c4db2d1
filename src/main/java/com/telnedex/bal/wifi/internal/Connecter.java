package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.OperationFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.PreBMSRequestFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.engine.EngineExceptions.CaptchaRequiredException;
import com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException;
import com.telnedex.lib.engine.EngineExceptions.NetworkNotConnectedException;
import com.telnedex.lib.engine.EngineExceptions.NetworkNotFoundException;
import com.telnedex.lib.engine.EngineExceptions.RadiusRejectException;
import com.telnedex.lib.engine.EngineExceptions.RequestInProgressException;
import com.telnedex.lib.engine.EngineExceptions.ScriptFatalException;
import com.telnedex.lib.engine.EngineExceptions.TimeoutException;
import com.telnedex.lib.engine.EngineExceptions.UserInputRequiredException;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions.AdapterAssociateException;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.pal.util.DeviceInfoImp;

import java.util.Hashtable;

/**
 * The Connecter defines the steps of the connection process for the
 *    network types this BAL cares about.  Derived classes override the
 *    steps needed to connect to the network they represent.
 */
class Connecter
{
    /**
     * Module name for tracing.
     */
    protected final static String MODULE = "NC";

    /**
     * Trace module for writing out messages to the log.
     */
    protected final static TraceLogger LOGGER = TraceLogger.instance();

    /**
     * Operation types supported for UERs.
     */
    protected final static int OPERATION_ASSOCIATE = 0;	
    protected final static int OPERATION_DISASSOCIATE = 1;
    protected final static int OPERATION_PROBE = 2;
    protected final static int OPERATION_PREBMS = 3;
    protected final static int OPERATION_LOGIN = 4;
    protected final static int OPERATION_LOGINFAILUREBMS = 5;
    protected final static int OPERATION_POSTBMS = 6;
 
    /**
     * OPERATION_TOTAL is only a label key and lies outside FIRST..LAST, so getTotalDuration never
     * sums it.
     */
    protected final static int OPERATION_TOTAL = 7;
    
    /**
     * getTotalDuration walks FIRST..LAST inclusive, so a new operation must fall inside this range
     * to be counted.
     */
    protected final static int OPERATION_FIRST = OPERATION_ASSOCIATE;   
    protected final static int OPERATION_LAST = OPERATION_POSTBMS;

    /**
     * List of operation types supported for UERs.
     */
    protected final Hashtable mUEROpTypes = new OperationNames(this);

    /**
     * Records the number of milliseconds each operation type took, saving
     *    the data if the number is positive (that is, valid).
     */
    private Hashtable mStartTimes = new Hashtable();
    /**
     * All three tables are keyed by the operation int, autoboxed to Integer, and values are Long
     * milliseconds.
     */
    private Hashtable mStopTimes = new Hashtable();
    private Hashtable mDurations = new Hashtable();
 
    /**
     * Signal object for the signal which the this object will be used to connect
     *    to the network.
     */
    protected final Signal mSignal;
	
    /**
     * SSID that is being connected.
     */
    protected String mSSID;
	
    /**
     * BSSID being connected.
     */
    protected String mBSSID;

    /**
     * Reference to the instantiation of the BAL used in this process.
     */
    protected final BAL mBAL;

    /**
     * Reference to the credentials object used for this process.
     */
    protected final Credentials mCreds;
    
    /**
     * Reference to the BWWiFiEngine object.
     */
    protected final BWWiFiEngine mEngine;
    
    /**
     * Reference to the WiFiEngine object.
     */
    protected final WiFiEngine mWiFiEngine;
    
    /**
     * Constructor, inializes all members.
     */
    protected Connecter(BAL bal, Signal signal)
    {
    	mBAL = bal;
    	mSignal = signal;
    	mCreds = mBAL.getCredentials();
   	
    	mEngine = mBAL.getEngine();
    	// This needs mEngine, so it must stay after the assignment above it.
    	WiFiEngine wiFiEngine = null;
    	try
    	{
    	    wiFiEngine = mEngine.getWiFiManager().wiFiEngine();
    	}
    	catch (WiFiException e)
    	{
    	    // No Wi-Fi: association then fails in the engine.
    	}
    	mWiFiEngine = wiFiEngine;
    	
        mSSID = mSignal.getSSID();
        mBSSID = mSignal.getBSSID();
        
        // Clear the engine timings for UERs and ConnectionEvents
        mEngine.clearTimevalues();
    }
    
    /**
     * Factory to return a connecter object of the applicable type given 
     *    the provided BAL and signal.
     */
    public static Connecter getNetwork(BAL bal, Signal signal)
    {
    	if(signal.getIsTelnedexProfileSignal()) 
        	return new TelnedexProfileConnecter(bal, signal);
        else 
        	return new FreeConnecter(bal, signal);
    }

    /**
     * Calculates and saves the duration of an operation. Repeated occurrences
     *    of an operation are added to the previously recorded duration.
     * @param operation Operation of interest.
     * @return Duration of the operation if both the start and stop times have 
     *    been set for the operation, otherwise -1 is returned.
     */
    private long setDuration(int operation)
    {
        long duration = -1;
        // The int key autoboxes to the same Integer that startTiming and stopTiming stored.
        Long startTime = (Long) mStartTimes.get(operation);
        Long stopTime = (Long) mStopTimes.get(operation);

    	// If the start or stop time is missing, -1 is still stored, and getDuration and
    	// getTotalDuration then treat it as no data.
    	if ((startTime != null) && (stopTime != null))
    	{
            // For example, start 1000 and stop 1250 give 250; with a stored 400 from an earlier
            // run, 650 is saved.
            duration = stopTime.longValue() - startTime.longValue();
            
            // If we've seen this operation before then add the previous duration
            if (mDurations.containsKey(operation))
            {
                long previousDuration = (Long) mDurations.get(operation);
                LOGGER.writeInfoTrace(MODULE, "Connecter.setDuration() - Operation = %s Previous duration = %d milliseconds.",
                       (String)mUEROpTypes.get(operation), previousDuration);
                    duration += previousDuration;
            }
    	}
        LOGGER.writeInfoTrace(MODULE, "Connecter.setDuration() - Operation = %s Duration = %d milliseconds.",
            (String)mUEROpTypes.get(operation), duration);
        mDurations.put(operation, duration);

        return duration;
    } 
    
    /**
     * Associates to the signal unless the device is already associated to it.
     * @return true if an association was made, false if already associated.
     */
    boolean associate() throws RequestInProgressException, TimeoutException,
        AdapterAssociateException, InterruptedException
    {
        LOGGER.writeInfoTrace(MODULE, "Connecter.associate() - Entered for SSID = " + mSSID + " BSSID = %s", mBSSID);
        boolean ret = false;

        // Check to see if we're already associated to this SSID first
        String curSSID = mEngine.getAssociatedSSID();
        String curBSSID = mEngine.getAssociatedBSSID();
        DeviceInfoImp di = DeviceInfoImp.instance();
        
        // This counts as already associated only when the device is on Wi-Fi and both SSID and
        // BSSID match; the null checks come before equals.
        if (di.getIsConnectedViaWiFi() && curSSID != null && curSSID.equals(mSSID) && 
                                    curBSSID != null && curBSSID.equals(mBSSID))
        {
            // Already associated, the association process is already done
            LOGGER.writeInfoTrace(MODULE, "Connecter.associate() - Exiting, already associated to this signal.");            
        }
        else
        {
            // Not associated to this signal, associate...
            LOGGER.writeInfoTrace(MODULE, "Connecter.associate() - Not associated to this signal, associating...");
            try
            {
                mEngine.associateToNetwork(mSSID, mBSSID, mSignal.getAssocType(), mCreds.getUsername(), mCreds.getPassword());
            }
            catch (Throwable e)
            {
                // The engine's association time is recorded even on failure, so failed attempts
                // still count toward the total.
                if (mWiFiEngine != null)
                    forceDuration(OPERATION_ASSOCIATE, mWiFiEngine.assocTime());
                LOGGER.writeInfoTrace(MODULE, "Connecter.associate() - Exiting, association failed!");
                // Rethrowing the caught Throwable compiles because Java's precise rethrow limits
                // it to the declared exceptions.
                throw e;
            }
            
            // The association time is added to any earlier ASSOCIATE duration rather than
            // replacing it.
            if (mWiFiEngine != null)
                forceDuration(OPERATION_ASSOCIATE, mWiFiEngine.assocTime());
            
            // Return TRUE only if no exception occurs
            ret = true;
            LOGGER.writeInfoTrace(MODULE, "Connecter.associate() - Exiting, association successful.");
        }
        
        return ret;
    }
    
    void disassociate()
    {
        try
        {
            // Failures are swallowed, so callers cannot tell whether disassociation happened.
            mEngine.disAssociateFromNetwork(mSSID);            
        }
        catch (Exception e)
        {
            // Ignore all exceptions, under normal operation this will return an
            //    exception since the radio will have already disassociated itself due
            //    to the connection not being valid
        }
    }

    /*
     * This method allows UER timing to be directly modified following operations
     * that are not accounted for by DM timevalue tracking.
     * @param operation The connection operation of the UER.
     * @param duration The new duration of the operation.
     */
    protected void forceDuration(int operation, long duration)
    {
        // A forced duration accumulates onto any value already recorded for the operation; for
        // example, 300 then 200 stores 500.
        if (mDurations.containsKey(operation))
        {
            long previousDuration = (Long) mDurations.get(operation);
            LOGGER.writeInfoTrace(MODULE, "Connecter.forceDuration() - Operation = %s Previous duration = %d milliseconds.",
                (String)mUEROpTypes.get(operation), previousDuration);
            duration += previousDuration;
        }
        LOGGER.writeInfoTrace(MODULE, "Connecter.forceDuration() - Operation = %s Duration = %d milliseconds.",
                (String)mUEROpTypes.get(operation), duration);
        mDurations.put(operation, duration);
    }

    String getBSSID()
    {
        return mSignal.getBSSID();
    }
    
    /**
     * Returns the durations captured for a specified operation type.
     * @param operation The connection operation of the UER.
     */
    protected long getDuration(int operation)
	{
	    Object duration = mDurations.get(operation);

        if (duration == null)
        {
            // -1 means nothing was recorded for the operation.
            return -1;
        }
        else
        {
            return (Long) duration;
        }
	}

    /**
     * Returns whether a login duration has been recorded.
     */
    public boolean getLoginAttempted()
    {
        // A recorded duration of 0 still counts as an attempt; -1 or no entry does not.
        return getDuration(OPERATION_LOGIN) >= 0;
    }

    /**
     * Returns the recorded quality of the network this connecter object
     *    represents.  
     * 
     * @return Network quality of the signal.
     */
    int getNetworkQuality()
    {
        return mSignal.getNetworkQuality();
    }
    
    String getSSID()
    {
        return mSignal.getSSID();
    }
    
    /**
     * Returns the total time it took to connect to this network.
     * @return Total duration of time the Connecter spent to acheive a connection.
     */
    public long getTotalDuration()
    {
        long total = 0;

        // Sum all used duration values
        for (int i = OPERATION_FIRST; i <= OPERATION_LAST; i++)
        {
            long duration = getDuration(i);
            // Negative entries are the -1 no-data markers and are left out of the sum.
            if (duration >= 0)
            {
                total += duration;
            }
        }

        // Log the total duration between the connection events
        LOGGER.writeInfoTrace(MODULE, "Connecter.getTotalDuration() - Total duration = %d milliseconds.", total);
        return total;
    }
    
    /**
     * Log into the network using  the credentials specified when this
     *    object was instantiated.
     * @return URL to redirect the UDS to, null if no redirection necessary. 
     * @throws NetworkDynamicallyExcludedException
     * @throws OperationFailedException
     * @throws CaptchaRequiredException 
     * @throws InvalidConfigurationException 
     * @throws NetworkNotFoundException 
     * @throws RequestInProgressException 
     * @throws NetworkNotConnectedException 
     * @throws ScriptFatalException 
     * @throws TimeoutException 
     * @throws UserInputRequiredException 
     * @throws InterruptedException 
     * @throws RadiusRejectException 
     */
    String login() throws NetworkDynamicallyExcludedException, OperationFailedException, CaptchaRequiredException,
    InvalidConfigurationException, NetworkNotConnectedException, NetworkNotFoundException, RadiusRejectException,
    RequestInProgressException, ScriptFatalException, TimeoutException, UserInputRequiredException,
    InterruptedException { return null; }
    
    /**
     * When the actual login fails, we can take particular info from the reply
     */
    BMSResponseLoadTag loginFailureBMS() throws LoginFailureBMSRequestFailedException { return null; }
    
    /**
     * Takes the status code of a connect attempt and maps it to a NetworkCheckResult.
     * 
     * @param httpStatus Status code of the connect attempt.
     * @return The NetworkCheckResult corresponding to the status code. 
     */
    protected NetworkCheckResult mapConnectStatusCode(int httpStatus)
    {
        NetworkCheckResult mappingResult;
        boolean isWiFiConnected = DeviceInfoImp.instance().getIsConnectedViaWiFi();

        // Codes not listed here fall to default and map to CLOSED.
        switch(httpStatus)
        {
        case -166:
            mappingResult = NetworkCheckResult.EXCLUDED_BY_BSSID;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result EXCLUDED_BY_BSSID.");
            break;
        
        case -165:
            mappingResult = NetworkCheckResult.EXCLUDED_BY_SSID;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result EXCLUDED_BY_SSID.");
            break;
            
        case -164:
            mappingResult = NetworkCheckResult.EXCLUDED_BY_IPDNS;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result EXCLUDED_BY_IPDNS.");
            break;
            
        case -163:
            mappingResult = NetworkCheckResult.EXCLUDED_BY_XML;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result EXCLUDED_BY_XML.");
            break;
            
        case -162:
            mappingResult = NetworkCheckResult.CLOSED;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result CLOSED.");
            break;
            
        // 50 and 150 map alike, and OPEN is returned only while the device is connected via Wi-Fi.
        case 50:
        case 150:
        {
            // Only report OPEN if the device is actually connected via WiFi.
            if (isWiFiConnected)
            {
                mappingResult = NetworkCheckResult.OPEN;
            }
            else
            {
                // rare corner case, we could be between 
                //  states... sometimes.
                mappingResult = NetworkCheckResult.CLOSED;
            }
                
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result OPEN.");
            break;
        }
        
        case -161:
            mappingResult = NetworkCheckResult.NOT_RESPONDING;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result NOT_RESPONDING.");
            break;

        // Like the OPEN codes, success is reported only while connected via Wi-Fi, and is
        // otherwise CLOSED.
        case 160:
        {
            // Only report success if the device is connected via WiFi,
            // otherwise mark the network as closed.
            if (isWiFiConnected)
            {
                mappingResult = NetworkCheckResult.CLICK_THROUGH_SUCCESS;
            }
            else
            {
                mappingResult = NetworkCheckResult.CLOSED;
            }
            
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result CLICK_THROUGH_SUCCESS.");
            break;
        }
        case -160:
            mappingResult = NetworkCheckResult.CLICK_THROUGH_FAILED;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result CLICK_THROUGH_FAILED.");
            break;

        case -172:
            mappingResult = NetworkCheckResult.INPUT_MULTIPLEFIELDS_REQUIRED;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result INPUT_MULTIPLEFIELDS_REQUIRED.");
            break;

        case -171:
            mappingResult = NetworkCheckResult.INPUT_SINGLEFIELD_REQUIRED;
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Result INPUT_SINGLEFIELD_REQUIRED.");
            break;
            
        default:                
            LOGGER.writeInfoTrace(MODULE, "Connecter.mapFreeConnectStatusCode() - Unexpected result!");
            mappingResult = NetworkCheckResult.CLOSED;
            // The assert fires only when assertions are enabled; otherwise an unknown code quietly
            // returns CLOSED.
            assert ( false ) : "Unexpected network check result!";
            break;
        }

        return mappingResult;
    }
    
  
    /**
     * Step run after login; does nothing by default.
     */
    void postBMS(){}

    /**
    * Step run before login; returns no response by default.
    */
    BMSResponseLoadTag preBMS() throws PreBMSRequestFailedException { return null; }

    /**
     * Probes the network; succeeds by default.
     * @throws ProbeCacheInternalizeFailedException 
     * @throws ProbeCacheExternalizeFailedException 
     */
    boolean probe() throws ProbeCacheExternalizeFailedException, ProbeCacheInternalizeFailedException { return true; }


    /*
     * This method records a UER or connection event operation start time in nanoseconds.
     * The values are converted down to milliseconds for use in the actual start/stop time
     * duration calculations.
     * @param operation The connection operation of the UER.
     */
    protected void startTiming(int operation)
	{
	    // This converts nanoseconds to milliseconds, so 2500000000 ns becomes 2500. nanoTime has
	    // no fixed origin, so only differences are meaningful.
	    mStartTimes.put(operation, System.nanoTime() / 1000000);
	}
    
    /*
     * This method records a UER or connection event operation stop time in nanoseconds.
     * The values are converted down to milliseconds for use in the actual start/stop time
     * duration calculations.
     * @param operation The connection operation of the UER.
     * @return The duration value between start and stop times in milliseconds.
     */
    protected long stopTiming(int operation)
	{
	    mStopTimes.put(operation, System.nanoTime() / 1000000);
	    // This returns the accumulated duration for the operation, or -1 if no start time was
	    // recorded.
	    return setDuration(operation);
	}
}
