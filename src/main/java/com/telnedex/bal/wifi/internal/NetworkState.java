package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.FreeExclusionsExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.base.internal.ProbeMgr;
import com.telnedex.bal.wifi.external.AvailableNetwork;
import com.telnedex.bal.wifi.external.NetworkMgmt;
import com.telnedex.lib.engine.BWEnums.AssocMode;
import com.telnedex.lib.engine.BWEnums.LogCategory;
import com.telnedex.lib.engine.BWNetworkInterface;
import com.telnedex.lib.engine.BWProfileInterface;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.engine.BWWiFiEngineInterface;
import com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException;
import com.telnedex.lib.engine.EngineExceptions.NetworkNotFoundException;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions.WiFiException;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.WiFiScanResp;
import com.telnedex.pal.util.BWArraysImp;
import com.telnedex.pal.util.DeviceInfoImp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A snapshot of Wi-Fi, association and available-network status, built entirely in the
 * constructor. Only updateConnected changes it afterwards.
 */
public class NetworkState
{
	private static final String	MODULE = "NS";
	private static final TraceLogger LOGGER = TraceLogger.instance();

	/**
	 * Milliseconds, compared against the time since Wi-Fi was last unassociated.
	 */
	private static final long WIFI_IDLE_THRESHOLD = 5000;

	private final BAL mBAL;
	private final NetworkControl mNetworkControl;
	private final BWWiFiEngineInterface mEngIf;

	private final BWArraysImp mArrays = new BWArraysImp();

	private boolean mWiFiRadioOn, mWiFiActionAllowed, mTelnedexIsAvailable, mTelnedexIsAssociated,
			mFreeIsAvailable, mWiFiIsIdle;
	private boolean mWiFiIsAssociated;
	private NetworkCheckResult mNetworkCheckResult;
	private WiFiState mWiFiState;
	private String mAssociatedSSID, mAssociatedBSSID;
	private boolean mAutoConnectTelnedexEnabled, mAutoConnectFreeEnabled, mFreeNetworksEnabled,
			mCredentialed;

	/**
	 * Holds the deduped, failover-length Signal list. mSortedScanList holds every evaluated signal
	 * in sorted order.
	 */
	private Vector mEvaluatedScanList;
	private Vector<AvailableNetwork> mSortedScanList;
	
	/**
	 * Constructs a network state object using the data passed in.
	 */
	public NetworkState(final NetworkState prevState,
			final BAL bal,
			final NetworkControl netControl,
			final int triggerEvent)
		throws ProbeCacheInternalizeFailedException
	{
		
		// Initialize...

		mWiFiRadioOn = false;
		mWiFiActionAllowed = true;
		mTelnedexIsAssociated = false;
		mTelnedexIsAvailable = false;
		mFreeIsAvailable = false;
		mNetworkCheckResult = NetworkCheckResult.CLOSED;
		mWiFiState = WiFiState.UNKNOWN;
		mWiFiIsAssociated = false;
		mWiFiIsIdle = true;
		mAssociatedSSID = null;
		mAssociatedBSSID = null;
		mAutoConnectFreeEnabled = false;
		mAutoConnectTelnedexEnabled = false;
		mFreeNetworksEnabled = false;
		mCredentialed = false;
		mEvaluatedScanList = new Vector();

		// And save our handles...

		mBAL = bal;
		mNetworkControl = netControl;
		mEngIf = mBAL.getEngine();

		// Inherit some state from previous state.

		if (prevState != null)
		{
			// Of the inherited values, only the check result and wiFiState survive discoverState,
			// and they survive only when the branch that sets them is skipped. The action-allowed
			// flag survives only when its query throws.
			mWiFiRadioOn = prevState.mWiFiRadioOn;
			mWiFiActionAllowed = prevState.mWiFiActionAllowed;
			mTelnedexIsAvailable = prevState.mTelnedexIsAvailable;
			mTelnedexIsAssociated = prevState.mTelnedexIsAssociated;
			mFreeIsAvailable = prevState.mFreeIsAvailable;
			mNetworkCheckResult = prevState.mNetworkCheckResult;
			mWiFiState = prevState.mWiFiState;
			mWiFiIsIdle = prevState.mWiFiIsIdle;
			mWiFiIsAssociated = prevState.mWiFiIsAssociated;
			mAssociatedSSID = prevState.mAssociatedSSID;
			mAssociatedBSSID = prevState.mAssociatedBSSID;
			mAssociatedSSID = prevState.mAssociatedSSID;
			mAutoConnectFreeEnabled = prevState.mAutoConnectFreeEnabled;
			mAutoConnectTelnedexEnabled = prevState.mAutoConnectTelnedexEnabled;
			mFreeNetworksEnabled = prevState.mFreeNetworksEnabled;
			// Copied into this state's own vector, so the previous state's list is not shared.
			mEvaluatedScanList.addAll(prevState.mEvaluatedScanList);
			mCredentialed = prevState.mCredentialed;
		}

		// Figure out the current state of affairs.

		discoverState(triggerEvent);
	}

