package com.telnedex.bal.wifi.external;

/**
 * The NetworkSettings interface defines getters and setters for retrieving and managing
 * auto-connect enabled and disabled states for known and unknown networks.
 * This interface also allows users to check whether the crowdsourced network repository transfer to the 
 * back end is enabled.
 *
 */
public interface NetworkSettings
{
	/**
	 * Returns whether this device platform supports auto-connect to known networks.
	 * @return Returns true if auto-connect-enabled settings can be changed, and false otherwise.
	 */
	public boolean getAutoConnectTelnedexSupported();

	/**
	 * Returns whether this device platform supports auto-connect to unknown networks.
	 * @return Returns true if auto-connect-enabled settings can be changed, and false otherwise.
	 */
	public boolean getAutoConnectFreeSupported();

	/**
	 * Returns the value of the flag that toggles auto-connect to known networks.
	 * <ul>
	 * <li> If true, to auto-connect to any known network, BAL connects and
	 * authenticates.
	 * <li> If false, BAL will not auto-connect, but it can connect if the
	 * connect() method is called by a user.
	 * </ul>
	 */
	public boolean getAutoConnectTelnedexEnabled();

	/** 
	 * Returns the value of the flag that toggles auto-connect to unknown networks. 
	 * <ul>
	 * <li> If value is true, BAL connects to open networks that can provide
	 * internet services.
	 * <li> If value is false, BAL will not auto-connect, but it can connect if
	 * connect() is called by a user.
	 * </ul>
	 */
	public boolean getFreeNetworksEnabled();

	/**
	 * Returns whether unknown auto-connect networks are supported.
	 * @return Returns true if auto-connect-enabled settings can be changed, and false otherwise.
	 */
	public boolean getFreeNetworksSupported();

	/**
	 * Sets the value of the flag that toggles auto-connect to known networks.
	 * @param enabled boolean
	 */
	public void setAutoConnectTelnedexEnabled(boolean enabled);

	/**
	 * Sets the flag that toggles auto-connect to unknown networks. 
	 * @param enabled boolean
	 */
	public void setAutoConnectFreeEnabled(boolean enabled);

	/**
	 * Sets the flag that toggles auto-connect to unknown networks.  
	 * @param enabled boolean
	 */
	public void setFreeNetworksEnabled(boolean enabled);

	/**
	 * Returns the value of the flag that toggles auto-connect to unknown networks.
	 */
	public boolean getAutoConnectFreeEnabled();
	
	/**
	 * Returns the value of the flag that transfers crowdsourced network data to the back end. 
	 * <ul>
	 * <li>If the value is true, BAL transfers data to the back end.
	 * <li>If the value is false, no data is sent to the back end.
	 * </ul>
	 */
	public boolean getCrowdsourcingEnabled();


	/**
	 * Returns whether BAL-initiated network operations can occur over cellular channels.
	 */
	public boolean getUseCellularForBackgroundTasks();

	/**
	 * Sets whether BAL-initiated network operations can occur over cellular channels.
	 * @param value boolean
	 */
	void setUseCellularForBackgroundTasks(boolean value);
}
