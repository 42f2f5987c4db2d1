/*
 * Builds the Wi-Fi engine through its factory, then the exclusions, network-services and network
 * managers, and registers the network manager to receive engine events. start and stop run the
 * base class and the network manager in mirrored order, and stop ends by unregistering the
 * callback and shutting the engine factory down. The other methods expose the managers and turn
 * settings held by the base class into answers that depend on network quality, service type or
 * screen state. Per-screen-state auto-connect failure counts and times live in the local shared
 * preferences.
 */
package com.telnedex.bal.wifi.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnedex.bal.base.external.BALFeatures;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineInstantiationFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineShutdownFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RatingsInternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.base.internal.BALBase;
import com.telnedex.bal.base.internal.Constants;
import com.telnedex.bal.wifi.external.NetworkEventsAuto;
import com.telnedex.bal.wifi.external.NetworkMgmt;
import com.telnedex.bal.wifi.external.NetworkServicesMgmt;
import com.telnedex.bal.wifi.external.TelnedexAppLayer;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.engine.BWWiFiEngineFactory;
import com.telnedex.lib.engine.EngineTypes;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The Wi-Fi application layer: owns the Wi-Fi engine and the network managers.
 */
public class BAL extends BALBase implements TelnedexAppLayer
{
    private final NetworkMgr mNetworkMgr;
    private final NetworkServicesMgr mNetworkServicesMgr;
    private final NetworkExclusionsManager mExclusionsManager;

    public BAL(TelnedexAppLayerInitData initData)
        throws EngineInstantiationFailedException, RatingsInternalizeFailedException, IOException
    {
        super(initData);
        // Null features leave every feature flag below false.
        BALFeatures features = initData.mBALFeatures;
        try
        {
            mEngine = (BWWiFiEngine)BWWiFiEngineFactory.createInstance(new EngineTypes.InitData(
                    initData.mDataDirectory, initData.mLogDirectory, initData.mClientVersion, initData.mClientName,
                    features != null && features.isEnabled(BALFeatures.FEATURE_TRACE_LOGGING),
                    initData.mClientLanguage, initData.mCustomObj));
        }
        catch (IOException e)
        {
            // I/O failures keep their own type; any other failure while creating the engine
            // becomes EngineInstantiationFailedException.
            throw e;
        }
        catch (Exception e)
        {
            throw new EngineInstantiationFailedException();
        }
        // Managers are created only after the engine exists, and each is given this layer.
        mExclusionsManager = new NetworkExclusionsManager(this);
        mNetworkServicesMgr = new NetworkServicesMgr(this);
        mNetworkMgr = new NetworkMgr(this,
                features != null && features.isEnabled(BALFeatures.FEATURE_AUTOCONNECT_FREE),
                features != null && features.isEnabled(BALFeatures.FEATURE_AUTOCONNECT_TELNEDEX),
                features != null && features.isEnabled(BALFeatures.FEATURE_FREE_NETWORKS));
        try
        {
            // Registration comes last, once mNetworkMgr is fully built; a failure here also ends
            // construction with EngineInstantiationFailedException.
            mEngine.registerEventCallback(mNetworkMgr);
        }
        catch (Exception e)
        {
            throw new EngineInstantiationFailedException();
        }
    }

    @Override
    public void start()
    {
        super.start();
        // The network manager starts after the base layer; stop runs the reverse order.
        mNetworkMgr.start();
    }

    @Override
    public void stop() throws EngineShutdownFailedException, InterruptedException
    {
        mNetworkMgr.stop();
        super.stop();
        // The callback is removed only after the network manager and base layer have stopped, and
        // before the engine factory shuts down.
        mEngine.unRegisterEventCallback(mNetworkMgr);
        try
        {
            BWWiFiEngineFactory.shutdown();
        }
        catch (Exception e)
        {
            throw new EngineShutdownFailedException();
        }
    }

    @Override
    public BWWiFiEngine getEngine()
    {
        return (BWWiFiEngine)mEngine;
    }

    public NetworkMgmt getNetworkMgmt()
    {
        // Same object as getNetworkMgr, typed as the public interface.
        return (mNetworkMgr);
    }

    public NetworkMgr getNetworkMgr()
    {
        return (mNetworkMgr);
    }

    public NetworkServicesMgmt getNetworkServicesMgmt()
    {
        return (mNetworkServicesMgr);
    }

    public NetworkServicesMgr getNetworkServicesMgr()
    {
        return (mNetworkServicesMgr);
    }

    public boolean getBMSEnabled()
    {
        return (mBMSEnabled);
    }

    public NetworkExclusionsManager getExclusionsManager()
    {
        return (mExclusionsManager);
    }

    public NetworkEventsAuto getNetworkMgmtEventHandler()
    {
        // Null when no init data is kept.
        return (mInitData == null) ? null : mInitData.mNetworkMgmtEventHandler;
    }

    public long getUserConnectTimeout()
    {
        return (mUserConnectTimeout);
    }

