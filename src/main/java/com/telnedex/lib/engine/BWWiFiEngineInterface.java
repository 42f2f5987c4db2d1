package com.telnedex.lib.engine;

import com.telnedex.lib.wifi.WiFiEvents;

import java.util.Vector;

/**
 * Obtained through BWWiFiEngineFactory. In BWWiFiEngine, connect(), continueCaptchaConnect(),
 * disconnect(), associateToNetwork() and disAssociateFromNetwork() share one busy flag, so only
 * one of them runs at a time. A second concurrent call gets RequestInProgressException rather than
 * waiting. probe() does not take part in that check, and scan() and startScan() are serialized
 * against each other only. The CAPTCHA flow is two steps: connect() throws
 * CaptchaRequiredException, then the caller answers through continueCaptchaConnect(). That call
 * takes the KVPost action value connect() returns.
 */
public interface BWWiFiEngineInterface extends BWCommonEngineInterface {

    /**
     * Executes the Connect segment of the connect script which results in
     * associating with the designated SSID and performing any necessary
     * action to move the user through the HotSpot login process and in
     * doing so establishing IP connectivity.
     * <p>
     * See {@link #continueCaptchaConnect} in the case that a CAPTCHA is encountered.
     *
     * @param aSSID
     *            Identifies the SSID of the HotSpot whose Connect script
     *            should be executed
     * @param aTokenName
     *            The login user name or login token.
     * @param aPassword
     *            The login password
     *
     * @return The result of the attempted KVPost action.
     *
     * @throws CaptchaRequiredException
     *             If a CAPTCHA is encountered.
     * @throws InvalidConfigurationException
     *             If the connect script is corrupt.
     * @throws NetworkNotFoundException
     *             If the network is not "seen" and try connect flag is not
     *             set.
     * @throws RadiusRejectException
     *             If the RADIUS server rejects using username password
     *             format.
     * @throws RequestInProgressException
     *             If an operation is in progress
     * @throws ScriptFatalException
     *             If the Connect script does not complete the login process
     *             and prevents the user from establishing IP connectivity.
     * @throw TimeoutException If an operation times out.
     * @throws UserInputRequiredException If user input is required.
     * @throws InterruptedException If the current thread gets interrupted.
     */
    public int connect(String aSSID, String wlanSecurity, String aTokenName, String aPassword) throws EngineExceptions.CaptchaRequiredException,
    																							   EngineExceptions.InvalidConfigurationException,
                                                                                                   EngineExceptions.NetworkNotFoundException,
                                                                                                   EngineExceptions.RadiusRejectException,
                                                                                                   EngineExceptions.RequestInProgressException,
                                                                                                   EngineExceptions.ScriptFatalException,
                                                                                                   EngineExceptions.TimeoutException,
                                                                                                   EngineExceptions.UserInputRequiredException,
                                                                                                   InterruptedException;
            
	/**
	 * Executes the Connect segment of the connect script for the specified
	 * SSID and responds to a CAPTCHA using the supplied answer.
	 * <p>
	 * Note that if the following exceptions are thrown no action is taken in
	 * the connect script Captcha 2.1 state and the caller may invoke another
	 * continueCaptchaConnect operation:<br>
	 * InvalidConfigurationException, RequestInProgressException.
	 * 
	 * @param aCaptchaText
	 *            The text answer of the CAPTCHA
	 * 
	 * @param aKVPostAction
	 *            Identifies the result of the pending KVPost request which
	 *            initiated the CAPTCHA. This value is returned by a prior call
	 *            to <code>connect</code>.
	 *            
	 * @throws InvalidConfigurationException
	 *             If the connect script is corrupt.
	 * @throws RadiusRejectException
	 *             If the RADIUS server rejects using username password
	 *             format.
	 * @throws RequestInProgressException
	 *             If an operation is already in progress.
	 * @throws ScriptFatalException
	 *             If the Connect script does not complete the login process
	 *             and prevents the user from establishing IP connectivity.
	 * @throw TimeoutException If an operation times out.
	 * @throws InterruptedException If the current thread gets interrupted.
	 */
    public void continueCaptchaConnect(int aKVPostAction, String aCaptchaText) throws EngineExceptions.InvalidConfigurationException,
                                                                                      EngineExceptions.RadiusRejectException,
                                                                                      EngineExceptions.RequestInProgressException,
                                                                                      EngineExceptions.ScriptFatalException,
                                                                                      EngineExceptions.TimeoutException,
                                                                                      InterruptedException;
    	
