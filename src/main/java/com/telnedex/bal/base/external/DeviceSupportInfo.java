package com.telnedex.bal.base.external;

/**
 * Support Info
 */
public final class DeviceSupportInfo {
    /** SSID */
    private final String mSSID;
    
    /** BSSID */
    private final String mBSSID;
    
    /** IP Address */
    private final String mIpAddr;
    
    /** Gateway Address */
    private final String mGatewayAddr;
    
    /** Client Platform */
    private final String mPlatform;
    
    /** boolean if device associated to Telnedex network */
    private final boolean mAssociatedToTelnedex;
    
    /** MAC Address */
    private final String mCardMAC;

    /** 
     * Constructor for the support object
     */
    public DeviceSupportInfo(String ssid, String bssid, String ipAddr, String gatewayAddr, 
            String platform, boolean associatedToTelnedex, String mac)
    {
        // Stored as given. No format check is made on the addresses or the MAC, and any string may
        // be null.
        this.mSSID = ssid;
        this.mBSSID = bssid;
        this.mIpAddr = ipAddr;
        this.mGatewayAddr = gatewayAddr;
        this.mPlatform = platform;
        // This is the only primitive field, so unlike the strings it can never be null.
        this.mAssociatedToTelnedex = associatedToTelnedex;
        // The constructor argument is named mac, but it is the value returned by getCardMAC.
        this.mCardMAC = mac;
    }

    /** 
     * Get the Associated to Telnedex Boolean
     * @return boolean associated to Telnedex network
     */
    public final boolean getAssociatedToTelnedex() 
    {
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
     * Get the Card MAC
     * @return String MAC Address
     */
    public final String getCardMAC() 
    {
        return this.mCardMAC;
    }
    
    /** 
     * Get the Gateway Address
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
     * Get the Platform
     * @return String Platform
     */
    public final String getPlatform() 
    {
        return this.mPlatform;
    }
    
    /** 
     * Get the SSID
     * @return String SSID
     */
    public final String getSSID() 
    {
        return this.mSSID;
    }

}
