package com.telnedex.bal.base.internal;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.util.Misc;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Automated Configuration Update logic.  Thread for timer-based update of configuration.
 */
public class AutoConfigUpdate extends ThreadManager.Interruptible
{
	// Logging
	private static final String MODULE = "ACU";
	/*package*/static final TraceLogger LOGGER = TraceLogger.instance();
	
	// Notification/wait signal types
	private static final int SIGNAL_NONE = 0;
	private static final int SIGNAL_UPDATE = 1;
	private static final int SIGNAL_RESCHEDULE = 2;
	
	// Event notification/wait members
	private final Object mWaitObject = new Object();
	/**
	 * Starts as an update request so the first pass of run() fetches configuration at once, before
	 * any timer exists.
	 */
	private int mSignalType = SIGNAL_UPDATE;
	
	// Associated configuration update manager
	private final ConfigUpdateMgr mConfigUpdMgr;

	/*
	 * Constructor.
	 */
	public AutoConfigUpdate(ConfigUpdateMgr configUpdMgr)
	{
        mConfigUpdMgr = configUpdMgr;
	}
	
	/*
	 * Returns the next scheduled update interval (if configured), returns default otherwise.
	 */
	private long getUpdateInterval()
	{
		ConfigUpdater cfgUpdater = null;
		// The default of 86400000 ms (24 hours) is kept only when reading the interval throws;
		// having no ConfigUpdater instance yields 0 instead.
		long retVal = 86400000L;
		
        try
        {
            cfgUpdater = ConfigUpdater.instance();
        }
        catch (Exception e) {}
		// The configured interval is in seconds, so 3600 becomes 3600000 ms.
		try
		{
			if (cfgUpdater == null)
			{
				retVal = 0;
			}
			else
			{
				/*
				 * Interval must be in milliseconds, value passed in in seconds.
				 */
	            retVal = cfgUpdater.getSwConfigData().mInterval * 1000;
			}
		}
		catch (Exception e) {}
		
		return (retVal);
	}
	
	/*
	 * Notify the thread that it needs to do a task.
	 */
	final void signal(int type)
	{
		LOGGER.writeInfoTrace(MODULE, "signal() - Entered, type = %d", type);
		
		synchronized (mWaitObject)
		{
			// The type is stored under the same lock as the notify. A newer signal overwrites one
			// the run thread has not yet consumed.
			mSignalType = type;
			mWaitObject.notify();
		}
		
		LOGGER.writeInfoTrace(MODULE, "signal() - Exiting.");
	}
	
    /*
     * Waits for something to post a signal.
     */
    private void waitForSignal()
    {
        LOGGER.writeInfoTrace(MODULE, "waitForSignal() - Entered.");
        
        synchronized (mWaitObject)
        {
            while (true)
            {
                try
                {
                    if (mSignalType != SIGNAL_NONE)
                    {
                        break; // Some event got posted.
                    }
                    // Waking while the type is still SIGNAL_NONE goes back to waiting.
                    mWaitObject.wait();
                    LOGGER.writeInfoTrace(MODULE, "waitForSignal() - Done waiting.");
                }
                catch (InterruptedException e)
                {
                    LOGGER.writeInfoTrace(MODULE, "waitForSignal() - Interrupted.");
                    
                    // An interrupt ends the wait whatever the type, so run() can recheck
                    // mStopRequested.
                    Misc.interruptThread();
                    break;
                }
            }
        }
        
        LOGGER.writeInfoTrace(MODULE, "waitForSignal() - Exiting.");
    }

    /*
     * Interruptible override.
     */
    @Override
	public void interrupt() throws InterruptedException
	{
    	// The flag is set before interrupting so the woken loop exits. Before run() has started
    	// there is no thread to interrupt, and run() returns on the flag alone.
    	mStopRequested = true;
		if (mStarted == true)
		{
			getRunThread().interrupt();
		}
	}
    
    /*
     * Thread override.
     */
    @Override
	public void run()
	{
		if (mStopRequested)
		{
			return; // Stopped before started, just return
		}
		
		mStarted = true;
		while (mStopRequested == false)
		{
			/*
			 * It's either time for an update, or we've been alerted for some other reason.
			 * If alerted because it's time for an update, it's now.  If it was anything else,
			 * there is no provision for retries; the update timer will still expire.
			 */
			int signalType;
			synchronized (mWaitObject)
			{
				signalType = mSignalType;
				mSignalType = SIGNAL_NONE;
			}
			if (signalType == SIGNAL_UPDATE)
			{
			    LOGGER.writeInfoTrace(MODULE, "run() - Attempting update.");
			    // Failures are swallowed so the thread keeps running; the next timer expiry tries
			    // again.
			    try {mConfigUpdMgr.doUpdate(null);} catch (Exception e) {}
			}
			
			/*
			 * We start over here in case it's a new update time.
			 */
			if (mStopRequested)
			{
				break;
			}
			
			/*
			 * scheduledInterval is the number of milliseconds between scheduled updates.  Fire off a
			 * new timer with that value, which will trigger updates.
			 */
			long scheduledInterval = getUpdateInterval();
			// The delay and period both equal the interval, so 3600000 fires after an hour and
			// then hourly. A fresh timer each pass, cancelled after the wait, picks up a changed
			// interval.
			Timer timer = new Timer();
			if (scheduledInterval > 0)
			{
				timer.schedule(new UpdateTask(), scheduledInterval, scheduledInterval);
			}
			
			/*
			 * Wait until we're signalled.  It could be the timer task above, it could be to start it
			 * all over after a stop/start, or it could be because we've been interrupted.  We may need
			 * to re-do the sequence above.
			 */
			// The type was cleared when read at the top of the loop, so any signal posted since then ends this wait.
			waitForSignal();
			timer.cancel();
		}
	}
	
	/*
	 * Reschedule an update for the new interval.
	 */
	public void signalReschedule()
	{
		LOGGER.writeInfoTrace(MODULE, "signalReschedule() - Signalled to reschedule.");
		// Wakes the loop without an update; it then rereads the interval and restarts the timer.
		signal(SIGNAL_RESCHEDULE);
	}
	
	/*
	 * Update task.
	 */
	class UpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			LOGGER.writeInfoTrace(MODULE, "UpdateTask.run() - Update timer expired, notify to get update.");
			// Runs on the Timer's thread; the update itself is done on the run thread.
			signal(SIGNAL_UPDATE);
		}
	}
}
