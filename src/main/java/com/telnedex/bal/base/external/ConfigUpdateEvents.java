package com.telnedex.bal.base.external;

/**
 * ConfigUpdateEvents
 */
public interface ConfigUpdateEvents {
    /** 
     * Called when a progress update is available on the configuration update.
     *   
     *  @param index progress of the configuration update
     */
    public abstract void onConfigUpdateProgress(int index);
}
