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
		return SingletonHolder.instance();
	}

	/**
	 * Run the interruptible in a new thread with the normal priority 
	 * assigned to new threads with the given name.
	 */
	public void run(Interruptible interruptible, String name)
	{
		run(interruptible, name, 0);
	}

	/**
	 * Run the interruptible in a new thread with the given priority adjustment
	 * from the normal priority for new threads, and with the given name.
	 */
	public void run(Interruptible interruptible, String name, int prioDelta)
	{
		ManagedRunnable managed = new ManagedRunnable(this, interruptible);

		// Now create the thread for the runnable
		Thread thread = new Thread(managed, name);
		// The delta is added to the priority inherited from the calling thread. For example, 5
		// plus 2 gives 7. A result outside MIN_PRIORITY to MAX_PRIORITY makes setPriority throw,
		// and then neither an entry is added nor a thread started.
		thread.setPriority(thread.getPriority() + prioDelta);

		// Add the runnable to our list of running runnables
		synchronized (mRunning)
		{
			// The entry is added before the thread starts. A thread that finishes at once then
			// removes an entry that already exists, instead of leaving one behind.
			mRunning.add(managed);
		}

		thread.start();
	}
	
	/**
	 * Stops a running interruptable.
	 */
	public void stop(Interruptible interruptible) throws InterruptedException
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
			ManagedRunnable thisRunnable = (ManagedRunnable) allMyRunnables.elementAt(i); 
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
			ManagedRunnable thisRunnable = (ManagedRunnable) allMyRunnables.elementAt(i);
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
			ManagedRunnable thisRunnable = (ManagedRunnable) allMyRunnables.elementAt(i);
			// No join is done here. interrupt() itself may still block, as its contract allows.
			thisRunnable.stop(false);
		}
	}

	/**
	 * Stops a running interruptable, but does not wait for it to terminate.
	 */
	public void stopNoWait(Interruptible interruptible) throws InterruptedException
	{
		Vector allMyRunnables;
		synchronized(mRunning)
		{
			allMyRunnables = new Vector(mRunning);
		}
		
		for (int i = 0; i < allMyRunnables.size(); i++)
		{
			ManagedRunnable thisRunnable = (ManagedRunnable) allMyRunnables.elementAt(i); 
			if ((thisRunnable.getTarget()) == interruptible)
			{
				thisRunnable.stop(false);
				break;
			}

		}
	}
	
	Vector mRunning;

/**
 * Interruptible is an abstract class that extends Runnable to provide the ability for a
 * caller to interrupt the run method.  The Interruptible subclass should implement the interrupt 
 * method to move the run method to termination as soon as possible; the Interruptible subclass
 * should end any thread it starts in response to the interrupt.
 */
public abstract static class Interruptible implements Runnable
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

/**
 * ManagedRunnable is a simple class that manages other runnables within the appLayer
 *
 */
static class ManagedRunnable implements Runnable
{
	ManagedRunnable(ThreadManager manager, Interruptible target)
	{
		mTarget = target;
		this.manager = manager;
	}
	
	public Interruptible        getTarget()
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
	private Interruptible     mTarget;
}

/**
 * This class does not have to be synchronized because it cannot be instantiated directly (private)
 * and referenced asynchronously (package), and the class is loaded only once by the JVM.
 */
static class SingletonHolder
{
	private SingletonHolder()
	{
		// Do nothing
	}
	
	public static ThreadManager instance()
	{
		return INSTANCE;
	}
	
	
	/**
	 * The JVM initializes a class once, so no further locking is needed.
	 */
	private static final ThreadManager INSTANCE = new ThreadManager();
}
}
