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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FunctionControls class stores all the function control information and provides method
 * to externalize and internalize them
 */
public class FunctionControls implements ElementOperations
{
    /**
     * Hashtable for Function Control Entities
     */
    Hashtable mFuncControlsTable;

    /**
     * DataStore
     */
    private DataStore mStore;

    /**
     * DataStore entity instance
     */
    private FunctionControlsEntity mFunctionsEntity;

    /**
     * Name the function control table is stored under. Both externalize and internalize use it, so
     * stored data is only found again under the same name.
     */
    private final String mEntityName = "functions";

    /**
     * member Variable to hold the reference to the logger
     */
    private final TraceLogger mLogger = TraceLogger.instance();

    /**
     * FunctionControls Constructor. Constructs a FunctionControls Object and creates the DataStore,
     * if one doesnt exist
     */
    public FunctionControls() throws IOException
    {
        // The table and entity are created before the store. If DataStore creation fails, the
        // constructor throws and no object is returned.
        mFuncControlsTable = new Hashtable();
        mFunctionsEntity = new FunctionControlsEntity (this);

        // get the application data directory and try to create store
        String dataDir = BWCommonEngine.instance().getDataDir();
        try
        {
            mStore = new DataStore (dataDir);
        }
        catch(CouldntCreateStoreException e)
        {
            // The store failure is rethrown as IOException. The message joins the data directory
            // and entity name with no separator.
            throw new IOException("Couldnt create Data Store at: " + dataDir + mEntityName);
        }
    }

    /**
     * Not supported Operation
     */
    public void add(int index, Object obj)
    {

    }

    /**
     * Adds supplied object into the collection using specified key
     *
     * @param key - key name for the object
     * @param obj - object to be added
     */
    public void add(String key, Object obj)
    {
        // The cast makes any value other than a FunctionControl fail with ClassCastException.
        // Hashtable rejects a null key or value with NullPointerException.
        if(mFuncControlsTable != null)
            mFuncControlsTable.put(key, (FunctionControl)obj);
    }

    /**
     * Externalizes the data to the data store
     */
    public void externalize() throws DataStorePersitanceException, IOException
    {
        try
        {
            // The store calls back into FunctionControlsEntity.externalize, which writes the whole
            // table. An IllegalArgumentException is reported as DataStorePersitanceException, so
            // the trace line below runs only on success.
            mStore.externalizeEntity(mEntityName, mFunctionsEntity);
        }
        catch (IllegalArgumentException e)
        {
            throw new DataStorePersitanceException();
        }
        catch (DataStoreException e)
        {
        	// Store failures are reported as DataStorePersitanceException, and the original
        	// exception is not passed on.
        	throw new DataStorePersitanceException();
        }

        mLogger.writeInfoTrace("CFG", "Externalized Function Controls");
    }

    /**
     * not supported method
     */
    public Object get(int index)
    {
        return null;
    }

    /**
     * Gets the FunctionControl with given key name
     *
     * @param keyName
     *
     * @return FunctionControl object
     */
    public Object get(String keyName) throws ElementNotFoundException
    {
        // A missing table and a missing key are reported the same way, so this method never
        // returns null.
        if(mFuncControlsTable == null)
        	throw new ElementNotFoundException();

		Object obj = mFuncControlsTable.get(keyName);

		if(obj == null)
			throw new ElementNotFoundException();

        return obj;
    }

    /**
     * Internalizes the data from the data store
     */
    public void internalize() throws DataStorePersitanceException, IOException
    {
        try
        {
            // On success the entity clears the table and refills it from the store, so entries
            // added before this call are discarded.
            mStore.internalizeEntity(mEntityName, mFunctionsEntity);
        }
        catch (IllegalArgumentException e) { throw new DataStorePersitanceException(); }
        catch (DataStoreException e)
        {
            throw new DataStorePersitanceException();
        }
    }

    /**
     * Not Supported method
     */
    public boolean remove(int index)
    {
        return false;
    }

    /**
     * Removes a Function Control with the given key name
     *
     * @param keyName - Key Name
     * @return true if removed, false otherwise
     */
    public boolean remove(String keyName)
    {
    	boolean retVal = false;

		if(mFuncControlsTable != null)
		{
			// Hashtable.remove returns the old value, so a non-null result means the key was
			// present.
			if(mFuncControlsTable.remove(keyName) != null)
				retVal = true;
		}

        return retVal;
    }

    /**
     * Removes all the function control entities from the collection
     *
     */
    public void removeAll()
    {
        if(mFuncControlsTable != null)
            mFuncControlsTable.clear();
    }

    /**
     * Gets the number of function control entities in the collection
     *
     * @return integer value
     */
    public int size()
    {
		if(mFuncControlsTable != null)
        	return mFuncControlsTable.size();
        else
        	return 0;
    }

