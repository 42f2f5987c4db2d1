package com.telnedex.bal.base.external;

/**
 * Support Info
 */
public final class SDKSupportInfo {
    /** username */
    private final String mUsername;
    
    /** SCC */
    private final String mSCC;
    
    /** config server version */
    private final String mConfigServerVersion;
    
    /** SDK version */
    private final String mSDKVersion;
    
    /** client version */
    private final String mClientVersion;
    
    /** registration number */
    private final String mRegNumber;
    
    /** brand name */
    private final String mBrand;
    
    /** Client language */
    private final String mLanguage;
    
    /** Last error code */
    private final int mLastError;
   
    /** telnedex app library upgraded */
    private final boolean mIsUpgrade;

    /** 
     * Constructor for the support object
     */
    public SDKSupportInfo(String username, String scc, String configServerVersion, String sdkVersion, 
            String clientVersion, String regNumber, String brand, String language, 
            int lastError, boolean isUpgrade)
    {
        // Eight String parameters come in a row, so swapping two still compiles and silently mixes
        // up fields. Callers must keep this exact order.
        this.mUsername = username;
        this.mSCC = scc;
        this.mConfigServerVersion = configServerVersion;
        this.mSDKVersion = sdkVersion;
        this.mClientVersion = clientVersion;
        this.mRegNumber = regNumber;
        this.mBrand = brand;
        this.mLanguage = language;
        // Stored as given with no range check, so any int, including a negative one, is kept.
        this.mLastError = lastError;
        this.mIsUpgrade = isUpgrade;
    }

    /** 
     * Get the Brand
     * @return String brand
     */
    public final String getBrand() 
    {
        return this.mBrand;
    }
    
    /** 
     * Get the Client Version
     * @return String clientVersion
     */
    public final String getClientVersion() 
    {
        return this.mClientVersion;
    }
    
    /** 
     * Get the ConfigServerVersion
     * @return String configserverVersion
     */
    public final String getConfigServerVersion() 
    {
        return this.mConfigServerVersion;
    }
    
    /** 
     * Get the IsUpgrade
     * @return boolean is upgrade of App Library
     */
    public final boolean getIsUpgrade() 
    {
        // The getter is named getIsUpgrade here but isUpgrade in SupportInfo. Renaming either
        // breaks existing callers.
        return this.mIsUpgrade;
    }
    
    /** 
     * Get the Language
     * @return String language
     */
    public final String getLanguage() 
    {
        return this.mLanguage;
    }
    
    /** 
     * Get LastError
     * @return int lastError
     */
    public final int getLastError() 
    {
        return this.mLastError;
    }
    
    /** 
     * Get the Reg Number
     * @return String regNumber
     */
    public final String getRegNumber() 
    {
        return this.mRegNumber;
    }
    
    /** 
     * Get the SCC
     * @return String SCC string
     */
    public final String getSCC() 
    {
        return this.mSCC;
    }
    
    /** 
     * Get the SDK Version
     * @return String sdkVersion
     */
    public final String getSDKVersion() 
    {
        return this.mSDKVersion;
    }

    /** 
     * Get the Username
     * @return String username
     */
    public final String getUsername() 
    {
        // May return null, since the constructor checks no argument.
        return this.mUsername;
    }
    
}
