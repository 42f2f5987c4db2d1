/*
 * Wraps a configuration Network and, once at construction, looks up the profile for the given id
 * in the engine's config updater. getRank passes straight through to the Network. hasProbe looks
 * up the network's script on each call and asks the interpreter whether that script defines
 * _Probe.
 */
package com.telnedex.lib.engine;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions;
import com.telnedex.lib.ConfigUpdater.Network;
import com.telnedex.lib.ConfigUpdater.Scripts;
import com.telnedex.lib.interpreter.Interpreter;

/**
 * A configured network together with the profile of the network list that holds it.
 */
public class BWNetwork implements BWNetworkInterface {
    private final Network mNetwork;
    private BWProfileInterface mProfile = null;

    public BWNetwork(Network network, int profileId) throws EngineExceptions.InvalidNetworkException {
        // Rejecting null here means the other methods can use mNetwork without a check.
        if (network == null)
            throw new EngineExceptions.InvalidNetworkException();
        mNetwork = network;
        try {
            // The profile is looked up once, by profileId, and kept; getProfile returns this
            // stored reference.
            mProfile = (BWProfileInterface) BWCommonEngine.instance().getConfigUpdater().getProfiles().get(profileId);
        } catch (ConfigUpdaterExceptions.ElementNotFoundException e) {
            // A list whose profile is not configured: getProfile() gives null.
        }
    }

    @Override
    public BWProfileInterface getProfile() {
        return mProfile;
    }

    @Override
    public int getRank() {
        return mNetwork.getRank();
    }

    @Override
    public boolean hasProbe() throws EngineExceptions.InvalidConfigurationException {
        Scripts.Script script;
        try {
            // The script is looked up by the network's script id on every call, not cached.
            script = (Scripts.Script) BWCommonEngine.instance().getConfigUpdater().getScripts().get(mNetwork.getScriptId());
        } catch (ConfigUpdaterExceptions.ElementNotFoundException e) {
            // A script id with no matching script counts as a configuration error, not as a false
            // answer.
            throw new EngineExceptions.InvalidConfigurationException();
        }
        // Only checks that a function named _Probe exists; the script is not run.
        return Interpreter.instance().functionExists(script.getScriptData(), "_Probe");
    }
}