	/**
	 * Determines whether there's a WiFi connection according to the OS.
	 * @return True if the engine is associated. False, otherwise
	 */
	private boolean determineWiFiAssociated()
	{
		return DeviceInfoImp.instance().getIsConnectedViaWiFi();
	}

	/**
	 * Determines whether or not the wifi radio had been used recently.
	 * @return True if the radio had not been used for WIFI_IDLE_THRESHOLD time. False, otherwise.
	 */
	private boolean determineWiFiIsIdle()
	{
		boolean idle = true;

		// While associated, the radio is idle unless the last known check result is
		// NOT_RESPONDING.
		if (determineWiFiAssociated())
		{
			// While associated, a connection check that is not responding marks the radio as not idle.
			if (mNetworkCheckResult == NetworkCheckResult.NOT_RESPONDING)
			{
				idle = false;
			}
		}
		else
		{
			long unassociatedTime = mNetworkControl.getUnassociatedTime();

			// Long.MAX_VALUE means no unassociated time is recorded, and the radio is then treated
			// as idle.
			if (unassociatedTime != Long.MAX_VALUE)
			{
				// Converts nanoTime to milliseconds, so getUnassociatedTime must be on the same
				// monotonic millisecond base. For example, unassociated 3000 ms ago gives not
				// idle, and 6000 ms ago gives idle. Exactly 5000 ms still counts as not idle.
				long elapsed = (System.nanoTime() / 1000000) - unassociatedTime;
				if (elapsed <= WIFI_IDLE_THRESHOLD)
				{
					idle = false;
				}
			}
		}

		return idle;
	}

