/*
 * Checks that ThreadManager.run refuses MAX_PRIORITY with IllegalArgumentException and that
 * stopAll then returns within the ten-second timeout, since no thread was left to stop.
 */
package com.telnedex.bal.base.internal;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ThreadManagerTest {

    @Test(timeout = 10000)
    public void aRefusedPriorityLeavesNothingToStop() throws Exception {
        ThreadManager manager = new ThreadManager();
        ThreadManager.Interruptible idle = new ThreadManager.Interruptible() {
            public void run() { }
            public void interrupt() { }
        };
        try {
            manager.run(idle, "Idle", Thread.MAX_PRIORITY);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        manager.stopAll();
    }
}