    /**
     * Class that defines a Function Control Entity that represents the
     * set of attributes that are assigned to the system objects
     */
    public static class FunctionControl
    {
        /**
         * Identifier associated with the function that is being controlled
         */
        private String mId;
        
        /**
         * The mode the function runs in
         */
        private String mMode;
        
        /**
         * Indicates whether the function is visible
         */
        private boolean mVisible;
        
        /**
         * Indicates whether the function can be changed or not
         */
        private boolean mChangeable;
        
        /**
         * Indicates whether to remove the function from the system or not
         */
        private boolean mRemove;
        
        /**
         * List of possible modes to which the user can change the function to
         */
        private Vector mAllowModes;
        final FunctionControls controls;

        /**
         * Constructs a Function Control object w/
         * the supplied id & mode
         * 
         * @param controls - owning FunctionControls
         * @param id - Identifier associated with the function
         * @param mode - Mode the function runs in
         */
        public FunctionControl(FunctionControls controls, String id, String mode)
        {
        	// Id and mode go through their setters so the 64 and 255 character limits also apply
        	// here. The flags start visible, not changeable and not marked for removal, and
        	// internalize overwrites them after reading.
        	this.controls = controls;
            setId(id);
            setMode(mode);
            mVisible = true; //default is visible
            mChangeable = false;
            mRemove = false;
            // Starts with room for 2 modes and grows by 1 at a time.
            mAllowModes = new Vector(2, 1);
        }
        
        /**
         * Adds a new mode to which the function can be changed to.
         * Won't allow duplicates.
         * 
         * @param mode - mode to which the function can be changed.
         */
        public synchronized void addAllowMode(String mode)
        {
        	if(mAllowModes == null)
        		return;
        	
    		// see if mode already exists in the list
    		if(!mAllowModes.contains(mode))
    		{
    			// Null is dropped without notice. A mode over 32 characters is stored as its first
    			// 32, e.g. a 40-character mode keeps characters 0 to 31. The duplicate check above
    			// compares the full string, not the cut one.
    			if(mode != null)  //do not allow null modes to be added
    			{
    				// truncate the mode to 32 characters before adding
    				if(mode.length() > 32)
    					mAllowModes.addElement(mode.substring(0, 32));
    				else
    					mAllowModes.addElement(mode);
    			}
    		}
        }
        
        
    	/**
    	 * Method to check if the given allowmode string exists in the list
    	 * 
    	 * @param mode - mode string to be checked
    	 * 
    	 * @return true if mode exists, false if not. Method returns false
    	 * 		   if allowmodes instance is null.
    	 */
    	public synchronized boolean containsAllowMode(String mode)
    	{
    		boolean result = false;
    		
    		if(mAllowModes != null)
    		{
    			// Compares with equals against the stored strings, which may be truncated. A null
    			// argument matches only a null element.
    			result = mAllowModes.contains(mode);
    		}
    		
    		return result;
    	}
    	
        /**
         * Get allowable modes that the function can be changed to
         * 
         * @return list of allowable modes
         */
        synchronized Vector getAllowModes()
        {
            // Returns the live Vector, not a copy. The entity's externalize iterates it directly.
            return mAllowModes;
        }
        
        /**
         * Gets the id of the controlled function
         * 
         * @return - String value
         */
        public synchronized String getId()
        {
        	return mId;
        }

        /**
         * Gets the mode in which the function usually runs in
         * 
         * @return - String value
         */
        public synchronized String getMode()
        {
        	return mMode;
        }
        
        /**
         * Indicates whether the function is changeable or not
         * 
         * @return True if iit can be changed, False if it cant be
         */
        public synchronized boolean isChangeable()
        {
        	return mChangeable;
        }

        /**
         * Indicates whether the function as a visible control or not
         * 
         * @return True if iit is visible, False if it isnt
         */
        public synchronized boolean isVisible()
        {
        	return mVisible;
        }
        
        /**
         * Returns the remove set value
         *
         * @return true if the function specified needs to be removed
         */
        public synchronized boolean removeSet()
        {
        	return mRemove;
        }

        /**
         * Sets whether the function is changeable or not. 
         * 
         * @param changeable - True | False
         */
        public synchronized void setChangeable(boolean changeable)
        {
            mChangeable = changeable;
        }
        
        /**
         * Sets the id of the functions that
         * is being controlled
         * 
         * @param value - String value
         */
        public synchronized void setId(String value)
        {
    		// An id longer than 64 characters keeps only its first 64; null is stored as null.
    		if(value == null)
    			mId = null;
    		else
    		{
    			// truncate the Id to 64 characters before setting it
    			if(value.length() > 64)
    				mId = value.substring(0, 64);
    			else
    				mId = value;
    		}

        }    

