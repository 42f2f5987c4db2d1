package com.telnedex.bal.wifi.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.telnedex.bal.base.internal.ThreadManager.Interruptible;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.util.BWLockImp;
import com.telnedex.pal.util.BWWakeLockImp;

/**
 * This class is responsible for checking the state of the currently associated
 *    WLAN, NOT for discovering or connecting to other WLANs.
 *
 */
public class CheckNetwork extends Interruptible implements TelnedexAlarmManager.AlarmHandler
{
    /**
     * Module name to use for tracing.
     */
    private final static String MODULE = "CN";
    
    /**
     * Used to trace messages to the log.
     */
    final TraceLogger mLogger = TraceLogger.instance();
    
    /**
     * Used to ensure only one check is run at a time.  
     */
    final BWLockImp mCheckLock = new BWLockImp();
    
    /**
     * Wakelock for checking the network status.
     */
    final BWWakeLockImp mWakeLock = new BWWakeLockImp();

    /**
     * Reference to the NetworkControl class, which is the controller for 
     *    discovering and connecting to WLANs.
     */
    final NetworkControl mNetworkControl;

    /**
     * Default amount of time to wait until first check after checker is started.
     */
    private final static int CHECK_NETWORK_FIRST_INTERVAL = 3 * 1000;
    
    /**
     * Default amount of time to wait between checks.
     */
    private final static int CHECK_NETWORK_INTERVAL = 120 * 1000;

    /**
     * Listed below are the events used for signaling the handler.
     */
    public static final int EVENT_CLIENT_REQUEST = 0;
    public static final int EVENT_TIMER_EXPIRED = 1;
    public static final int EVENT_STOP_REQUESTED = 2;
    public static final int EVENT_ASSOCIATED = 3;
    public static final int EVENT_DISASSOCIATED = 4;
    public static final int EVENT_NEW_SCAN_LIST = 5;
    public static final int EVENT_WIFI_ONOFF = 6;
    public static final int EVENT_SCREEN_ONOFF = 7;
    public static final int EVENT_AUTOCONNECT_ONOFF = 8;
    public static final int EVENT_FREE_NETWORKS_ONOFF = 9;
    public static final int EVENT_CONNECT_DONE = 10;
    public static final int EVENT_DISCONNECT_DONE = 11;
    
    /**
     * Used for waking the looper so events being signaled are processed.
     */
    Handler mHandler = null;

    /**
     * Handles scheduling of checks.
     */
    private TelnedexAlarmManager mBAM = null;

    /**
     * Constructor.  Calls the parent constructor and saves references to
     *    the parameters.
     * 
     * @param networkControl Reference to the NetworkControl class 
     *    responsible for controlling network joining.
     */
    public CheckNetwork(NetworkControl networkControl)
    {
        mNetworkControl = networkControl;
    }

    /**
     * Cancel any pending check.  
     * 
     * This is useful to support situations where checking netwrks for
     *    connectivity may change things such that checking is not
     *    needed or some checks delayed.
     */
    public synchronized void cancelNetworkCheck()
    {
        mLogger.writeInfoTrace(MODULE, "CheckNetwork.cancelNetworkCheck() - Entered.");
        
        // tryLock succeeds only when no handleMessage call holds the lock, so success means no
        // check is running and the lock must be given straight back.
        if (mCheckLock.tryLock())
        {
            // Not in the middle of a check, just release the lock.
            mLogger.writeInfoTrace(MODULE, "CheckNetwork.cancelNetworkCheck() - No check running.");
            mCheckLock.unlock();
        }
        else
        {
            // In the middle of a check, we need to interrupt it.  A check
            //    runs on the run thread so we need to interrupt that thread.
            mLogger.writeInfoTrace(MODULE, "CheckNetwork.cancelNetworkCheck() - Check running, canceling.");
            
            try
            {
                // A running check holds mCheckLock on the run thread, so the only way to cancel it
                // is to interrupt that thread; the catch here only logs.
                getRunThread().interrupt();
            }
            catch (InterruptedException e)
            {
                mLogger.writeInfoTrace(MODULE, "CheckNetwork.cancelNetworkCheck() - Interrupted!");
            }
        }
        
        mLogger.writeInfoTrace(MODULE, "CheckNetwork.cancelNetworkCheck() - Exiting.");
    }

    /**
     * Tells the class that the client wants the Java looper to exit.
     */
    @Override
    public synchronized void interrupt() throws InterruptedException
    {
        mLogger.writeInfoTrace(MODULE, "CheckNetwork.interrupt() - Interrupt detected.");
        // Only the first stop acts. If this runs before run() has set mStarted, only the flag is
        // set and run() skips Looper.loop() when it sees it.
        if (mStarted == true && mStopRequested == false)
        {
            // Running and not yet stopping, so wake the run thread and stop the looper.
            getRunThread().interrupt();
            // Quitting the looper makes Looper.loop() in run() return, which starts the cleanup
            // there.
            mHandler.getLooper().quit();
        }
        mStopRequested = true;
    }

    /**
     * Triggered by alarm expiring.
     */
    @Override
    public synchronized void onAlarmTriggered(Context context, Intent intent)
    {
        // mHandler is assigned before the alarm is created in run(), so an alarm callback always
        // finds it set.
        if (mStopRequested == false)
        {
            // This acquire is matched by the release in handleMessage for EVENT_TIMER_EXPIRED, or
            // by the final release when run() exits.
            boolean acquired = mWakeLock.acquire();
            
            // Forward the event to the handler that runs the check.
            mHandler.sendEmptyMessage(EVENT_TIMER_EXPIRED);
            
            mLogger.writeInfoTrace(MODULE, "CheckNetwork.onAlarmTriggered() - Entered/exiting, wake lock acquired = %b", acquired);
        }
    }

