package com.telnedex.bal.base.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreCollection;
import com.telnedex.lib.datastore.DataStoreCollectionEntry;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.EngineExceptions;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages probing.
 */
public class ProbeMgr
{
    /**
     * The initial capacity for the cache.
     */
    private static final int INITIAL_CACHE_CAPACITY = 50;

    /**
     * The name/key for the probe cache.
     */
    private static final String COLLECTION_NAME = "probecache";

    /**
     * Probe cache storing probe results by key.
     */
    Hashtable<String, ProbeCacheEntry> mCache = null;

    /**
     * Construct a probe manager.
     */
    public ProbeMgr()
    {
    }

    private void loadProbeCache() throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        // mCache must be non-null before CacheStorage is built, because its constructor calls
        // mCache.keys(). After any failure mCache stays non-null, so later calls do not reload.
        mCache = new Hashtable<String, ProbeCacheEntry>();
        BWCommonEngine engine = BWCommonEngine.instance();
        try {
            DataStore ds = new DataStore(engine.getDataDir());
            ds.internalizeCollection(COLLECTION_NAME, new CacheStorage(this));
        } catch (DataStoreExceptions.FileDoesntExistException e) {
            //  no previous probe cache file; this is ok
        } catch (Exception e) {
            throw new TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException();
        }
    }

    /**
     * Executes the probe script.
     */
    private ProbeResult probe(String script, String script_name)
	throws EngineExceptions.InvalidConfigurationException,
               EngineExceptions.NetworkNotFoundException,
               EngineExceptions.RequestInProgressException,
               EngineExceptions.ScriptFatalException, 
	       InterruptedException
    {
	BWCommonEngine engine = BWCommonEngine.instance();
	ProbeResult result = ProbeResult.INCONCLUSIVE;

	try {
	    // Any other engine exception propagates to the caller. The INCONCLUSIVE default is
	    // overwritten on every path that returns.
	    if (engine.executeProbeScript(script, script_name) == true) {
		result = ProbeResult.IS_TELNEDEX;
	    } else {
		result = ProbeResult.IS_NOT_TELNEDEX;
	    }
	} catch (EngineExceptions.ProbeInconclusiveException e) {
	    result = ProbeResult.INCONCLUSIVE;
	} catch (EngineExceptions.ProbeInconclusiveNegativeException e) {
	    result = ProbeResult.IS_NOT_TELNEDEX_INCONCLUSIVE;
	}
	
	return result;
    }

    /**
     * Clears the probe cache.
     * 
     * @throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException
     * @throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
     */
    public void clearProbeCache()
	throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException,
	       TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        if (mCache == null) {
            loadProbeCache();
        }

        if (false == mCache.isEmpty()) {
            // Clear cache
            mCache.clear();

            // Update persistent copy
            writeProbeCache();
        }
    }

    /**
     * Loads the probe cache if needed; returns true if the given key's probe is cached as negative, false otherwise.
     */
    public boolean isProbeCacheNegative(String script, String script_name) throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        if (mCache == null) {
            loadProbeCache();
        }

	// Lookup uses script_name alone. A missing entry gives false for both positive and negative.
	ProbeCacheEntry entry = mCache.get(script_name);
        return null != entry && ProbeResult.IS_NOT_TELNEDEX == entry.getResult();
    }

    /**
     * Loads the probe cache if needed; returns true if the given key's probe is cached as positive, false otherwise.
     */
    public boolean isProbeCachePositive(String script, String script_name) throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        if (mCache == null) {
            loadProbeCache();
        }

	ProbeCacheEntry entry = mCache.get(script_name);
        return null != entry && ProbeResult.IS_TELNEDEX == entry.getResult();
    }

    /**
     * Return true if the given key is cached as positive or the probe is positive or inconclusive, false otherwise.
     */
    public boolean isProbePositive(String script, String script_name) throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException, TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        // Only a cached positive skips the probe. A cached negative is probed again and
        // overwritten.
        ProbeResult result;
        boolean save = false;
        boolean is_positive;

        if (mCache == null) {
            loadProbeCache();
        }

	// Check if already cached
        if (isProbeCachePositive(script, script_name)) {
	    is_positive = true;
	} else {
	    try {
		// NetworkNotFoundException counts as a definite negative and is cached. Any other failure
		// counts as inconclusive, which this method reports as positive.
		result = probe(script, script_name);
	    } catch (EngineExceptions.NetworkNotFoundException e) {
		result = ProbeResult.IS_NOT_TELNEDEX;
	    } catch (Exception e) {
		result = ProbeResult.INCONCLUSIVE;
            }

	    // IS_TELNEDEX gives true and IS_NOT_TELNEDEX gives false, and both are cached.
	    // IS_NOT_TELNEDEX_INCONCLUSIVE gives false and INCONCLUSIVE gives true, and neither is
	    // cached.
	    if (result == ProbeResult.IS_TELNEDEX) {
		is_positive = true;
		ProbeCacheEntry entry = new ProbeCacheEntry(this, ProbeResult.IS_TELNEDEX);
		mCache.put(script_name, entry);
		save = true;
	    } else if (result == ProbeResult.IS_NOT_TELNEDEX) {
		is_positive = false;
		ProbeCacheEntry entry = new ProbeCacheEntry(this, ProbeResult.IS_NOT_TELNEDEX);
		mCache.put(script_name, entry);
		save = true;
	    } else if (result == ProbeResult.IS_NOT_TELNEDEX_INCONCLUSIVE) {
		is_positive = false;
	    } else {
		is_positive = true;
	    }
        }

        // Where required, update persistent copy of cache with input network
        if (save) {
            // The cache is written only when it changed. On a write failure the in-memory cache
            // already holds the new entry.
            saveProbeCache();
        }

        return is_positive;
    }

    /**
     * Like isProbePositive(), but takes the probe result as a string instead of running the probe.
     */
    public boolean isProbePositive_(String result, String script_name)
	throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException
    {
        boolean is_positive;

        if (mCache == null) {
            loadProbeCache();
        }

	// Check if already cached
        if (isProbeCachePositive(result, script_name)) {
	    is_positive = true;
	} else {
	    ProbeResult probeResult = ProbeResult.INCONCLUSIVE;

	    // Matching is by case-sensitive prefix, for example "Negative: timeout" becomes
	    // IS_NOT_TELNEDEX. A null result throws NullPointerException unless the name is already
	    // cached as positive.
	    if (result.startsWith("Positive"))
		probeResult = ProbeResult.IS_TELNEDEX;
	    else if (result.startsWith("Negative"))
		probeResult = ProbeResult.IS_NOT_TELNEDEX;
	    else if (result.startsWith("Inconclusive"))
		probeResult = ProbeResult.INCONCLUSIVE;
	    else
		probeResult = ProbeResult.INCONCLUSIVE;

	    if (probeResult == ProbeResult.IS_TELNEDEX) {
		is_positive = true;
		ProbeCacheEntry entry = new ProbeCacheEntry(this, ProbeResult.IS_TELNEDEX);
		// Nothing is saved here, unlike isProbePositive. The caller must call saveProbeCache to
		// persist this entry.
		mCache.put(script_name, entry);
	    } else if (probeResult == ProbeResult.IS_NOT_TELNEDEX) {
		is_positive = false;
		ProbeCacheEntry entry = new ProbeCacheEntry(this, ProbeResult.IS_NOT_TELNEDEX);
		mCache.put(script_name, entry);
	    } else {
		is_positive = true;
	    }
        }

        return is_positive;
    }

    /**
     * Saves the probe cache.
     * @throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException 
     */
    public void saveProbeCache() throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException
    {
        // An unloaded or empty cache writes nothing.
        if ((null != mCache) && (false == mCache.isEmpty())) {
            writeProbeCache();
        }
    }

    /**
     * Writes the probe cache as it is, empty or not, to the engine's data dir.
     */
    private void writeProbeCache() throws TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException
    {
        // Get engine instance
        BWCommonEngine engine = BWCommonEngine.instance();

        // Save cache
        try {
            DataStore ds = new DataStore(engine.getDataDir());
            ds.externalizeCollection(COLLECTION_NAME, new CacheStorage(this));
        } catch (Exception e) {
            throw new TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException();
        }
    }

    /**
     * Externalize writes the key and then the result label, and internalize reads them in the same
     * order. An unknown label reads back as a null result.
     */
    final class CacheStorageEntry
	implements DataStoreCollectionEntry, Serializable
    {
	/**
	 * This field should be updated whenever the layout of the class
	 * changes so that the serialization mechanism can ensure that class
	 * being deserialized is the same as the class being serialized.
	 */
	private static final long serialVersionUID = 1L;

	/**
         * Probe cache entry key.
         */
        private String mKey;
        
        /**
         * Probe cache entry result.
         */
        private ProbeResult mResult;

	/**
	 * Reference back to the outer instance.
	 */
	final ProbeMgr probeMgr;

        /**
         * Constructor.
         * @param probeMgr Outer instance.
         */
        public CacheStorageEntry(final ProbeMgr probeMgr)
        {
	    super();
	    this.probeMgr = probeMgr;
        }

        /**
         * Constructor.
         * @param probeMgr Outer instance.
         * @param key Key.
         * @param result Probe result.
         */
        public CacheStorageEntry(final ProbeMgr probeMgr, final String key, final ProbeResult result)
        {
	    super();
	    this.probeMgr = probeMgr;
            mKey = key;
            mResult = result;
        }

        // Overridden.
        public final void externalize(DataStoreAttribute.Writer output) throws IOException
        {
            // Write key
            output.write(mKey);

            // Write result
            output.write(mResult.toString());
        }

        /**
         * Gets entry key.
         * @return Entry key.
         */
        public final String getKey()
        {
            return mKey;
        }
        
        /**
         * Gets probe result.
         * @return Probe result.
         */
        public final ProbeResult getResult()
        {
            return mResult;
        }
        
        // Overridden.
        public final void internalize(DataStoreAttribute.Reader input) throws IOException
        {
            // Read key
            mKey = input.readString();
            // Read result
            mResult = ProbeResult.get(input.readString());
        }
    };

    /**
     * CacheStorage takes the key enumeration when it is constructed. The cache must not change
     * until the write finishes, because getEntryCount reads the live size while getEntry walks
     * this fixed snapshot.
     */
    final class CacheStorage
        implements DataStoreCollection
    {
	/**
	 * This field should be updated whenever the layout of the class
	 * changes so that the serialization mechanism can ensure that class
	 * being deserialized is the same as the class being serialized.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
         * Cache keys iterator.
         */
        private final Enumeration mKeys;

	/**
	 * Reference back to the outer instance.
	 */
	final ProbeMgr probeMgr;

        /**
         * Constructor.
         * @param probeMgr Outer instance whose cache is stored.
         */
        CacheStorage(final ProbeMgr probeMgr)
        {
	    super();
	    this.probeMgr = probeMgr;
            mKeys = this.probeMgr.mCache.keys();
        }
        
        // Overridden.
        public final DataStoreCollectionEntry createEmptyEntry()
        {
            return new CacheStorageEntry(this.probeMgr);
        }

        // Overridden.
        public final DataStoreCollectionEntry getEntry(int index)
        {
            String key;
            ProbeCacheEntry curr_entry;
            DataStoreCollectionEntry new_entry;
            
            // The index is ignored and each call takes the next key. Entries must therefore be
            // requested in order and each only once.
            key = (String)mKeys.nextElement();
            curr_entry = this.probeMgr.mCache.get(key);
            new_entry = new CacheStorageEntry(this.probeMgr, key, curr_entry.getResult());
            return new_entry;
        }

        // Overridden.
        public final int getEntryCount()
        {
            // This count must equal the number of keys left in mKeys. If it is larger, nextElement
            // throws NoSuchElementException.
            return this.probeMgr.mCache.size();
        }

        // Overridden.
        public final long getVersion()
        {
            return 1L;
        }

        // Overridden.
        public final void setEntry(int index, DataStoreCollectionEntry entry)
        {
            CacheStorageEntry cache_entry = (CacheStorageEntry)entry;
            ProbeCacheEntry new_entry = new ProbeCacheEntry(this.probeMgr, cache_entry.getResult());
            this.probeMgr.mCache.put(cache_entry.getKey(), new_entry);
        }

        // Overridden.
        public final void setEntryCount(int entryCount)
        {
            // The table built in loadProbeCache is replaced here. Capacity is at least 50: for
            // example, 120 entries gives 120, and 10 entries gives 50.
            if (this.probeMgr.mCache != null)
            {
                this.probeMgr.mCache.clear();
                this.probeMgr.mCache = null;
            }
            this.probeMgr.mCache = 
		new Hashtable<String, ProbeCacheEntry>(Math.max(INITIAL_CACHE_CAPACITY, entryCount));
        }

        // Overridden.
        public final void setVersion(long version) throws DataStoreExceptions.IncompatibleVersionException
        {
            // A stored version higher than 1 is rejected. Version 1 or lower is accepted.
            if (version > getVersion())
            {
                throw new DataStoreExceptions.IncompatibleVersionException();
            }
        }
    };
    
    final class ProbeCacheEntry
    {
        /**
         * Probe result.
         */
        private final ProbeResult mResult;

	/**
	 * Reference back to the outer instance.
	 */
	final ProbeMgr probeMgr;
	
        /**
         * Constructor.
         * @param probeMgr Outer instance.
         * @param result Probe result.
         */
        public ProbeCacheEntry(final ProbeMgr probeMgr, final ProbeResult result)
        {
	    this.probeMgr = probeMgr;
            mResult = result;
        }
        
        /**
         * Gets probe result.
         * @return Probe result.
         */
        public final ProbeResult getResult()
        {
            return mResult;
        }
    };
};
