package com.telnedex.bal.base.external;

/**
 * Base services interface
 */
public interface BaseServicesMgmt {
    /** 
     * Part of logging framework for application layer base library,
     *  @param destinationHost hostname for the support information to be send to,
     *  null if it is not to be send
     *  @return filename of the generated file
     */
    public abstract String forceTraceLoggingOn(String destinationHost);
    
    /** 
     * Get the Credentials. Note that this API is named wrong. It does not 
     * really "generate" a new set of credentials, but rather the credentials
     * that are configured.
     * 
     *  @return Credentials This can be null due to credentials not being
     *  configured yet 
     */
    public abstract Credentials generateCredentials();
    
    /** 
     * Checks whether credentials generation is supported
     *  @return boolean true if supported, false otherwise
     */
    public abstract boolean credentialsGenerationSupported();
    
    /** 
     * getDataDir
     *  @return Returns data directory location on device
     */
    public abstract String getDataDir();
    
    /** 
     * Get the User Agent String to include with web requests, primarily 
     * intercepted web requests or browser requests.
     *  @return String the user agent string.
     */
    public abstract String getUAS();
    
    /** 
     * Get the needed information for device support 
     *  @return DeviceSupportInfo object containing support information for device 
     */
    public abstract DeviceSupportInfo getDeviceSupportInfo();
    
    /** 
     * Get the needed information for Telnedex SDK support
     *  @return SDKSupportInfo object containing support information for the SDK
     */
    public abstract SDKSupportInfo getSDKSupportInfo();
    
    /** 
     * getSupportInfo
     *  @return SupportInfo object containing support information
     *  @deprecated Use
     *  {@link #getDeviceSupportInfo()} and/or {@link #getSDKSupportInfo()}
     *  instead
     */
    @Deprecated
    public abstract SupportInfo getSupportInfo();
    
    /** 
     * Check the state of debugging 
     *  @return boolean true if debugging is on, false otherwise
     */
    public abstract boolean debuggingState();
    
    /** 
     * Report a performance event 
     * @param category String
     * @param action String
     * @param label String
     * @param value String
     * @param time Long
     * @param customJSON String
     * @param sequence int
     */
    public abstract void reportPerformanceEvent(String category, String action,
            String label, String value, long time, String customJSON, int sequence);

    /** 
     * Report a performance update event 
     * @param event String
     * @param uid String
     * @param uidPwd String
     * @param deviceId String
     * @param discovery boolean
     * @param usedProfile String
     * @param usedWebProfile String
     * @param startTime Long
     * @param endTime Long
     */
    public abstract void reportUpdateEvent(String event, String uid, String uidPwd, String deviceId,
            boolean discovery, String usedProfile, String usedWebProfile, long startTime, long endTime);

    /** 
     * Notification that a UI event occurred
     * @param uiEvent String
     */
    public abstract void reportUIEvent(String uiEvent);

    /** 
     * writeTrace
     * @param tag String
     * @param formatString String
     * @param args Object[]
     */
    public abstract void writeTrace(String tag, String formatString, Object... args);
    
    /** 
     * setTraceLoggingEnabled
     * @param enable Boolean
     */
    public abstract void setTraceLoggingEnabled(boolean enable);

}
