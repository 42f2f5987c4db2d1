package com.telnedex.lib.util;

/**
 * Represents a lock that can be used for synchronization in a scope-managed manner.
 */
public abstract class BWLock
{
    /**
     * Lock this lock, suspending the current thread if the lock is not available.
     * A thread may lock the same lock multiple times (and must unlock it the same 
     * number of times), allowing a thread to call another locked function from 
     * within its own locked section.
     */
    public abstract void lock();

    /**
     * Locks the lock if it is available and returns true immediately, or immediately
     * returns false if it was not available.
     * @return - true if the lock was available and was locked, false if the lock was
     * not available.
     */
    public abstract boolean tryLock();

    /**
     * Unlock, must be called from the same thread. If there are multiple locks against
     * this lock by the same thread, they must unlock individually such that the unlock
     * calls match the number of previous lock calls plus any successful tryLock calls.
     */
    public abstract void unlock();

    /**
     * Specifies whether this lock is held by the current thread.
     * @return -boolean indicating whether the current thread holds this lock.
     */
    public abstract boolean isHeldByCurrentThread();
}
