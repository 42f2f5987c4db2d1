package com.telnedex.bal.base.internal;

import java.util.Hashtable;

/**
 * Internal probe results.
 */
public final class ProbeResult
{
    /** Ordinal of the next ProbeResult. */
    private static int mNextOrd = 0;
    
    /** Number of internal probe results. */
    private static int mSize = 0;
    
    /** Mapping of labels to internal probe results. */
    private static Hashtable mMap = new Hashtable();

    /** Internal result for a probe which was positive. */
    public static final ProbeResult IS_TELNEDEX = new ProbeResult("IS_TELNEDEX");
    
    /** Internal result for a probe which was negative. */
    public static final ProbeResult IS_NOT_TELNEDEX = new ProbeResult("IS_NOT_TELNEDEX");

    /** Internal result for a probe which was inconclusive. */
    public static final ProbeResult INCONCLUSIVE = new ProbeResult("INCONCLUSIVE");

   /** Internal result for a probe which the engine reports as inconclusive-negative. */
    public static final ProbeResult IS_NOT_TELNEDEX_INCONCLUSIVE = new ProbeResult("IS_NOT_TELNEDEX_INCONCLUSIVE");


    /**
     * Returns the ProbeResult with the given label.
     * 
     * @param strResult The string form of the ProbeResult.
     * @return the ProbeResult for the provided string, or null if none.
     */
    public static ProbeResult get(String strResult)
    {
    	// The match is on the exact label, such as "IS_TELNEDEX". ProbeMgr persists labels, so
    	// renaming one turns stored entries into null results.
    	return (ProbeResult)mMap.get(strResult);
    }

    /**
     * The number of values in this enumeration.
     * 
     * @return The number of values.
     */
    public static int size()
    {
	return mSize;
    }


    /**
     * Raise CloneNotSupportedException because values can't be cloned.
     */
    protected final Object clone() throws CloneNotSupportedException
    {
	// Values are compared with ==, which stays valid only while no copies can exist.
	throw new CloneNotSupportedException();
    }

   /**
     * Returns the ordinal of this ProbeResult.
     * 
     * @return this ProbeResult as an ordinal value
     */
    public final int ord()
    {
        return mOrd;
    }

    /**
     * Returns the string representation of this ProbeResult.
     * 
     * @return a string representation of the ProbeResult
     */
     public final String toString()
     {
	return mLabel;
     }
    
    /**
     * Private. Called from static initializer.
     * 
     * @param pLabel The string representation of this enumeration.
     */
    private ProbeResult(final String pLabel)
    {
	this(pLabel, mNextOrd);
    }

    /**
     * Private. Called from static initializer.
     * 
     * @param pLabel The string form of this ProbeResult.
     * @param pOrd The ordinal for this ProbeResult.
     */
    private ProbeResult(final String pLabel, final int pOrd)
    {
    	// This relies on mMap, mSize and mNextOrd being declared above the constants. Moved below
    	// them, mMap would be null and the counters would reset. Ordinals run from 0 for IS_TELNEDEX
    	// to 3 for IS_NOT_TELNEDEX_INCONCLUSIVE, and size() is 4.
    	mLabel = pLabel;
    	mOrd = pOrd;
    	mSize++;
    	mNextOrd = mOrd + 1;
    	mMap.put(pLabel, this);
    }
	
    /** String representation of this ProbeResult. */
    private final String mLabel;
    
    /** Ordinal of this ProbeResult. */
    private final int mOrd;


};
