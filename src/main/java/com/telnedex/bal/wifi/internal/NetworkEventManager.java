package com.telnedex.bal.wifi.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.TelnedexAppLayerException;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.pal.util.BWLockImp;
import com.telnedex.pal.util.BWWakeLockImp;
import com.telnedex.pal.util.Misc;

/**
 * @brief Class that responds asynchronously to UI and network state change events.
 * 
 * It spawns a new thread that automatically attempts to connect to a Wi-Fi network
 * (if automatic connection is enabled), and it generates onInternetStateChange() events.
 */
public final class NetworkEventManager implements NetworkStateEvents
{
    private static final String MODULE = "NEM";

    final static TraceLogger LOGGER = TraceLogger.instance();

    /**
     * These event names are reported when a worker starts: the Telnedex event if Telnedex was most
     * preferred in the captured state, otherwise the Free event.
     */
    public static final String UI_EVENT_AUTO_CONNECT_TELNEDEX_START  = "AUTO_CONNECT_TELNEDEX_START";
    public static final String UI_EVENT_AUTO_CONNECT_FREE_START    = "AUTO_CONNECT_FREE_START";

    private boolean mDisconnectedViaUI = false;
    private boolean mAutoConnectCanceled = false;
    private boolean mAutoConnectWaitInput = false;
    /**
     * The screen starts as on until the first screen-state event arrives.
     */
    private boolean mScreenOn = true;

    // Reference to BAL
    final BAL mBAL;

    private Context mContext;
    private SharedPreferences mLocalPrefs;

    // For auto-connecting
    BWLockImp mAutoConnectLock = new BWLockImp();
    BWWakeLockImp mAutoConnectWakeLock = new BWWakeLockImp();
    Thread mAutoConnectThread = null;
    Thread mScreenOnUpdateThread = null;

    // Checks the auto-connect state in the multiple SDKs scenario
    private AutoConnectCheck mAutoConnectCheck = null;