        /**
         * Sets the mode in which the function usually runs in
         * 
         * @param value - String value
         */
        public synchronized void setMode(String value)
        {
    		// A mode longer than 255 characters keeps only its first 255; null is stored as null.
    		if(value == null)
    			mMode = null;
    		else
    		{
    			// truncate the mode to 255 characters before setting it
    			if(value.length() > 255)
    				mMode = value.substring(0, 255);
    			else
    				mMode = value;
    		}

        }
        
        /**
         * Sets the remove flag, which marks the function
         * corresponding to the given id for removal
         *
         * @param rem - Remove flag
         */
        public synchronized void setRemove(boolean rem)
        {
            mRemove = rem;
        }    

        /**
         * Sets the visibility of the control
         * 
         * @param visible - boolean value
         */
        public synchronized void setVisible(boolean visible)
        {
        	mVisible = visible;
        }
    }

    /**
     * Entity to aid in persistency of Function Controls information to data store
     */
    static final class FunctionControlsEntity implements DataStoreEntity
    {
        /**
         * mVersion - Version number of the entity
         */
        private long mVersion;
        final FunctionControls controls;

        /**
         * constructor to construct a FunctionControlsEntity object
         * 
         * @param controls - owning FunctionControls
         */
        public FunctionControlsEntity(FunctionControls controls)
        {
        	this.controls = controls;
        	// Always 1, because setVersion ignores its argument.
        	mVersion = 1;
        }

        /**
         * Externalize the function controls into data store
         * 
         * @param inOut -Writer to use for persistency
         */
        public final void externalize(Writer inOut) throws IOException
        {
        	// Record layout, which internalize reads back in the same order: count of controls,
        	// then for each control its id, mode, allow-mode count, each allow mode, visible,
        	// changeable and remove. Changing the order or a type on one side breaks reading of
        	// existing data.
        	int i = 0;
        	Enumeration enumeration;

        	// write the number of function controls to be store
        	inOut.write(controls.mFuncControlsTable.size());

            // get the enumeration for function controls hash table
            enumeration = controls.mFuncControlsTable.keys();
            String key;
            FunctionControl func;
            
            // Iterate thru and write the data
            while (enumeration.hasMoreElements() == true)
            {
                key = (String)enumeration.nextElement();
                func = (FunctionControl)controls.mFuncControlsTable.get(key);

                inOut.write(func.getId()); //id
                inOut.write(func.getMode()); //mode
                
                // iterate thru the allow modes & persist them too
                Vector allowModes = func.getAllowModes();
                
                // write the allowmodes list size
                inOut.write(allowModes.size());

                // start iterating the allowmodes to be persisted
                for(i=0;i<allowModes.size();i++)
                {
                    // An allow mode written as "" is turned into null on reading and then dropped
                    // by addAllowMode, so an empty allow mode does not survive a write and read.
                    String allowMode = (String)(allowModes.get(i));

                    //since store doesnt support the writing of empty strings
                    //directly, we are storing it as conditional.
                    if(allowMode == null)
                    	allowMode = "";

                    inOut.write(allowMode);
                }
                
                inOut.write(func.isVisible()); //visible
                inOut.write(func.isChangeable()); //changeable

                inOut.write(func.removeSet()); //removal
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
         * Internalizes the Function controls data off of the data store
         * 
         * @param inOut -Reader to use for retrieving persisted data
         */
        public final void internalize(Reader inOut) throws IOException
        {
    		FunctionControl func;
    		int i = 0;

    		// The table is cleared before reading. If a read throws partway, the table keeps only
    		// the controls read so far.
    		controls.mFuncControlsTable.clear(); // clean up old function control entries

    		// read the number of function controls
    		int noFuncs = inOut.readInt();

    		while (noFuncs-- > 0)
    		{
    			String id = inOut.readString(); //id
    			String mode = inOut.readString(); //mode

    			// Building through FunctionControl applies the id and mode truncation again on
    			// read.
    			func = new FunctionControl(controls, id, mode);
    			
    			// identify total number of allow modes for
    			// this particular function
    			int total =  inOut.readInt();

    			// start reading the allow modes
    			for(i=0; i<total; i++)
    			{
    				String allowMode = inOut.readString();

    				// since store doesnt support the writing of empty strings directly,
    				// they were masked as static empty strings during externalization
    				if(allowMode.compareTo("") == 0)
    					allowMode = null;

                    // Going through addAllowMode reapplies the 32-character cut and the duplicate
                    // check. It also drops the null produced from an empty string.
                    func.addAllowMode(allowMode);
    			}

    			// The three flags must be read in the order externalize wrote them: visible,
    			// changeable, remove.
    			func.setVisible(inOut.readBoolean()); //visible        
                func.setChangeable(inOut.readBoolean()); //changeable        
                func.setRemove(inOut.readBoolean()); //remove        

    			// add the function control object into the table
    			controls.mFuncControlsTable.put(id, func);
    		}
        }

        /**
         * Sets the entity version
         * 
         * @param version to be set
         */
        public final void setVersion (long version)
        {
        	// Do nothing, method required by interface
        }
    }
}
