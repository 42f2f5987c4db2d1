package com.telnedex.lib.engine;

/**
 * The profile of a configured network, as the engine's users see it.
 */
public interface BWProfileInterface {

    /**
     * @return the profile's service type, such as "free" or "inflight"; may be null.
     */
    public String getServiceType();
}
