package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.internal.ThreadManager;
import com.telnedex.bal.wifi.external.AvailableNetwork;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.bal.wifi.external.NetworkEvents;
import com.telnedex.bal.wifi.external.NetworkEventsAuto;
import com.telnedex.bal.wifi.external.NetworkMgmt;
import com.telnedex.bal.wifi.external.NetworkSettings;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEngineEvents;
import com.telnedex.lib.engine.Credentials;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

/**
 * This class is the Wi-Fi implementation of the NetworkMgmt interface.
 */
public final class NetworkMgr implements NetworkMgmt, BWEngineEvents
{

    /** The module for writing trace log messages. */

    private static final String MODULE = "NMG";

    /** UI event for when a Wi-Fi open network is manually connected. */
    public static final String UI_EVENT_MANUAL_CONNECT_FREE_START = "MANUAL_CONNECT_FREE_START";

    /** UI event for when a Telnedex Wi-Fi network is manually connected. */
    public static final String UI_EVENT_MANUAL_CONNECT_TELNEDEX_START = "MANUAL_CONNECT_TELNEDEX_START";

    /** The reference to the trace logger class. */

    static final TraceLogger LOGGER = TraceLogger.instance();

    /** Singleton class for starting threads */
    private final ThreadManager mThreadManager = ThreadManager.instance();

    /** The reference to the Wi-Fi Network Control class. */
    private NetworkControl mNetworkControl = null;

    /** The reference to the CheckNetwork class. */
    private CheckNetwork mCheckNetwork = null;

    /** The reference to the Wi-Fi Network Settings Manager class implementation. */

    private final NetworkSettingsMgr mNetworkSettings;

    /** The reference to the Wi-Fi Network Events Manager class. */

    private final NetworkEventManager mNetworkEventManager;

    /** The container for the main BAL function calls. */
    private final BAL mBAL;

    /** true if operation timed out */
    boolean mTimedOut = false;

    // --------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------

    /**
     * Constructor for the Wi-Fi Network class. It instantiates the Network
     * Settings Manager, the Network Events Manager and the Network Control
     * managers.
     *
     * @param bal The reference to the BAL class.
     * @param autoConnect True to turn auto connect on and false to turn it off.
     * @param autoLogin True to turn autologin on and false to turn it off.
     * @param monitor True to turn network monitoring on and false to turn it
     *        off.
     * @throws TelnedexAppLayerExceptions.RatingsInternalizeFailedException
     */

    public NetworkMgr(final BAL bal, final boolean autoConnect, final boolean autoLogin, final boolean monitor)
            throws TelnedexAppLayerExceptions.RatingsInternalizeFailedException
    {
        // Save the reference to the BAL class.

        mBAL = bal;

        // Instantiate the Wi-Fi Network Settings Manager class.

        mNetworkSettings = new NetworkSettingsMgr(mBAL, this, autoConnect, autoLogin, monitor);

        // Instantiate the Wi-Fi Network Events Manager class.

        mNetworkEventManager = new NetworkEventManager(mBAL);

        // Instantiate the Wi-Fi Network Control Manager class.

        mNetworkControl = new NetworkControl(mBAL, mNetworkEventManager);
    }

    /**
     * Cancels auto connect
     */

    public final void cancelAutoConnect()
    {
        mNetworkEventManager.cancelAutoConnect();
    }

    /**
     * Cancelling a pending network operation is not supported; this does
     * nothing.
     */

    public final void cancelNetworkOperation()
    {
    }

    /**
     * Gets the network state of the device and sends it back to the calling
     * application.
     *
     * @return Returns the network state.
     */

