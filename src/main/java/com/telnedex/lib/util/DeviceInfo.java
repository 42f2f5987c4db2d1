package com.telnedex.lib.util;

/**
 * Platform abstraction for device, network and screen details. Several getters may return null:
 * getDeviceCardMAC when not on WiFi, getDeviceDimensions, and ipDNS. Callers must check before
 * use.
 */
public abstract class DeviceInfo
{

    /**
     * class to return various device dimensions
     *
     * @see DeviceInfo
     */
    public static final class DeviceDimensions
    {
        /**
         * Screen height in device pixels
         *
         * Note: see getDeviceDimensions() for more
         *
         * @see DeviceInfo#getDeviceDimensions()
         */
        public final int mHeight;

        /**
         * Screen width in device pixels
         *
         * Note: see getDeviceDimensions() for more
         *
         * @see DeviceInfo#getDeviceDimensions()
         */
        public final int mWidth;

        /**
         * ctor
         *
         * @param   o   the DeviceInfo owner
         * @param   w   the device screen width in pixels
         * @param   h   the device screen height in pixels
         *
         * @see     DeviceInfo
         */
        public DeviceDimensions( DeviceInfo o, int w, int h )
        {
            // Both sizes are final, so a DeviceDimensions never changes and a new instance is
            // needed to report different values.
            this.owner = o;
            this.mWidth = w;
            this.mHeight = h;
        }

        /**
         * DeviceInfo for this helper class
         *
         * @see DeviceInfo
         */
        final DeviceInfo owner;
    }

    /**
     * class to return various IP addressing details from the device
     *
     * @see DeviceInfo
     */
    public static class IPDHCPInfo
    {
        /**
         * ctor
         *
         * @param   o   the DeviceInfo owner
         *
         * @see     DeviceInfo
         */
        public IPDHCPInfo( DeviceInfo o )
        {
            // Every address field starts null, and any field an implementation leaves unset stays
            // null, so each must be null-checked. Unlike DeviceDimensions, these fields are public
            // and mutable.
            this.owner = o;
            mIpAddr = null;
            mNetMask = null;
            mDHCPAddr = null;
            mGateway = null;
            mDNS1 = null;
            mDNS2 = null;
        }

        /**
         * IP address field
         */
        public String mIpAddr;

        /**
         * DHCP address field
         */
        public String mDHCPAddr;

        /**
         * Default gateway field
         */
        public String mGateway;

        /**
         * Netmask field
         */
        public String mNetMask;

        /**
         * DNS1 field
         */
        public String mDNS1;

        /**
         * DNS2 field
         */
        public String mDNS2;

        /**
         * DeviceInfo for this helper class
         *
         * @see DeviceInfo
         */
        final DeviceInfo owner;
    }

    /**
     * Get the MAC address associated with the AP we're connected to
     *
     * @return  The MAC address as a hex string
     *
     * @see #getDeviceCardMAC()
     * @see #getIsConnectedViaWiFi()
     */
    public abstract String getAPMAC();
    
    /**
     * Get the MAC address associated with the Device ONLY if connected via WiFi
     *
     * @return  The MAC address as a hex string, OR null if not connected via WiFi
     *
     * @see #getIsConnectedViaWiFi()
     */
    public abstract String getDeviceCardMAC();

    /**
     * Get the screen height and width in device pixels, these are the active pixels (the
     * resolution) of the device.
     *
     * Note: this method does not return any scaled/virtual dimensions.
     *
     * @return  DeviceDimensions reference, or null if not available
     *
     * @see DeviceDimensions
     */
    public abstract DeviceDimensions getDeviceDimensions();

    /**
     * Get the device ID for registration purposes
     *
     * @return  The platform dependent device ID
     */
    public abstract String getDeviceId();

    /**
     * Get the device firmware version
     *
     * @return  Device firmware version
     */
    public abstract String getFirmwareVersion();

    /**
     * Get the IP and DHCP addressing details
     *
     * @return  The IPDHCPInfo reference
     *
     * @link com.telnedex.lib.util.DeviceInfo.IPDHCPInfo
     */
    public abstract IPDHCPInfo getIPDHCPInfo();

    /**
     * Determine if we are (currently) connected via WiFi or not
     *
     * @return  true if the device is connected via WiFi
     *          false if not.
     */
    public abstract boolean getIsConnectedViaWiFi();

    /**
     * Get the make and model device
     *
     * @return  The make and model name string
     */
    public abstract String getMakeAndModel();

    /**
     * Get the phone number for the device
     *
     * @return  The device's phone number as returned by the device.
     */
    public abstract String getPhoneNumber();

    /**
     * Run a DNS query on the given host
     *
     * @param   host        the FQDN name of the host to look up in DNS.
     * @param   wait        if TRUE then block until complete or fail, otherwise return
     * @param   first       if TRUE then return the first returned record, only valid with wait=true
     *
     * @return  either a pointer to a string array, null if no addresses, or null if not supported.
     *          The array length represents the number of IPs that were found.
     *          The array may contain one or more IP addresses or NULL.
     */
    public abstract String[] ipDNS( String host, boolean wait, boolean first );

    /**
     * Get the devices WiFi signal strength (RSSI)
     *
     * @return  Wireless signal strength (RSSI) if available
     */
    public abstract int getSignalStrength();

    /**
     * Protected, so only subclasses and this package can call it.
     */
    protected abstract void shutdownSelf();
}
