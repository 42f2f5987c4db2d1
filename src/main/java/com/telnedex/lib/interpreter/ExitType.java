package com.telnedex.lib.interpreter;

import java.util.Hashtable;

/**
 * Provides the types of exits that can occur when executing a block of code.
 */
public final class ExitType
{
	// Private members; declared before the instances so they are
	// initialized when the constructors run
	private static int mSize = 0;
	private static int mNextOrd = 0;
	/**
	 * mMap must already hold a table before the first constant is built, otherwise put() would
	 * throw NullPointerException.
	 */
	private static Hashtable mMap = new Hashtable();

	/**
	 * Ordinals follow declaration order, from NORMAL = 0 to EXIT = 8, so size() is 9. Reordering
	 * or inserting changes ord() values.
	 */
	public static final ExitType NORMAL = new ExitType("NORMAL");
	public static final ExitType EXITIF = new ExitType("EXITIF");
	public static final ExitType EXITSWITCH = new ExitType("EXITSWITCH");
	public static final ExitType EXITFOR = new ExitType("EXITFOR");
	public static final ExitType FORNEXT = new ExitType("FORNEXT");
	public static final ExitType EXITWHILE = new ExitType("EXITWHILE");
	public static final ExitType JUMP = new ExitType("JUMP");
	public static final ExitType RETURN = new ExitType("RETURN");
	public static final ExitType EXIT = new ExitType("EXIT");

	/**
	 * Returns null for any name that is not an exact, case-sensitive label.
	 */
	public static ExitType get(String name)
	{
		return (ExitType) mMap.get(name);
	}

	public static int size()
	{
		return mSize;
	}

	/**
	 * Blocking clone keeps each constant unique, so instances can be compared with ==.
	 */
	protected final Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public final int ord()
	{
		return mOrd;
	}

	public final String toString()
	{
		return mLabel;
	}

	// Private constructors
	private ExitType(String label)
	{
		this(label, mNextOrd);
	}
	private ExitType(String label, int ord)
	{
		mLabel = label;
		mOrd = ord;
		mSize++;
		mNextOrd = mOrd + 1;
		mMap.put(label, this);
	}

	private final String mLabel;
	private final int mOrd;
}
