package com.telnedex.common;

import java.io.Serializable;

/**
 * TileCounts
 * 
 * Encapsulates a structure for a tile's counters
 */
public final class TileCounts implements Serializable {
	
    /** Support for the serialization/deserialization of the instances. */
    private static final long serialVersionUID = -3538107585902256788L;

    
    /**
     * Constructor
     * 
     * @param int certifiedCount
     * @param int trustedCount
     * @param int unverifiedCount
     */
    public TileCounts(int certifiedCount, int trustedCount, int unverifiedCount) {
        // Counts are stored unchanged, with no negative or total check. The class is Serializable
        // with a fixed serialVersionUID, so keep these three int fields' names and types stable
        // for previously serialized data to map back onto them.
        mCertifiedCount = certifiedCount;
        mTrustedCount = trustedCount;
        mUnverifiedCount = unverifiedCount;
    }
	
	
    /**
     * Returns a number of Certified Hotspots
     * 
     * @return int
     */
    public final int getCertifiedCount() {
    	return mCertifiedCount;
    }
    
    /**
     * Returns a number of Trusted Hotspots
     * 
     * @return int
     */
    public final int getTrustedCount() {
    	return mTrustedCount;
    }
    
    /**
     * Returns a number of Unverified Hotspots 
     * 
     * @return int
     */
    public final int getUnverifiedCount() {
    	return mUnverifiedCount;
    }
    
	
	/** A number of Certified Hotspots */
	private final int mCertifiedCount;
	
	/** A number of Trusted Hotspots */
	private final int mTrustedCount;
	
	/** A number of Unverified Hotspots */
	private final int mUnverifiedCount;
}