    /*
     * Sort weight of a network quality (1 certified .. 4 unverified); inflight networks have their own.
     */
    public int getNetworkQualitySortWeight(int quality, String serviceType)
    {
        // The inflight service type wins over quality, so an inflight network gets the inflight
        // weight at any quality.
        if (Constants.INFLIGHT_SERVICE_TYPE.equals(serviceType))
        {
            return (mInflightWeight);
        }
        switch (quality)
        {
            case 1: return (mCertifiedWeight);
            case 2: return (mCertifiedPWeight);
            case 3: return (mTrustedWeight);
            case 4: return (mUnverifiedWeight);
            // Unknown quality values weigh 0.
            default: return (0);
        }
    }

    /*
     * Whether a network of the given quality is tried when the best available is of quality best:
     * all of the best quality are; others when failover is on for best and its failover list names them.
     */
    public boolean getFailoverEnabled(int best, int quality)
    {
        // Example: best 1 and quality 3 uses the known-network failover flag and is true only if
        // the failover list stored under QUALITY_KEYS[1] holds QUALITY_KEYS[3].
        if (quality == best)
        {
            return (true);
        }
        boolean failover;
        switch (best)
        {
            case 1: failover = mTelnedexKnownFailover; break;
            case 2: failover = mTelnedexUnknownFailover; break;
            case 3: failover = mFreeKnownFailover; break;
            case 4: failover = mFreeUnknownFailover; break;
            default: return (false);
        }
        Hashtable list = (Hashtable)mFailoverLists.get(QUALITY_KEYS[best]);
        // The range check comes before indexing and && stops early, so QUALITY_KEYS is never
        // indexed with an out-of-range quality.
        return failover && quality > 0 && quality < QUALITY_KEYS.length
                && list != null && list.containsKey(QUALITY_KEYS[quality]);
    }

    public int getAutoConnectLimit(boolean screenOn)
    {
        // Each screen state has its own limits, waits and failure records.
        return screenOn ? mAutoConnectLimitScreenOn : mAutoConnectLimitScreenOff;
    }

    public int getAutoConnectFailureLimit(Boolean screenOn)
    {
        return screenOn ? mAutoConnectFailureLimitScreenOn : mAutoConnectFailureLimitScreenOff;
    }

    /* In minutes. */
    public int getAutoConnectFailureWait(Boolean screenOn)
    {
        return screenOn ? mAutoConnectFailureWaitScreenOn : mAutoConnectFailureWaitScreenOff;
    }

    private SharedPreferences getLocalPrefs()
    {
        // Same preferences file that AutoConnectCheck writes to; the custom object has to be a
        // Context for this cast.
        return ((Context)getCustomObject()).getSharedPreferences(Constants.CAL_LOCAL_PREFS, Context.MODE_PRIVATE);
    }

    public int getAutoConnectFailureCount(Boolean screenOn)
    {
        // Returns 0 when no failure has been recorded for that screen state.
        return getLocalPrefs().getInt(screenOn ? Constants.PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_ON
                : Constants.PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_OFF, 0);
    }

    /* A failure adds one to the count, a success clears it. */
    public void setAutoConnectFailureCount(Boolean screenOn, boolean failed)
    {
        String key = screenOn ? Constants.PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_ON
                : Constants.PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_OFF;
        // Example: a stored count of 2 becomes 3 on failure and 0 on success; commit writes before
        // returning.
        getLocalPrefs().edit().putInt(key, failed ? getAutoConnectFailureCount(screenOn) + 1 : 0).commit();
    }

    public long getAutoConnectFailureTime(Boolean screenOn)
    {
        // 0 when no failure time has been stored.
        return getLocalPrefs().getLong(screenOn ? Constants.PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_ON
                : Constants.PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_OFF, 0L);
    }

    public void setAutoConnectFailureTime(Boolean screenOn, long time)
    {
        getLocalPrefs().edit().putLong(screenOn ? Constants.PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_ON
                : Constants.PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_OFF, time).commit();
    }

    /**
     * This and the getters below return settings held by the base class unchanged.
     */
    public boolean getStreakRatingEnabled()
    {
        return (mStreakRatingEnabled);
    }

    public boolean getTelnedexAutoProbeEnabled()
    {
        return (mTelnedexAutoProbeEnabled);
    }

    public boolean getPreferAssociatedEnabled()
    {
        return (mPreferAssociatedEnabled);
    }

    public boolean getTelnedexDisassociateEnabled()
    {
        return (mTelnedexDisassociateEnabled);
    }

    public boolean getFreeDisassociateEnabled()
    {
        return (mFreeDisassociateEnabled);
    }

    public boolean getTelnedexAutoConnectSupported()
    {
        return (mTelnedexAutoConnectSupported);
    }

    public boolean getFreeAutoConnectSupported()
    {
        return (mFreeAutoConnectSupported);
    }

    public boolean getFreeNetworksSupported()
    {
        return (mFreeNetworksSupported);
    }
}
