/*
 * Decides whether a Wi-Fi network, given by its SSID and BSSID, is excluded, by combining a static
 * list fetched from a server with a table of dynamic exclusions recorded at runtime. The static
 * list is JSON with "ssids" and "bssids" arrays. It is parsed into two vectors guarded by
 * mDataLock, saved raw to a file next to a timestamp file, and parsed again from that file when
 * the manager is constructed. Dynamic exclusions live in mCache, each with a creation time and a
 * reason. Each add or purge that changes them rewrites the whole table through DataStore using the
 * Cache and CacheEntry adapters, and construction reads it back. updateStaticExclusions downloads
 * a fresh static list on a background thread when the timestamp is missing or stale, and
 * removeStaleDynamicExclusions drops dynamic entries older than the retention period.
 */
package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.internal.Utils;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporter;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreCollection;
import com.telnedex.lib.datastore.DataStoreCollectionEntry;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.SSIDWildcard;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.BWLockImp;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class NetworkExclusionsManager
{
	final static TraceLogger LOGGER = TraceLogger.instance();
	private final BAL mBAL;
	private final String mDataDir;
	/**
	 * Name under which DataStore keeps the dynamic exclusions; loadDynamicExclusions and
	 * saveDynamicExclusions must use the same name to find each other's data.
	 */
	private static final String COLLECTION_NAME = "freeexclusions";
	/**
	 * Both files live in mDataDir: the raw JSON of the last successful download, and the time that
	 * download started.
	 */
	private static final String EXCLUSIONS_FILE_NAME = "freeexclusions.dat";
	private static final String EXCLUSIONS_FILE_TIMESTAMP = "freeexclusionstimestamp.dat";
	private static final String MODULE = "NEM";
	/**
	 * Seven days in milliseconds (86,400,000 × 7 = 604,800,000); the age limit for dynamic
	 * exclusions and the validity span reported with a successful static update.
	 */
	private static final long RETENTION_PERIOD = 86400000L * 7;
	private static final String UPDATE_SERVICE_NAME = "static_exclusions";
	/**
	 * Minimum age of the stored timestamp before updateStaticExclusions tries another download;
	 * the same seven days as RETENTION_PERIOD.
	 */
	private static final long UPDATE_INTERVAL = 86400000L * 7;
	/**
	 * Taken with tryLock, so a concurrent caller skips the update instead of waiting; it covers
	 * only the staleness check and the thread launch, and the download thread runs after it is
	 * released.
	 */
	private BWLockImp mUpdateLock = new BWLockImp();
	/**
	 * Held while scanning mSSIDs and mBSSIDs and while swapping in new vectors, so a scan never
	 * sees a vector replaced midway.
	 */
	private Object mDataLock = new Object();
	/**
	 * Static lists, replaced as a whole by parseStaticExclusions and never changed in place; SSID
	 * entries act as wildcard patterns, BSSID entries are compared ignoring case.
	 */
	private Vector mSSIDs = new Vector();
	private Vector mBSSIDs = new Vector();
	/**
	 * Dynamic exclusions keyed by SSID or BSSID string; package-private because
	 * Cache.setEntryCount replaces the table while data is read back.
	 */
	Hashtable mCache;

	/**
	 * Lower bound on capacity when setEntryCount rebuilds mCache: a count of 10 gives 50, a count
	 * of 80 gives 80.
	 */
	private static final int INITIAL_CACHE_CAPACITY = 50;

	//===========================================================
	public NetworkExclusionsManager(BAL bal)
	//===========================================================
	{
		// Must exist before loadDynamicExclusions, because the Cache constructor enumerates its
		// keys.
		mCache = new Hashtable();
		mBAL = bal;
		// Directory that holds the static files and the DataStore collection.
		mDataDir = mBAL.getBaseServicesMgmt().getDataDir();

		try
		{
			// Static exclusions load first, in their own try, so a failure there does not skip
			// the dynamic ones. Errors are only logged, so the manager can start with empty lists.
			loadStaticExclusions();
		}
		catch (Exception e)
		{
			LOGGER.writeErrorTrace(e, MODULE, "NetworkExclusionsManager() - Exception during instantiation: ");
		}

		try
		{
			loadDynamicExclusions();
		}
		catch (Exception e)
		{
			LOGGER.writeErrorTrace(e, MODULE, "NetworkExclusionsManager() - Exception during instantiation: ");
		}
	}

	//===========================================================
	private boolean bssidIsStaticallyExcluded(String bssid)
	//===========================================================
	{
		// The loop stops at the first match, so the result is true if any stored BSSID equals the
		// argument ignoring case, e.g. "aa:bb" matches "AA:BB". A null argument is rejected.
		boolean bssidIsExcluded = false;

		if (bssid == null)
		{
			throw new IllegalArgumentException();
		}

		synchronized (mDataLock)
		{
			for (int i = 0; i < mBSSIDs.size() && !bssidIsExcluded; i++)
			{
				bssidIsExcluded = ((String)mBSSIDs.elementAt(i)).equalsIgnoreCase(bssid);
			}
		}

		if (bssidIsExcluded)
		{
			LOGGER.writeInfoTrace(MODULE, "bssidIsStaticallyExcluded() - BSSID excluded = %s", bssid);
		}

		return bssidIsExcluded;
	}

	//===========================================================
	final void getStaticExclusions() throws TelnedexAppLayerExceptions.GetFreeExclusionsFailedException
	//===========================================================
	{
		BWWiFiEngine engine = mBAL.getEngine();
		Credentials credentials = mBAL.getCredentials();
		String username = credentials.getUsername();
		String password = credentials.getPassword();
		String groupid = engine.getConfigUpdater().getGroupId();

		StringBuffer URL = new StringBuffer(512);

		// A configured function-control value overrides the built-in default URL.
		String exclusionsURL = mBAL.getConfigUpdateMgmt().functionControl("/client/free-exclusions/url/");
		if (exclusionsURL == null)
		{
			LOGGER.writeInfoTrace(MODULE, "getStaticExclusions() - FC_FREE_EXCLUSIONS_URL is missing! Using default.");
			exclusionsURL = "https://updates.example/shared/exclusions/index.php/";
		}

		URL.append(exclusionsURL);
		// Every parameter below is appended with a leading '&', so the query begins "?&", e.g.
		// base + "?&reg=...&SCC=...&groupid=...".
		URL.append('?');

		String temp = null;
		// Failures while looking up the registration number are ignored; the reg parameter is then
		// left out, as it is for an empty value.
		try
		{
			temp = NetworkUsageReporter.instance().getRegistrationNumber(false, username, groupid);
		}
		catch (Exception e){}

		if (temp != null && !temp.equals(""))
		{
			URL.append("&reg=").append(Conversions.urlEncode(temp, false));
		}

    	URL.append("&SCC=").append(Conversions.urlEncode(engine.getSCC(), false));
    	URL.append("&groupid=").append(Conversions.urlEncode(groupid, false));

    	// Taken before the request; it becomes the stored timestamp and the start of the reported
    	// validity, which ends at ts + RETENTION_PERIOD on success and at ts itself on failure.
    	long ts = System.currentTimeMillis();

    	try
    	{
			String url = URL.toString();
			HTTPManager http = new HTTPManager();
			final int httpStatusCode = http.GetUrl(url, username, password, engine.getUAS(), null, 0, false, false, true, false, null);
			switch (httpStatusCode)
	    	{
			case 200:
				String data = http.httpResponseData().getDoc();
				// The raw response is saved only after it parses, and it is what
				// loadStaticExclusions reads at the next start.
				parseStaticExclusions(data);
				// Reached only if parsing succeeded; the data file is written before the
				// timestamp, so a write failure here leaves the old timestamp and a retry on the
				// next update.
				Utils.writeDataToFile(data, mDataDir, EXCLUSIONS_FILE_NAME);
				Utils.setTimeStamp(ts, mDataDir, EXCLUSIONS_FILE_TIMESTAMP);
				mBAL.getBaseServicesMgr().reportUpdateEvent(UPDATE_SERVICE_NAME, username, engine.getAssociatedSSID(),
								engine.getAssociatedBSSID(), true, "SUCCESS", url, ts, ts + RETENTION_PERIOD);

				break;

			default:
				mBAL.getBaseServicesMgr().reportUpdateEvent(UPDATE_SERVICE_NAME, username, engine.getAssociatedSSID(),
						engine.getAssociatedBSSID(), false, "ERROR", url, ts, ts);
			}
    	}
    	catch(Exception e)
    	{
        	// Parse, file, network and reporting errors all end up here as one exception type for
        	// the caller.
        	throw new TelnedexAppLayerExceptions.GetFreeExclusionsFailedException();
    	}
	}

	//===========================================================
	private void loadDynamicExclusions() throws TelnedexAppLayerExceptions.FreeExclusionsInternalizeFailedException
	//===========================================================
	{
		// Reads the stored collection into mCache through a Cache adapter; a missing file, as on
		// first start, leaves the table empty and is not an error.
		try
		{
			DataStore store = new DataStore(mDataDir);
			store.internalizeCollection(COLLECTION_NAME, new Cache(this));
		}
		catch (DataStoreExceptions.FileDoesntExistException e)
		{
			// OK
		}
		catch (Exception e)
		{
			throw new TelnedexAppLayerExceptions.FreeExclusionsInternalizeFailedException();
		}
	}

	//===========================================================
	private void loadStaticExclusions() throws TelnedexAppLayerExceptions.FreeExclusionsInternalizeFailedException
	//===========================================================
	{
		// A missing file or bad JSON becomes FreeExclusionsInternalizeFailedException and leaves
		// the current lists unchanged.
		try
		{
			String json = Utils.readDataFromFile(mDataDir, EXCLUSIONS_FILE_NAME);
			parseStaticExclusions(json);
		}
		catch (Exception e)
		{
			throw new TelnedexAppLayerExceptions.FreeExclusionsInternalizeFailedException();
		}
	}

	//===========================================================
	private boolean networkIsDynamicallyExcluded(String ssid, String bssid)
	//===========================================================
	{
		boolean networkIsExcluded = false;

		if (ssid == null || bssid == null)
		{
			throw new IllegalArgumentException();
		}

		// SSID and BSSID are looked up in the same table, so an entry stored under either key
		// excludes the network.
		DynamicExclusion ssidExclusion = (DynamicExclusion)mCache.get(ssid);
		DynamicExclusion bssidExclusion = (DynamicExclusion)mCache.get(bssid);

		boolean ssidIsExcluded = (ssidExclusion != null);
		boolean bssidIsExcluded = (bssidExclusion != null);

		if (ssidIsExcluded)
		{
			LOGGER.writeInfoTrace(MODULE, "networkIsDynamicallyExcluded() - SSID = %s BSSID = %s reason = %s", ssid, bssid, ssidExclusion.getReason());
		}

		if (bssidIsExcluded)
		{
			LOGGER.writeInfoTrace(MODULE, "networkIsDynamicallyExcluded() - SSID = %s BSSID = %s reason = %s", ssid, bssid, bssidExclusion.getReason());
		}

		// Either match excludes; when both match, both reasons are logged.
		networkIsExcluded = (ssidIsExcluded || bssidIsExcluded);

		return networkIsExcluded;
	}

	//===========================================================
	private void parseStaticExclusions(String json)
	//===========================================================
		throws JSONException
	{
		// Malformed top-level JSON throws here, before any list is touched, so the old lists stay
		// in force.
		JSONObject obj = new JSONObject(json);

		Vector ssids = new Vector();
		// A JSONException inside the loop, such as a missing "ssids" key, is ignored and keeps
		// whatever items were read before it, possibly none.
		try
		{
			JSONArray exclusions = obj.getJSONArray("ssids");
			for (int i = 0; i < exclusions.length(); i++)
			{
				ssids.add(exclusions.getString(i));
			}
		}
		catch (JSONException e)
		{
			// OK
		}

		// Same handling as for the SSIDs: a missing or unreadable "bssids" array yields an empty
		// or partial list.
		Vector bssids = new Vector();
		try
		{
			JSONArray exclusions = obj.getJSONArray("bssids");
			for (int i = 0; i < exclusions.length(); i++)
			{
				bssids.add(exclusions.getString(i));
			}
		}
		catch (JSONException e)
		{
			// OK
		}

		// Both vectors are swapped under one lock so a check never pairs new SSIDs with old
		// BSSIDs.
		synchronized (mDataLock)
		{
			mSSIDs = ssids;
			mBSSIDs = bssids;
		}
	}

	//===========================================================
	private void saveDynamicExclusions()
		throws TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException
	//===========================================================
	{
		// Writes the entire table each time; a failure is thrown after the in-memory change has
		// already been made, so memory and file can differ until the next successful save.
		try
		{
			DataStore store = new DataStore(mDataDir);
			store.externalizeCollection(COLLECTION_NAME, new Cache(this));
		}
		catch (Exception e)
		{
			throw new TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException();
		}
	}

	//===========================================================
	private boolean ssidIsStaticallyExcluded(String ssid)
	//===========================================================
	{
		boolean ssidIsExcluded = false;

		if (ssid == null)
		{
			throw new IllegalArgumentException();
		}

		synchronized (mDataLock)
		{
			// Each stored entry is passed as the pattern to SSIDWildcard.matches against the given
			// SSID; the loop ends at the first match.
			for (int i = 0; i < mSSIDs.size() && !ssidIsExcluded; i++)
			{
				ssidIsExcluded = SSIDWildcard.matches(ssid, ((String)mSSIDs.elementAt(i)));
			}
		}

		if (ssidIsExcluded)
		{
			LOGGER.writeInfoTrace(MODULE, "ssidIsStaticallyExcluded() - SSID excluded = %s", ssid);
		}

		return ssidIsExcluded;
	}

	//===========================================================
	private boolean staticExclusionsTimestampExists()
	//===========================================================
	{
		// Only the presence of the timestamp file is checked; its content is read by
		// updateStaticExclusions.
		boolean fileExists = false;
		BWFileImp file = new BWFileImp(mDataDir, EXCLUSIONS_FILE_TIMESTAMP);
		fileExists = file.fileExists();
		return fileExists;
	}

	//===========================================================
	public final void addDynamicExclusion(final String bssid, NetworkCheckResult result)
		throws TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException
	//===========================================================
	{
		// Null arguments are rejected before anything changes. The reason stored is
		// result.toString(), and an existing entry for the same BSSID is overwritten, which
		// restarts its seven-day age.
		if (bssid == null || result == null)
		{
			throw new IllegalArgumentException();
		}
		mCache.put(bssid, new DynamicExclusion(this, System.currentTimeMillis(), result.toString()));
		saveDynamicExclusions();
	}

	//===========================================================
	public final boolean networkIsExcluded(String ssid, String bssid)
	//===========================================================
	{
		// Null SSID or BSSID throws. The cheaper static checks run first, and the dynamic table is
		// consulted only when neither static list matches.
		boolean networkIsExcluded = false;

		if (ssid == null || bssid == null)
		{
			throw new IllegalArgumentException();
		}

		/*
		 * First check if this SSID is statically excluded. If it is, don't do anything else.
		 * If it isn't, check if this bssid is statically excluded. If it is, don't do anything else.
		 * If it isn't, check if the ssid or bssid has a dynamic exclusion.
		 */

		networkIsExcluded = ssidIsStaticallyExcluded(ssid);

		if (!networkIsExcluded)
		{
			networkIsExcluded = bssidIsStaticallyExcluded(bssid);
		}
		if (!networkIsExcluded)
		{
			networkIsExcluded = networkIsDynamicallyExcluded(ssid, bssid);
		}

		return networkIsExcluded;
	}

	//===========================================================
	final public void removeStaleDynamicExclusions()
		throws TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException
	//===========================================================
	{
		// Keys to drop are collected first and removed afterwards, so the table is not changed
		// while it is being enumerated.
		Enumeration keys = mCache.keys();
		Vector removed = new Vector();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			DynamicExclusion exclusion = (DynamicExclusion)mCache.get(key);
			// An entry created eight days ago has age 691,200,000 > 604,800,000 and is removed;
			// one exactly seven days old is kept, since the test is strictly greater.
			if ((System.currentTimeMillis() - exclusion.getCreationTime()) > RETENTION_PERIOD)
			{
				removed.add(key);
			}
		}

		// The store is rewritten only when at least one entry was dropped.
		if (!removed.isEmpty())
		{
			Enumeration removedKeys = removed.elements();
			while (removedKeys.hasMoreElements())
			{
				mCache.remove(removedKeys.nextElement());
			}
			removed.clear();
			saveDynamicExclusions();
		}
	}

	//===========================================================
	final public void updateStaticExclusions()
	//===========================================================
	{
		// If another caller holds the lock, tryLock fails and this call does nothing.
		if (mUpdateLock.tryLock())
		{
			try
			{
				boolean update = false;
				long nowms = System.currentTimeMillis();
				long tsms = 0;

				if (staticExclusionsTimestampExists())
				{
					tsms = Utils.getTimeStamp(mDataDir, EXCLUSIONS_FILE_TIMESTAMP);
					// A stored value of 0 is treated as missing and forces an update.
					if (tsms == 0)
					{
						tsms = Long.MIN_VALUE;
					}
					// Long.MIN_VALUE marks a missing timestamp; the subtraction would overflow for it
					update = tsms == Long.MIN_VALUE || nowms - tsms > UPDATE_INTERVAL;
					LOGGER.writeInfoTrace(MODULE, "updateStaticExclusions() - Timestamp exists, nowms = %d, tsms = %d", nowms, tsms);
				}
				else
				{
					update = true;
				}

				if (update)
				{
					LOGGER.writeInfoTrace(MODULE, "updateStaticExclusions() - Update called for, launching thread to try update.");

					// The download runs on its own thread so the caller is not blocked by the
					// network; its failure is only logged.
					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								getStaticExclusions();
							}
							catch (TelnedexAppLayerExceptions.GetFreeExclusionsFailedException e)
							{
								LOGGER.writeErrorTrace(e, MODULE, "updateStaticExclusions() - getStaticExclusions() failed!");
							}
						}
					}).start();
				}
				else
				{
					LOGGER.writeInfoTrace(MODULE, "updateStaticExclusions() - Inside the update interval, not trying update.");
				}
			}
			catch (Exception e)
			{
				// Catches failures such as an unreadable timestamp; the finally block releases the
				// lock in every case.
				LOGGER.writeErrorTrace(e, MODULE, "updateStaticExclusions() - Update failed!");
			}
			finally
			{
				mUpdateLock.unlock();
			}
		}
	}

	//===========================================================
	static final class Cache implements DataStoreCollection
	//===========================================================
	{
		final NetworkExclusionsManager manager;
		private final Enumeration mKeys;
		private static final long serialVersionUID = 1L;

		//===========================================================
		Cache(NetworkExclusionsManager manager)
		//===========================================================
		{
			this.manager = manager;
			// Snapshot of the keys at the moment of construction.
			mKeys = this.manager.mCache.keys();
		}

		//===========================================================
		public final DataStoreCollectionEntry createEmptyEntry()
		//===========================================================
		{
			return new CacheEntry(manager);
		}

		//===========================================================
		public final DataStoreCollectionEntry getEntry(int index)
		//===========================================================
		{
			String key = (String)mKeys.nextElement();
			DynamicExclusion exclusion = (DynamicExclusion)manager.mCache.get(key);
			return new CacheEntry(manager, key, exclusion);
		}

		//===========================================================
		public final int getEntryCount()
		//===========================================================
		{
			return manager.mCache.size();
		}

		//===========================================================
		public final long getVersion()
		//===========================================================
		{
			// Stored data is written as version 1; setVersion accepts 1 or lower and rejects
			// anything higher with IncompatibleVersionException.
			return 1;
		}

		//===========================================================
		public final void setEntry(int index, DataStoreCollectionEntry entry)
		//===========================================================
		{
			CacheEntry e = (CacheEntry)entry;
			// Entries with the same key overwrite each other, so the last one read wins.
			manager.mCache.put(e.getKey(), e.getExclusion());
		}

		//===========================================================
		public final void setEntryCount(int count)
		//===========================================================
		{
			if (manager.mCache != null)
			{
				// The current table is discarded and replaced, so reading data back replaces the
				// dynamic exclusions rather than merging with them.
				manager.mCache.clear();
				manager.mCache = null;
			}
			manager.mCache = new Hashtable(Math.max(INITIAL_CACHE_CAPACITY, count));
		}

		//===========================================================
		public final void setVersion(long version)
			throws DataStoreExceptions.IncompatibleVersionException
		//===========================================================
		{
			if (version > 1)
			{
				throw new DataStoreExceptions.IncompatibleVersionException();
			}
		}
	}

	//===========================================================
	static final class CacheEntry implements DataStoreCollectionEntry, Serializable
	//===========================================================
	{
		final NetworkExclusionsManager manager;
		private String mKey;
		private DynamicExclusion mExclusion;
		private static final long serialVersionUID = 1L;

		//===========================================================
		public CacheEntry(NetworkExclusionsManager manager)
		//===========================================================
		{
			this.manager = manager;
		}

		//===========================================================
		public CacheEntry(NetworkExclusionsManager manager, String key, DynamicExclusion exclusion)
		//===========================================================
		{
			this.manager = manager;
			mKey = key;
			mExclusion = exclusion;
		}

		//===========================================================
		public final void externalize(DataStoreAttribute.Writer writer)
			throws IOException
		//===========================================================
		{
			// Order is key, creation time, reason, matching internalize.
			writer.write(mKey);
			writer.write(mExclusion.getCreationTime());
			writer.write(mExclusion.getReason());
		}

		//===========================================================
		public final DynamicExclusion getExclusion()
		//===========================================================
		{
			return mExclusion;
		}

		//===========================================================
		public final String getKey()
		//===========================================================
		{
			return mKey;
		}

		//===========================================================
		public final void internalize(DataStoreAttribute.Reader reader)
			throws IOException
		//===========================================================
		{
			// Reads the fields in the order externalize wrote them, building a new
			// DynamicExclusion.
			mKey = reader.readString();
			mExclusion = new DynamicExclusion(manager);
			mExclusion.setCreationTime(reader.readLong());
			mExclusion.setReason(reader.readString());
		}
	}

	//===========================================================
	final static class DynamicExclusion
	//===========================================================
	{
		final NetworkExclusionsManager manager;
		private long mCreationTime;
		private String mReason;

		//===========================================================
		public DynamicExclusion(NetworkExclusionsManager manager)
		//===========================================================
		{
			this.manager = manager;
		}

		//===========================================================
		public DynamicExclusion(NetworkExclusionsManager manager, long creationTime, String reason)
		//===========================================================
		{
			this.manager = manager;
			mCreationTime = creationTime;
			mReason = reason;
		}

		//===========================================================
		public final long getCreationTime()
		//===========================================================
		{
			return mCreationTime;
		}

		//===========================================================
		public final String getReason()
		//===========================================================
		{
			return mReason;
		}

		//===========================================================
		public final void setCreationTime(long creationTime)
		//===========================================================
		{
			mCreationTime = creationTime;
		}

		//===========================================================
		public final void setReason(String reason)
		//===========================================================
		{
			mReason = reason;
		}
	}
}
