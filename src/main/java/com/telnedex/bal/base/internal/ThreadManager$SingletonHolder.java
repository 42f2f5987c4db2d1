package com.telnedex.bal.base.internal;

/**
 * This class does not have to be synchronized because it cannot be instantiated directly (private)
 * and referenced asynchronously (package), and the class is loaded only once by the JVM.
 */
class ThreadManager$SingletonHolder
{
	private ThreadManager$SingletonHolder()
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
