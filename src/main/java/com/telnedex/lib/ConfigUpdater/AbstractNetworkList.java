package com.telnedex.lib.ConfigUpdater;

/**
 * This class defines the basic structure of a list of networks for the 
 * device from the configuration server.  Users are expected to extend 
 * this class as part of implementing the configuration APIs.
 */
public abstract class AbstractNetworkList
{
	/**
	 * netowrkList id 
	 */
	protected int mNetworkListId;
	
	/**
	 * netowrkList version
	 */
	protected int mVersion;
	
	/**
	 * Protocol of the network list
	 */
	protected final int mProto;
	
	/**
	 * profile id to which the networkList belongs to
	 */
    protected int mProfileId;
    
    /**
     * Constructor that does nothing other than initialize the protocol member.
     *  
     * @param proto the protocol command type for this object
     */
    protected AbstractNetworkList(int proto)	
    {
    	// Id, version and profile id are left at 0 by this constructor.
    	mProto = proto;
    }

    /**
     * Constructor for a base NetworkList object
     * 
     * @param id - the Id of the NetworkList
     * @param version - the version within the context of the Networklist Id
     * @param proto - the protocol command type for this object
     * @param profileId - the id of the profile above the networklist
     */
    public AbstractNetworkList(int id, int version, int proto, int profileId)
    {
        mNetworkListId = id;
        mVersion = version ;
        // mProto is final and is assigned only in a constructor, so getProtocol() is fixed once
        // the object is built.
        mProto = proto;
        mProfileId = profileId;
    }
    
    /**
     * get the Id of the networkList
     * 
     * @return the id of this networkList
     */
    public synchronized int getId()
    {
        return mNetworkListId;
    }

    /**
     * Get the profile Id associated with this NetworkList
     * 
     * @return ProfileID
     */
    public synchronized int getProfileId()
    {
        return mProfileId;
    }

    /**
     * Gets the protocol for this object  
     * 
     * @return the protocol command type for this object
     */
    public synchronized int getProtocol()
    {
        return mProto;
    }

    /**
     * get the version of the networkList
     * 
     * @return version of the networklist
     */
    public synchronized int getVersion()
    {
        return mVersion;
    }

}
