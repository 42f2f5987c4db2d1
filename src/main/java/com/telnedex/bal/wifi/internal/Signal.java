/*
 * Holds one scanned network's identity, ratings, rank, quality and signal strength as a value
 * fixed at construction, plus a pair of probe flags that the second constructor can set. The
 * network quality drives the derived tests: qualities 1 and 2 make a signal subject to BMS and
 * pass getIsTelnedexSignal, and quality 3 is added only for the profile test. SIGNAL_COMPARATOR, a
 * BWArrays.BWComparator, orders signals highest value first through a chain of tie-breaking keys.
 */
package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.wifi.external.AvailableNetwork;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.util.BWArrays;

public class Signal implements AvailableNetwork
{
    /**
     * Shared instance; compare keeps no state of its own, so one comparator can serve every
     * caller.
     */
    public static final SignalComparator SIGNAL_COMPARATOR = new SignalComparator();

    private final int mPreferAssociatedValue;
    private final int mSortWeight;
    private final int mRSSI;
    private final String mSSID;
    private final String mBSSID;
    private final BWEnums.AssocMode mAssocType;
    private final int mNetworkRank;
    private final int mNetworkQuality;
    private String mServiceType;
    private final int mSSIDRating;
    private final int mBSSIDRating;

    // A signal that requires a probe only counts as positive when its cached result is positive.
    private boolean mRequiresProbe;
    /**
     * Defaults to true, with mRequiresProbe false, so getCachePosNonProbe returns true for any
     * signal built by the shorter constructor.
     */
    private boolean mCachePositive;

    private final boolean mIsSubjectToBMS;
    
    public Signal( int aPreferAssociated,
                   int aSortWeight,
                   String aSSID,
                   String aBSSID,
                   BWEnums.AssocMode aAssocType,
                   int aNetworkRank,
                   int aNetworkQuality,
                   int aSSIDRating,
                   int aBSSIDRating,
                   int aRSSI,
                   String aServiceType )
    {
        mPreferAssociatedValue = aPreferAssociated;
        mSortWeight = aSortWeight;
        mSSID = aSSID;
        mBSSID = aBSSID;
        mAssocType = aAssocType;
        mNetworkRank = aNetworkRank;
        mNetworkQuality = aNetworkQuality;
        mSSIDRating = aSSIDRating;
        mBSSIDRating = aBSSIDRating;
        mRSSI = aRSSI;
        mServiceType = aServiceType;
        mRequiresProbe = false;
        mCachePositive = true;
        // Fixed at construction by the same quality test as getIsTelnedexSignal (quality 1 or 2).
        mIsSubjectToBMS = (mNetworkQuality == 1 ||
		                   mNetworkQuality == 2);
    }

    // probing constructor
    public Signal( int aPreferAssociated,
            int aSortWeight,
            String aSSID,
            String aBSSID,
            BWEnums.AssocMode aAssocType,
            int aNetworkRank,
            int aNetworkQuality,
            boolean requiresProbe,
            boolean cachePositive,
            int aSSIDRating,
            int aBSSIDRating,
            int aRSSI,
            String aServiceType )
    {
        // Delegates first so that every final field and mIsSubjectToBMS are set, then overwrites
        // the two probe defaults.
        this( aPreferAssociated, aSortWeight, aSSID, aBSSID, aAssocType, aNetworkRank, aNetworkQuality, aSSIDRating, aBSSIDRating, aRSSI, aServiceType );
        mRequiresProbe = requiresProbe;
        mCachePositive = cachePositive;
    }

    public BWEnums.AssocMode
    getAssocType()
    {
        return mAssocType;
    }

    public String
    getBSSID()
    {
        return mBSSID;
    }

    public int
    getBSSIDRating()
    {
        return mBSSIDRating;
    }

    public boolean
    getCachePosNonProbe()
    {
        // Only the case requiresProbe=true with cachePositive=false gives false; the other three
        // combinations give true.
        return !mRequiresProbe || mCachePositive;
    }
    
    public boolean
    getIsTelnedexProfileSignal()
    {
        // Qualities 1, 2 and 3 count here; getIsTelnedexSignal accepts only 1 and 2.
        return ( (mNetworkQuality == 1) ||
                 (mNetworkQuality == 2) ||
                 (mNetworkQuality == 3) );        
    }

    public boolean
    getIsTelnedexSignal()
    {
        return ( (mNetworkQuality == 1) ||
                 (mNetworkQuality == 2) );        
    }    

    public boolean
    getIsSubjectToBMS()
    {
        return mIsSubjectToBMS;
    }
    
    /* (non-Javadoc)
     * @see com.telnedex.bal.wifi.external.AvailableNetwork#getNetworkQuality()
     */
    public int
    getNetworkQuality()
    {
        return mNetworkQuality;
    }

    public int
    getNetworkRank()    
    {
        return mNetworkRank;
    }

    public int
    getPreferAssociatedValue()
    {
        return mPreferAssociatedValue;
    }

    public int
    getRSSI()
    {
        return mRSSI;
    }

    public String
    getSSID()
    {
        return mSSID;
    }

    public int
    getSSIDRating()
    {
        return mSSIDRating;
    }

    public String
    getServiceType()
    {
        return mServiceType;
    }

    public int
    getSortWeight()
    {
        return mSortWeight;
    }

    public static class SignalComparator
        implements BWArrays.BWComparator
    {
        public int
        compare( Object a, Object b )
        {
            // The casts are unchecked, so both arguments must be Signal instances or a
            // ClassCastException is thrown.
            Signal as = (Signal)a;
            Signal bs = (Signal)b;
            
            // Same quality 1-or-2 test as getIsTelnedexSignal, applied to each side.
            boolean aIsTelnedexSignal = ( (as.getNetworkQuality() == 1) ||
                                        (as.getNetworkQuality() == 2) );
            boolean bIsTelnedexSignal = ( (bs.getNetworkQuality() == 1) ||
                                        (bs.getNetworkQuality() == 2) );
            int result = 0;
            // The preference value decides first only when both signals pass the quality test or
            // both fail it; across the two groups result stays 0 and the sort weight decides.
            // Subtracting a from b puts larger values first: preferences 5 for a and 2 for b give
            // -3, so a sorts before b.
            if( (aIsTelnedexSignal && bIsTelnedexSignal) || ((!aIsTelnedexSignal) && (!bIsTelnedexSignal)))
            {
                    result = bs.getPreferAssociatedValue() - as.getPreferAssociatedValue();
            }
            
            if( result == 0 )
            {
                // Otherwise order by sort weight, network rank, BSSID rating,
                // SSID rating and finally RSSI, highest first.
                result = bs.getSortWeight() - as.getSortWeight();
                if( result == 0 )
                {    
    	            result = bs.getNetworkRank() - as.getNetworkRank();
    	            if( result == 0 )
    	            {    
    		            result = bs.getBSSIDRating() - as.getBSSIDRating();
    		            if( result == 0 )
    		            {
    			            result = bs.getSSIDRating() - as.getSSIDRating();
    			            if( result == 0 )
    			            {
    			                // Stronger signal first: RSSI -50 for a and -70 for b gives -70 -
    			                // (-50) = -20, so a comes first.
    			                result = bs.getRSSI() - as.getRSSI();
    			            }
    		            }
    	            }
                }
            }
            // Zero means every key matched, so such signals are left in whatever relative order
            // the sort gives equal elements.
            return result;
        }
    }
}