    /**
     * Run thread.  Sets up a handler to check the network status.
     */
    @Override
    public void run()
    {
        // Clear alarm member
        mBAM = null;
        
        synchronized (this)
        {
            // Looper.prepare() must come before the no-argument Handler below, which binds to the
            // calling thread's looper.
            Looper.prepare();
    
            // Create the handler object for processing requests to check the connection
            mHandler = new Handler()
            {
                // Runs on the run thread. Purging the queue first collapses a burst of requests
                // into one check that uses the current msg.what.
                public void handleMessage(Message msg) 
                {
                    // Do not allow multiple checks to run at once    
                    mCheckLock.lock();
                    // Set when a pending timer message, which holds the wake lock, is purged.
                    boolean timerPurged = false;
    
                    try
                    {
                        // Purge all previous messages.
                        synchronized (CheckNetwork.this)
                        {
                            timerPurged = mHandler.hasMessages(CheckNetwork.EVENT_TIMER_EXPIRED);
                            mHandler.removeCallbacksAndMessages(null);
                        }
                        
                        // Run the check
                        mLogger.writeInfoTrace(MODULE, "CheckNetwork.handleMessage() - Running check, msg.what = %d", msg.what);                     
                        // msg.what is passed through as the reason for the check, so any code
                        // given to signalNetworkCheck(int) reaches here.
                        mNetworkControl.checkNetworkState(msg.what);
                        mLogger.writeInfoTrace(MODULE, "CheckNetwork.handleMessage() - Done running check.");
                    }
                    catch (Exception ex)
                    {
                        mLogger.writeInfoTrace(MODULE, "CheckNetwork.handleMessage() - Check threw exception = %s", ex);
                    }
                    finally
                    {
                        // See if the wake lock should be released.
                        if (timerPurged && msg.what == CheckNetwork.EVENT_TIMER_EXPIRED && mWakeLock.isHeld() == true)
                            mWakeLock.release();
                        if ((msg.what == CheckNetwork.EVENT_TIMER_EXPIRED || timerPurged) && mWakeLock.isHeld() == true)
                        {
                            // Only timer events acquire the wake lock, so a handled or purged
                            // timer event releases it here.
                            mWakeLock.release();
                            mLogger.writeInfoTrace(MODULE, "CheckNetwork.handleMessage() - Released wake lock.");
                        }
                        
                        // Release the lock so other checks can be run.
                        mCheckLock.unlock();
                    }
                }//end of handleMessage()
    
            };//end of handler
    
            // Create the Android alarm that schedules the checks
            BAL bal = mNetworkControl.mBAL;
            Context context = (Context)bal.getCustomObject();
            mBAM = new TelnedexAlarmManager(context, this);
            // The first check fires 3000 ms after start, then repeats at the 120000 ms interval.
            mBAM.setAlarm(SystemClock.elapsedRealtime() + CHECK_NETWORK_FIRST_INTERVAL, CHECK_NETWORK_INTERVAL);
            
            // mStarted is set inside the same lock as interrupt() and the signal methods, so they
            // never see it true while mHandler is unset.
            mStarted = true;
        }//end of synchronized block

        // This covers a stop that arrived before or during setup, when interrupt() could not quit
        // a looper that did not exist yet.
        if (!mStopRequested)
            Looper.loop();

        //Clean up after looper loop
        mHandler.removeCallbacksAndMessages(null);
        // mBAM is always non-null here, because the synchronized block above assigned it.
        mBAM.cancelAlarm();
        
        // Release the wake lock if the thread is being stopped.
        if (mWakeLock.isHeld() == true)
        {
            // This releases a wake lock left held, for example by a timer message purged before it
            // was handled.
            mWakeLock.release();
        }

        mLogger.writeInfoTrace(MODULE, "CheckNetwork.run() - Stop requested, exiting.");
    }
    
    /**
     * Modifies the interval between alarms to a new setting
     * @param interval Interval to set for alarm.
     */
    public synchronized void setAlarmInterval(long interval)
    {
        // mBAM is null until run() creates the alarm, so a call made before that is ignored.
        if (mBAM != null)
        {
            mBAM.cancelAlarm();
            // A new interval restarts the schedule, with the same 3000 ms first delay as at
            // startup.
            mBAM.setAlarm(SystemClock.elapsedRealtime() + CHECK_NETWORK_FIRST_INTERVAL, interval);
            mLogger.writeInfoTrace(MODULE, "CheckNetwork.setAlarmInterval() - Changed interval to " + interval);
        }
    }//end of setAlarmInterval()
    
    /**
     * Forces the network state to be checked.
     */
    public synchronized void signalNetworkCheck()
    {
    	// The guard keeps messages away from a null mHandler or a looper that has already quit.
    	if (mStarted && !mStopRequested)
    	    mHandler.sendEmptyMessage(EVENT_CLIENT_REQUEST);
    }

    /**
     * Forces the network state to be checked.
     */
    public synchronized void signalNetworkCheck(int requestCode)
	{
	    // requestCode becomes msg.what, and passing EVENT_TIMER_EXPIRED also takes the wake lock
	    // release path in handleMessage.
	    if (mStarted && !mStopRequested)
	        mHandler.sendEmptyMessage(requestCode);
	}
}
