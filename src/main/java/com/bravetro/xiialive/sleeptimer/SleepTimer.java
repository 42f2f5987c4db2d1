/*
 * Counts a sleep timer down in one-second steps on a thread that runs this Runnable, reporting
 * each tick and the expiry to a Listener. The same state object is read by callers under lock and
 * changed by run without taking it. stopTimer interrupts the thread and waits for it to end before
 * reporting onStopped.
 */
package com.bravetro.xiialive.sleeptimer;

public final class SleepTimer implements Runnable {

    public interface Listener {

        void onTimerExpired();

        void onTick(SleepTimerState state);

        void onStopped(SleepTimerState state);
    }

    public SleepTimerState state;
    private Listener listener = null;
    public Thread thread = null;
    public Object lock = new Object();

    public SleepTimer(Listener listener) {
        this.listener = listener;
        state = new SleepTimerState();
    }

    public final void stop() {
        synchronized (lock) {
            stopTimer(true);
        }
    }

    public final boolean isRunning() {
        synchronized (lock) {
            return state.running;
        }
    }

    public final SleepTimerState getState() {
        synchronized (lock) {
            return state;
        }
    }

    public void stopTimer(boolean notifyOnStopped) {
        // A timer that already expired has running cleared by run, so stopping it later does not
        // join the thread or call onStopped.
        if (state.running) {
            state.running = false;
            if (null != thread) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }

            if (notifyOnStopped) {
                listener.onStopped(state);
            }
        }
    }

    @Override
    public final void run() {
        SleepTimerState s = state;
        // With 2500 ms left, the ticks report 1500, 500 and then 0 after clamping, and
        // onTimerExpired fires on that third tick.
        while (0 < s.currentTimer
                && !Thread.interrupted()) {
            s.currentTimer -= 1000;
            if (0 > s.currentTimer) {
                s.currentTimer = 0;
            }
            // Keeps the fade from ever being longer than the time left.
            if (s.currentTimer < s.currentFader) {
                s.currentFader = s.currentTimer;
            }

            listener.onTick(s);

            if (0 == s.currentTimer) {
                // Finished, notify and get out
                s.running = false;
                listener.onTimerExpired();
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
