package com.telnedex.bal.base.internal;

/**
 * Interruptible is an abstract class that extends Runnable to provide the ability for a
 * caller to interrupt the run method.  The Interruptible subclass should implement the interrupt 
 * method to move the run method to termination as soon as possible; the Interruptible subclass
 * should end any thread it starts in response to the interrupt.
 */
public abstract class ThreadManager$Interruptible implements Runnable
{
	/**
	 * Subclasses can set mStopRequested to true to cause the run loop to terminate.
	 */
	protected volatile boolean mStopRequested = false;

	/**
	 * Subclasses can set mStarted to true to indicate to the caller that the thread is now running.
	 */
	protected boolean mStarted = false;

	/**
	 * mRunThread is set by ThreadManager to the Thread in which this Interruptible is running.
	 */
	Thread mRunThread = null;

	/**
	 * Returns the thread in which the Interruptible was run.
	 */
	public Thread getRunThread() throws InterruptedException
	{
		// This blocks until ManagedRunnable records the thread. If this Interruptible is never run
		// through ThreadManager, it waits until the caller is interrupted.
		synchronized (this)
		{
			// Wait for mRunThread to be filled in
			while (mRunThread == null)
			{
				// The wait is inside a loop so that a spurious wakeup re-checks the field.
				wait();
			}
		}
		// Once set, the field is not cleared by the shown code.
		return mRunThread;
	}

	/**
	 * This method needs to do whatever is necessary to get the thread in which the Interruptible 
	 * is running to terminate.  If the terminate sequence involves shutting down one or more threads 
	 * then this method needs to wait for the threads to end.
	 */
	public abstract void interrupt() throws InterruptedException;
}
