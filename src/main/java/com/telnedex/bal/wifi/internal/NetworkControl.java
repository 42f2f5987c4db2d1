package com.telnedex.bal.wifi.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.bal.wifi.external.AvailableNetwork;
import com.telnedex.bal.wifi.external.BMSResponseLoadTag;
import com.telnedex.bal.wifi.external.ConnectInfo;
import com.telnedex.bal.wifi.external.NetworkEvents;
import com.telnedex.bal.wifi.external.NetworkEventsAuto;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporterEx;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.BWWiFiEngine;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiEvents;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.pal.util.BWLockImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;

import java.util.Hashtable;
import java.util.Vector;

// Class: NetworkControl
// Details: This class is the controller for the BW network interface. It determines the current state of the network,
// connects, logs in and disconnects, and receives Wi-Fi events from the engine.

public final class NetworkControl implements WiFiEvents {
	private static final String MODULE = "NC";
	private static final TraceLogger LOGGER = TraceLogger.instance();
	
	final BAL mBAL; // Used for engine operations
	private final NetworkStateEvents mNetworkStateEventHandler;
	/**
	 * This lock serializes state checks with connect, login and disconnect. Those three throw
	 * IllegalStateException if the calling thread already holds it.
	 */
	private BWLockImp mNetworkStateCheckLock = new BWLockImp(); // Ensure only one scan & check operation runs
	/**
	 * Every check request sets this flag, and a check clears it once it holds the lock. If a
	 * request arrives while a non-blocking check is running, that check runs again, so a caller
	 * whose tryLock failed is still served.
	 */
	private volatile boolean mRecheckNetworkState = false;
	private Object mNetworkStateLock = new Object(); // Protects mNetworkState (member which keeps getter consistent)
	private NetworkState mNetworkState = null; // Current network information
	private Object mScanListLock = new Object(); // Protects mScanList
	private Vector mScanList = null; // Current scan list
	/**
	 * The value is in milliseconds from System.nanoTime(), so it measures elapsed time and is not
	 * wall-clock time.
	 */
	private long mUnassociatedTime = Long.MAX_VALUE; // Time of the last disassociation (Long.MAX_VALUE while associated)
	private final SignalRatings mSignalRatings; // Signal ratings.
	private int mConnectSignalCount = 0; // Number of signals tried in the current connect operation
	private BMSResponseLoadTag mLoginFailureBMSResponse = null; // Login failure BMS response after a RADIUS reject
	private BMSResponseLoadTag mPreBMSResponse = null; // Pre-BMS response, per connect operation.
	private Exception mLastException = null; // Last thrown exception from connect
	private Connecter mLastNetworkTried = null; // Last network scripted
	private long mTotalConnectDuration = 0;
	private String mCaptchaImageUrl = null; // CAPTCHA image URL.
	private String mCaptchaAudioUrl = null; // CAPTCHA audio URL.
	private String mCaptchaText = null; // CAPTCHA text.
	private String mLastBadBMSRequestBSSID = null; // ID of the last BSSID which caused a BMS request failure.
	private boolean mBALAssociated = false; // Whether Bal associated in the last connect operation.
	
	// Constructor
	public NetworkControl(BAL _bal, NetworkStateEvents _eventHandler)
		throws TelnedexAppLayerExceptions.RatingsInternalizeFailedException {
		mBAL = _bal;
		mNetworkStateEventHandler = _eventHandler;
		// Building the signal ratings can throw RatingsInternalizeFailedException, which aborts
		// construction.
		mSignalRatings = new SignalRatings(mBAL);
	}