	/**
	 * Determines the network state.
	 */
	private void discoverState(int triggerEvent)
		throws ProbeCacheInternalizeFailedException
	{
		// Pick up auto-connect settings.
		NetworkMgmt netMgr = mBAL.getNetworkMgmt();
		mAutoConnectTelnedexEnabled = netMgr.getSettings().getAutoConnectTelnedexEnabled();
		mAutoConnectFreeEnabled = netMgr.getSettings().getAutoConnectFreeEnabled();
		mFreeNetworksEnabled = netMgr.getSettings().getFreeNetworksEnabled();

		// Query to see if radio is on.
		mWiFiRadioOn = mBAL.getEngine().isWiFiRadioEnabled();

		// Could do WiFi operations?
		try
		{
			// On WiFiException the inherited value, or true for a first state, is kept.
			mWiFiActionAllowed = WiFiManager.Instance().wiFiEngine().canDoWiFiOperations();
		}
		catch (WiFiException we) {}

		// Discover current netid association.

		mAssociatedSSID = null;
		mAssociatedBSSID = null;
		// Must run before evaluateScanList. It fills the associated BSSID that preferAssociated
		// matches against and sets mTelnedexIsAssociated, which feeds mTelnedexIsAvailable. Passing
		// null leaves mNetworkCheckResult and mWiFiState as inherited. The idle check that follows
		// still sees the previous state's check result, because the alive check runs later.
		updateConnected(null);

		// How long since last association. Pick up here to reflect current state. 

		mWiFiIsIdle = determineWiFiIsIdle();

		// Q: Credentialed

		Credentials credentials = mBAL.getCredentials();
		// A null or empty username counts as not credentialed.
		mCredentialed = credentials != null &&
			credentials.getUsername() != null &&
			!credentials.getUsername().equals("");

		// Q: What Telnedex and free netids are in range?
		Vector scanList = mNetworkControl.getScanList();
		// Also sets mTelnedexIsAvailable, mFreeIsAvailable and mSortedScanList. It needs
		// mWiFiRadioOn and the associated BSSID already set.
		mEvaluatedScanList = evaluateScanList(scanList); 

		// Determine the current state. Trigger event 5 skips the connection check.
		if ( mWiFiIsAssociated && triggerEvent != 5 )
		{	
			// If we're associated we should be able to do a connection check.
			mNetworkCheckResult = mNetworkControl.runAliveCheck();
			
			// Re-default wifi to off.
			mWiFiState = WiFiState.OFF;
	
			// Reached only when associated and the trigger event is not 5. With trigger 5 while
			// associated, both the check result and wiFiState keep the values inherited from the
			// previous state.
			if ((mNetworkCheckResult == NetworkCheckResult.CLOSED)
					|| (mNetworkCheckResult == NetworkCheckResult.CLICK_THROUGH_FAILED)
					|| (mNetworkCheckResult == NetworkCheckResult.NOT_RESPONDING))
			{
				// Some flavor of closed.
				mWiFiState = WiFiState.CLOSED;
			}
			else if ((mNetworkCheckResult == NetworkCheckResult.OPEN) ||
					(mNetworkCheckResult == NetworkCheckResult.CLICK_THROUGH_SUCCESS))
			{
				if (mTelnedexIsAssociated)
				{
					// On Telnedex...
					mWiFiState = WiFiState.TELNEDEX_OPEN;
				}
				else
				{
					// On a free...
					mWiFiState = WiFiState.OPEN;
				}
			}
			else
			{
				// With assertions disabled, an unlisted result leaves wiFiState at OFF.
				assert false : "Unexpected result from connection checker.";
			}
		}
		else if ( !mWiFiIsAssociated)
		{
			// If we're not associated then we are closed.
			mWiFiState = WiFiState.CLOSED;
		}

		if ( LOGGER.isLogged(LogCategory.INFORMATIONAL) )
		{
			LOGGER.writeInfoTrace(MODULE,"discoverState() - ***New state is:");
			LOGGER.writeInfoTrace(MODULE,"discoverState() - WiFiRadioOn = %b",wiFiRadioOn());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - mWiFiActionAllowed = %b",mWiFiActionAllowed);
			LOGGER.writeInfoTrace(MODULE,"discoverState() - MostPreferredNetwork = %d",getMostPreferredNetworkQuality());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - TelnedexIsAvailable = %b",telnedexIsAvailable());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - TelnedexIsAssociated = %b",telnedexIsAssociated());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - FreeIsAvailable = %b",freeIsAvailable());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - WiFiState = %s",wiFiState());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - WiFiIsIdle = %b",wiFiIsIdle());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - WiFiAssociated = %b",wiFiIsAssociated());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - AssociatedSSID = %s",associatedSSID());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - AssociatedBSSID = %s",associatedBSSID());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - AutoConnectTelnedexEnabled = %s",autoConnectTelnedexEnabled());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - AutoConnectFreeEnabled = %b",autoConnectFreeEnabled());
			LOGGER.writeInfoTrace(MODULE,"discoverState() - FreeNetworksEnabled = %b",freeNetworksEnabled());
		}
	}

	/**
	 * Processes the scan list and fills out the available networks information.
	 * @param rawList The scan list from the engine.
	 * @return A Vector of Signal objects sorting by signal quality.
	 * @throws ProbeCacheInternalizeFailedException
	 */
	private Vector evaluateScanList(Vector rawList) throws ProbeCacheInternalizeFailedException
	{
		int freeCount = 0;
		int telnedexCount = 0;
		Vector<AvailableNetwork> scanList = new Vector<AvailableNetwork>();

		// With the radio off or no scan list, both lists come back empty and both counts stay 0.
		if ((rawList != null) && mWiFiRadioOn) {
			ProbeMgr probeMgr = mBAL.getProbeMgr();
			boolean freeNetworksEnabled = mBAL.getNetworkMgmt().getSettings().getFreeNetworksEnabled();
			NetworkExclusionsManager exclusionsMgr = mBAL.getExclusionsManager();
			
			try {
				exclusionsMgr.removeStaleDynamicExclusions();
			} catch (FreeExclusionsExternalizeFailedException e) {
				LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Externalize of dynamic exclusions failed!");
			}
	
			String signalStrengthStr = mBAL.getConfigUpdateMgmt().functionControl("/signal/threshold/minimum/percent/");
			int minSignalStrength;
			if (signalStrengthStr == null) {
				LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - FC_MINIMUM_SIGNAL_STRENGTH is missing! Using default.");
				minSignalStrength = 30;
			} else {
				// A non-numeric function-control value makes parseInt throw NumberFormatException,
				// which is not caught in this method.
				minSignalStrength = Integer.parseInt(signalStrengthStr);
			}
			SignalRatings ratings = mNetworkControl.getSignalRatings();

			for (int i = 0; i < rawList.size(); ++i) {
				WiFiScanResp response = (WiFiScanResp) rawList.elementAt(i);
				LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Original list entry, SSID = %s BSSID = %s Signal strength = %d Auth type = %s",
						response.mSSID, response.mBSSID, response.mSignalLevel, AssocMode.toString(response.mAuthType));

				// A level equal to the minimum is kept. Only strictly weaker signals are dropped.
				if (response.mSignalLevel < minSignalStrength) {
					// Low signal strength.
					LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Eliminating weak signal, SSID = %s BSSID = %s LEVEL = %d",
							response.mSSID, response.mBSSID, response.mSignalLevel);
				} else {
					// Strong enough signal.
					BWNetworkInterface netif = null;		
					// If getNetwork throws, netif stays null and the negative probe-cache check is
					// skipped. The signal then falls through to the free branch.
					try {
						netif = mEngIf.getNetwork(response.mSSID);
						// If we should disregard, toss it and reject the signal.
						if (probeMgr.isProbeCacheNegative(response.mSSID, response.mBSSID)) {
							continue;
						}
					} catch (NetworkNotFoundException e) {}
	
					// Any SSID the engine knows counts as Telnedex unless its profile's service type
					// is "free". A known network with no profile takes the Telnedex branch.
					boolean isTelnedexSignal = netif != null;
					boolean isFree = false;
					String serviceType = null;
					if (netif != null)
					{
						BWProfileInterface profile = netif.getProfile();
						if( profile != null )
						{
							serviceType = profile.getServiceType();
							isFree = ("free".equals(serviceType));
						}
					}
					
					// If we're associated and this is the BSSID and it hasn't gone silent.
					int preferAssociated = (mBAL.getPreferAssociatedEnabled() && mAssociatedBSSID != null && mAssociatedBSSID.equals(response.mBSSID) &&
							                   !mNetworkControl.isLastBadBMSRequestBSSID(response.mBSSID)) ? 1 : 0;

					if ((isTelnedexSignal) && !isFree) {
						// Signal is a Telnedex signal. Assign rank depending
						// whether signal needs a probe.
	
						boolean needsProbe = false;
						try {
							needsProbe = netif.hasProbe();
						} catch (InvalidConfigurationException e) {
							LOGGER.writeErrorTrace(e, MODULE, "evaluateScanList() - Invalid configuration checking probe requirement.");
							needsProbe = true;
						}
						boolean cachePosNonProbe = false;
						int networkQuality;
						// Quality 1 means no probe is needed or a positive probe is cached.
						// Quality 2 means a probe is still needed and none is cached positive.
						if (needsProbe) {
							// Quality 2 means a probe is still required.
							networkQuality = 2;
							cachePosNonProbe = probeMgr.isProbeCachePositive(response.mSSID, response.mBSSID);
							if (cachePosNonProbe) {
								networkQuality = 1;
							}
						} else {
							networkQuality = 1;
						}
	
						int sortWeight = mBAL.getNetworkQualitySortWeight(networkQuality, null);
						if( serviceType != null && "inflight".equals(serviceType))
						{
							// The "inflight" service type gets its own sort weight for the same
							// quality.
							sortWeight = mBAL.getNetworkQualitySortWeight( networkQuality, serviceType);
						}
						scanList.add(new Signal(
								preferAssociated,
								sortWeight,
								response.mSSID,
								response.mBSSID,
								response.mAuthType,
								netif.getRank(),
								networkQuality,
								needsProbe,
								cachePosNonProbe,
								ratings.getSSIDRating(response.mSSID),
								ratings.getBSSIDRating(response.mBSSID),
								response.mRSSI,
								serviceType));
	
						++telnedexCount;
					} else {
						// Otherwise assign free rank (3 for known free, 4 for other). Make sure it's an open
						// netid.
						int networkQuality = isFree ? 3 : 4;
						// Unknown networks (quality 4) and known free ones (quality 3) are listed
						// only when free networks are enabled and the network is open. Otherwise
						// they are dropped and not counted.
						if (freeNetworksEnabled && (response.mAuthType == AssocMode.MODE_OPEN)) {
							// Check exclusions.
							if (exclusionsMgr.networkIsExcluded(response.mSSID, response.mBSSID)) {
								LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Network is excluded, exluding SSID = %s BSSID = %s",
										response.mSSID, response.mBSSID);
							} else {
								scanList.add(new Signal(
										preferAssociated,
										mBAL.getNetworkQualitySortWeight(networkQuality, null),
										response.mSSID,
										response.mBSSID,
										response.mAuthType,
										-1,
										networkQuality,
										ratings.getSSIDRating(response.mSSID),
										ratings.getBSSIDRating(response.mBSSID),
										response.mRSSI,
										serviceType));
	
								++freeCount;
							}
						}
					}
				}
			}
		}

		// Create an ordered list for the failover engine.
		Vector networkList = new Vector();
		if (!scanList.isEmpty()) {
			// Sorted in place. The resulting order decides failover order, which entry is "most
			// preferred" (index 0), and which BSSID survives the per-SSID free dedup below.
			mArrays.sort(scanList, Signal.SIGNAL_COMPARATOR);
			LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Networks found = %d", scanList.size());
			LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Telnedex = %d", telnedexCount);
			LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Free = %d", freeCount);
			Hashtable previouslyListed = new Hashtable();

			for (int i = 0; i < scanList.size(); ++i) {
				Signal signal = (Signal) scanList.elementAt(i);
				LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - SSID = %s BSSID = %s quality = %d prefer associated value = %d sortWeight = %d rank = %d BSSID rating = %d SSID rating = %d RSSI = %d",
						signal.getSSID(), signal.getBSSID(), signal.getNetworkQuality(), signal.getPreferAssociatedValue(), signal.getSortWeight(),
						signal.getNetworkRank(), signal.getBSSIDRating(), signal.getSSIDRating(), signal.getRSSI());
				if (signal.getIsTelnedexSignal()) {
					networkList.add(signal);
				} else {
					// Only one signal per free SSID goes into the failover list.
					if (previouslyListed.get(signal.getSSID()) == null) {
						previouslyListed.put(signal.getSSID(), 1);
						networkList.add(signal);
					} else {
						LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Omitting signal as redundant free signal.");
					}
				}
			}

			// The number of networks for failover list is the number of 
			// sequential permissible failover networks.
			networkList.setSize(getNetworkCount(networkList));

			// Disqualify Telnedex networks that fail the probe test.
			if ( mBAL.getTelnedexAutoProbeEnabled() ) {
				// Runs on the list already cut to the failover count. Removals here can therefore
				// leave fewer entries than getNetworkCount returned, and nothing dropped by the
				// cut is reconsidered.
				runAutoProbeFilter(networkList);
			}

			previouslyListed.clear();
			LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - Networks for failover = %d", networkList.size());
		} else {
			LOGGER.writeInfoTrace(MODULE, "evaluateScanList() - No usable networks found.");
		}

		// Now calculate whether Telnedex and free networks are available.
		mTelnedexIsAvailable = telnedexIsAssociated() || telnedexCount > 0;
		mFreeIsAvailable = freeCount > 0;

		// Sorted scan list stored for use by UI clients for reading.
		mSortedScanList = scanList;

		// The returned list becomes mEvaluatedScanList. It is deduped and cut to the failover
		// count, while mSortedScanList keeps every evaluated signal.
		return networkList;
	}

	/**
	 * Determine the number of networks to consider while failing over.
	 * This is the number of sequential failoverable networks.
	 * @param networks The networks to process.
	 * @return The number of networks.
	 */
	private int getNetworkCount(Vector networks)
	{
		int count = 0;

		// Counts the leading run of entries that mBAL.getFailoverEnabled allows from the first
		// entry's quality, and stops at the first refusal. An empty list gives best 0, so the
		// count is 0 and setSize empties the list.
		int best = getMostPreferredNetworkQuality(networks);
		if ( best > 0 )
		{
			for ( Iterator iterator = networks.iterator() ; iterator.hasNext(); )
			{
			    Signal sig = (Signal)iterator.next();
			    int av = sig.getNetworkQuality();
				if ( mBAL.getFailoverEnabled( best, av ) )
				{
					count++;
				}
				else
				{
					break;
				}
			}
		}

		return count;
	}

	/**
	 * Run the filter on the network list to eliminate any networks that fail probes.
	 * @param list The network list to filter.
	 */
	private void runAutoProbeFilter(Vector list )
	{
		LOGGER.writeInfoTrace(MODULE,"runAutoProbeFilter() - Entered.");

		for ( Iterator iterator = list.iterator() ; iterator.hasNext() ; ){
		    Signal sig = (Signal)iterator.next();
			// Only a leading run of quality-2 entries is examined. The loop stops at the first
			// entry of any other quality, so a list whose first entry is quality 1 is never
			// filtered.
			if ( sig.getNetworkQuality() == 2 )
			{
				if ( !sig.getCachePosNonProbe() )
				{
					LOGGER.writeInfoTrace(MODULE,"runAutoProbeFilter() - Probe required.");
					boolean validProbe = true;
					try
					{
						// If the probe query throws, validProbe stays true and the signal is kept.
						validProbe = mBAL.getProbeMgr().isProbePositive( sig.getSSID(), sig.getBSSID() );
					}
					catch (Exception e)
					{
					}

					if ( !validProbe )
					{
						// Removes from the failover list in place through the Vector iterator.
						iterator.remove( );
					}
				}
			}
			else
			{
				// No probes after this point.
				break;
			}
		}
		LOGGER.writeInfoTrace(MODULE,"runAutoProbeFilter() - Exiting.");
	}

	
	public synchronized String associatedBSSID()
	{
		// Null is mapped to "" so stateHasChanged can compare with equals.
		return mAssociatedBSSID == null ? "" : mAssociatedBSSID;
	}

	public synchronized String associatedSSID()
	{
		return mAssociatedSSID == null ? "" : mAssociatedSSID;
	}

	public synchronized boolean autoConnectTelnedexEnabled()
	{
		return mAutoConnectTelnedexEnabled;
	}

	public synchronized boolean autoConnectFreeEnabled()
	{
		return mAutoConnectFreeEnabled;
	}

	public synchronized boolean telnedexIsAssociated()
	{
		return mTelnedexIsAssociated;
	}

	public synchronized boolean telnedexIsAvailable()
	{
		return mTelnedexIsAvailable;
	}

	public synchronized boolean telnedexIsMostPreferred()
	{
		boolean result = false;
	
		// Both this and freeIsMostPreferred return false when the failover list is empty.
		if ( !mEvaluatedScanList.isEmpty() )
		{
			Signal signal = (Signal)mEvaluatedScanList.elementAt( 0 );
			result = signal.getIsTelnedexSignal();
		}

		return result;
	}

	public synchronized boolean freeIsAvailable()
	{
		return mFreeIsAvailable;
	}

	public synchronized boolean freeIsMostPreferred()
	{
		boolean result = false;
	
		if ( !mEvaluatedScanList.isEmpty() )
		{
			Signal signal = (Signal)mEvaluatedScanList.elementAt( 0 );
			result = !signal.getIsTelnedexSignal();
		}

		return result;
	}

	public synchronized boolean freeNetworksEnabled()
	{
		return mFreeNetworksEnabled;
	}


	/**
	 * Returns the stored vector itself, not a copy.
	 */
	public synchronized Vector<AvailableNetwork> getAvailableNetworks() {
		return mSortedScanList;
	}

	public synchronized int getInternetState()
	{
		// TELNEDEX_OPEN gives 1, OPEN gives 0, OFF gives 4, and CLOSED or any other state, including
		// UNKNOWN, gives 2.
		int state = 2;

		// What's the result from the last check.
		if ( mWiFiState == WiFiState.TELNEDEX_OPEN )
		{
			state = 1;
		}
		else if ( mWiFiState == WiFiState.OPEN )
		{
			state = 0;
		}
		else if ( mWiFiState == WiFiState.CLOSED )
		{
			state = 2;
		}
		else if ( mWiFiState == WiFiState.OFF )
		{
			state = 4;
		}

		return state;
	}

	public synchronized int	getMostPreferredNetworkQuality()
	{
		if ( !mEvaluatedScanList.isEmpty() )
		{
			Signal signal = (Signal)mEvaluatedScanList.elementAt( 0 );
			return signal.getNetworkQuality();
		}
		else
		{
			return 0;
		}
	}

	public synchronized int	getMostPreferredNetworkQuality(Vector list)
	{
		if ( !list.isEmpty() )
		{
			Signal signal = (Signal)list.elementAt( 0 );
			return signal.getNetworkQuality();
		}
		else
		{
			return 0;
		}
	}

	public synchronized String getMostPreferredNetworkSSID()
	{
		return mEvaluatedScanList.isEmpty() ? null : ((Signal)mEvaluatedScanList.elementAt( 0 )).getSSID();
	}

	/**
	 * Searches only the failover list. Signals cut by the failover count or free dedup are not
	 * found, and null is returned.
	 */
	public synchronized Signal getNetwork(final String ssid, final String bssid)
	{
		NetworkEnumeration enumeration = new NetworkEnumeration(mEvaluatedScanList);

		Signal signal = null;
		while (enumeration.hasMoreElements())
		{
			Signal candidate = (Signal)enumeration.nextElement();
			if (candidate.getSSID().equals(ssid)
					&& candidate.getBSSID().equals(bssid))
			{
				signal = candidate;
				break;
			}
		}

		return signal;
	}

	public synchronized NetworkEnumeration getNetworks()
	{
		return new NetworkEnumeration(mEvaluatedScanList);
	}

	/**
	 * Returns the quality of the first SSID in the newer state's list that is absent from this
	 * state's list. 0 means none was found or the preferred type (Telnedex or free) differs.
	 * Qualities are at least 1, so 0 is unambiguous.
	 */
	public int getNewSignalQuality(NetworkState state)
	{
		// Started with either Telnedex or free preferred (NOT none!)?
		int foundQuality = 0;
		if ((telnedexIsMostPreferred() && state.telnedexIsMostPreferred())
				|| (freeIsMostPreferred() && state.freeIsMostPreferred()))
		{
			Hashtable previousSSIDs = new Hashtable();
			for (Iterator iterator = mEvaluatedScanList.iterator(); iterator.hasNext();)
			{
				Signal signal = (Signal)iterator.next();
				previousSSIDs.put(signal.getSSID(), 1);
			}

			// Now see if anything new...new network type, not just new BSSID in a patchwork of
			// Telnedex networks
			for (Iterator iterator = state.mEvaluatedScanList.iterator(); iterator.hasNext();)
			{
				Signal signal = (Signal)iterator.next();
				if (!previousSSIDs.containsKey(signal.getSSID()))
				{
					// Missing quality!
					foundQuality = signal.getNetworkQuality();

					// In most cases, a change in network quality is sufficient to drive
					// a UI update. With free networks, if I'm reporting the highest quality
					// then a subsequent scan will continue to report the highest quality even though new
					// free networks in range exist. With Telnedex the quality is determined by what API functions
					// are provided for that signal so is more discrete. Also the scan list will be visible
					// in the UI.
					LOGGER.writeInfoTrace(MODULE, "getNewSignalQuality() - New SSID found: SSID = %s BSSID = %s, quality = %d",
							signal.getSSID(), signal.getBSSID(), signal.getNetworkQuality());
					break;
				}
			}
			previousSSIDs.clear();
		}

		return foundQuality;
	}

	public boolean isCredentialed()
	{
		return mCredentialed;
	}

	/**
	 * Here `this` is the earlier state and `state` the newer one, and each log line prints the
	 * newer value.
	 */
	public boolean stateHasChanged(NetworkState state)
	{
		final String RADIO_STATUS_TAG = "stateHasChanged() - WiFiRadioOn = %b";

		final String WIFI_ACTION_ALLOWED_TAG = "stateHasChanged() - WiFiActionAllowed = %b";

		final String MOST_PREFERRED_TAG = "stateHasChanged() - MostPreferredNetwork = %d";

		final String TELNEDEX_AVAIL_TAG = "stateHasChanged() - TelnedexIsAvailable = %b";

		final String TELNEDEX_ASSOC_TAG = "stateHasChanged() - TelnedexIsAssociated = %b";

		final String FREE_AVAIL_TAG = "stateHasChanged() - FreeIsAvailable = %b";

		final String WIFI_STATE_TAG = "stateHasChanged() - WiFiState = %s";

		final String WIFI_IDLE_TAG = "stateHasChanged() - WiFiIsIdle = %b";

		final String WIFI_ASSOC_TAG = "stateHasChanged() - WiFiAssociated = %b";

		final String SSID_TAG = "stateHasChanged() - AssociatedSSID = %s";

		final String BSSID_TAG = "stateHasChanged() - AssociatedBSSID = %s";

		boolean hasChanged = false;

		// Radio a different color than last time?
		if (state.wiFiRadioOn() != wiFiRadioOn())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, RADIO_STATUS_TAG, state.wiFiRadioOn());
		}

		// WiFi actions allowed?
		if (state.mWiFiActionAllowed != mWiFiActionAllowed)
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, WIFI_ACTION_ALLOWED_TAG, state.mWiFiActionAllowed);
		}

		// Most preferred network?
		if ((state.telnedexIsMostPreferred() != telnedexIsMostPreferred())
				|| (state.freeIsMostPreferred() != freeIsMostPreferred()))
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, MOST_PREFERRED_TAG, state.getMostPreferredNetworkQuality());
		}

		// Really available Paid/Telnedex wifi
		if (state.telnedexIsAvailable() != telnedexIsAvailable())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, TELNEDEX_AVAIL_TAG, state.telnedexIsAvailable());
		}

		// Telnedex wifi is associated.
		if (state.telnedexIsAssociated() != telnedexIsAssociated())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, TELNEDEX_ASSOC_TAG, state.telnedexIsAssociated());
		}

		// Really available free wifi
		if (state.freeIsAvailable() != freeIsAvailable())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, FREE_AVAIL_TAG, state.freeIsAvailable());
		}

		// Check internet connectivity. Or WiFi connected.
		if (state.wiFiState() != wiFiState())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, WIFI_STATE_TAG, state.wiFiState());
		}

		if (state.wiFiIsIdle() != wiFiIsIdle())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, WIFI_IDLE_TAG, state.wiFiIsIdle());
		}

		// Associated to a netid?
		if (state.wiFiIsAssociated() != wiFiIsAssociated())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, WIFI_ASSOC_TAG, state.wiFiIsAssociated());
		}

		// Associated SSID change?
		if (!state.associatedSSID().equals(associatedSSID()))
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, SSID_TAG, state.associatedSSID());
		}
		
		// Associated BSSID change?
		if (!state.associatedBSSID().equals(associatedBSSID()))
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, BSSID_TAG, state.associatedBSSID());
		}
		
		if (state.autoConnectFreeEnabled() != autoConnectFreeEnabled())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, "stateHasChanged() - Auto-connect free has been enabled/disabled.");
		}
		
		if (state.autoConnectTelnedexEnabled() != autoConnectTelnedexEnabled())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, "stateHasChanged() - Auto-connect Telnedex has been enabled/disabled.");
		}
		
		if (state.freeNetworksEnabled() != freeNetworksEnabled())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, "stateHasChanged() - Free networks have been enabled");
		}

		// Only gaining credentials counts as a change; losing them does not.
		if (state.isCredentialed() && !isCredentialed())
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, "stateHasChanged() - Credentials have been provided.");
		}

		// If nothing has really changed, has something actually increased the
		// quality of available networks?
		if (!hasChanged && getNewSignalQuality(state) != 0)
		{
			hasChanged = true;
			LOGGER.writeInfoTrace(MODULE, "stateHasChanged() - New signal available.");
		}

		return (hasChanged);
	}

	/**
	 * Updates was-connected information for a new state.
	 * @param connectionCheck The results of the OS attempting to reach the internet.
	 */
	public synchronized void updateConnected(NetworkCheckResult connectionCheck) {
		
		// Associated SSID; if any.
		mAssociatedSSID = "";
		mAssociatedBSSID = "";
		mTelnedexIsAssociated = false;
		// Fields are reset first, so a failed SSID/BSSID query leaves "" rather than stale values.
		mWiFiIsAssociated = determineWiFiAssociated();

		if (mWiFiIsAssociated) {
			// Currently associated.. Populate SSID/BSSID.
			BWWiFiEngine eng = mBAL.getEngine();
			try {
				WiFiEngine wEng = eng.getWiFiManager().wiFiEngine();			 
				mAssociatedSSID = wEng.wifiGetAssociatedSSID();
				mAssociatedBSSID = wEng.wifiGetAssociatedBSSID();
			} catch (WiFiException ex) {
				mAssociatedSSID = "";
				mAssociatedBSSID = "";
				LOGGER.writeErrorTrace(ex, MODULE, "updateConnected() - Engine exception getting SSID/BSSID.");
			}
			if (mAssociatedSSID == null)
				mAssociatedSSID = "";
			if (mAssociatedBSSID == null) {
				mAssociatedBSSID = "";
			}

			// Associated to special netid?
			mTelnedexIsAssociated = mBAL.isTelnedexSignal(mAssociatedSSID, mAssociatedBSSID);
		}

		// A null result leaves the check result and wiFiState untouched. A result outside the
		// listed values updates the check result but not wiFiState.
		if (connectionCheck != null) {
			mNetworkCheckResult = connectionCheck;

			if ((mNetworkCheckResult == NetworkCheckResult.CLOSED)
					|| (mNetworkCheckResult == NetworkCheckResult.CLICK_THROUGH_FAILED)
					|| (mNetworkCheckResult == NetworkCheckResult.NOT_RESPONDING)) {
				// Some flavor of closed.
				mWiFiState = WiFiState.CLOSED;
			} else if ((mNetworkCheckResult == NetworkCheckResult.OPEN) ||
					(mNetworkCheckResult == NetworkCheckResult.CLICK_THROUGH_SUCCESS)) {
				if (mTelnedexIsAssociated) {
					// On Telnedex...
					mWiFiState = WiFiState.TELNEDEX_OPEN;
				} else {
					// On a free...
					mWiFiState = WiFiState.OPEN;
				}
			}
		}
	
		if ((connectionCheck != null) && LOGGER.isLogged(LogCategory.INFORMATIONAL)) {
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - ***New state is:");
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - WiFiRadioOn = %b",wiFiRadioOn());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - MostPreferredNetwork = %d",getMostPreferredNetworkQuality());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - TelnedexIsAvailable = %b",telnedexIsAvailable());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - TelnedexIsAssociated = %b",telnedexIsAssociated());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - FreeIsAvailable = %b",freeIsAvailable());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - WiFiState = %s",wiFiState());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - WiFiIsIdle = %b",wiFiIsIdle());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - WiFiAssociated = %b",wiFiIsAssociated());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - AssociatedSSID = %s",associatedSSID());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - AssociatedBSSID = %s",associatedBSSID());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - AutoConnectFreeEnabled = %b",autoConnectFreeEnabled());
			LOGGER.writeInfoTrace(MODULE,"updateConnected() - FreeNetworksEnabled = %b",freeNetworksEnabled());
		}
	}

	/**
	 * Returns true if actions on wifi are allowed (ie. association and disassociation requests).
	 * @return True if actions on wifi are allowed.
	 */
	public synchronized boolean wiFiActionAllowed()
	{
		return mWiFiActionAllowed;
	}

	public synchronized boolean wiFiIsAssociated()
	{
		// Also needs a non-empty SSID, so an association whose SSID could not be read reports
		// false. discoverState reads the field, not this method.
		return mWiFiIsAssociated && mAssociatedSSID != null && mAssociatedSSID.length() > 0;
	}

	public synchronized boolean wiFiIsIdle()
	{
		return mWiFiIsIdle;
	}

	public synchronized boolean wiFiRadioOn()
	{
		return mWiFiRadioOn;
	}

	public synchronized WiFiState wiFiState()
	{
		return mWiFiState;
	}

	/**
	 * Implements the Enumeration interface for the scan list.
	 */
	public static class NetworkEnumeration implements Enumeration
	{
		private final Vector mNetworks;

		private int mIndex;

		/**
		 * Constructs an enumeration to iterate through the specified list.
		 */
		public NetworkEnumeration(final Vector networks)
		{
			// Wraps the given vector without copying it. A null vector behaves as empty.
			mNetworks = networks;

			mIndex = 0;
		}

		/**
		 * Returns the number of elements in the scan list.
		 */
		public int elementCount()
		{
			return mNetworks == null ? 0 : mNetworks.size();
		}

		/**
		 * Returns the current element index in the enumeration (for callers interested).
		 */
		public int elementIndex()
		{
			// Returns -1 before the first nextElement call and after reset.
			return mIndex - 1;
		}

		@Override
		public boolean hasMoreElements()
		{
			return mNetworks != null && mIndex < mNetworks.size();
		}

		@Override
		public Object nextElement()
		{
			if (!hasMoreElements())
			{
				throw new NoSuchElementException();
			}

			return mNetworks.elementAt(mIndex++);
		}

		/**
		 * Reset enumeration to beginning.
		 */
		public void reset()
		{
			mIndex = 0;
		}
	}
}