    // Constructor expects a valid BAL object reference
    public NetworkEventManager(BAL bal)
    {
        mBAL = bal;

        // pick up the context object for sharedPrefs
        mContext = (Context) mBAL.getCustomObject();
        // The multi-SDK auto-connect flag is read from this preferences file.
        mLocalPrefs = mContext.getSharedPreferences("cal_local_prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Checks if auto connect is currently inhibited.
     */
    private boolean getIsAutoConnectInhibited(Boolean screenOn)
    {
        boolean isInhibited = false;

        int failureCount = mBAL.getAutoConnectFailureCount(screenOn);
        int failureLimit = mBAL.getAutoConnectFailureLimit(screenOn);
        long failureTime = mBAL.getAutoConnectFailureTime(screenOn);
        // The wait is stored in minutes. Multiplying by a long literal keeps the product in long
        // milliseconds: 5 minutes becomes 300,000 ms.
        long failureWait = mBAL.getAutoConnectFailureWait(screenOn) * 60000L;
        // elapsedRealtime() counts from boot and keeps running during sleep, so changing the wall
        // clock does not shorten or extend the window.
        long time = SystemClock.elapsedRealtime();

        // Auto connect is blocked only when the count has reached the limit and the wait window
        // since the last failure has not yet passed. Example: limit 3, count 3, last failure at
        // 1,000,000 ms, wait 5 minutes (300,000 ms). The block lasts up to 1,300,000 ms and is
        // lifted from 1,300,001 ms.
        if ((failureCount >= failureLimit) && (time <= (failureTime + failureWait)) )
        {
            isInhibited = true;
        }

        LOGGER.writeInfoTrace(MODULE, "getIsAutoConnectInhibited() - SCREENON = %b FC = %d FL = %d FT = %d, W = %d T = %d INHIBIT = %b.",
                screenOn, failureCount, failureLimit, failureTime, failureWait, time, isInhibited);

        return isInhibited;
    }

    /**
     * Updates the count and time of the last auto-connect failure.  If the previous
     * failure count is at or over the limit and the wait time has elapsed, the failure
     * count and time are reset first.
     */
    final void updateFailureStats(Boolean screenOn, Boolean failed)
    {
        int failureCount = mBAL.getAutoConnectFailureCount(screenOn);
        int failureLimit = mBAL.getAutoConnectFailureLimit(screenOn);
        long failureTime = mBAL.getAutoConnectFailureTime(screenOn);
        long failureWait = mBAL.getAutoConnectFailureWait(screenOn) * 60000L;
        long time        = SystemClock.elapsedRealtime();

        // If we have exceeded the limit and some time has elapsed, set the count to 0
        if ((failureCount >= failureLimit) && (time > (failureTime + failureWait)) )
        {
            mBAL.setAutoConnectFailureTime(screenOn, 0L);
            mBAL.setAutoConnectFailureCount(screenOn, false);
        }

        long newFailureTime = 0;

        if (failed)
        {
            newFailureTime = SystemClock.elapsedRealtime();
        }

        // A success records time 0. A failure records the current elapsed time, which starts a new
        // wait window once the limit is reached.
        mBAL.setAutoConnectFailureTime(screenOn, newFailureTime);
        // The count setter takes the outcome flag rather than a number, and so does the reset
        // above, which passes false.
        mBAL.setAutoConnectFailureCount(screenOn, failed);
    }

    /**
     * If the auto-connect thread is running, this method will cause it to be interrupted.
     * Generally, this is expected to be called by the UI thread because the user has requested
     * to cancel the auto-connect operation.
     */
    public final void cancelAutoConnect()
    {
        if (mAutoConnectThread != null)
        {
            Misc.interruptThread(mAutoConnectThread);
            // The flag is set only when a thread exists, so a cancel with no attempt running has
            // no effect on later events.
            mAutoConnectCanceled = true;
        }
    }

    /**
     * If the auto-connect thread exists, then an auto connect operation is running.
     * 
     * @return true If an auto connect operation is currently running.
     */
    public final boolean getIsAutoConnecting()
    {
        // This stays true until the worker clears the reference in its finally block, which
        // happens before onConnectComplete() fires.
        return (mAutoConnectThread != null);
    }

    /**
     * Occurs when there is an asynchronous change to the state of the network or
     * network manager.  This can occur due to a UI event or occur asynchronously due to a
     * change in network state.
     */
    @Override
    public final synchronized void onNetworkStateChange(NetworkState prevState, NetworkState curState)
    {
        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Entered.");

        boolean autoConnect = false;
        boolean fireAvailable = false;
        boolean tempInternetLoss = false;
        boolean wiFiallowed = false;
        boolean wifiActionChanged = false;

        boolean aC_free_off = false;
        boolean aC_free_on = false;
        boolean aC_telnedex_on = false;
        boolean preferredChanged = false;
        boolean associationChanged = false;
        boolean credentialsChanged = false;
        boolean signalChanged  = false;

        // This is a final copy so the anonymous Runnable can read it. The worker picks the Telnedex
        // or Free UI event from this state.
        final NetworkState _curState = curState;

        // This is a snapshot of the screen state for the whole decision. onScreenStateChanged() is
        // not synchronized and may change mScreenOn while this method runs. The value is final so
        // the worker Runnable can capture it. The failure stats of that attempt are then recorded
        // under the same screen state.
        final boolean screenOn = mScreenOn;

        // -----------------------------------------------------------------------------
        // Determine if Wi-Fi radio was turned on
        // -----------------------------------------------------------------------------

        boolean radioTurnedOn = (prevState != null && !prevState.wiFiRadioOn() && curState.wiFiRadioOn());

        // -----------------------------------------------------------------------------
        // Detect if auto connect was enabled or disabled since the last call to this method
        // -----------------------------------------------------------------------------

        aC_free_off     = (prevState != null && prevState.autoConnectFreeEnabled() && !curState.autoConnectFreeEnabled());
        aC_free_on      = (prevState != null && !prevState.autoConnectFreeEnabled() && curState.autoConnectFreeEnabled());
        aC_telnedex_on    = (prevState != null && !prevState.autoConnectTelnedexEnabled() && curState.autoConnectTelnedexEnabled());

        // -----------------------------------------------------------------------------
        // Detect if the wiFiActionAllowed state has changed since the last call to this method
        // -----------------------------------------------------------------------------

        wifiActionChanged = prevState != null && (!prevState.wiFiActionAllowed() && curState.wiFiActionAllowed());

        // Detect if the user provided credentials since last time
        credentialsChanged = prevState != null && (!prevState.isCredentialed() && curState.isCredentialed());

        // -----------------------------------------------------------------------------
        // Detect if we are associated to a different network
        // -----------------------------------------------------------------------------

        if (prevState != null)
        {
            String prev_ssid = prevState.associatedSSID();
            String prev_bssid = prevState.associatedBSSID();
            String cur_ssid = curState.associatedSSID();
            String cur_bssid = curState.associatedBSSID();

            // All four values must be non-null. Going from unassociated to associated, or the
            // reverse, does not count as an association change; only a switch between two known
            // networks does.
            associationChanged  =  (prev_ssid != null && prev_bssid != null && cur_ssid != null && cur_bssid != null) &&
                        (!cur_ssid.equals(prev_ssid) || !cur_bssid.equals(prev_bssid));
        }

        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Association changed = %b",
                associationChanged);

        // Grab current Wi-Fi state
        WiFiState wiFiState = curState.wiFiState();

        // -----------------------------------------------------------------------------
        // Detect if auto-connect flags need to change.
        // -----------------------------------------------------------------------------

        if (prevState != null)
        {
            if ( (curState.telnedexIsMostPreferred() != prevState.telnedexIsMostPreferred()) ||
                 (curState.freeIsMostPreferred() != prevState.freeIsMostPreferred()) )
            {
                preferredChanged = true;
            }
        }

        // Any change of most preferred status or user initiated auto connect on resets
        // the flag indicating that the user manually disconnected
        if (aC_free_on||aC_telnedex_on || preferredChanged)
        {
            // The manual-disconnect flag is cleared only by these local changes or by a radio
            // power-off. A plain network change leaves it set.
            setDisconnectedViaUI(false);
            setAutoConnectWaitInput(false);
        }

        // -----------------------------------------------------------------------------
        // Detect if auto-connect flags need to change.
        // -----------------------------------------------------------------------------

        // Local changes to auto-connect require that we reset the state of the user canceled and
        // got user opt out flags.
        if (aC_free_on||aC_telnedex_on || preferredChanged || ( prevState != null &&
                (curState.wiFiIsAssociated() != prevState.wiFiIsAssociated()) ))
        {
            // Unlike the block above, gaining or losing an association also clears the cancel and
            // wait-input flags.
            setAutoConnectCanceled(false);
            setAutoConnectWaitInput(false);
        }

        // -----------------------------------------------------------------------------
        // Detect if signal quality has changed demonstrably since last event.
        // -----------------------------------------------------------------------------

        int newSignal = (prevState == null ? 0 : prevState.getNewSignalQuality(curState));

        // Zero means no signal change. When the screen is off, any change counts. When the screen
        // is on, a change to 4 is ignored, matching the Free auto-connect rule below.
        if (!screenOn && newSignal != 0)
        {
            signalChanged = true;
        }
        // when the screen is on, a new signal quality of 4 is not counted as a change
        else if ( screenOn && 
             (newSignal != 0 && newSignal != 4) )
        {
            signalChanged = true;
        }

        if (signalChanged)
        {
            setAutoConnectWaitInput(false);
        }

        // -----------------------------------------------------------------------------
        // Handle automatic connection to Telnedex
        //
        // If the network state contains a Telnedex network that is most preferred and the
        // config settings allow (auto-connect has not been disabled), and it hasn't failed
        // to auto-connect too many times recently, then automatically try to connect.
        //
        // The method will start a new thread which handles the actual connection
        // attempt.
        // -----------------------------------------------------------------------------

        if (curState.telnedexIsMostPreferred())
        {
            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Telnedex is most preferred.");

            // If the internet is down, so we may try to auto-connect
            if (wiFiState == WiFiState.CLOSED)
            {
                LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - There is no internet connection.");

                // No auto connect if not credentialed.
                if (curState.isCredentialed() && curState.autoConnectTelnedexEnabled())
                {
                    LOGGER.writeInfoTrace(MODULE,
                            "onNetworkStateChange() - Credentialed and A-C Telnedex is enabled.");

                    // No auto connect for an excessive number of recent failures.
                    // Allow auto connect when A-C was just enabled, the radio was just
                    // turned on, or the user did not disconnect via the UI.

                    if (!getIsAutoConnectInhibited(screenOn) &&
                        (aC_telnedex_on || radioTurnedOn || !mDisconnectedViaUI) )
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - A-C Telnedex->on or radio->on or lost connection.");

                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - A-C if Wi-Fi action->allowed OR A-C Telnedex->on OR");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - prev state not Telnedex preferred OR prev state Telnedex open OR");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - association changed OR credentials provided.");

                        // The first event (no previous state) can auto connect. So can a return
                        // from an open Internet state to closed, unless a temporary loss is
                        // detected later, which replaces the attempt with an offline event.
                        autoConnect = (wifiActionChanged || aC_telnedex_on || (prevState == null ||
                            !prevState.telnedexIsMostPreferred() ||
                             prevState.wiFiState() == WiFiState.TELNEDEX_OPEN ||
                             prevState.wiFiState() == WiFiState.OPEN ||
                             associationChanged) || signalChanged || credentialsChanged);
                    }
                }
            }

            /*
             * When not auto connecting, decide whether a network available event
             * should be fired.
             */

            if (!autoConnect)
            {
                if (prevState != null && !radioTurnedOn)
                {
                    // If we have become idle i.e. disconnected via UI
                    // or signal then fire the event.
                    if (curState.wiFiIsIdle())
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Was previous state and radio not just turned on.");
                        // Fire if we were not already idle.
                        fireAvailable = !((prevState.telnedexIsMostPreferred() &&
                                (prevState.wiFiState() != WiFiState.TELNEDEX_OPEN || wiFiState != WiFiState.CLOSED || mDisconnectedViaUI)) ||
                                (wiFiState != WiFiState.CLOSED && (wiFiState != WiFiState.OPEN || curState.telnedexIsAssociated())));
                    }
                }
                else
                {
                    // nothing or radio just changed to on, we'll make sure to fire
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - No previous state or radio turned on, must fire available.");
                    fireAvailable = true;
                }
            }
        }

        // -----------------------------------------------------------------------------
        // Handle automatic connection to Free
        //
        // If the network state contains a free network that is most preferred and the
        // config settings allow (auto-connect has not been disabled), and it hasn't failed
        // to auto-connect too many times recently, then automatically try to connect.
        //
        // The method will start a new thread which handles the actual connection
        // attempt.
        // -----------------------------------------------------------------------------

        else if (curState.freeNetworksEnabled() && curState.freeIsMostPreferred())
        {
            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Free is most preferred and enabled.");

            if (wiFiState == WiFiState.CLOSED)
            {
                LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - There is no internet connection.");

                // Must have credentials to autoconnect
                if (curState.isCredentialed() && curState.autoConnectFreeEnabled())
                {
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Credentialed and free A-C is enabled.");

                    // No auto connect for an excessive number of recent failures.
                    // Allow auto connect when A-C was just enabled, the radio was just
                    // turned on, or the user did not disconnect via the UI.

                    if (!getIsAutoConnectInhibited(screenOn) &&
                        ((aC_free_on || radioTurnedOn || !mDisconnectedViaUI)))
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - A-C free->on or radio->on or lost connection.");

                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - A-C if (Wi-Fi action->allowed OR A-C free->on OR");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - prev state not free preferred OR prev state free open OR");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - prev state Telnedex open OR association changed OR");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - new signal OR credentials provided) AND");
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - screen off OR NOT unverified preferred.");

                        // Free adds one condition that Telnedex does not have. With the screen on,
                        // it will not auto connect while the most preferred network's quality is
                        // 4, the same value the signal check above ignores.
                        autoConnect = (wifiActionChanged || aC_free_on || ((prevState == null ||
                            !prevState.freeIsMostPreferred() ||
                             prevState.wiFiState() == WiFiState.OPEN || 
                             prevState.wiFiState() == WiFiState.TELNEDEX_OPEN || 
                             associationChanged) || signalChanged || credentialsChanged)) &&
                            (!screenOn || 
                              // with the screen on, don't auto connect while the preferred network is unverified
                            curState.getMostPreferredNetworkQuality() != 4);
                    }
                }
                else if (curState.wiFiIsIdle() &&
                        ((radioTurnedOn || !mDisconnectedViaUI)))
                {
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Will fire free available only if it wasn't available last time.");
                    // See that we don't fire if we have done so at the last state.
                    fireAvailable = !(prevState != null && prevState.freeIsMostPreferred());
                }
                else if (curState.wiFiIsIdle() && aC_free_off)
                {
                    // A-C free was just turned off, so fire the available event.

                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Will fire free available because A-C was just turned off.");
                    fireAvailable = true;
                }
            }
        }

        // -----------------------------------------------------------------------------
        // Check whether the Wi-Fi policy allows Wi-Fi operations
        // -----------------------------------------------------------------------------

        try
        {
            // When the radio is off, the engine is not queried. A WiFiException counts as "not
            // allowed", so the code falls back to events rather than connecting.
            wiFiallowed = curState.wiFiRadioOn() && WiFiManager.Instance().wiFiEngine().canDoWiFiOperations();
        }
        catch(WiFiException ex)
        {
            wiFiallowed = false;
        }

        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - WiFi policy says WiFiAllowed = %b", wiFiallowed);
        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Final autoConnect = %b", autoConnect);

        // Multiple SDKs handling
        if(mBAL.getMultipleSDKsState())
        {
            //To update the state if the first SDK is acting as autoconnect
            //or not
            if(mAutoConnectCheck != null)
            {
                mAutoConnectCheck.checkAutoConnectState();
            }
            // This is read after checkAutoConnectState() so it reflects that update. If no value
            // is stored, the default is false, which turns auto connect off in multi-SDK mode.
            boolean multiSDKAutoConnectState = mLocalPrefs.getBoolean("key_multiplesdks_autoconnect", false);
            if(!multiSDKAutoConnectState)
            {
                autoConnect = multiSDKAutoConnectState;
                LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Autoconnect (in Multiple SDKs or with Telnedex app scenario) disabled ");
            }
            else
            {
                // Don't auto connect while media is playing.
                AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                // This applies only in multi-SDK mode. Outside that mode, media playback does not
                // block auto connect.
                boolean isAlive = am.isMusicActive();
                if(isAlive)
                {
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Media is playing in the device, so not starting autoconnect");
                    autoConnect = false;
                }
                else
                {
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Autoconnect (in Multiple SDKs or with Telnedex app scenario) value not changed...");
                }
            }
            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Multiple SDK scenario, final autoConnect = %b", autoConnect);
        }
        // Detect a temporary Internet loss
        if (prevState != null && ((prevState.wiFiState() == WiFiState.TELNEDEX_OPEN || prevState.wiFiState() == WiFiState.OPEN)) &&
            wiFiState == WiFiState.CLOSED && !associationChanged)
        {
            tempInternetLoss = true;
        }

        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Detected tempInternetLoss = %b", tempInternetLoss);

        // Are we going to auto connect
        if (autoConnect)
        {
            // On a temporary loss, report the offline state instead of
            // attempting to auto connect.

            if (tempInternetLoss)
            {
                LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Temp internet loss, firing onInternetStateChange(INTERNET_STATE_OFFLINE).");

                // A temporary loss overrides auto connect. The handler gets an offline event
                // instead, and no worker thread or wake lock is started.
                if (mBAL.getNetworkMgmtEventHandler() != null)
                    mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                          2, // offline, connect not attempted
                          curState.getMostPreferredNetworkQuality()); 
            }
            else
            {
                // If the Wi-Fi auto-connect policy still allows us to auto connect
                if (wiFiallowed)
                {
                    // Both flags stay set until a later state change clears them: a toggle of an
                    // auto-connect setting, a change of most preferred network, an association
                    // change, or, for wait-input only, a signal change.
                    if (mAutoConnectCanceled)
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Skipping auto-connect because user canceled previously.");
                    }
                    else if (mAutoConnectWaitInput)
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Skipping auto-connect because we're waiting for user input.");
                    }
                    else if (mAutoConnectThread != null)
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Skipping auto-connect because one is already running.");
                    }
                    else
                    {
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Spawning thread for auto-connect.");

                        // The wake lock is taken on the event thread before the worker starts, and
                        // every path through the worker releases it exactly once: in the finally
                        // block after a connect, or in the else branch when the lock is busy. Any
                        // new exit path from run() must also release it.
                        mAutoConnectWakeLock.acquire();

                        Runnable connectRunnable = new Runnable()
                        {
                            public void run()
                            {
                                // Status codes: 0 on success, the exception's own code for a
                                // TelnedexAppLayerException, -30 when the thread is interrupted (as
                                // cancelAutoConnect() does), and -31 for any other exception.
                                int statusCode = -31;
                                ConnectInfo connectInfo = null;

                                // tryLock does not wait, so when another attempt already holds the
                                // lock this thread gives up at once instead of queuing a second
                                // connect behind the first. The lock is released in the finally
                                // block only after the failure stats are updated, so the next
                                // attempt sees the updated count.
                                if (mAutoConnectLock.tryLock())
                                {
                                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Auto connecting.");

                                    if (mBAL.getNetworkMgmtEventHandler() != null)
                                    {
                                        mBAL.getNetworkMgmtEventHandler().onAutoConnectStart();
                                    }

                                    try
                                    {
                                        mBAL.getBaseServicesMgr().reportUIEvent(_curState.telnedexIsMostPreferred() ? UI_EVENT_AUTO_CONNECT_TELNEDEX_START : UI_EVENT_AUTO_CONNECT_FREE_START);

                                        // Attempt to connect
                                        connectInfo = mBAL.getNetworkMgr().doConnect(null,
                                                                                     mBAL.getNetworkMgmtEventHandler(),
                                                                                     mBAL.getAutoConnectLimit(screenOn));
                                        statusCode = 0;
                                    }
                                    catch (TelnedexAppLayerException alEx)
                                    {
                                        statusCode = alEx.getErrCode();
                                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Auto connect exception caught.");
                                    }
                                    catch (InterruptedException eIntr)
                                    {
                                        statusCode = -30;
                                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Auto connect interrupted exception caught.");
                                    }
                                    catch (Exception e)
                                    {
                                        // Other failures keep the generic error code
                                    }
                                    finally
                                    {
                                        // The reference is cleared before onConnectComplete()
                                        // fires, so getIsAutoConnecting() already returns false
                                        // inside the handler, and a screen-on check is no longer
                                        // blocked by this attempt.
                                        mAutoConnectThread = null;

                                        if (mBAL.getNetworkMgmtEventHandler() != null)
                                        {
                                            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Auto connect firing onConnectComplete().");

                                            mBAL.getNetworkMgmtEventHandler().onConnectComplete(
                                                statusCode, connectInfo);
                                        }

                                        // Any non-zero status counts as a failure, including -30
                                        // from a user cancel. The screen state is the snapshot
                                        // taken when the event was handled, not the current one.
                                        updateFailureStats(screenOn, statusCode != 0);

                                        mAutoConnectLock.unlock();
                                        mAutoConnectWakeLock.release();
                                    }

                                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Auto connect done, statusCode = %d",
                                            statusCode);
                                }
                                else
                                {
                                    mAutoConnectThread = null;
                                    mAutoConnectWakeLock.release();
                                }
                            }
                        };

                        // The field is assigned before start(), so the worker's own write of null
                        // in its finally block always comes after this assignment and cannot be
                        // overwritten by it.
                        mAutoConnectThread = new Thread(connectRunnable, "TelnedexAutoConnect");
                        mAutoConnectThread.start();
                    } // else we started the thread.
                }
            }
        }
        else
        {
            // -----------------------------------------------------------------------------
            // The handler can only handle events if there is one installed to receive them
            // -----------------------------------------------------------------------------

            if (mBAL.getNetworkMgmtEventHandler() != null)
            {
                // -----------------------------------------------------------------------------
                // Don't fire the available event if we've detected a temporary Internet loss.
                // -----------------------------------------------------------------------------

                if (!fireAvailable || tempInternetLoss)
                {
                    // Otherwise check for any internet loss or network loss.
                    if (wiFiState == WiFiState.CLOSED && (prevState == null || prevState.wiFiState() == WiFiState.OPEN || prevState.wiFiState() == WiFiState.TELNEDEX_OPEN))
                    {
                        // Offline is reported only on the transition out of an open state, or on
                        // the first event if it is already closed.
                        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onInternetStateChange(INTERNET_STATE_OFFLINE).");
                        mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                            2, // offline
                            curState.getMostPreferredNetworkQuality());
                    }
                    else if (prevState != null && (prevState.wiFiState() != WiFiState.CLOSED || wiFiState == WiFiState.CLOSED))
                    {
                        // Report when there are currently no networks available.

                        if (!(curState.telnedexIsAvailable() || curState.freeIsAvailable()))
                        {
                            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onInternetStateChange(INTERNET_STATE_NO_NETWORKS).");
                            mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                                3, // no networks
                                curState.getMostPreferredNetworkQuality());
                        }
                    }
                    else
                    {
                        // This is reached on the first event when the state is not closed, or when
                        // the state moves from closed to something else.
                        if (wiFiState == WiFiState.OPEN)
                        {
                            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onInternetStateChange(INTERNET_STATE_ONLINE_FREE).");
                            mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                                0, // connected, free
                                curState.getMostPreferredNetworkQuality());
                        }
                        else if (wiFiState == WiFiState.TELNEDEX_OPEN)
                        {
                            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onInternetStateChange(INTERNET_STATE_ONLINE_TELNEDEX).");
                            mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                                1, // connected, Telnedex
                                curState.getMostPreferredNetworkQuality());
                        }
                        else
                        {
                            LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onInternetStateChange(INTERNET_STATE_NO_NETWORKS).");
                            mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                                3, // no networks
                                curState.getMostPreferredNetworkQuality());
                        }
                    }
                }
                else if (wiFiallowed) // fireAvailable && !tempInternetLoss
                {
                    // The available event also requires the Wi-Fi policy to allow operations. If
                    // it does not, nothing is fired.
                    LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Firing onNetworkAvailable().");
                    mBAL.getNetworkMgmtEventHandler().onNetworkAvailable(
                            curState.getMostPreferredNetworkQuality(),
                            curState.getMostPreferredNetworkSSID());
                }
            }
        }

        LOGGER.writeInfoTrace(MODULE, "onNetworkStateChange() - Exiting.");
    }

    @Override
    public final void onScreenStateChanged(final boolean isOn)
    {
        mScreenOn = isOn;

        // The one-shot scan and state check are skipped while an auto-connect thread or a previous
        // check thread exists, or while the radio is off.
        if (isOn)
        {
            // Only spawn a new thread if no auto connect or screen-on check is running
            // and the radio is on.
            if (mAutoConnectThread == null && 
                mScreenOnUpdateThread == null &&
                mBAL.getNetworkMgmt().getRadioPowerState())
            {
                Runnable checkStateRunnable = new Runnable()
                {
                    public void run()
                    {
                        LOGGER.writeInfoTrace(MODULE, "onScreenStateOn() - No auto-connect, starting state update.");

                        if (mBAL.getNetworkMgmtEventHandler() != null)
                            mBAL.getNetworkMgmtEventHandler().onScreenOnUpdateStart();

                        try
                        {
                            WiFiManager.Instance().wiFiEngine().scan();
                            mBAL.getNetworkMgmt().checkNetworkState();
                        }
                        catch (Exception ex)
                        {
                            LOGGER.writeInfoTrace(MODULE, "onScreenStateOn() - Exception during update = %s",
                                                  ex.getMessage());
                        }

                        if (mBAL.getNetworkMgmtEventHandler() != null)
                            mBAL.getNetworkMgmtEventHandler().onScreenOnUpdateComplete();

                        // The reference is cleared only after the completion callback. Exceptions
                        // from the scan or the check are caught, so this line is still reached and
                        // a later screen-on can start a new check.
                        mScreenOnUpdateThread = null;

                        LOGGER.writeInfoTrace(MODULE, "onScreenStateOn() - State update complete.");
                    }
                };

                mScreenOnUpdateThread = new Thread(checkStateRunnable, "ScreenOnCheck");
                mScreenOnUpdateThread.start();
            }
        }
        else
        {
            mBAL.getNetworkMgr().signalNetworkCheck();
        }
    }

    /**
     * Fires the power on or power off internet state event for the Wi-Fi radio.
     */
    @Override
    public final synchronized void onWiFiPowerStateChange(boolean powerOn)
    {
        LOGGER.writeInfoTrace(MODULE, "onWiFiPowerStateChange() - Entering, powerOn = %b", powerOn);

        if (powerOn)
        {
            if (mBAL.getNetworkMgmtEventHandler() != null)
            {
                mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                        5, // power on
                        mBAL.getNetworkMgr().getAvailableNetwork());
            }
        }
        else
        {
            // A radio power cycle clears the manual-disconnect flag, so a UI disconnect does not
            // suppress auto connect once Wi-Fi comes back.
            mDisconnectedViaUI = false;

            if (mBAL.getNetworkMgmtEventHandler() != null)
            {
                mBAL.getNetworkMgmtEventHandler().onInternetStateChange(
                        4, // power off
                        mBAL.getNetworkMgr().getAvailableNetwork());
            }
        }

    }

    public final synchronized void setAutoConnectCanceled(boolean autoConnectCanceled)
    {
        mAutoConnectCanceled = autoConnectCanceled;
    }

    public final synchronized void setAutoConnectWaitInput(boolean autoConnectWaitInput)
    {
        mAutoConnectWaitInput = autoConnectWaitInput;
    }

    public final synchronized void setDisconnectedViaUI(boolean disconnectedViaUI)
    {
        mDisconnectedViaUI = disconnectedViaUI;
    }

    public final void start()
    {
        if(mBAL.getMultipleSDKsState())
        {
            // The checker exists only between start() and stop() in multi-SDK mode.
            // onNetworkStateChange() checks it for null and skips the update when it is absent.
            mAutoConnectCheck = new AutoConnectCheck(mBAL);
        }
    }

    public final void stop()
    {
        if(mBAL.getMultipleSDKsState())
        {
            mAutoConnectCheck = null;
        }
    }
}
