package com.telnedex.bal.base.external;

/**
 * Combined device and SDK support information; superseded by
 * {@link DeviceSupportInfo} and {@link SDKSupportInfo}.
 */
@Deprecated
public final class SupportInfo {
    /** SSID */
    private final String mSSID;
    
    /** BSSID */
    private final String mBSSID;
    
    /** username */
    private final String mUsername;
    
    /** SCC */
    private final String mSCC;
    
    /** IP Address */
    private final String mIpAddr;
    
    /** Gateway Address */
    private final String mGatewayAddr;
    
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
    
    /** Client Platform */
    private final String mPlatform;
    
    /** Client language */
    private final String mLanguage;
    
    /** boolean if device associated to Telnedex network */
    private final boolean mAssociatedToTelnedex;
    
    /** MAC Address */
    private final String mCardMAC;
    
    /** Last error code */
    private final int mLastError;

    /** telnedex app library upgraded */
    private final boolean mIsUpgrade;

    /** 
     * Constructor for the support object
     */
    public SupportInfo(String ssid, String bssid, String username, String scc, String ipAddr, String gatewayAddr, 
            String configServerVersion, String sdkVersion, String clientVersion, String regNumber, String brand,
            String platform, String language, boolean associatedToTelnedex, String mac, int lastError, boolean isUpgrade)
    {
        // There are seventeen positional parameters, fifteen of them Strings. Callers must keep
        // the exact order, because swapping two Strings still compiles and silently stores the
        // wrong values.
        this.mSSID = ssid;
        this.mBSSID = bssid;
        this.mUsername = username;
        this.mSCC = scc;
        this.mIpAddr = ipAddr;
        this.mGatewayAddr = gatewayAddr;
        this.mConfigServerVersion = configServerVersion;
        this.mSDKVersion = sdkVersion;
        this.mClientVersion = clientVersion;
        this.mRegNumber = regNumber;
        this.mBrand = brand;
        this.mPlatform = platform;
        this.mLanguage = language;
        this.mAssociatedToTelnedex = associatedToTelnedex;
        this.mCardMAC = mac;
        // Stored as given with no range check, so any int is kept.
        this.mLastError = lastError;
        // All fields are final and there are no setters, so an instance never changes after
        // construction.
        this.mIsUpgrade = isUpgrade;
    }

    /** 
     * Get the Associated to Telnedex Boolean
     * @return boolean associated to Telnedex network
     */
    public final boolean getAssociatedToTelnedex() 
    {
        // The fields are the union of those in DeviceSupportInfo and SDKSupportInfo. A field added
        // to either of those classes does not appear here unless it is added by hand.
        return this.mAssociatedToTelnedex;
    }
    
    /** 
     * Get the BSSID
     * @return String BSSID
     */
    public final String getBSSID() 
    {
        return this.mBSSID;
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
     * Get the Card MAC
     * @return String MAC Address
     */
    public final String getCardMAC() 
    {
        return this.mCardMAC;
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
     * Get the GatewayAddr
     * @return String gateway address
     */
    public final String getGatewayAddr() 
    {
        return this.mGatewayAddr;
    }
    
    /** 
     * Get the IP Address
     * @return String IP Address
     */
    public final String getIpAddr() 
    {
        return this.mIpAddr;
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
     * Get the Platform
     * @return String Platform
     */
    public final String getPlatform() 
    {
        return this.mPlatform;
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
     * Get the SSID
     * @return String SSID
     */
    public final String getSSID() 
    {
        return this.mSSID;
    }

    /** 
     * Get the Username
     * @return String username
     */
    public final String getUsername() 
    {
        return this.mUsername;
    }
    
    /** 
     * Get the IsUpgrade
     * @return boolean is upgrade of App Library
     */
    public final boolean isUpgrade() 
    {
        // Named isUpgrade here but getIsUpgrade in SDKSupportInfo. Renaming either breaks existing
        // callers.
        return this.mIsUpgrade;
    }
    
}