	/**
	 * Executes the Disconnect script in order to disconnect from the network.
	 * 
	 * @param aSSID
	 *            Identifies the SSID of the HotSpot whose Disconnect script
	 *            should be executed
	 * 
	 * @throws InvalidConfigurationException
	 *             If the disconnect script is corrupt.
	 * @throws NetworkNotConnectedException
	 *             If there is no associated or connected network.
	 * @throws NetworkNotFoundException
	 *             If the network the adapter is associated with does not
	 *             match the network being disconnected and the network is not
	 *             seen.
	 * @throws RequestInProgressException
	 *             If an operation is already in progress.
	 * @throws ScriptFatalException
	 *             If the Disconnect script does not complete the logoff
	 *             process.
	 * @throws InterruptedException If the current thread gets interrupted.
	 */
	public void disconnect(String aSSID) throws EngineExceptions.InvalidConfigurationException, 
												EngineExceptions.NetworkNotConnectedException, 
												EngineExceptions.NetworkNotFoundException,
												EngineExceptions.RequestInProgressException,
												EngineExceptions.ScriptFatalException,
												InterruptedException;
	
	
	/**
	 * Returns the wlan radio state.
	 * 
	 * @return WLAN radio status, true is On false is Off
	 */
	public boolean isWiFiRadioEnabled();
	
	
	/**
	 * Executes the Probe script for the specified SSID in order perform HotSpot testing.
	 * 
	 * @param aSSID
	 *            Identifies the SSID of the HotSpot whose Probe script
	 *            should be executed
	 * @param wlanSecurity
	 * 			  The security type of the HotSpot (for connecting to non-broadcasting SSIDs)
	 * @return true if HotSpot probe was successful without having to prompt for username/password,
	 * 		   false otherwise.
	 *            
	 * @throws InvalidConfigurationException
	 *             If the probe script is corrupt.
	 * @throws NetworkNotFoundException
	 *             If the network the adapter is associated with does not
	 *             match the network being probed and the network is not
	 *             seen.
	 * @throws ProbeInconclusiveException
	 *            If unable to dnsResolve any host in the probe success list or if unable to get initial redirect URL.
	 * @throws ProbeInconclusiveNegativeException
	 * 		   If HotSpot testing was unsuccessful (login prompted when username/password required or when
	 * 		   redirected to free portal).  	
	 * @throws RequestInProgressException
	 *             If an operation is already in progress.
	 * @throws ScriptFatalException
	 *             If the Probe script does not complete.
	 * @throws InterruptedException If the current thread gets interrupted.
	 */
	public boolean probe(String aSSID, String wlanSecurity) throws EngineExceptions.InvalidConfigurationException,
				 			EngineExceptions.NetworkNotFoundException,
				 			EngineExceptions.ProbeInconclusiveException,
				 			EngineExceptions.ProbeInconclusiveNegativeException,
				 			EngineExceptions.RequestInProgressException,
				 			EngineExceptions.ScriptFatalException,
							InterruptedException;
	
	
	/**
	 * Registers a callback for receiving WiFi event notifications from lower layers.
	 * 
	 * @param aCallback object registered for receiving callbacks.
	 */
	public void registerWiFiEventsCallback(WiFiEvents aCallback);
	
	
	/**
	 *
	 * Scans for networks in the area.
	 * 
	 * @return The networks in the area.
	 * 
	 * @throws TimeoutException 
	 *             If the scan times out.
	 */
	public Vector scan() throws EngineExceptions.TimeoutException;
    
	
	/**
	 * Unregisters all event callbacks previously registered through 
	 * a call to <code>registerWiFiEventsCallback()</code> with the supplied 
	 * notify object.
	 * 
	 * @param aNotifyObject WiFiEvents object.  
	 */
	public void unRegisterWiFiEventsCallback(Object aNotifyObject);
	
	
    /**
     * Set the wlan radio state.
     *
     * @param aEnabled Enabled state.
     * @return WLAN radio status, true is Success false is Error
     */
    public boolean setWiFiRadioEnabled(boolean aEnabled);
    
    
    /**
     * Returns no networks, unlike scan(). In BWWiFiEngine it shares the object lock with scan(),
     * so the two never overlap.
     */
    public void startScan();
	
}
