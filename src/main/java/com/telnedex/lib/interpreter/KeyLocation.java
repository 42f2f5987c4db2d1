package com.telnedex.lib.interpreter;

/**
 * This represents the location of the key in a string.
 * <p>
 * Instances are immutable.
 * 
 */
final class KeyLocation {

	// ------------------------------------------------------------------ 
	// Members
	// ------------------------------------------------------------------
	/** The start location. */
	public final transient int mStart;

	/** The end location. */
	public final transient int mEnd;
	
	// ------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------
	/**
	 * Construct an instance.
	 * @param start_ the start location.
	 * @param end_ the end location.
	 */
	public KeyLocation(final int start_, final int end_) {
		// Start is inclusive and end exclusive, matching how callers pass them to substring,
		// delete and replace on the searched string.
		mStart = start_;
		mEnd = end_;
	}
	
}

// end of file
