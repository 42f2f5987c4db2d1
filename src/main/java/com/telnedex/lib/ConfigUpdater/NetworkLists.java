package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.DataStorePersitanceException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ElementNotFoundException;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute.Reader;
import com.telnedex.lib.datastore.DataStoreAttribute.Writer;
import com.telnedex.lib.datastore.DataStoreEntity;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.DataStoreException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Vector;

/**
 * Class that manages the collection of Network Lists
 * 
 */
public class NetworkLists implements ElementOperations
{
    /**
     * Array of Network Lists information
     */
	protected Vector mNetworkLists;

    /**
     * Used for internalization & externalization
     */
    private NetworkListsEntity mNetListsEntity;

    /**
     * DataStore
     */
    private DataStore mStore;
    /**
     * Name the network lists are stored under; externalize and internalize both use it.
     */
    private final String mEntityName = "networks";
	
    /**
     * Member Variable to hold the reference to the logger
     */
    private final TraceLogger mLogger = TraceLogger.instance();
      
    /**
     * Protected default constructor. Creates the DataStore, if one doesnt exist
     */
    protected NetworkLists() throws IOException
    {
    	// Starts with room for 5 lists and grows by 4.
    	mNetworkLists = new Vector(5, 4);
        mNetListsEntity = new NetworkListsEntity(this);
        
        // get the application data directory & create store
        String dataDir = BWCommonEngine.instance().getDataDir();
        try
        {
            mStore = new DataStore(dataDir);
        }
        catch(CouldntCreateStoreException e)
        {
            throw new IOException("Couldnt create Data Store at: " + dataDir + mEntityName);
        }
    }
    
    /**
     * Adds supplied object into the collection at the specified index
     *
     * @param index - index at which the object has to be added
     * @param obj - object to be added
     */
    public void add(int index, Object obj)
    {
		// index is a network list id, not a position. A list with that id is replaced only when
		// the new version is equal or higher. Stored version 3 is kept against incoming 2 and
		// replaced by incoming 3 or 4. obj is cast to NetworkList only when an id matches;
		// otherwise it is appended as is.
		int i = 0;
		int size = 0;
		
		if(mNetworkLists == null)
			return;
		
		size = mNetworkLists.size();
		
		// check if the network list already exists in the collection, 
		// if so replace it. Using the networklist id as search criteria.
		for(i=0;i<size;i++)
		{
			NetworkList netList = (NetworkList)(mNetworkLists.elementAt(i));

			if(netList.getId() == index)
			{
				// if exists, overwrite only with the latest updated version
				final int curVersion = netList.getVersion();
				final int nwVersion = ((NetworkList)obj).getVersion();
                if ( curVersion <= nwVersion )
                    mNetworkLists.setElementAt(obj, i);
				// Returns whether or not the version check passed, so this method never adds a
				// second entry with the same id.
				return;
			}
		}

		// this network list doesnt exist, so add a new one
		mNetworkLists.addElement(obj);
    }
    
    /**
     * Not supported. Use the add(int, Object) interface instead
     */
    public void add(String keyName, Object obj)
    {
    	
    }
    
    /**
     * Externalizes the network list data to the data store
     */
    public void externalize() throws DataStorePersitanceException, IOException
    {
        try
        {
            // The store calls NetworkListsEntity.externalize, which writes every list and its
            // networks. An IllegalArgumentException is reported as DataStorePersitanceException,
            // so the trace line below runs only on success.
            mStore.externalizeEntity(mEntityName, mNetListsEntity);
        }
        catch (IllegalArgumentException e) { throw new DataStorePersitanceException(); }
        catch (DataStoreException e)
        {
            throw new DataStorePersitanceException();
        }
        
        mLogger.writeInfoTrace("CFG", "Externalized Network Lists");
    }

    /**
     * Gets the NetworkList with the given list id
     * 
     * @param listId - List id
     * 
     * @return NetworkList object
     * @throws ElementNotFoundException 
     */
    public Object get(int listId) throws ElementNotFoundException
    {
    	NetworkList netList = null;

        if(mNetworkLists == null)
        	throw new ElementNotFoundException();

		int size = mNetworkLists.size();
		for(int i=0; i<size; i++)
		{
			netList = (NetworkList)mNetworkLists.elementAt(i);
			// Linear search by id; the first match is returned.
			if(netList.getId() == listId)
				return netList;
		}

		// no list with the given id
		throw new ElementNotFoundException();
    }
    
    /**
     * Not supported
     */
    public Object get(String keyValue)
    {
       return null;
    }
    
