/*
 * Keeps per-SSID success and failure counts and per-BSSID streak values in two Hashtables, read
 * from the data directory when the object is built and written back by save whenever they are
 * marked dirty. addSuccess and addFailure act only when the BAL reports streak rating enabled;
 * they update or create entries in both tables and save at once. The rating getters create zero
 * entries for unseen keys but only mark the tables dirty, leaving the write to a later save. The
 * nested storage classes adapt each table to DataStoreCollection: setEntryCount replaces the
 * parent's table with a fresh one, setEntry fills whichever table is current, and getEntry walks a
 * key enumeration taken when the storage object was built.
 */
package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RatingsExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RatingsInternalizeFailedException;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreCollection;
import com.telnedex.lib.datastore.DataStoreCollectionEntry;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SignalRatings
{
    /**
     * Lower bound on the capacity of a table rebuilt by setEntryCount: a count of 5 gives 20, a
     * count of 50 gives 50.
     */
    private static final int INITIAL_RATING_CAPACITY = 20;
    /**
     * Collection names in the data store; load and save must use the same names for each table.
     */
    private static final String SSID_RATINGS_COLLECTION = "ssidratings";
    private static final String BSSID_RATINGS_COLLECTION = "bssidratings";
    
    private final BAL mBAL;

    /**
     * Package-private so the nested storage classes can read and replace these tables directly.
     */
    Hashtable mSSIDRatings = null;
    Hashtable mBSSIDRatings = null;
    /**
     * Set by every change to either table and cleared only once both collections have been
     * written.
     */
    private boolean mDirty = false;

    public SignalRatings( BAL bal ) throws RatingsInternalizeFailedException
    {
        mBAL = bal;
        // Loading runs in the constructor, so a failed read means no instance is created.
        load();
    }
    
    private void
    load()
        throws RatingsInternalizeFailedException
    {
        // Fresh empty tables come first so that a missing collection file leaves a table empty but
        // usable.
        mSSIDRatings = new Hashtable();
        mBSSIDRatings = new Hashtable();
        BWCommonEngine be = BWCommonEngine.instance();
        final DataStore ds;
        try
        {
            ds = new DataStore( be.getDataDir() );
        }
        catch( Exception e )
        {
            throw new RatingsInternalizeFailedException();
        }
        // The storage object captures the key enumeration of the still-empty table; reading then
        // replaces the table through setEntryCount.
        final SSIDRatingsStorage ssidStorage = new SSIDRatingsStorage( this );

        try
        {
            ds.internalizeCollection( SSID_RATINGS_COLLECTION, ssidStorage );
        }
        catch( DataStoreExceptions.FileDoesntExistException e )
        {
            // A missing collection file is not an error; the table keeps whatever it holds at this
            // point.
            ;
        }
        catch( Exception e )
        {
            throw new RatingsInternalizeFailedException();
        }
        final BSSIDRatingsStorage bssidStorage = new BSSIDRatingsStorage( this );

        try
        {
            ds.internalizeCollection( BSSID_RATINGS_COLLECTION, bssidStorage );
        }
        catch( DataStoreExceptions.FileDoesntExistException e )
        {
            ;
        }
        catch( Exception e )
        {
            // Both tables are cleared and set to null before the exception leaves the constructor.
            mBSSIDRatings.clear();
            mBSSIDRatings = null;
            mSSIDRatings.clear();
            mSSIDRatings = null;
            throw new RatingsInternalizeFailedException();
        }
    }
    
    public final void
    addFailure( String ssid, String bssid ) throws TelnedexAppLayerExceptions.RatingsExternalizeFailedException
    {
        // With streak rating disabled nothing is recorded, nothing is saved and no exception can
        // be thrown.
        if( mBAL.getStreakRatingEnabled() )
        {
	        SSIDRating ssidRating = (SSIDRating)mSSIDRatings.get( ssid );
	        if( ssidRating == null )
	        {
	            // A first failure starts the SSID at 0 successes and 1 failure, a rating of 0.
	            ssidRating = new SSIDRating( this, ssid, 0, 1 );
	            mSSIDRatings.put( ssid, ssidRating );
	        }
	        else
	        {
	            ssidRating.addFailure();
	        }
	
	        BSSIDRating bssidRating = (BSSIDRating)mBSSIDRatings.get( bssid );
	        if( bssidRating == null )
	        {
	            // A first failure starts the BSSID streak at -1, the same value addFailure would
	            // give from 0.
	            bssidRating = new BSSIDRating( this, bssid, -1 );
	            mBSSIDRatings.put( bssid, bssidRating );
	        }
	        else
	        {
	            bssidRating.addFailure();
	        }
	
	        mDirty = true;
	        // If saving fails, the in-memory update stays and mDirty stays true, so a later save
	        // writes it again.
	        save();
        }
    }

    public final void
    addSuccess( String ssid, String bssid ) throws TelnedexAppLayerExceptions.RatingsExternalizeFailedException
    {
        if( mBAL.getStreakRatingEnabled() )
        {
	        SSIDRating ssidRating = (SSIDRating)mSSIDRatings.get( ssid );
	        if( ssidRating == null )
	        {
	            ssidRating = new SSIDRating( this, ssid, 1, 0 );
	            mSSIDRatings.put( ssid, ssidRating );
	        }
	        else
	        {
	            ssidRating.addSuccess();
	        }
	        
	        BSSIDRating bssidRating = (BSSIDRating)mBSSIDRatings.get( bssid );
	        if( bssidRating == null )
	        {
	            // A first success starts the BSSID streak at 1, the same value addSuccess would
	            // give from 0.
	            bssidRating = new BSSIDRating( this, bssid, 1 );
	            mBSSIDRatings.put( bssid, bssidRating );
	        }
	        else
	        {
	            bssidRating.addSuccess();
	        }
	        
	        mDirty = true;
	        
	        save();
        }
    }

    public final void
    clear()
    throws TelnedexAppLayerExceptions.RatingsExternalizeFailedException
    {
        // Both tables are emptied in memory; the save below then writes empty collections.
        mSSIDRatings.clear();
        mBSSIDRatings.clear();
        mDirty = true;
        save();
    }

    public final int
    getBSSIDRating( String bssid )
    {
        // An unseen BSSID rates 0 and gets an entry with that value.
        int rating = 0;
        BSSIDRating bssidRating = (BSSIDRating)mBSSIDRatings.get( bssid );
        if( bssidRating == null )
        {
        	// Allocate a 'zero rating' entry to ensure we start an entry for saving on disk later
            bssidRating = new BSSIDRating( this, bssid, rating );
            mBSSIDRatings.put( bssid, bssidRating );
            // Marks the tables dirty without saving; the new entry reaches disk only on the next
            // save.
            mDirty = true;
        }
        else
        {
            rating = bssidRating.getRating();
        }
        return rating;
    }

    public final int
    getSSIDRating( String ssid )
    {
        int rating = 0;
        SSIDRating ssidRating = (SSIDRating)mSSIDRatings.get( ssid );
        if( ssidRating == null )
        {
        	// Allocate a 'zero rating' entry to ensure we start an entry for saving on disk later
            ssidRating = new SSIDRating( this, ssid, 0, 0 );
            mSSIDRatings.put( ssid, ssidRating );
            mDirty = true;
        }
        else
        {
            rating = ssidRating.getRating();
        }
        return rating;
    }

    public final void
    save()
    throws TelnedexAppLayerExceptions.RatingsExternalizeFailedException
    {
        // Nothing is written when no change has been made since the last successful save.
        if( mDirty )
        {
            BWCommonEngine be = BWCommonEngine.instance();
            final DataStore ds;
            try
            {
                ds = new DataStore( be.getDataDir() );
            }
            catch( Exception e )
            {
                throw new RatingsExternalizeFailedException();
            }
            // An empty table is written too, so a cleared one stays cleared on disk.
            try
            {
                // A new storage object is built for each write so that its key enumeration matches
                // the table's current contents.
                ds.externalizeCollection( SSID_RATINGS_COLLECTION, new SSIDRatingsStorage( this ) );
            }
            catch( Exception e )
            {
                throw new RatingsExternalizeFailedException();
            }
            try
            {
                ds.externalizeCollection( BSSID_RATINGS_COLLECTION, new BSSIDRatingsStorage( this ) );
            }
            catch( Exception e )
            {
                throw new RatingsExternalizeFailedException();
            }
            // Reached only when both writes succeed; any failure leaves mDirty true so that a
            // later save retries.
            mDirty = false;
        }
    }

    /**
     * Signed streak for one BSSID: a positive value counts consecutive successes and a negative
     * value counts consecutive failures.
     */
    static final class BSSIDRating
        implements DataStoreCollectionEntry, Serializable
    {
        private static final long serialVersionUID = 1;
        final SignalRatings ratings;
        private String mBSSID;
        private int mValue;

        /**
         * Used by createEmptyEntry; the BSSID and value are filled in later by internalize.
         */
        public BSSIDRating( SignalRatings parent )
        {
            ratings = parent;
        }
        
        public BSSIDRating( SignalRatings parent, String bssid, int rating )
        {
            ratings = parent;
            mBSSID = bssid;
            mValue = rating;
        }

        public final void
        addFailure()
        {
            // A failure ends any success streak: 3 becomes -1, and -2 becomes -3.
            mValue = Math.min( mValue, 0 ) - 1;
        }

        public final void
        addSuccess()
        {
            // A success ends any failure streak: -4 becomes 1, and 2 becomes 3.
            mValue = Math.max( mValue, 0 ) + 1;
        }

        public final void
        externalize( DataStoreAttribute.Writer writer )
            throws IOException
        {
            // Written as BSSID then value; internalize must read the fields in this same order.
            writer.write( mBSSID );
            writer.write( mValue );
        }

        public final String
        getBSSID()
        {
            return mBSSID;
        }

        public final int getRating()
        {
            return mValue;
        }

        public final void
        internalize( DataStoreAttribute.Reader reader )
            throws IOException
        {
            mBSSID = reader.readString();
            mValue = reader.readInt();
        }
    }

    static final class BSSIDRatingsStorage
        implements DataStoreCollection
    {
        private static final long serialVersionUID = 1;
        private final Enumeration mKeys;
        final SignalRatings ratings;
        
        BSSIDRatingsStorage( SignalRatings parent )
        {
            ratings = parent;
            mKeys = ratings.mBSSIDRatings.keys();
        }
        
        public final DataStoreCollectionEntry
        createEmptyEntry()
        {
            return new BSSIDRating( ratings );
        }
        
        public final DataStoreCollectionEntry
        getEntry( int entryNum )
        {
            // entryNum is not used; each call returns the entry for the next key in the
            // enumeration. Entries are therefore fetched once each, in sequence, from a table that
            // is left unchanged, and calls past the last key throw NoSuchElementException.
            final String key = (String)mKeys.nextElement();
            return (BSSIDRating)ratings.mBSSIDRatings.get( key );
        }

        public final int
        getEntryCount()
        {
            // Live size of the table, which matches the enumeration's key count only if the table
            // has not changed since this storage object was built.
            return ratings.mBSSIDRatings.size();
        }

        public final long
        getVersion()
        {
            return 1;
        }

        public final void
        setEntry( int entryNum, DataStoreCollectionEntry entry )
        {
            final BSSIDRating bssidRating = (BSSIDRating)entry;
            ratings.mBSSIDRatings.put( bssidRating.getBSSID(), bssidRating );
        }

        public final void
        setEntryCount( int count )
        {
            // Replaces the table outright, so anything put into it before this call is dropped.
            if( ratings.mBSSIDRatings != null )
            {
                ratings.mBSSIDRatings.clear();
                ratings.mBSSIDRatings = null;
            }
            ratings.mBSSIDRatings = new Hashtable( Math.max( SignalRatings.INITIAL_RATING_CAPACITY, count ) );
        }

        public final void
        setVersion( long version )
            throws DataStoreExceptions.IncompatibleVersionException
        {
            // Version 1 and anything lower are accepted; only newer versions are rejected.
            if( version > 1 )
            {
                throw new DataStoreExceptions.IncompatibleVersionException();
            }
        }
    }

    static final class SSIDRating
        implements DataStoreCollectionEntry, Serializable
    {
        private static final long serialVersionUID = 1;
        final SignalRatings ratings;
        
        private String mSSID;
        private int mSuccessCount;
        private int mFailCount;

        public SSIDRating( SignalRatings parent )
        {
            ratings = parent;
        }

        public SSIDRating( SignalRatings parent, String ssid, int success, int fail )
        {
            ratings = parent;
            mSSID = ssid;
            mSuccessCount = success;
            mFailCount = fail;
        }

        public final void
        addFailure()
        {
            ++mFailCount;
        }

        public final void
        addSuccess()
        {
            ++mSuccessCount;
        }

        public final void
        externalize( DataStoreAttribute.Writer writer )
            throws IOException
        {
            // Written as SSID, successes and then failures; internalize reads them back in this
            // same order.
            writer.write( mSSID );
            writer.write( mSuccessCount );
            writer.write( mFailCount );
        }

        public final int
        getRating()
        {
            int abs = mSuccessCount + mFailCount;
            // Success percentage with integer division: 2 successes and 1 failure give 200/3 = 66,
            // and an SSID with no results rates 0.
            return ( abs > 0 ) ? ( mSuccessCount * 100 / abs ) : 0;
        }

        public String getSSID()
        {
            return mSSID;
        }

        public final void
        internalize( DataStoreAttribute.Reader reader )
            throws IOException
        {
            mSSID = reader.readString();
            mSuccessCount = reader.readInt();
            mFailCount = reader.readInt();
        }
    }

    static final class SSIDRatingsStorage
        implements DataStoreCollection
    {
        private static final long serialVersionUID = 1;
        private final Enumeration mKeys;
        final SignalRatings ratings;

        SSIDRatingsStorage( SignalRatings parent )
        {
            ratings = parent;
            mKeys = ratings.mSSIDRatings.keys();
        }
        
        public final DataStoreCollectionEntry
        createEmptyEntry()
        {
            return new SSIDRating( ratings );
        }
        
        public final DataStoreCollectionEntry
        getEntry( int entryNum )
        {
            // entryNum is not used; as in the BSSID storage, entries come from the enumeration in
            // sequence.
            final String key = (String)mKeys.nextElement();
            return (SSIDRating)ratings.mSSIDRatings.get( key );
        }

        public final int
        getEntryCount()
        {
            return ratings.mSSIDRatings.size();
        }

        public final long
        getVersion()
        {
            return 1;
        }

        public final void
        setEntry( int entryNum, DataStoreCollectionEntry entry )
        {
            final SSIDRating ssidRating = (SSIDRating)entry;
            ratings.mSSIDRatings.put( ssidRating.getSSID(), ssidRating );
        }

        public final void
        setEntryCount( int count )
        {
            if( ratings.mSSIDRatings != null )
            {
                ratings.mSSIDRatings.clear();
                ratings.mSSIDRatings = null;
            }
            ratings.mSSIDRatings = new Hashtable( Math.max( SignalRatings.INITIAL_RATING_CAPACITY, count ) );
        }

        public final void
        setVersion( long version )
            throws DataStoreExceptions.IncompatibleVersionException
        {
            if( version > 1 )
            {
                throw new DataStoreExceptions.IncompatibleVersionException();
            }
        }
    }
}
