/*
 * Fields shared by SleepTimer and its listener; all times are in milliseconds, and SleepTimer
 * counts down only the current values, never the set values.
 */
package com.bravetro.xiialive.sleeptimer;

public final class SleepTimerState {

    public int setTimer;

    public int setFader;

    public int currentTimer;

    public int currentFader;

    public boolean running;

    @Override
    public final String toString() {
        return "SleepTimerState: [setTimer: " + setTimer + "(ms), setFader: " + setFader + "(ms), currentTimer: " + currentTimer + "(ms), currentFader: " + currentFader + "(ms)]";
    }
}
