package com.telnedex.lib.engine;

/**
 * Callbacks from the engine to its user, registered with BWCommonEngine.registerEventCallback.
 * Script asks, tells and statuses are forwarded to every registered listener.
 */
public interface BWEngineEvents {

    /**
     * @return the user's login credentials, or null when there are none.
     */
    public Credentials onGetCredentials();

    public void onOperationStatus(int status);

    public void onProbeStatus(int status);

    /**
     * @return the user's answer, or null for none.
     */
    public String onScriptAsk(int type, String message, int flags);

    /**
     * @return the action taken, or 0 for none.
     */
    public int onScriptTell(int id, String message, int param);
}