	// Method: connectNetworks
	// Details: Connect to current available networks until success, or the connect limit is reached.
	// *** !!! Caller should have the mNetworkStateCheckLock held !!!
	private ConnectInfo connectNetworks(
		AvailableNetwork _chosenNetwork,
		NetworkState _networkState,
		NetworkEvents _eventHandler,
		int _connectLimit)
		throws Exception	{
		boolean connectSuccessful = false;
		boolean canceled = false;
		String redirectURL = null;
		int tryLimit;
		Signal signal;
		Connecter connecter;
		boolean userInteractionRequired = false;
		mLastNetworkTried = null;
		mTotalConnectDuration = 0;
		mLastException = null;
		mConnectSignalCount = 0;
		Hashtable triedTelnedexSSIDs = null; // SSIDs excluded from further attempts.
		// The event handler must be a NetworkEventManager here, or the cast throws.
		boolean autoConnecting = ((NetworkEventManager)mNetworkStateEventHandler).getIsAutoConnecting();
		boolean screenLocked = false;
		NetworkState.NetworkEnumeration networks = _networkState.getNetworks();
		
		try	{
			// Prepare to hit the whole list if we aren't using a chosen the network.
			if (_chosenNetwork == null)	{
				// With 7 networks and a limit of 3, tryLimit is 3. A limit of 0 gives no attempts
				// and ends in NoSignalsTriedException.
				tryLimit = Math.min(networks.elementCount(), _connectLimit);
			} else {
				// A chosen network gets one attempt. The loop still requires the enumeration to
				// have elements, so with an empty network list not even the chosen network is
				// tried.
				tryLimit = 1;
			}
			
			// Initialize the list of SSIDs already tried.
			triedTelnedexSSIDs = new Hashtable();

			LOGGER.writeInfoTrace(
				MODULE,
				"connectNetworks() - Entered, tryLimit = %d",
				tryLimit);

			// Cycle through the signal list until connected, or until list exhausted.
			while (!connectSuccessful && (networks.hasMoreElements()) && (mConnectSignalCount < tryLimit) && !canceled) {
				
				// Grab connecter signal.
				if (_chosenNetwork == null) {
					signal = (Signal)networks.nextElement();
					connecter = Connecter.getNetwork(mBAL, signal);
				} else {
					connecter = Connecter.getNetwork(mBAL, (Signal)_chosenNetwork);
				}

				LOGGER.writeInfoTrace(
					MODULE,
					"connectNetworks() - Trying SSID = %s BSSID = %s",
					connecter.getSSID(),
					connecter.getBSSID());
				
				if ((_chosenNetwork == null) && (_eventHandler != null)) {
					_eventHandler.onConnectProgress(connecter.getNetworkQuality(), connecter.getSSID(), (mConnectSignalCount + 1), tryLimit);
				}

				// Skip SSIDs that already failed in this connect operation.
				if (triedTelnedexSSIDs.get(connecter.getSSID()) != null) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Skipping previously tried Telnedex SSID.");
					// continue jumps past the mConnectSignalCount increment, so a skipped SSID
					// does not use up tryLimit and the next signal in the list is tried instead.
					continue;
				}
				
				// Determine screen lock status, may affect UI
				try	{
					// If the query throws, screenLocked keeps its value from the previous
					// iteration, or false on the first one.
					screenLocked = WiFiManager.Instance().wiFiEngine().isScreenLocked();
				} catch (WiFiExceptions.WiFiException e) {
				}
				
				// Don't connect to unverified networks (quality 4) on screen on auto connect.
				if (autoConnecting && !screenLocked &&
					(connecter.getNetworkQuality() == 4)) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Skipping unverified network during screen-on auto-connect.");
					// This skip also bypasses the count increment, so unverified signals passed
					// over here do not count toward tryLimit.
					if (_chosenNetwork != null) {
						break;
					}
					continue;
				}

				// Cycle until Success or exception.
				try {
					// This is set before associating so that the catch and finally blocks, and
					// later login(), refer to the connecter of this attempt.
					mLastNetworkTried = connecter;
					mBALAssociated = false;
					
					// Check for interruption.
					if (Misc.isThreadInterrupted()) {
						throw new InterruptedException();
					}
					
					// Associate, probe, perform pre-BMS, and perform login.
					mBALAssociated = mLastNetworkTried.associate();
					setUnassociatedTime(Long.MAX_VALUE);
					if (mLastNetworkTried.probe()) {
						LOGGER.writeInfoTrace(
							MODULE,
							"connectNetworks() - Probe successful or unneeded.");
					} else {
						LOGGER.writeInfoTrace(
							MODULE,
							"connectNetworks() - Probe failed.");
						throw new TelnedexAppLayerExceptions.ProbeFailedException();
					}
			
					mPreBMSResponse = mLastNetworkTried.preBMS();
					if (mPreBMSResponse != null) {
						// A non-null pre-BMS response ends the operation as a user interaction.
						// connect() hands the response on through onPreBMSResponse.
						throw new TelnedexAppLayerExceptions.PreBMSResponseException();
					}
					
					// Login and exit.
					redirectURL = mLastNetworkTried.login();
					connectSuccessful = true;
					
					LOGGER.writeInfoTrace(
							MODULE,
							"connectNetworks() - Success.");
				} catch (InterruptedException e) {
					LOGGER.writeInfoTrace(
							MODULE,
							"connectNetworks() - Interrupted!");
					canceled = true;
					mLastException = e;
				} catch (EngineExceptions.RadiusRejectException e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Radius reject.");
					mLoginFailureBMSResponse = mLastNetworkTried.loginFailureBMS();
					mLastException = e;
					// On a RADIUS reject the loop stops and the association is kept, because
					// userInteractionRequired blocks the disassociation in the finally block.
					userInteractionRequired = true;
					canceled = true;
				} catch (EngineExceptions.CaptchaRequiredException e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Captcha required.");
					
					// Get graphic, audio, and text if available
					BWWiFiEngine engine = mBAL.getEngine();
					mCaptchaImageUrl = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_GRAPHIC);
					mCaptchaAudioUrl = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_AUDIO);
					mCaptchaText = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_TEXT);
					
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Graphic URL = %s",
						mCaptchaImageUrl);
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Audio URL = %s",
						mCaptchaAudioUrl);
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Text = %s",
						mCaptchaText);
					
					mLastException = e;
					userInteractionRequired = true;
					canceled = true;
				} catch (TelnedexAppLayerExceptions.PreBMSResponseException e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Pre-BMS response.");
					mLastException = e;
					userInteractionRequired = true;
					canceled = true;
				} catch (TelnedexAppLayerExceptions.PreBMSRequestFailedException e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Pre-BMS request failure.");
					mLastBadBMSRequestBSSID = mLastNetworkTried.getBSSID();
					mLastException = e;
					canceled = true;
				} catch (EngineExceptions.UserInputRequiredException e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - User input required, supressing = %b", screenLocked);
					mLastException = e;
					// With the screen on, the loop stops so the user can be prompted and the
					// association is kept. With the screen locked, the prompt is suppressed, the
					// loop goes on to the next signal, and the finally block disassociates.
					if (!screenLocked) {
						userInteractionRequired = true;
					} else {
						userInteractionRequired = false;
					}
					canceled = !screenLocked;
				} catch (Exception e) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Other exception = %s", e);
					mSignalRatings.addFailure(mLastNetworkTried.getSSID(), mLastNetworkTried.getBSSID());
					mLastException = e;
					// An adapter association failure leaves the SSID open for its other BSSIDs.
					// Any other failure excludes the SSID for the rest of this operation, so later
					// entries with the same SSID are skipped.
					if (!(e instanceof WiFiExceptions.AdapterAssociateException)) {
						triedTelnedexSSIDs.put(mLastNetworkTried.getSSID(), 1);
					}
				} finally {
					// Finally, count this operation's duration (if not prompting), prompting bucket,
					// and disassociate if needed.
					if (!userInteractionRequired) {
						// Attempts that end waiting for user input are left out of the total
						// duration.
						mTotalConnectDuration += mLastNetworkTried.getTotalDuration();
					}
					((NetworkEventManager)mNetworkStateEventHandler).setAutoConnectWaitInput(userInteractionRequired);
					
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Finally block.");
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - connectSuccessful = %b", connectSuccessful);
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - mBALAssociated = %b", mBALAssociated);
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - userInteractionRequired = %b", userInteractionRequired);
					
					// The association is dropped only when this attempt failed, this code made the
					// association, and no user prompt is pending. When a prompt is pending the
					// association stays up so login() can resume on the same SSID and BSSID.
					if (!connectSuccessful && mBALAssociated && !userInteractionRequired) {
						LOGGER.writeInfoTrace(
							MODULE,
							"connectNetworks() - Disassociating due to post-association failure.");
						mLastNetworkTried.disassociate();
					}
					
					// Forget the bad BMS request BSSID once a different BSSID has been tried.
					if ((mLastBadBMSRequestBSSID != null) &&
						!mLastNetworkTried.getBSSID().equals(mLastBadBMSRequestBSSID)) {
						mLastBadBMSRequestBSSID = null;
					}
				}
				
				// Only signals that reached the association step are counted, whether they
				// succeeded or failed.
				mConnectSignalCount++;
			}
		}
		finally {
			// Clean up.
			triedTelnedexSSIDs.clear();
		}

		// If success, return login.
		if (connectSuccessful) {
			LOGGER.writeInfoTrace(
				MODULE,
				"connectNetworks() - Success, exiting.");
			
			mSignalRatings.addSuccess(mLastNetworkTried.getSSID(), mLastNetworkTried.getBSSID());
			return new ConnectInfo(redirectURL, mBALAssociated);
		}

		// If all attempts failed, return generic exception.
		else {
			LOGGER.writeInfoTrace(
				MODULE,
				"connectNetworks() - Fail, exiting.");
			
			if (mLastException == null) {
				// A count of 0 means nothing was attempted: the list was empty, the limit was 0,
				// or every entry was skipped.
				if (mConnectSignalCount > 0) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Throwing generic OperationFailedException, count = %d.",
						mConnectSignalCount);
					mLastException = new TelnedexAppLayerExceptions.OperationFailedException();
				} else {
					LOGGER.writeInfoTrace(
						MODULE,
						"connectNetworks() - Throwing NoSignalsTriedException.");
					mLastException = new TelnedexAppLayerExceptions.NoSignalsTriedException();
				}
			}
			
			// The caller gets the exception from the last attempt, not a summary of all attempts.
			throw mLastException;
		}
	}

	// Method: lockOrTryLock
	// Details: Locks or attempt to lock the network state check lock, returning a bool idicating
	// success (true by definition, always, for blocking lock).
	private boolean lockOrTryLock(boolean _blocking) {
		
		// Try or wait to lock.
		if (_blocking) {
			mNetworkStateCheckLock.lock();
			return true;
		} else {
			// The non-blocking path returns false without waiting when another thread holds the
			// lock.
			return mNetworkStateCheckLock.tryLock();
		}
	}
	
	// Method: setUnassociatedTime
	// Details: Accessor for mUnassociatedTime.
	// *** !!! SYNCHRONIZED !!! ***
	private final synchronized void setUnassociatedTime(long _unassociatedTime) {
		mUnassociatedTime = _unassociatedTime;
	}

	// Method: updateScanList
	// Details: Scan updater.
	private void updateScanList() {
		try {
			// Get the scan list, update the member.
			if (WiFiManager.Instance().wiFiEngine().canDoWiFiOperations()) {
				synchronized(mScanListLock) {
					mScanList = mBAL.getEngine().scan();
				}
			}
		} catch (Exception e) {
			LOGGER.writeInfoTrace(
				MODULE,
				"updateScanList() - Caught exception %s",
				e.toString());
		}
	}
	
	// Method: checkNetworkState
	// Details: Non-blocking check without a scan list update.
	public final int checkNetworkState()
		throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException {
		return checkNetworkState(false, 0);
	}
	
	// Method: checkNetworkState
	// Details: Non-blocking check with the given scan control.
	public final int checkNetworkState(int _scanControl)
		throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException {
		return checkNetworkState(false, _scanControl);
	}
	
	// Method: checkNetworkState
	// Details: Sample check network state using the network check result gathered via the check network script,
	// performing scan list updates if requested, and fire network state events on change.
	public final int checkNetworkState(boolean _blocking, int _scanControl)
		throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException {

		mRecheckNetworkState = true;
		
		// Execute the algorithm until it completes.
		while (true) {
			if (lockOrTryLock(_blocking)) {
				
				// The flag is cleared only after the lock is taken, so any request made during
				// this pass sets it again and is seen at the loop's exit test.
				mRecheckNetworkState = false;
				
				try {
					NetworkState oldNetworkState;
					NetworkState newNetworkState;
					
					// If scanning (scan control 1), update scanlist prior to creating a new NetworkState object.
					if (_scanControl == 1) {
						LOGGER.writeInfoTrace(
							MODULE,
							"checkNetworkState() - Updating scan list.");
						updateScanList();
						LOGGER.writeInfoTrace(
							MODULE,
							"checkNetworkState() - Done updating scan list.");
					}

					// Get current network state.
					oldNetworkState = mNetworkState;
					// mNetworkState is written only while mNetworkStateCheckLock is held, so it
					// can be read here without mNetworkStateLock.
					newNetworkState = new NetworkState(oldNetworkState, mBAL, this, _scanControl);
					
					// Iff first time, or if state has changed, perform network check result based postops.
					if ((oldNetworkState == null) || oldNetworkState.stateHasChanged(newNetworkState)) {
						// Fire network discovered/disconnected events.
						if (mNetworkStateEventHandler != null) {
							mNetworkStateEventHandler.onNetworkStateChange(oldNetworkState, newNetworkState);
						}
						
						// Send accounting records when the network goes to ON.
						WiFiState wfNow = newNetworkState.wiFiState();
						boolean isOpen = ((wfNow == WiFiState.OPEN) || (wfNow == WiFiState.TELNEDEX_OPEN));
						if (oldNetworkState == null) {
							if (isOpen) {
								NetworkUsageReporterEx.instance().sendPendingEventRecords();
							}
						} else {
							WiFiState wfPrev = oldNetworkState.wiFiState();
							boolean prevOpen = ((wfPrev == WiFiState.OPEN) || (wfPrev == WiFiState.TELNEDEX_OPEN));
							// Pending accounting records go out only on a transition into an open
							// state, or on the first state if it is already open. A state that was
							// already open sends nothing.
							if (!prevOpen && isOpen) {
								NetworkUsageReporterEx.instance().sendPendingEventRecords();
							}
						}
					}
					
					// Set the new result to the internal data member using a synchronized block.
					synchronized(mNetworkStateLock) {
						mNetworkState = newNetworkState;
					}
				} finally {
					// Release lock.
					mNetworkStateCheckLock.unlock();
				}
				
				// Retry or break out.
				if (_blocking || !mRecheckNetworkState) {
					break;
				} else {
					Thread.yield();
				}
			} else {
				// The lock is busy and the caller won't wait. No check runs here, the flag stays
				// set, and the current internet state is returned.
				break;
			}
		}
			
		// Return internet state (2 when no state is known yet).
		synchronized(mNetworkStateLock) {
			if (mNetworkState == null) {
				return 2;
			} else {
				return mNetworkState.getInternetState();
			}
		}
	}

	// Method: connect
	// Details: Connect to current available networks until success. When successful,
	// fire a WiFi event and init phones home, and update configuration and exclusions.
	public final ConnectInfo connect(
		AvailableNetwork _chosenNetwork,
		NetworkEvents _eventHandler,
		int _connectLimit)
		throws Exception {
		
		// Fail fast if detect check hasn't initialized engine or we already have the lock before login.
		if (mNetworkState == null) {
			// mNetworkState stays null until a network state check has completed.
			throw new IllegalStateException();
		}
		if (mNetworkStateCheckLock.isHeldByCurrentThread()) {
			throw new IllegalStateException();
		}
		
		// Lock, create post result, login, and update, exit.
		ConnectInfo result = null;
		mPreBMSResponse = null;
		mLoginFailureBMSResponse = null;
		mNetworkStateCheckLock.lock();
		try {
			// Connect networks
			result = connectNetworks(_chosenNetwork, mNetworkState, _eventHandler, _connectLimit);
			
			// Handle success (update state and fire success + associated events.)
			mNetworkState.updateConnected(NetworkCheckResult.OPEN);
			
			if (mNetworkStateEventHandler != null) {
				((NetworkEventManager)mNetworkStateEventHandler).setDisconnectedViaUI(false);
				((NetworkEventManager)mNetworkStateEventHandler).setAutoConnectCanceled(false);
			}
				
			if (_eventHandler != null) {
				// Fire respective event.
				if (mNetworkState.telnedexIsMostPreferred()) {
					_eventHandler.onInternetStateChange(
						1,
						mNetworkState.getMostPreferredNetworkQuality());

					mBAL.getBaseServicesMgr().reportUIEvent(
						"ALERT_TELNEDEX_SUCCESS");
				} else {
					_eventHandler.onInternetStateChange(
						0,
						mNetworkState.getMostPreferredNetworkQuality());

					mBAL.getBaseServicesMgr().reportUIEvent(
						"ALERT_FREE_SUCCESS");
				}
			}
			
			// Send accounting records.
			NetworkUsageReporterEx.instance().sendPendingEventRecords();
				
			// Initiate phones home and exclusions updates.
			if (mBAL.getAutoConfigUpdateEnabled()) {
				mBAL.getConfigUpdateMgr().updateConfiguration();
			}
			if (mBAL.getNetworkMgmt().getSettings().getFreeNetworksSupported()) {
				mBAL.getExclusionsManager().updateStaticExclusions();
			}
			new OfflineContentManager(mBAL).update();
		} finally {
			// Events are fired in the finally block so they also reach the caller when
			// connectNetworks() throws. At most one fires, in the order pre-BMS, login failure
			// BMS, then CAPTCHA.
			if (_eventHandler != null) {
				if (mPreBMSResponse != null) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connect() - Got pre-BMS result, firing onPreBMSResponse().");
					_eventHandler.onPreBMSResponse(mPreBMSResponse);
				} else if (mLoginFailureBMSResponse != null) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connect() - Got login failure BMS result, firing onLoginFailureBMSResponse().");
					_eventHandler.onLoginFailureBMSResponse(mLoginFailureBMSResponse);
				} else if ((mCaptchaImageUrl != null) || (mCaptchaAudioUrl != null) || (mCaptchaText != null)) {
					LOGGER.writeInfoTrace(
						MODULE,
						"connect() - Got CAPTCHA required result, firing onCaptchaRequired().");
					_eventHandler.onCaptchaRequired(mCaptchaImageUrl, mCaptchaAudioUrl, mCaptchaText);
				}
			}

			// Log performance metric.
			if (((mLastException == null) ||
				 (!(mLastException instanceof TelnedexAppLayerExceptions.PreBMSRequestFailedException) &&
				  !(mLastException instanceof TelnedexAppLayerExceptions.NoSignalsTriedException))
				)
				 && (mPreBMSResponse == null) &&
				(mCaptchaImageUrl == null) && (mCaptchaAudioUrl == null) && (mCaptchaText == null)
				&& (mLastNetworkTried != null)
				) {
				
				LOGGER.writeInfoTrace(
					MODULE,
					"connect() - Total duration = %d milliseconds.",
					mTotalConnectDuration);
				
				// No metric is reported after a pre-BMS request failure, when nothing was tried,
				// or while a pre-BMS response or CAPTCHA is pending. NoSignalsTriedException is
				// excluded because no connecter was recorded in that case.
				mBAL.getBaseServicesMgr().reportPerformanceEvent(
					"TOTALCONNECT",
					mBAL.getCredentials().getUsername(),
					mLastNetworkTried.mSSID,
					mLastNetworkTried.mBSSID,
					mTotalConnectDuration,
					(result != null) ? "SUCCESS" :
						((mLastException != null) && (mLastException instanceof InterruptedException)) ?
							"CANCELLED" : 
							"FAILURE",
					mConnectSignalCount);
			}
			
			// Clean up and exit.
			mPreBMSResponse = null;
			mLoginFailureBMSResponse = null;
			mCaptchaImageUrl = null;
			mCaptchaAudioUrl = null;
			mCaptchaText = null;
			// The per-operation results are cleared before unlocking so the next operation starts
			// empty. The network check is signalled after the unlock so the check can take the
			// lock.
			mNetworkStateCheckLock.unlock();
			
			// Signal a network check.
			mBAL.getNetworkMgr().signalNetworkCheck();
		}
		
		return result;
	}
	
	// Method: disconnect
	public final void disconnect(
		NetworkEvents _eventHandler)
		throws TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException,
		EngineExceptions.NetworkNotConnectedException,
		EngineExceptions.NetworkNotFoundException,
		EngineExceptions.RequestInProgressException,
		EngineExceptions.ScriptFatalException,
		InterruptedException {

		// Get engine and currently connected SSID and BSSID.
		BWWiFiEngine engine = mBAL.getEngine();
		String ssid = engine.getConnectingSSID();
		String bssid = engine.getConnectingBSSID();
		
		LOGGER.writeInfoTrace(
			MODULE,
			"disconnect() - ssid = %s bssid = %s",
			ssid, bssid);
		
		if (mNetworkStateCheckLock.isHeldByCurrentThread()) {
			throw new IllegalStateException();
		}

		// Lock
		mNetworkStateCheckLock.lock();
		
		try {
			// Log out
			LOGGER.writeInfoTrace(
				MODULE,
				"disconnect() - Running logout script...");
			
			try {
				// A configuration error from the logout script is ignored so that disassociation
				// still runs.
				engine.disconnect(ssid);
			} catch (EngineExceptions.InvalidConfigurationException e) {
				// Ignored; disassociation still proceeds.
			}
			
			// Disassociate.
			if (mBAL.isTelnedexSignal(ssid, bssid)) {
				LOGGER.writeInfoTrace(
					MODULE,
					"disconnect() - Telnedex logout successful.");
				
				if (mBAL.getTelnedexDisassociateEnabled()) {
					LOGGER.writeInfoTrace(
						MODULE,
						"disconnect() - Disassociating...");
					engine.disAssociateFromNetwork(ssid);
					LOGGER.writeInfoTrace(
							MODULE,
							"disconnect() - Disassociate successful.");
				}
			} else {
				if (mBAL.getFreeDisassociateEnabled()) {
					LOGGER.writeInfoTrace(
						MODULE,
						"disconnect() - Disassociating...");
					engine.disAssociateFromNetwork(ssid);
					LOGGER.writeInfoTrace(
						MODULE,
						"disconnect() - Disassociate successful.");
				}
			}
		
			// Handle success
			// Mark network as disconnected via UI and cancel auto-connect.
			if (mNetworkStateEventHandler != null) {
				((NetworkEventManager)mNetworkStateEventHandler).setDisconnectedViaUI(true);
				((NetworkEventManager)mNetworkStateEventHandler).setAutoConnectCanceled(true);
			}
		} finally {
			// Unlock
			mNetworkStateCheckLock.unlock();
		}

		// Perform post network check.
		int internetState = checkNetworkState(true, 11);
		
		// Fire event
		if (_eventHandler != null) {
			NetworkState networkState;
			
			// Get network state in an inner lock.
			synchronized(mNetworkStateLock) {
				// This snapshot is taken after the blocking check has published its state.
				networkState = mNetworkState;
			}

			_eventHandler.onInternetStateChange(
				internetState, networkState.getMostPreferredNetworkQuality());
		}
	}

	// Method: getNetworkState
	// Details: Getter.
	// *** !!! SYNCHRONIZED !!! ***
	public final NetworkState getNetworkState() {
		
		synchronized(mNetworkStateLock) {
			return mNetworkState;
		}
	}

	// Method: getScanList
	// Details: Getter.
	// *** !!! SYNCHRONIZED !!! ***
	public final Vector getScanList() {
		synchronized(mScanListLock) {
			// This returns the stored Vector itself. The lock covers only the read of the field.
			return mScanList;
		}
	}
	
	// Method: getSignalRatings
	// Details: Getter.
	// *** !!! SYNCHRONIZED !!! ***
	public final synchronized SignalRatings getSignalRatings() {
		return mSignalRatings;
	}
	
	// Method: getUnassociatedTime
	// Details: Accessor for mUnassociatedTime.
	// *** !!! SYNCHRONIZED !!! ***
	public final synchronized long getUnassociatedTime() {
		return mUnassociatedTime;
	}

	// Method: isLastBadBMSRequestBSSID
	// Details: Method returns whether the given BSSID is the last one which caused a BMS request failure.
	public final boolean isLastBadBMSRequestBSSID(String _bssid) {
		// Once a bad BSSID is recorded, _bssid must be non-null.
		if (mLastBadBMSRequestBSSID == null) {
			return false;
		} else {
			return _bssid.equals(mLastBadBMSRequestBSSID);
		}
	}
	
	// Method: login
	public final ConnectInfo login(
		NetworkEvents _eventHandler)
		throws TelnedexAppLayerExceptions.LoginFailureBMSRequestFailedException,
		TelnedexAppLayerExceptions.NetworkDynamicallyExcludedException,
		TelnedexAppLayerExceptions.OperationFailedException,
		EngineExceptions.CaptchaRequiredException,
		EngineExceptions.InvalidConfigurationException,
		EngineExceptions.NetworkNotConnectedException,
		EngineExceptions.NetworkNotFoundException,
		EngineExceptions.RadiusRejectException,
		EngineExceptions.RequestInProgressException,
		EngineExceptions.ScriptFatalException,
		EngineExceptions.TimeoutException,
		EngineExceptions.UserInputRequiredException,
		InterruptedException {

		// Fail fast if detect check hasn't initialized engine or we already have the lock before login.
		if (mNetworkState == null) {
			throw new IllegalStateException();
		}
		if (mNetworkStateCheckLock.isHeldByCurrentThread()) {
			throw new IllegalStateException();
		}
		
		// Lock, create post result, login, and update, exit.
		boolean success = false;
		ConnectInfo result = null;
		BWWiFiEngine engine = mBAL.getEngine();
		mPreBMSResponse = null;
		mLoginFailureBMSResponse = null;
		mCaptchaImageUrl = null;
		mCaptchaAudioUrl = null;
		mCaptchaText = null;
		mNetworkStateCheckLock.lock();
		try {
			// Get the last network tried and determine if we are associated to the related SSID.
			if (mLastNetworkTried == null) {
				throw new IllegalStateException();
			}
			String ssid = engine.getAssociatedSSID();
			String bssid = engine.getAssociatedBSSID();
			// login() resumes the connecter kept from the last connect. It requires the device to
			// still be associated to that connecter's exact SSID and BSSID.
			if ((ssid == null) || !ssid.equals(mLastNetworkTried.getSSID()) ||
				(bssid == null) || !bssid.equals(mLastNetworkTried.getBSSID())) {
				throw new IllegalStateException();
			}
			
			// Try to login.
			String redirectURL = mLastNetworkTried.login();
			
			// mBALAssociated comes from the connect operation that made the association, not from
			// this call.
			result = new ConnectInfo(redirectURL, mBALAssociated);
			
			success = true;

			// Handle success (update state and fire success event).
			mNetworkState.updateConnected(NetworkCheckResult.OPEN);
			
			if (mNetworkStateEventHandler != null) {
				((NetworkEventManager)mNetworkStateEventHandler).setDisconnectedViaUI(false);
				((NetworkEventManager)mNetworkStateEventHandler).setAutoConnectCanceled(false);
			}
			if (_eventHandler != null) {
				_eventHandler.onInternetStateChange(
					1,
					mNetworkState.getMostPreferredNetworkQuality());
			}
			
			// Send accounting records.
			NetworkUsageReporterEx.instance().sendPendingEventRecords();
				
			// Initiate phones home and exclusions updates.
			if (mBAL.getAutoConfigUpdateEnabled()) {
				mBAL.getConfigUpdateMgr().updateConfiguration();
			}
			if (mBAL.getNetworkMgmt().getSettings().getFreeNetworksSupported()) {
				mBAL.getExclusionsManager().updateStaticExclusions();
			}
			
			new OfflineContentManager(mBAL).update();
		} catch (EngineExceptions.RadiusRejectException e) {
			LOGGER.writeInfoTrace(
				MODULE,
				"login() - Login yielded RADIUS_REJECT.");
			
			mLoginFailureBMSResponse = mLastNetworkTried.loginFailureBMS();

			mLastException = e;
			// The failure is recorded for the metric in the finally block and then passed on to
			// the caller unchanged.
			throw e;
		} catch (EngineExceptions.CaptchaRequiredException e) {
			LOGGER.writeInfoTrace(
				MODULE,
				"login() - Login yielded CAPTCHA required:");
			
			// Get graphic, audio, and text if available
			mCaptchaImageUrl = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_GRAPHIC);
			mCaptchaAudioUrl = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_AUDIO);
			mCaptchaText = engine.getCaptchaChallenge(BWEnums.CaptchaType.CAPTCHATYPE_TEXT);
			
			LOGGER.writeInfoTrace(MODULE, "login() - Graphic URL = %s", mCaptchaImageUrl);
			LOGGER.writeInfoTrace(MODULE, "login() - Audio URL = %s", mCaptchaAudioUrl);
			LOGGER.writeInfoTrace(MODULE, "login() - Text = %s", mCaptchaText);
			
			mLastException = e;
			throw e;
		} catch (EngineExceptions.UserInputRequiredException e) {
			LOGGER.writeInfoTrace(MODULE, "login() - User input required.");
			mLastException = e;
			throw e;
		} catch (InterruptedException e) {
			mLastException = e;
			throw e;
		} finally {
			if (_eventHandler != null) {
				if (mLoginFailureBMSResponse != null) {
					LOGGER.writeInfoTrace(
						MODULE,
						"login() - Got login failure BMS result, firing onLoginFailureBMSResponse().");
					_eventHandler.onLoginFailureBMSResponse(mLoginFailureBMSResponse);
				} else if ((mCaptchaImageUrl != null) || (mCaptchaAudioUrl != null) || (mCaptchaText != null)) {
					LOGGER.writeInfoTrace(
						MODULE,
						"login() - Got CAPTCHA required result, firing onCaptchaRequired().");
					_eventHandler.onCaptchaRequired(mCaptchaImageUrl, mCaptchaAudioUrl, mCaptchaText);
				}
			}

			// Log performance metric if no pre-login error occurred.
			if ((mPreBMSResponse == null) && (mCaptchaImageUrl == null) &&
				(mCaptchaAudioUrl == null) && (mCaptchaText == null) && (mLastNetworkTried != null)) {
				
				// Count this operation's duration..
				mTotalConnectDuration += mLastNetworkTried.getTotalDuration();
				
				// mTotalConnectDuration already holds the earlier connect's attempts, so this
				// figure covers connect plus login.
				LOGGER.writeInfoTrace(
					MODULE,
					"login() - Total duration = %d milliseconds.",
					mTotalConnectDuration);
				
				mBAL.getBaseServicesMgr().reportPerformanceEvent(
					"TOTALCONNECT",
					mBAL.getCredentials().getUsername(),
					mLastNetworkTried.mSSID,
					mLastNetworkTried.mBSSID,
					mTotalConnectDuration,
					success ? "SUCCESS" : 
						((mLastException != null) && (mLastException instanceof InterruptedException)) ?
						"CANCELLED" : "FAILURE",
					mConnectSignalCount);
			}
			
			// Clean up and exit.
			mPreBMSResponse = null;
			mLoginFailureBMSResponse = null;
			mCaptchaImageUrl = null;
			mCaptchaAudioUrl = null;
			mCaptchaText = null;
			mNetworkStateCheckLock.unlock();
			
			// Signal a network check.
			mBAL.getNetworkMgr().signalNetworkCheck();
		}
		
		return result;
	}

	// Method: onNetworkConnected
	public final void onNetworkConnected(
		String	_ssid,
		String _bssid) {

		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworkConnected() - Entered, ssid = %s",
			_ssid);
		
		// Reset reassociation tracking.
		setUnassociatedTime(Long.MAX_VALUE);
		
		// Fire event.
		NetworkEventsAuto networkManagementEventHandler =
			mBAL.getNetworkMgmtEventHandler();
		if (networkManagementEventHandler != null) {
			networkManagementEventHandler.onNetworkAssociated(_ssid, _bssid);
		}
		
		// No network check is signalled here.
		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworkConnected() - Exiting, no check signalled.");
	}
	
	// Method: onNetworkDisconnected
	public final void onNetworkDisconnected(
		String	_ssid,
		String _bssid) {

		// The disassociation time is recorded before the event fires and the check is signalled,
		// so both see the new value.
		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworkDisconnected() - Entered, ssid = %s",
			_ssid);
		
		// Get current time and set unassociated time anew.
		setUnassociatedTime(System.nanoTime() / 1000000);
		
		// Fire event.
		NetworkEventsAuto networkManagementEventHandler =
			mBAL.getNetworkMgmtEventHandler();
		if (networkManagementEventHandler != null) {
			networkManagementEventHandler.onNetworkDisassociated(_ssid, _bssid);
		}
		
		// Signal network check.
		mBAL.getNetworkMgr().signalNetworkCheck();
		
		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworkDisconnected() - Exiting, Signalled a network check.");
	}
	
	// Method: onNetworksScanned
	public final void onNetworksScanned(Vector _scanList) {
		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworksScanned() - Entered, scan list = " +
			((_scanList == null) ? "null." :
				_scanList.size() + " entries."));
		
		synchronized(mScanListLock) {
			// A null scan list is stored as given.
			mScanList = _scanList;
		}
		
		LOGGER.writeInfoTrace(
			MODULE,
			"onNetworksScanned() - Exiting, no check signalled.");
	}
	
	// Method: onScreenStateChanged
	// Details: Changes network check interval based on screen state.
	public final void onScreenStateChanged(boolean _screenIsOn) {
		LOGGER.writeInfoTrace(
			MODULE,
			"onScreenStateChanged() - Entered, visible = %b",
			_screenIsOn);

		mNetworkStateEventHandler.onScreenStateChanged(_screenIsOn);
		// The check alarm runs every 120000 ms (2 minutes) with the screen on and every 600000 ms
		// (10 minutes) with it off.
		mBAL.getNetworkMgr().setNetworkCheckAlarmInterval(
			_screenIsOn ? 120000L :
			600000L);
		
		LOGGER.writeInfoTrace(
			MODULE,
			"onScreenStateChanged() - Exiting, changed alarm interval.");
	}
	
	// Method: onWiFiEnabled
	public final void onWiFiEnabled(boolean _enabled) {
		LOGGER.writeInfoTrace(
			MODULE,
			"onWiFiEnabled() - Entered, enabled = %b",
			_enabled);

		if (mNetworkStateEventHandler != null) {
			mNetworkStateEventHandler.onWiFiPowerStateChange(_enabled);
		}
		
		// Signal network check.
		mBAL.getNetworkMgr().signalNetworkCheck();
		
		LOGGER.writeInfoTrace(
			MODULE,
			"onWiFiEnabled() - Exiting, Signalled a network check.");
	}

	// Method: runAliveCheck
	public final NetworkCheckResult runAliveCheck() {

		NetworkCheckResult result;
		
		LOGGER.writeInfoTrace(
			MODULE,
			"runAliveCheck() - Entered.");

		// Get username.
		String username = null;
		Credentials credentials = mBAL.getCredentials();
		// With no credentials the alive check runs with a null username.
		if (credentials != null) {
			username = credentials.getUsername();
		}
		
		// Run the alive check.
		boolean isConnected = false;
		try	{
			// Any exception from the check script counts as not connected.
			isConnected = mBAL.getEngine().isConnectedToInternet(username);
		} catch (Exception e) {
			LOGGER.writeInfoTrace(
				MODULE,
				"runAliveCheck() - Got exception from check network script.");
			LOGGER.writeInfoTrace(
				MODULE,
				"runAliveCheck() - Exception = %s",
				e.toString());
		}
		boolean connectedViaWiFi = DeviceInfoImp.instance().getIsConnectedViaWiFi();

		LOGGER.writeInfoTrace(
			MODULE,
			"runAliveCheck() - Exiting, isConnected = %b",
			isConnected);
		LOGGER.writeInfoTrace(
			MODULE,
			"runAliveCheck() - Exiting, connectedViaWiFi = %b",
			connectedViaWiFi);

		// Return Open iff connected to Wi-Fi and alive check is positive.
		if (isConnected && connectedViaWiFi) {
			result = NetworkCheckResult.OPEN;
		} else {
			result = NetworkCheckResult.CLOSED;
		}
		return result;
	}
	
	// Method: start
	public final void start() {
		
		BWWiFiEngine engine = mBAL.getEngine();
		// The callback is registered before the first scan is started, so scan results reach
		// onNetworksScanned.
		engine.registerWiFiEventsCallback(this);
		engine.startScan();
	}

	// Method: stop
	public final void stop() {

		mBAL.getEngine().unRegisterEventCallback(this);
	}
}
