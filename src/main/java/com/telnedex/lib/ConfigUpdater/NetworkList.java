package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ElementNotFoundException;
import com.telnedex.lib.datastore.DataStoreAttribute.Reader;
import com.telnedex.lib.datastore.DataStoreAttribute.Writer;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NetworkList class which manages the network information of a particular Network List
 */
public class NetworkList extends AbstractNetworkList implements ElementOperations
{
	/**
	 * Keyed by network id as a boxed Integer. get and remove box their int argument the same way,
	 * so keys must stay Integers. The NetworkList(int) constructor leaves this unset, which is why
	 * most methods check for null.
	 */
	protected Hashtable mNetworksTable;
	
    /**
     * Member Variable to hold the reference to the logger
     */
    private final TraceLogger mLogger = TraceLogger.instance();

    /**
     * protected default constructor to enforce minimal constructor
     */
    protected NetworkList(int id)
    {
    	super(id);
    }
    
	/**
	 * NetworkList constructor to construct a NetworkList object
	 * 
	 * @param id				- Unique Id for Network list
	 * @param version			- Network list version ( Version of the configuration BLOB )
	 * @param protocol			- Negotiable protocol
	 * @param profileId			- Profile Id
	 */
	public NetworkList(int id, int version, int protocol, int profileId)
	{
		super(id, version, protocol, profileId);
		mNetworksTable = new Hashtable();
	}
	
    /**
     * Adds the supplied Network object into the Network collection
     * Key is the network id
     * 
     * @param key - Network Id
     * @param element - Network object
     */
    public void add(int key, Object element)
    {
    	// The int key is boxed to Integer, and an existing entry with the same id is replaced. A
    	// non-Network element fails the cast.
    	if(mNetworksTable != null)
    		mNetworksTable.put(key, (Network)element);
    }
    
    /**
     * Not supported. Use the add(int, Object) interface instead
     */
    public void add(String key, Object element)
    {
    }
    
	/**
	 * Serialization method to externalize Network List data into Data store
	 * 
	 * @param inOut - DataStore Attribute wrapper for Writing
	 * 
	 * @throws IOException
	 */
	public void externalize(Writer inOut)
	throws IOException
	{
		Network comObj = null;

		// Field order must match internalize exactly: count, then for each network its id, type,
		// SSID and rank. Then script id, security, association, key index, key value, key size,
		// key type, encryption, IP mode, wireless type, channel number and channel mode. Enum-like
		// fields are written as their mValue ints.
		inOut.write(mNetworksTable.size());

		// get the enumeration for Networks hash table
		Enumeration list = mNetworksTable.keys();

		while (list.hasMoreElements())
		{
			comObj =  (Network)mNetworksTable.get(list.nextElement());

			// EXTERNALIZE COMMON PROPERTIES
			inOut.write(comObj.getId());
			inOut.write(comObj.getType());

			// convert SSID to ""
			String tempStr = comObj.getSSID();
			// A null SSID is written as the empty string, and internalize turns "" back into null.
			// An empty SSID and no SSID therefore read back the same.
			if(tempStr == null)
				tempStr = "";

			//DO THE SSID FOR NO_SSID, PUBLIC_BROADCAST & PRIVATE
			inOut.write(tempStr);

			// EXTERNALIZE NETWORK SPECIFIC PROPERTIES
			inOut.write(comObj.getRank());
			inOut.write(comObj.getScriptId());
			inOut.write(comObj.getSecurityType().mValue);
			inOut.write(comObj.getAssocType().mValue);
			inOut.write(comObj.getKeyIndex());

			// convert KeyValue to ""
			tempStr = comObj.getKeyValue();
			// Same null to empty-string mapping as the SSID.
			if(tempStr == null)
				tempStr = "";

			inOut.write(tempStr);
			inOut.write(comObj.getKeySize().mValue);
			inOut.write(comObj.getKeyType().mValue);
			inOut.write(comObj.getEncryptionType().mValue);
			inOut.write(comObj.getIPSetMode().mValue);

			inOut.write(comObj.getWlsNetType().mValue);
			inOut.write(comObj.getChannelNum());
			inOut.write(comObj.getChannelMode().mValue);
		}
	}

