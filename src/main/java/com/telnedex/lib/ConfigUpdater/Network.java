package com.telnedex.lib.ConfigUpdater;

/**
 * Network class with Network specific attributes
 */
public class Network extends AbstractNetwork
{
    /**
     * protected default constructor to enforce minimal constructor
     */
    protected Network(int type)
    {
    	super(type);
    }
    
    /**
	 * Network constructor to construct an Network object
	 * 
	 * @param id	- Unique Id for this Network
	 * @param type	- Network type
	 */
	public Network(int id, int type)
	{
		super(id, type);
	}

    /**
     * Removes the previous configuration data from the network
     */
    public void clear()
    {
		// Resets only the id, SSID and key value; the type and all other inherited settings keep
		// their values.
		mNetworkId = 0;
	
		//reset the string properties now
		mSSIDName = null;
		mKeyValue = null;
    }
}
