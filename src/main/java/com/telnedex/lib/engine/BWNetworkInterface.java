package com.telnedex.lib.engine;

/**
 * A configured network, as returned by BWCommonEngineInterface.getNetwork.
 */
public interface BWNetworkInterface {

    /**
     * @return the profile of the network's list, or null when the configuration has none.
     */
    public BWProfileInterface getProfile();

    public int getRank();

    /**
     * @return true when the network's script has a _Probe function.
     * @throws EngineExceptions.InvalidConfigurationException if the network's script is missing.
     */
    public boolean hasProbe() throws EngineExceptions.InvalidConfigurationException;
}