    public final int checkNetworkState() throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        // Return the status of the network connection.
        return mNetworkControl.checkNetworkState(true, 0);
    }

    /**************************************************************************
     * NetworkMgmt Implementation
     *************************************************************************/

    public final ConnectInfo connect(AvailableNetwork n, NetworkEvents e) throws Exception
    {
        LOGGER.writeInfoTrace("NMG", "connect(%s, %s, %d) - Entered, timeout = %d",
                new Object[] { (n == null) ? "null" : n.getSSID(), (n == null) ? "null" : n.getBSSID(),
                        (n == null) ? 0 : n.getNetworkQuality(), mBAL.getUserConnectTimeout() });

        // The calling thread is captured so the timer task, which runs on the timer's own thread,
        // can interrupt it.
        final Thread thread = Thread.currentThread();
        // This stays -31 if doConnect throws something that is neither an InterruptedException nor
        // a BAL exception, so the callback still fires, with -31 and no info.
        int statusCode = -31;
        Timer timer = null;
        ConnectInfo info = null;
        // mTimedOut is shared by connect() and login() and is reset at the start of each call. A
        // value left from an earlier call must not turn a cancel into a timeout.
        mTimedOut = false;
        // A timeout is armed only when the most preferred network quality is 1 or 2. Any other
        // value, including 0 when there is no network state, connects with no time limit.
        final int availableNetwork = getAvailableNetwork();

        try
        {
            // Report UI event

            if (availableNetwork == 1 || availableNetwork == 2)
            {
                mBAL.getBaseServicesMgr().reportUIEvent(UI_EVENT_MANUAL_CONNECT_TELNEDEX_START);

                // Set the timer

                timer = new Timer("BALConnectTimer");
                statusCode = -31;
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        LOGGER.writeInfoTrace("NMG", "connect(%s, %s, %d) - Operation timeout detected.",
                                new Object[] { (n == null) ? "null" : n.getSSID(),
                                        (n == null) ? "null" : n.getBSSID(), (n == null) ? 0 : n.getNetworkQuality() });
                        // The flag is set before the interrupt so the catch block in connect()
                        // treats the interrupt as a timeout rather than a cancel.
                        mTimedOut = true;
                        Misc.interruptThread(thread);
                    }
                }, mBAL.getUserConnectTimeout());
            }
            else
            {
                mBAL.getBaseServicesMgr().reportUIEvent(UI_EVENT_MANUAL_CONNECT_FREE_START);
            }

            // Minimum network quality to connect to; any quality when no
            // network is given.

            int mask = (n == null) ? Integer.MAX_VALUE : 1;
            info = doConnect(n, e, mask);
            statusCode = 0;
        }
        catch (InterruptedException ie)
        {
            LOGGER.writeInfoTrace("NMG", "connect(%s, %s, %d) - Interrupted.",
                    new Object[] { (n == null) ? "null" : n.getSSID(), (n == null) ? "null" : n.getBSSID(),
                            (n == null) ? 0 : n.getNetworkQuality() });

            // An interrupt counts as a timeout only if the timer task set mTimedOut. Any other
            // interrupt reports -30 and rethrows the original InterruptedException. statusCode is
            // set before each throw so the finally block reports it to the callback.
            if (mTimedOut)
            {
                LOGGER.writeInfoTrace("NMG", "Operation timed out.");
                statusCode = -23;
                throw new TelnedexAppLayerExceptions.TimedOutException();
            }
            LOGGER.writeInfoTrace("NMG", "Operation canceled.");
            statusCode = -30;
            throw ie;
        }
        catch (TelnedexAppLayerExceptions.TelnedexAppLayerException bale)
        {
            statusCode = bale.getErrCode();
            throw bale;
        }
        finally
        {
            // The timer is cancelled before the callback fires, so the timeout cannot interrupt
            // this thread once the call has finished. Cancelling also ends the timer's background
            // thread.
            if (timer != null)
            {
                timer.cancel();
                timer.purge();
            }

            // The callback fires on every outcome, including failures, before any exception
            // propagates. Callers with a callback therefore see both the callback and the
            // exception.
            if (e != null)
            {
                LOGGER.writeInfoTrace("NMG", "connect(%s, %s, %d) - Firing onConnectComplete(), statusCode = %d",
                        new Object[] { (n == null) ? "null" : n.getSSID(), (n == null) ? "null" : n.getBSSID(),
                                (n == null) ? 0 : n.getNetworkQuality(), statusCode });

                // Connection info is passed only on success. On every non-zero status the callback
                // gets null.
                e.onConnectComplete(statusCode, (statusCode == 0) ? info
                        : null);
            }
        }

        LOGGER.writeInfoTrace("NMG", "connect(%s, %s, %d) - Exiting.",
                new Object[] { (n == null) ? "null" : n.getSSID(), (n == null) ? "null" : n.getBSSID(),
                        (n == null) ? 0 : n.getNetworkQuality() });

        return info;
    }

    public final ConnectInfo connect(final NetworkEvents e) throws Exception
    {
        // With no network, the minimum quality passed down is Integer.MAX_VALUE instead of 1, and
        // the most preferred network alone decides whether a timeout is armed.
        return connect(null, e);
    }

    public final void disconnect(final NetworkEvents e)
            throws TelnedexAppLayerExceptions.AdapterNotConnectedException,
            TelnedexAppLayerExceptions.InvalidConfigurationException,
            TelnedexAppLayerExceptions.NetworkNotConnectedException,
            TelnedexAppLayerExceptions.NetworkNotFoundException,
            TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException,
            TelnedexAppLayerExceptions.RequestInProgressException,
            TelnedexAppLayerExceptions.ScriptFatalException, TelnedexAppLayerExceptions.TimedOutException, InterruptedException
    {
        // start() must have run first. mCheckNetwork is null before start() and after stop(), and
        // this call has no null check.
        mCheckNetwork.cancelNetworkCheck();

        try
        {
            mNetworkControl.disconnect(e);
        }
        catch (EngineExceptions.NetworkNotConnectedException nnce)
        {
            throw new TelnedexAppLayerExceptions.NetworkNotConnectedException();
        }
        catch (EngineExceptions.ScriptFatalException sfe)
        {
            throw new TelnedexAppLayerExceptions.ScriptFatalException();
        }
        catch (EngineExceptions.RequestInProgressException rpe)
        {
            throw new TelnedexAppLayerExceptions.RequestInProgressException();
        }
        catch (EngineExceptions.NetworkNotFoundException nnfe)
        {
            throw new TelnedexAppLayerExceptions.NetworkNotFoundException();
        }
    }

    /**
     * This call arms no timer and does not fire onConnectComplete itself. Only connect() adds the
     * timeout and the completion callback. Engine and Wi-Fi errors are rethrown as the matching
     * BAL exceptions. Any other exception passes through unchanged.
     */
    public final ConnectInfo doConnect(final AvailableNetwork n, final NetworkEvents e, final int minimumQuality)
            throws Exception
    {
        // Same precondition as disconnect(): mCheckNetwork must be non-null, which means start()
        // has run.
        mCheckNetwork.cancelNetworkCheck();

        try
        {
            return mNetworkControl.connect(n, e, minimumQuality);
        }
        catch (EngineExceptions.RadiusRejectException rre)
        {
            throw new TelnedexAppLayerExceptions.RadiusRejectException();
        }
        catch (EngineExceptions.CaptchaRequiredException cre)
        {
            throw new TelnedexAppLayerExceptions.CaptchaRequiredException();
        }
        catch (EngineExceptions.RequestInProgressException rpe)
        {
            throw new TelnedexAppLayerExceptions.RequestInProgressException();
        }
        catch (TimeoutException te)
        {
            throw new TelnedexAppLayerExceptions.TimedOutException();
        }
        catch (EngineExceptions.InvalidConfigurationException ice)
        {
            throw new TelnedexAppLayerExceptions.InvalidConfigurationException();
        }
        catch (EngineExceptions.NetworkNotFoundException nnfe)
        {
            throw new TelnedexAppLayerExceptions.NetworkNotFoundException();
        }
        catch (EngineExceptions.ScriptFatalException sfe)
        {
            throw new TelnedexAppLayerExceptions.ScriptFatalException();
        }
        catch (WiFiExceptions.AdapterAssociateException aae)
        {
            throw new TelnedexAppLayerExceptions.AdapterAssociateException();
        }
        catch (WiFiExceptions.AdapterNotConnectedException anc)
        {
            throw new TelnedexAppLayerExceptions.AdapterNotConnectedException();
        }
        catch (EngineExceptions.UserInputRequiredException uire)
        {
            // This is the only mapping that carries data across, and it keeps whether multiple
            // fields are required.
            throw new TelnedexAppLayerExceptions.UserInputRequiredException(uire.multipleFields());
        }
    }

    /**
     * Gets the available network type(s) that are in range.
     *
     * @return Returns the quality of the most preferred available network, or
     *         0 if there is none.
     */

    public final int getAvailableNetwork()
    {
        // A missing network state counts as no network, and 0 is returned.
        NetworkState networkState = mNetworkControl.getNetworkState();

        // If there is no network state object, return no available networks.

        if (networkState != null)
        {
            // This returns a quality value, not a count of networks. connect() compares it with 1
            // and 2.
            return networkState.getMostPreferredNetworkQuality();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns the list of available networks.
     *
     * @return Returns the reference to the list of available networks.
     */

    public final Vector<AvailableNetwork> getAvailableNetworks()
    {
        // With no state, each call gets a new empty vector rather than null.
        final NetworkState networkState = mNetworkControl.getNetworkState();

        // If there is no network state object, return no available networks.

        return (networkState == null) ? new Vector<AvailableNetwork>() : networkState.getAvailableNetworks();
    }

    /**
     * This function returns the current Internet state of the network, or 2
     * if there is no network state.
     *
     * @return Returns the Internet state of the network, or 2.
     */

    public final int getInternetState()
    {
        // Get the saved network state object and return the Internet state.

        final NetworkState networkState = mNetworkControl.getNetworkState();
        // 2 is the fallback when there is no network state.
        return (networkState != null) ? networkState.getInternetState() : 2;
    }

    /**
     * Returns whether the device is connected through Wi-Fi or not.
     *
     * @return Returns true if the device is connected through Wi-Fi and false
     *         if it is not.
     */

    public final boolean getIsConnectedViaWiFi()
    {
        // This reads the device-level state and does not depend on this manager having been
        // started.
        return DeviceInfoImp.instance().getIsConnectedViaWiFi();
    }

    /**
     * This function reports the power state of the radio.
     *
     * @return Returns true when radio power is on and false if it is off.
     */

    public final boolean getRadioPowerState()
    {
        return mBAL.getEngine().isWiFiRadioEnabled();
    }

    /**
     * This function returns the network settings object.
     *
     * @return Returns the reference to the network settings object.
     */

    public final NetworkSettings getSettings()
    {
        return mNetworkSettings;
    }

    /**
     * This function initiates a login for a user that has been detected as
     * being on a portal network such as Telnedex.
     *
     * @param e The reference to the network event callback.
     * @return Returns the connection info of the login.
     * @throws TelnedexAppLayerExceptions.TelnedexAppLayerException
     */

    public final ConnectInfo login(final NetworkEvents e) throws TelnedexAppLayerExceptions.TelnedexAppLayerException,
            InterruptedException
    {

        LOGGER.writeInfoTrace("NMG", "login() - Entered, timeout = %d", mBAL.getUserConnectTimeout());

        // Unlike connect(), login always arms the timeout, whatever the available network. The
        // timeout is mBAL.getUserConnectTimeout() milliseconds, as passed to Timer.schedule.
        final Thread syncThread = Thread.currentThread();
        Timer timer = null;
        mTimedOut = false;
        // This stays -31 when doLogin fails with an exception that is not caught below, such as a
        // runtime exception, and the callback receives it.
        int statusCode = -31;
        ConnectInfo info = null;

        try
        {
            // Set the timer

            timer = new Timer("BALLoginTimer");
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    LOGGER.writeInfoTrace("NMG", "login() - Operation timeout detected.");
                    mTimedOut = true;
                    Misc.interruptThread(syncThread);
                }
            }, mBAL.getUserConnectTimeout());

            info = doLogin(e);
            statusCode = 0;
        }
        catch (InterruptedException ie)
        {
            // This uses the same rules as connect(): -23 with a TimedOutException when the timer
            // fired, and -30 with the original InterruptedException otherwise.
            if (mTimedOut)
            {
                LOGGER.writeInfoTrace("NMG", "login() - Operation timed out.");
                statusCode = -23;
                throw new TelnedexAppLayerExceptions.TimedOutException();
            }
            LOGGER.writeInfoTrace("NMG", "login() - Operation interrupted.");
            statusCode = -30;
            throw ie;
        }
        catch (TelnedexAppLayerExceptions.TelnedexAppLayerException bale)
        {
            statusCode = bale.getErrCode();
            throw bale;
        }
        finally
        {
            // The timer is stopped before the callback so a late timeout cannot interrupt the
            // thread after login has returned.
            if (timer != null)
            {
                timer.cancel();
                timer.purge();
            }

            if (e != null)
            {
                LOGGER.writeInfoTrace("NMG", "login() - Firing onConnectComplete(), statusCode = %d", statusCode);
                e.onConnectComplete(statusCode, (statusCode == 0) ? info : null);
            }
        }

        LOGGER.writeInfoTrace("NMG", "login() - Exiting.");
        return info;
    }

    private ConnectInfo doLogin(final NetworkEvents e) throws TelnedexAppLayerExceptions.AdapterAssociateException,
            TelnedexAppLayerExceptions.AdapterNotConnectedException,
            TelnedexAppLayerExceptions.CaptchaRequiredException,
            TelnedexAppLayerExceptions.InvalidConfigurationException, TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException,
            TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException,
            TelnedexAppLayerExceptions.NetworkNotConnectedException, TelnedexAppLayerExceptions.NetworkNotFoundException,
            TelnedexAppLayerExceptions.OperationFailedException, TelnedexAppLayerExceptions.RadiusRejectException,
            TelnedexAppLayerExceptions.RequestInProgressException, TelnedexAppLayerExceptions.ScriptFatalException,
            TelnedexAppLayerExceptions.TimedOutException, TelnedexAppLayerExceptions.UserInputRequiredException,
            InterruptedException
    {

        // First cancel the automatic network check.

        mCheckNetwork.cancelNetworkCheck();

        // Run the login and map the engine errors to BAL exceptions.

        try
        {
            return mNetworkControl.login(e);
        }
        catch (EngineExceptions.RadiusRejectException rre)
        {
            throw new TelnedexAppLayerExceptions.RadiusRejectException();
        }
        catch (EngineExceptions.CaptchaRequiredException cre)
        {
            throw new TelnedexAppLayerExceptions.CaptchaRequiredException();
        }
        catch (EngineExceptions.RequestInProgressException rpe)
        {
            throw new TelnedexAppLayerExceptions.RequestInProgressException();
        }
        catch (EngineExceptions.TimeoutException te)
        {
            throw new TelnedexAppLayerExceptions.TimedOutException();
        }
        catch (EngineExceptions.InvalidConfigurationException ice)
        {
            throw new TelnedexAppLayerExceptions.InvalidConfigurationException();
        }
        catch (EngineExceptions.NetworkNotFoundException nnfe)
        {
            throw new TelnedexAppLayerExceptions.NetworkNotFoundException();
        }
        catch (EngineExceptions.ScriptFatalException sfe)
        {
            throw new TelnedexAppLayerExceptions.ScriptFatalException();
        }
        catch (EngineExceptions.NetworkNotConnectedException nnce)
        {
            throw new TelnedexAppLayerExceptions.NetworkNotConnectedException();
        }
        catch (EngineExceptions.UserInputRequiredException uire)
        {
            throw new TelnedexAppLayerExceptions.UserInputRequiredException(uire.multipleFields());
        }
    }

    /**
     * This function sets the power state of the device Wi-Fi radio.
     *
     * @param onOff True for radio On and false for radio Off.
     * @return Returns true if the power state was successfully set and false
     *         if it did not.
     */

    public final boolean setRadioPowerState(final boolean onOff)
    {
        boolean retVal = true;

        // Set the radio power state.

        if (mBAL.getEngine().isWiFiRadioEnabled() != onOff)
        {
            // The engine is called only when the state would change. A request for the current
            // state returns true without touching the radio.
            retVal = mBAL.getEngine().setWiFiRadioEnabled(onOff);
            // A network check is signalled after every change attempt, whether or not the engine
            // reported success. This needs start() to have run, because mCheckNetwork is not
            // null-checked here.
            mCheckNetwork.signalNetworkCheck();
        }

        // Report the success or failure of the power on/off call.

        return retVal;
    }

    /**
     * Signals CheckNetwork to start checking network reachability
     */

    public final void signalNetworkCheck()
    {
        // Signal the CheckNetwork thread to start a network check scan.

        if (mCheckNetwork != null)
        {
            // The null check makes this a no-op before start() or after stop().
            mCheckNetwork.signalNetworkCheck();
        }
    }

    /**
     * This function signals the CheckNetwork class to start checking network
     * reachability.
     */

    public final void signalNetworkCheck(final int probeFlags)
    {
        // Signal the CheckNetwork thread to start a network check scan.

        if (mCheckNetwork != null)
        {
            mCheckNetwork.signalNetworkCheck(probeFlags);
        }
    }

    /**
     * This function sets the alarm interval to check if there is an active
     * network that is reachable.
     *
     * @param intervalSec The alarm interval.
     */

    public final void setNetworkCheckAlarmInterval(final long intervalSec)
    {
        // Set the alarm interval for the check network thread.

        if (mCheckNetwork != null)
        {
            // Before start() or after stop() the interval is dropped, not stored.
            mCheckNetwork.setAlarmInterval(intervalSec);
        }
    }

    /**
     * Start/Stop
     */

    public final void start()
    {
        // A non-null mCheckNetwork marks the manager as started, so a second start() does nothing.
        // The check thread is launched before the control and event managers start.
        if (mCheckNetwork == null)
        {
            mCheckNetwork = new CheckNetwork(mNetworkControl);
            mThreadManager.run(mCheckNetwork, "CheckNetwork");
            mNetworkControl.start();
            mNetworkEventManager.start();
        }
    }

    public final void stop() throws InterruptedException
    {
        if (mCheckNetwork != null)
        {
            // The check thread is stopped first, so no network check runs while the control and
            // event managers shut down.
            mThreadManager.stop(mCheckNetwork);
            // Clearing the field makes the signal and alarm methods no-ops and lets start() run
            // again. Until then connect, login, disconnect and radio changes cannot run, because
            // they use mCheckNetwork unguarded.
            mCheckNetwork = null;
            mNetworkControl.stop();
            mNetworkEventManager.stop();
        }
    }

    /**************************************************************************
     * BWEngineEvents Implementation
     *************************************************************************/

    public final Credentials onGetCredentials()
    {
        Credentials crds = null;

        // The result is null only when mBAL is null. Otherwise the BAL credentials are copied into
        // the engine's Credentials type.
        if (mBAL != null)
        {
            com.telnedex.bal.base.external.Credentials c = mBAL.getCredentials();
            crds = new Credentials(c.getUsername(), c.getPassword());
        }

        return crds;
    }

    /**
     * Operation status reports from the engine are ignored.
     */
    public final void onOperationStatus(final int status)
    {
    }

    /**
     * Probe status reports from the engine are ignored.
     */
    public final void onProbeStatus(final int status)
    {
    }

    public final String onScriptAsk(final int script, final String error, final int timeout)
    {
        String answer = null;
        // The handler is looked up on every call, so a handler set after construction takes
        // effect. With no handler the engine gets a null answer.
        final NetworkEventsAuto _balNE = mBAL.getNetworkMgmtEventHandler();

        if (_balNE != null)
        {

            // Call the BAL scriptAsk handler function.

            answer = _balNE.onAsk(script, error, timeout);
        }

        return answer;
    }

    public final int onScriptTell(final int script, final String message, final int response)
    {
        int state = 0;
        // With no handler registered the engine receives state 0.
        final NetworkEventsAuto _balNE = mBAL.getNetworkMgmtEventHandler();

        if (_balNE != null)
        {
            state = _balNE.onTell(script, message, response);
        }

        return state;
    }

    /**
     * This function processes a CAPTCHA response that has been entered by the
     * user. It sets the CAPTCHA environment with the user supplied response and
     * its response type. It then calls the login method which will use this
     * information if a CAPTCHA is sent by the service provider rather than
     * prompting the user for a CAPTCHA input. When the login completes, the
     * CAPTCHA environment is cleared in order to prevent it from being reused
     * in future calls.
     *
     * @param IntValue The type of the CAPTCHA response.
     * @param StringValue The user supplied CAPTCHA response.
     * @param bae_ne The reference to the callback to return login results to.
     * @return Returns the connection info of the login.
     * @throws TelnedexAppLayerExceptions.TelnedexAppLayerException
     */

    public final ConnectInfo respondToCaptcha(final NetworkEvents bae_ne, final int IntValue, final String StringValue)
            throws TelnedexAppLayerExceptions.TelnedexAppLayerException, InterruptedException
    {

        LOGGER.writeInfoTrace("NMG", "respondToCaptcha() - Entered, responseType = %d responseText = %s", IntValue,
                StringValue);

        // The same engine instance is used to set and then clear the CAPTCHA environment, so the
        // clear always undoes this call's setting.
        BWCommonEngine engine = mBAL.getEngine();
        ConnectInfo info = null;

        // Set the CAPTCHA environment on the engine.

        engine.setCaptchaEnvironment(IntValue, StringValue);

        // Call the login with the caller's callback as the handler. This will
        // cause either an authorization or error callback to be called upon
        // completion of the call.

        try
        {
            // login() arms its own timeout and fires onConnectComplete on bae_ne, so this method
            // adds no callback of its own.
            info = login(bae_ne);
        }
        finally
        {
            // The CAPTCHA environment is cleared even when login fails or times out, so a response
            // is never reused by a later login.
            engine.clearCaptchaEnvironment();
        }

        LOGGER.writeInfoTrace("NMG", "respondToCaptcha() - Exiting.");
        return info;
    }
}
