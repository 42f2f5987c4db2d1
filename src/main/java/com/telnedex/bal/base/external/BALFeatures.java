package com.telnedex.bal.base.external;

/**
 * Features
 */
public final class BALFeatures {
   
    /** Free networks */
    public static final int FEATURE_FREE_NETWORKS = 1;
    
    /** Trace logging */
    public static final int FEATURE_TRACE_LOGGING = 2;
     
    /** Autoconnect free networks */
    public static final int FEATURE_AUTOCONNECT_FREE = 4;
     
    /** Autoconnect Telnedex networks */  
    public static final int FEATURE_AUTOCONNECT_TELNEDEX = 8;


    /** Member Definitions */
    private final int mEnabledFeatures;


    /**
     * Constructor
     * @param enabledFeatures one or more of {@link #FEATURE_FREE_NETWORKS},
     * {@link #FEATURE_TRACE_LOGGING}, {@link #FEATURE_AUTOCONNECT_FREE},
     * {@link #FEATURE_AUTOCONNECT_TELNEDEX}
     */
    public BALFeatures(int enabledFeatures) {
        // Stored as given with no check, so bits outside the four defined flags are kept.
        this.mEnabledFeatures = enabledFeatures;
    }


    /**
     * Checks for feature being enabled in this configuration
     * @param featureId One of  {@link #FEATURE_FREE_NETWORKS},
     * {@link #FEATURE_TRACE_LOGGING}, {@link #FEATURE_AUTOCONNECT_FREE},
     * {@link #FEATURE_AUTOCONNECT_TELNEDEX}
     * @return {@code True} if the specified feature is enabled in this configuration,
     * {@code False} otherwise.
     */
    public final boolean isEnabled(int featureId)
    {
        // Each feature is a single bit, so flags combine with OR. Example: 1 | 8 = 9 enables free
        // networks and Telnedex autoconnect; isEnabled(4) gives 9 & 4 = 0, false. A combined id such
        // as 3 returns true if either bit is set.
        return (mEnabledFeatures & featureId) != 0;
    }
}
