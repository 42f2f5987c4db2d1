package com.telnedex.bal.wifi.external;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.AdapterNotConnectedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.TelnedexAppLayerException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.InvalidConfigurationException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.NetworkNotConnectedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.NetworkNotFoundException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RequestInProgressException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ScriptFatalException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.TimedOutException;

import java.util.Vector;

/**
 * Defines methods that control Wi-Fi radio state and network connection management.
 *
 */
public interface NetworkMgmt
{
	/**
	 * These are what getAvailableNetwork returns. Their numbers overlap the INTERNET_STATE_ and
	 * NETWORK_QUALITY_ values, so compare a result only against its own group.
	 */
	@Deprecated
	public static final int NETWORK_TYPE_NONE                       = 0;

	@Deprecated
	public static final int NETWORK_TYPE_TELNEDEX_KNOWN               = 1;

	@Deprecated
	public static final int NETWORK_TYPE_TELNEDEX_UNKNOWN             = 2;

	@Deprecated
	public static final int NETWORK_TYPE_FREE_KNOWN                 = 3;

	/**
	 * The values 0 to 4 must stay distinct within this group, or callers comparing against them
	 * cannot tell the network types apart.
	 */
	@Deprecated
	public static final int NETWORK_TYPE_FREE_UNKNOWN               = 4;

	/**
	 * The internet connection is obtained and verified by BAL
	 */
	public static final int INTERNET_STATE_ONLINE_TELNEDEX            = 1;

	/**
	 * The app can determine there is an internet connection without posting credentials
	 */
	public static final int INTERNET_STATE_ONLINE_FREE              = 0;

	/**
	 * The app knows there is not connection.
	 */
	public static final int INTERNET_STATE_OFFLINE                  = 2;

	/**
	 * No networks detected. This means the device is idle or has no link to a network.
	 */
	public static final int INTERNET_STATE_NO_NETWORKS              = 3;

	/**
	 * Wi-Fi radio is off (not turned on).
	 */
	public static final int INTERNET_STATE_WIFI_OFF                 = 4;

	/**
	 * Wi-Fi radio is on, but BAL device state is IDLE, meaning BAL will not scan for displayable networks.
	 */
	public static final int INTERNET_STATE_WIFI_ON                  = 5;

	/**
	 * Network quality has not been probed, or no network is available, or the network does not offer trust.
	 */
	public static final int NETWORK_QUALITY_NONE                    = 0;

	/**
	 * User can free-ride.
	 */
	public static final int NETWORK_QUALITY_CERTIFIED               = 1;

	/**
	 * Network can possibly offer trust that the user will receive the free service.
	 */
	public static final int NETWORK_QUALITY_POSSIBLE_CERTIFIED      = 2;

	/**
	 * Network can be trusted.
	 */
	public static final int NETWORK_QUALITY_TRUSTED                 = 3;

	/**
	 * Network is open but cannot be trusted with account credentials.
	 */
	public static final int NETWORK_QUALITY_UNVERIFIED              = 4;

	/*
	 * Captcha settings
	 */
	public static final int CAPTCHA_RESPONSE_IMAGE       = 0;
	/**
	 * CAPTCHA_RESPONSE_ values are passed as responseType to respondToCaptcha. They line up with
	 * the image, audio and text URLs given to onCaptchaRequired.
	 */
	public static final int CAPTCHA_RESPONSE_AUDIO       = 1;
	/**
	 * These three must stay distinct, because the response type alone tells which kind of answer
	 * is being sent.
	 */
	public static final int CAPTCHA_RESPONSE_TEXT        = 2;

	/**
	 * Returns whether the adapter is connected to a Wi-Fi network that provides internet access, and 
	 * if so, whether the adapter is connected via Telnedex Wireless or a third party network.
	 * This method is equivalent to "if adapter is connected to a network that can access the internet, is it authenticated by Telnedex?"
	 */
	public int  checkNetworkState()  throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;

	/**
	 * Disconnects from the connected Wi-Fi network.
	 */
	public void disconnect(NetworkEvents events) throws TelnedexAppLayerExceptions.AdapterNotConnectedException,
			TelnedexAppLayerExceptions.InvalidConfigurationException, TelnedexAppLayerExceptions.NetworkNotConnectedException,
			TelnedexAppLayerExceptions.NetworkNotFoundException,
			TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException, TelnedexAppLayerExceptions.RequestInProgressException, 
			TelnedexAppLayerExceptions.ScriptFatalException, TelnedexAppLayerExceptions.TimedOutException, InterruptedException;

	/**
	 * Cancels any network connection and postback attempts that are currently in progress.
	 * If a connection attempt is being made, the connection attempt is terminated and the adapter state returns to IDLE.
	 * If NetworkMgmt is waiting on a CAPTCHA response it will not proceed.
	 */
	public void cancelAutoConnect();

	/**
	 * DEPRECATED - Use cancelAutoConnect.
	 */
	@Deprecated
	public void cancelNetworkOperation();

	/**
	 * Connects to a specific network and posts credentials stored in BAL.
	 */
	public ConnectInfo connect(AvailableNetwork network, NetworkEvents events) throws Exception;

	/**
	 * Returns the power state of the device radio.
	 */
	public boolean getRadioPowerState();

	/**
	 * Called to set the power state of the device radio.
	 */
	public boolean setRadioPowerState(boolean on);

	/**
	 * Connects to an available network or logs in to the connected network.
	 * This method returns a ConnectInfo object when the adapter is connected to and authenticated on the network,
	 * or identified as a free network.
	 */
	public ConnectInfo connect(NetworkEvents events) throws Exception;

	/**
	 * Provides the value of a CAPTCHA challenge to the back end to continue the login flow.
	 * Only applicable during a login flow requiring CAPTCHA authentication.
	 */
	public ConnectInfo respondToCaptcha(NetworkEvents events, int responseType, String answer)
			throws TelnedexAppLayerExceptions.TelnedexAppLayerException, InterruptedException;

	/**
	 * Retrieves the current auto-connect enabled/disabled settings.
	 * Auto-connect allows access to open networks that can provide internet services.  
	 * @return NetworkSettings for controlling auto-connect settings
	 */
	public NetworkSettings getSettings();

	/**
	 * Logs in to the connected network.  
	 */
	public ConnectInfo login(NetworkEvents events) throws TelnedexAppLayerExceptions.TelnedexAppLayerException,
			InterruptedException;

	/**
	 * Reports the internet connection state.
	 * @return Returns one of the INTERNET_STATE_ values.
	 */
	public int getInternetState();

	/**
	 * Reports whether the adapter is connected to a Wi-Fi network that offers a way to verify trust.
	 */
	public boolean getIsConnectedViaWiFi();

	/**
	 * Reports if there are any networks known to be in range. 
	 * @return Returns one of the NETWORK_TYPE_ values.
	 */
	int getAvailableNetwork();

	/**
	 * Returns a Vector of available (visible and discoverable) networks
	 * that are currently in the scan list.
	 */
	public Vector<AvailableNetwork> getAvailableNetworks();
}
