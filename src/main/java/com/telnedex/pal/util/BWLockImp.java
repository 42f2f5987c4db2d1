/*
 * Backs BWLock with a single ReentrantLock, so the owning thread may lock again and must call
 * unlock once for each lock or successful tryLock.
 */
package com.telnedex.pal.util;

import com.telnedex.lib.util.BWLock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * BWLock implementation for Android
 */
public class BWLockImp extends BWLock {

    private ReentrantLock mLock = new ReentrantLock();

    @Override
	public boolean isHeldByCurrentThread() {
        return mLock.isHeldByCurrentThread();
    }

    @Override
	public void lock() {
        mLock.lock();
    }

    @Override
	public boolean tryLock() {
        return mLock.tryLock();
    }

    @Override
	public void unlock() {
        mLock.unlock();
    }
}
