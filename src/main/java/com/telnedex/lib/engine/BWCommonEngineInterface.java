/*
 * Declares the engine operations that do not depend on the network type: trace logging, version
 * queries, the updater, event listeners, internet checks, free connect and disconnect, cellular
 * use for background tasks, and lookup of a configured network.
 */
package com.telnedex.lib.engine;

/**
 * Operations common to every engine, implemented by BWCommonEngine; BWWiFiEngineInterface adds
 * the Wi-Fi ones.
 */
public interface BWCommonEngineInterface {

    public boolean isTraceLoggingEnabled();

    public void setTraceLoggingEnabled(boolean enabled);

    public String getConfigVersion();

    public String getSDKVersion();

    public BWUpdaterInterface getBWUpdaterInterface();

    /**
     * Listeners added here receive the BWEngineEvents callbacks, and a failed registration is
     * reported as EventRegisterException.
     */
    public void registerEventCallback(BWEngineEvents event) throws EngineExceptions.EventRegisterException;

    public void unRegisterEventCallback(Object event);

    /**
     * Runs the check script of the connected network.
     */
    public boolean isConnectedToInternet();

    public String getPostAuthURL() throws EngineExceptions.NetworkNotConnectedException;

    public String getBMSExtendedParameters();

    public String getCaptchaChallenge(BWEnums.CaptchaType type);

    /**
     * Declares InterruptedException, so callers should expect it to block and be ready for it to
     * be interrupted.
     */
    public int freeConnect(String ssid, String bssid, String username, String password) throws EngineExceptions.RequestInProgressException,
            EngineExceptions.ScriptFatalException, EngineExceptions.TimeoutException, EngineExceptions.UserInputRequiredException, InterruptedException;

    public void freeDisconnect(String ssid) throws EngineExceptions.InvalidConfigurationException, EngineExceptions.NetworkNotConnectedException,
            EngineExceptions.NetworkNotFoundException, EngineExceptions.RequestInProgressException, EngineExceptions.ScriptFatalException, InterruptedException;

    public boolean useCellularForBackgroundTasks();

    public void setUseCellularForBackgroundTasks(boolean useCellularDataforBackgroundTasks);

    /**
     * Callers must handle NetworkNotFoundException for an SSID with no configured network; the
     * result gives the profile, rank and probe check.
     */
    public BWNetworkInterface getNetwork(String ssid) throws EngineExceptions.NetworkNotFoundException;
}
