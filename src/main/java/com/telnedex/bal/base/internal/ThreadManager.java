package com.telnedex.bal.base.internal;

import java.util.Vector;

/**
 * ThreadManager manages classes that implement Interruptible.
 * These classes can be started via ThreadManager.
 * These classes can be stopped, individually or all at once, via ThreadManager. ThreadManager
 * interrupts the thread and waits for it to terminate unless the user of ThreadManager explicitly
 * specifies not to wait.
 * 
 */
public class ThreadManager
{
	/**
	 * Only for use by the SingletonHolder
	 */
	ThreadManager()
	{
		// Caller threads read this list while each managed thread removes itself on exit, so every
		// access must lock on it.
		mRunning = new Vector();
	}

	/**
	 * Returns the single instance of this ThreadManager.
	 */
	public static ThreadManager instance()
	{
		// The holder class is initialized on the first call, so the instance is created lazily and
		// only once.
		return ThreadManager$SingletonHolder.instance();
	}

	/**
	 * Run the interruptible in a new thread with the normal priority 
	 * assigned to new threads with the given name.
	 */
	public void run(ThreadManager$Interruptible interruptible, String name)
	{
		run(interruptible, name, 0);
	}

	/**
	 * Run the interruptible in a new thread with the given priority adjustment
	 * from the normal priority for new threads, and with the given name.
	 */
	public void run(ThreadManager$Interruptible interruptible, String name, int prioDelta)
	{
		ThreadManager$ManagedRunnable managed = new ThreadManager$ManagedRunnable(this, interruptible);

		// Add the runnable to our list of running runnables
		synchronized (mRunning)
		{
			// The entry is added before the thread starts. A thread that finishes at once then
			// removes an entry that already exists, instead of leaving one behind.
			mRunning.add(managed);
		}

		// Now create the thread for the runnable
		Thread thread = new Thread(managed, name);
		// The delta is added to the priority inherited from the calling thread. For example, 5
		// plus 2 gives 7. A result outside MIN_PRIORITY to MAX_PRIORITY makes setPriority throw,
		// and then no thread is started.
		thread.setPriority(thread.getPriority() + prioDelta);
		thread.start();
	}
	
	/**
	 * Stops a running interruptable.
	 */
	public void stop(ThreadManager$Interruptible interruptible) throws InterruptedException
	{
		Vector allMyRunnables;
		synchronized(mRunning)
		{
			// Work on a copy so no lock is held while stopping. A stop may block in join, and the
			// exiting thread needs this lock to remove itself.
			allMyRunnables = new Vector(mRunning);
		}
		
		for (int i = 0; i < allMyRunnables.size(); i++)
		{
			ThreadManager$ManagedRunnable thisRunnable = (ThreadManager$ManagedRunnable) allMyRunnables.elementAt(i); 
			// The match is by identity, and only the first match is stopped. If nothing matches,
			// nothing happens.
			if ((thisRunnable.getTarget()) == interruptible)
			{
				thisRunnable.stop(true);
				break;
			}

		}
	}

	/**
	 * Stops all running interruptables.
	 */
	public void stopAll() throws InterruptedException
	{
		Vector allMyRunnables;
		synchronized(mRunning)
		{
			allMyRunnables = new Vector(mRunning);
		}
		
		for (int i = 0; i < allMyRunnables.size(); i++)
		{
			ThreadManager$ManagedRunnable thisRunnable = (ThreadManager$ManagedRunnable) allMyRunnables.elementAt(i);
			// Threads are stopped one after another, and each is joined before the next is
			// interrupted.
			thisRunnable.stop(true);
		}
	}
	
	/**
	 * Stops all running interruptables, but does not wait for them to terminate.
	 */
	public void stopAllNoWait() throws InterruptedException
	{
		Vector allMyRunnables;
		synchronized(mRunning)
		{
			allMyRunnables = new Vector(mRunning);
		}
		
		for (int i = 0; i < allMyRunnables.size(); i++)
		{
			ThreadManager$ManagedRunnable thisRunnable = (ThreadManager$ManagedRunnable) allMyRunnables.elementAt(i);
			// No join is done here. interrupt() itself may still block, as its contract allows.
			thisRunnable.stop(false);
		}
	}

	/**
	 * Stops a running interruptable, but does not wait for it to terminate.
	 */
	public void stopNoWait(ThreadManager$Interruptible interruptible) throws InterruptedException
	{
		Vector allMyRunnables;
		synchronized(mRunning)
		{
			allMyRunnables = new Vector(mRunning);
		}
		
		for (int i = 0; i < allMyRunnables.size(); i++)
		{
			ThreadManager$ManagedRunnable thisRunnable = (ThreadManager$ManagedRunnable) allMyRunnables.elementAt(i); 
			if ((thisRunnable.getTarget()) == interruptible)
			{
				thisRunnable.stop(false);
				break;
			}

		}
	}
	
	Vector mRunning;
}