	/**
	 * Returns the clone of the supported vector object
	 * 
	 * @return Vector object
	 */
	public Vector getNetworkLists()
	{	
		Vector networkLists = null;

		if(mNetworkLists != null)
			networkLists = (Vector) mNetworkLists.clone();

        return networkLists;
    }
	
    /**
     * Internalizes the data from the data store
     */
    public void internalize() throws DataStorePersitanceException, IOException
    {
        try
        {
            // On success the entity replaces the whole collection with what was stored.
            mStore.internalizeEntity(mEntityName, mNetListsEntity);
        }
        catch (IllegalArgumentException e) { throw new DataStorePersitanceException(); }
        catch (DataStoreException e)
        {
            throw new DataStorePersitanceException();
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
     * Removes an item from the Network List collection.
     * 
     * @param listId
     * 
     * @return true if removed, false if not
     */
	public boolean remove(int listId)
	{
		int i = 0;
		int size = 0;
        NetworkList netListEntry = null;
		
		if(mNetworkLists != null)
		{
			size = mNetworkLists.size();
			
			for(i=0;i<size;i++)
			{
				netListEntry = (NetworkList)mNetworkLists.elementAt(i);

				if(netListEntry.getId() == listId)
				{
					// Only the first list with this id is removed. add creates no duplicates, but
					// internalize appends whatever was stored.
					mNetworkLists.removeElementAt(i);
					return true;
				}
			}
		}
		else
		    return false;

		return false;
	}

    /**
     * Removes all the items from the NetworkLists collection
     *
     */
	public void removeAll()
	{
		if(mNetworkLists != null)
			mNetworkLists.removeAllElements();
	}

    /**
     * Gets the number of Network Lists in the collection
     * 
     * @return Integer 
     */
	public int size()
	{
		if( mNetworkLists !=  null)
			return mNetworkLists.size();
        else
        	return 0;
	}

    /**
     * Entity to aid in persistency of Network Lists information to data store
     */
    static final class NetworkListsEntity implements DataStoreEntity
    {
        /**
         * mVersion - Version number of the entity
         */
        private long mVersion;
        final NetworkLists lists;
        
        /**
         * constructor to construct a NetworkListsEntity object
         * 
         * @param lists - owning NetworkLists
         */
        public NetworkListsEntity(NetworkLists lists)
        {
        	this.lists = lists;
        	// Always 1, because setVersion ignores its argument.
        	mVersion = 1;
        }
        
        /**
         * Externalize the network lists into data store
         * 
         * @param inOut -Writer to use for persistency
         */
        public final void externalize(Writer inOut)
        throws IOException
        {
            NetworkList netListEntry;
            
    		// Each list's id, version, protocol and profile id are written before its networks.
    		// internalize needs these four ints to build the NetworkList before it can read the
    		// networks.
    		int size = lists.mNetworkLists.size();
    		
    		// write the number of network lists to be externalized
    		inOut.write(size);

    		for(int i=0;i<size;i++)
    		{
    			netListEntry = (NetworkList)(lists.mNetworkLists.elementAt(i));

    			// externalize the entry id, version,protocol & profile id
    			inOut.write(netListEntry.getId());
    			inOut.write(netListEntry.getVersion());
    			inOut.write(netListEntry.getProtocol());
    			inOut.write(netListEntry.getProfileId());
    			netListEntry.externalize(inOut);
    		}
        }
        
        /**
         * Gets the version of the data store entity
         * 
         * @return long valued version number
         */
        public final long getVersion()
        {
            return mVersion;
        }
        
        /**
         * Internalizes the network lists off of the data store
         * 
         * @param inOut -Reader to use for retrieving persisted data
         */
        public final void internalize(Reader inOut) 
        throws IOException
        {
            // The collection is cleared before reading. A failing read leaves only the lists read
            // so far.
            NetworkList netListEntry = null;
            int id = 0;
            int version = 0;
            int protocol = 0;
            int profileId = 0;

            // cleanup the old network entries
            lists.mNetworkLists.clear();

            // read the total entries in currently updated network lists
            int total = inOut.readInt();

            // iterate thru the store of list objects & retrieve them one by one
            while (total-- > 0)
            {
                id = inOut.readInt();
                version = inOut.readInt();
                protocol = inOut.readInt();
                profileId = inOut.readInt();

                // The four ints are read in the order externalize wrote them. The same reader is
                // then handed to the list, so its networks follow directly.
                netListEntry = new NetworkList(id,version,protocol,profileId);
                netListEntry.internalize(inOut);
                // Appended without the version check done by add, so stored lists are restored as
                // they were.
                lists.mNetworkLists.addElement(netListEntry);
            }
        }
        
        /**
         * Sets the entity version
         * 
         * @param version
         */
        public final void setVersion (long version)
        {
        	// Do nothing, method required by interface
        }
    }
}