    /**
     * Gets the Networks object with the given network id
     * 
     * @param NetworkId 
     * 
     * @return Network object
     * @throws ElementNotFoundException 
     */
    public Object get(int NetworkId) throws ElementNotFoundException
    {
    	if(mNetworksTable == null)
    		throw new ElementNotFoundException();
    	
		Object obj = mNetworksTable.get(NetworkId);
		
		if(obj == null)
			throw new ElementNotFoundException();
		
        return obj;
	}
    
    /**
     * not supported method
     */
    public Object get(String keyValue)
    {
       return null;
    }

    /**
     * Returns the clone of the supported hashtable
     * 
     * @return Hashtable object
     */
    public Hashtable getNetworkList()
    {
		Hashtable networks = null;
		
		if ( mNetworksTable != null)
			networks = (Hashtable) mNetworksTable.clone();
			
        return networks;
    }

	/**
	 * Serialization method to de-externalize Network List data from Data store
	 * 
	 * @param inOut - DataStore Attribute wrapper for reading
	 * 
	 * @throws IOException
	 */
	public void internalize(Reader inOut)
	throws IOException
	{
		// The table is cleared first. If a read fails partway, it holds only the networks read so
		// far.
		Network comObj;

		// cleanup the old entries
		mNetworksTable.clear();

		// retrieve the number of Networks to be restored
		int total = inOut.readInt();

		// iterate thru the store & retrieve the Networks
		// add them into the network list Hastable
		while (total-- > 0)
		{
			// COMMON PROPERTIES
			int networkId = inOut.readInt();
			int networkType = inOut.readInt();

			comObj = new Network(networkId, networkType);
			
			// NETWORK SPECIFIC PROPERTIES
			String SSID = inOut.readString();
			// Reverses the empty-string mapping used in externalize.
			if("".compareTo(SSID) == 0)
				SSID = null;

			comObj.setSSID(SSID);


			// Each setter takes an int read in the same order externalize wrote the mValue fields.
			comObj.setRank(inOut.readInt());
			comObj.setScriptId(inOut.readInt());
			comObj.setSecurityType(inOut.readInt());
			comObj.setAssocType(inOut.readInt());
			comObj.setKeyIndex(inOut.readInt());

			// validate the key value
			String keyValue = inOut.readString();
			if("".compareTo(keyValue) == 0)
				keyValue = null;

			comObj.setKeyValue(keyValue);
			comObj.setKeySize(inOut.readInt());
			comObj.setKeyType(inOut.readInt());
			comObj.setEncryptionType(inOut.readInt());
			comObj.setIPSetMode(inOut.readInt());

			// get the NETWORK TYPE SPECIFIC attributes & store them in 
			// respective objects depending on the type
			comObj.setWlsNetType(inOut.readInt());
			comObj.setChannelNum(inOut.readInt());
			comObj.setChannelMode(inOut.readInt());

			// add it to the list
			mNetworksTable.put(networkId, comObj);
		}	
	}
	
    /**
     * Not supported method.
     * 
     * Use the remove(int) interface of this method
     */
    public boolean remove(String keyValue)
	{
		return false;
	}
	
    /**
     * Removes an item from the Networks collection
     * that matches the specified NetworkId.
     * 
     * @param NetworkId
     * 
     * @return true if removed, false if not
     */
	public boolean remove(int NetworkId)
	{
		boolean retVal = false;
		
		if(mNetworksTable != null)
		{
			// Boxes the id to match the Integer keys used by add and internalize.
			if(mNetworksTable.remove(NetworkId) != null)
				retVal = true;
		}

		return retVal;
	}
	
    /**
     * Removes all the items from the Networks collection
     *
     */
	public void removeAll()
	{
		if(mNetworksTable != null)
			mNetworksTable.clear();
	}

    /**
     * Gets the number of Networks in in this list
     * 
     * @return Integer 
     */
	public int size()
	{
		if(mNetworksTable != null)
			return mNetworksTable.size();
		else
			return 0;
	}
}
