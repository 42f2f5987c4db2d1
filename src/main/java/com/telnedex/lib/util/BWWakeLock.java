package com.telnedex.lib.util;

/**
 * Represents a lock that can be used for keeping the device awake in a 
 * scope-managed manner.
 */
public abstract class BWWakeLock
{
    /**
     * Acquires a wake lock to keep the device awake.
     * @return true if lock was acquired, false otherwise.
     */
    public abstract boolean acquire();

    /**
     * Specifies whether this wake lock is held.
     * @return - true if the wake lock is held, false otherwise.
     */
    public abstract boolean isHeld();

    /**
     * Releases the current wake lock allowing the OS to go to sleep.
     * @return - true if successfully released the wake lock, false otherwise.
     */
    public abstract boolean release();
}
