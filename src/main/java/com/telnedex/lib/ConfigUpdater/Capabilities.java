package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Client representation of the function list refered to as caps.
 * The function names and their values are persisted through the data store.
 */
public class Capabilities
{
    /**
     * Capabilities table mapping function names to their values
     */
	Hashtable mCapsTable = null;
	private DataStore mStore;
    private CapabilitiesEntity mCapsEntity;
    private final String mEntityName;
    private int mVersion ;

    /**
     * Default constructor that initializes the capabilities entity object
     * and also the Datastore object to internalize/externalize the data.
     * Throws an undeclared IOException if the data store can't be created.
     */
    public Capabilities()
    {
    	mEntityName = "caps";
    	mCapsTable = new Hashtable();
    	// The version stays -1 until setVersion is called.
    	mVersion = -1;
    	mCapsEntity = new CapabilitiesEntity(this);
       	String path = BWCommonEngine.instance().getDataDir();
    	try {
    		mStore = new DataStore(path);
    	} catch (DataStoreExceptions.CouldntCreateStoreException e) {
    		// sneakyThrow lets the checked IOException leave a constructor that doesn't declare
    		// it. Callers must catch Exception or Throwable to see it, since a catch of
    		// IOException alone won't compile here.
    		throw sneakyThrow(new IOException("Couldn't create Data Store at: " + path + mEntityName));
    	}
    }	 

    /**
     * Adds the capabilities function to the caps table 
     * @param function name
     * @param value function integer value
     */
	public void add(String function, int value)
	{
		// The int is autoboxed to Integer. Hashtable rejects a null function name with
		// NullPointerException.
		if (mCapsTable != null) {
			mCapsTable.put(function,value);
		}
	}

	/**
	 * This method externalizes the capabilities table into the datastore
	 */
	public void externalize() throws IOException
	{
        // An IllegalArgumentException from the store is rethrown like a DataStoreException. A DataStoreException is
        // rethrown undeclared through sneakyThrow, because this method declares no exceptions.
        try {
			mStore.externalizeEntity(mEntityName, mCapsEntity);
		} catch (IllegalArgumentException e) {
			throw sneakyThrow(new ConfigUpdaterExceptions.DataStorePersitanceException());
		} catch (DataStoreExceptions.DataStoreException e) {
			throw sneakyThrow(new ConfigUpdaterExceptions.DataStorePersitanceException());
		}
	}

	/**
	 *  Returns a function value from the capabilities table
	 *  @param function name
	 *  @return function value
	 *  @throws ConfigUpdaterExceptions.ElementNotFoundException
	 */
	public int get(String function) throws ConfigUpdaterExceptions.ElementNotFoundException
	{
		int val = -1;
		if (mCapsTable == null) {
			throw new ConfigUpdaterExceptions.ElementNotFoundException();
		}
		Integer entry = (Integer)mCapsTable.get(function);
		// Negative stored values count as missing. A value of -1 throws ElementNotFoundException
		// just as an absent name does.
		if ((entry == null) || ((val = entry.intValue()) < 0)) {
			throw new ConfigUpdaterExceptions.ElementNotFoundException();
		}
		return val;
	}

	/**
	 * This method internalizes the capabilities entity from the data store
	 * The caps table will be filed with the fun name and the value
	 * @throws IOException
	 */
	public void internalize() throws ConfigUpdaterExceptions.DataStorePersitanceException,
			IOException
	{
        try {
			mStore.internalizeEntity(mEntityName, mCapsEntity);
		} catch (IllegalArgumentException e) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		} catch (DataStoreExceptions.DataStoreException e) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		}
	}

	/**
	 * Removal is not supported
	 * @return always false
	 */
	public boolean remove(String function)
	{
		return false;
	}

	/**
	 * Does nothing.
	 */
	public void removeAll()
	{
		
	}

	/**
	 * Returns the version 
	 * @return mVersion
	 */
    public int getVersion()
    {
        return mVersion;
    }
    
    /**
     * Sets the version
     * @param version
     */
    public void setVersion(int version)
    {
        mVersion = version;
    }

    /**
     * @return no of caps elements
     */
    public int size()
    {
        int sz = 0;
        if( mCapsTable != null) {
            sz = mCapsTable.size();
        }
        return sz;
    }
    
    /**
     * Returns the caps table which has the capabilities function and thier values
     * @return hashtable caps table
     */
    public Hashtable getCapabilities()
    {
        Hashtable capsTable = null;
        if( mCapsTable != null) {
            // This returns a shallow clone, so adding to or removing from the result leaves
            // mCapsTable untouched.
            capsTable = (Hashtable)mCapsTable.clone();
        }
        return (capsTable);
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased, so any Throwable passes through as is. The method never
        // returns; its RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * capabilities entity for the data store.
     */
    final class CapabilitiesEntity implements DataStoreEntity
    {
        final Capabilities owner;
        
        /**
         * Entity version
         */
        private long mVersion;

        /**
         * Constructs a new entity for the capilities object
         * @param capabilities object
         */
        public CapabilitiesEntity(Capabilities capabilities)
        {
            this.owner = capabilities;

            // The entity version is fixed at 1, and setVersion below ignores its argument.
            mVersion = 1;
        }

        /**
         * Externalize that includes the datastore capabilities entity.
         * The entity includes table size and its entries, the entries are key and its integer value.
         * 
         */
        public final void externalize(DataStoreAttribute.Writer writer)
				throws IOException
        {
            String name;
            int value;
						
			// The record layout is the entry count, then a name string and an int value per entry.
			// internalize must read back in exactly this order.
			writer.write(owner.mCapsTable.size());
				
            for (Enumeration enumeration = owner.mCapsTable.keys(); enumeration.hasMoreElements(); )
            {
            
            	name = (String)enumeration.nextElement();
            	writer.write(name);
            	value = ((Integer)owner.mCapsTable.get(name)).intValue();			
            	writer.write(value); 
            }
		}

		/**
		 * @return entity version
		 */
		public final long getVersion()
		{
            return mVersion;
		}

		/**
		 * Reads the entry count followed by the name/value pairs into the caps table.
		 */
		public final void internalize(DataStoreAttribute.Reader reader) throws IOException
        {
            // Clearing first makes the stored set replace the current table rather than merge with
            // it. If a read fails partway, the table keeps only the entries read so far.
            owner.mCapsTable.clear();
			// Read entry count
			int count = reader.readInt();
						
			// A count of zero or less reads nothing.
			while (count-- > 0)
			{
						
				// Read Function Name
				String name = reader.readString();
				int value = reader.readInt();
						
				// If a name repeats, the later value wins.
				owner.mCapsTable.put(name, value);
			}			
		}

        /**
         * setVersion method's implementation is empty
         */
        public final void setVersion(long version)
        {
            // NOP
        }
    }
}
