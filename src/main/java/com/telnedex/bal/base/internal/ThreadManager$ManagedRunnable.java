package com.telnedex.bal.base.internal;

/**
 * ManagedRunnable is a simple class that manages other runnables within the appLayer
 *
 */
class ThreadManager$ManagedRunnable implements Runnable
{
	ThreadManager$ManagedRunnable(ThreadManager manager, ThreadManager$Interruptible target)
	{
		mTarget = target;
		this.manager = manager;
	}
	
	public ThreadManager$Interruptible        getTarget()
	{
		return mTarget;
	}
	
	public void                 run()
	{
		try
		{
			// Fill in the run thread of the Interruptible
			synchronized (mTarget)
			{
				// The thread is set and the waiters notified under the target's monitor, the same
				// one getRunThread waits on.
				mTarget.mRunThread = Thread.currentThread();
				
				// Let any waiting threads know the run thread is available
				mTarget.notifyAll();
			}
			
			// Let the Interruptible do it's thing
			mTarget.run();
		}
		finally
		{
			// Remove ourself from the list of running runnables
			synchronized (manager.mRunning)
			{
				// This is in finally, so an exception from run still removes the entry.
				manager.mRunning.remove(this);
			}
		}
	}
	
	public void                 stop(boolean waitForThreadTerminate) throws InterruptedException
	{
		mTarget.interrupt();
		if (waitForThreadTerminate)
		{
			// If called before the thread has begun, this waits for it to begin before joining.
			mTarget.getRunThread().join();
		}
	}
	
	final ThreadManager manager;
	private ThreadManager$Interruptible     mTarget;
}
