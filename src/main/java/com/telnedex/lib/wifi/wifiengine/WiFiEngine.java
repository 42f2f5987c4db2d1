/*
 * Drives a Wi-Fi adapter through scanning, connecting, IP configuration and disconnecting, and
 * keeps an adapter operation state and a connection state that callers poll. Each long operation
 * arms a one-shot Timer with a WiFiTimerTask. When the task fires, it clears its active flag and
 * aborts the adapter, and the engine checks that flag after each blocking adapter call to turn a
 * late return into a TimeoutException. Connecting runs authenticate, associate, optional WPA
 * authentication and then IP configuration in that order, while disconnecting runs dropIP then
 * disAssociate. Connect and disconnect refuse to start unless the adapter state is IDLE, and their
 * failure paths set it back to IDLE before rethrowing. SetWiFiConnState pushes state changes to
 * the registered WiFiEvents listener and to the common engine.
 */
package com.telnedex.lib.wifi.wifiengine;

import android.content.Context;
import android.provider.Settings;

import com.telnedex.lib.ConfigUpdater.AbstractProfile;
import com.telnedex.lib.ConfigUpdater.AbstractProfile.EAPType;
import com.telnedex.lib.ConfigUpdater.AbstractProfile.KeySize;
import com.telnedex.lib.ConfigUpdater.AbstractProfile.WlsNetType;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ElementNotFoundException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.BWEnums.AssocMode;
import com.telnedex.lib.engine.BWEnums.ConnectionState;
import com.telnedex.lib.engine.BWEnums.EncryptionType;
import com.telnedex.lib.engine.BWEnums.IPSetMode;
import com.telnedex.lib.engine.EngineHelper;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiEvents;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.WiFiExceptions.AdapterAssociateException;
import com.telnedex.lib.wifi.WiFiExceptions.AdapterIPException;
import com.telnedex.lib.wifi.WiFiExceptions.AdapterNotConnectedException;
import com.telnedex.lib.wifi.WiFiExceptions.DefaultWiFiException;
import com.telnedex.lib.wifi.WiFiExceptions.InitializeException;
import com.telnedex.lib.wifi.WiFiExceptions.NetworkNotConnected;
import com.telnedex.lib.wifi.WiFiExceptions.NotSupportedException;
import com.telnedex.lib.wifi.WiFiExceptions.RequestInProgressException;
import com.telnedex.lib.wifi.WiFiExceptions.TimeoutException;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.AdapterState;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.WiFiConnReq;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.WiFiScanReq;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.WiFiScanResp;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes.WiFiWEPKeyReq;
import com.telnedex.pal.util.Misc;
import com.telnedex.pal.wifi.WiFiCardAdapterImp;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lombok.SneakyThrows;

public class WiFiEngine {
	
	/**
	 * Package-visible so WiFiTimerTask can abort the adapter call in progress; shutDown sets it to
	 * null, and the timer task and the SSID, BSSID and screen-lock getters check for that.
	 */
	WiFiCardAdapterImp mWiFiAdapter = null; // WiFi adapter
	
	// Common Engine reference
	private final BWCommonEngine mCommEngine = BWCommonEngine.instance();
    
	// Wi-Fi connection state
	private BWEnums.ConnectionState mConnState = BWEnums.ConnectionState.CONN_DISCONNECTED;
	
    // Wi-Fi engine state
    private AdapterState	mAdapterState = AdapterState.IDLE;
  
    
	// Scanlist collected from the WiFi engine
    private Vector  mScanList;
    
    /*
     * Association mode of the last connection request.
     */
    private BWEnums.AssocMode mAssocType;

    /*
     * Members to store the selected profile's details.
     */
    public int mNetworkId;
    public int mProfileId;
    public int mScriptId;
    
    /*
     * Time values for the association and ip resolution.
     */
    private long mAssocTime;
    private long mIpTime;

    /**
     * Outer instance for the inner request classes, which are created with mWiFiObjTypes.new.
     */
    public WiFiObjectTypes	mWiFiObjTypes = null;
    
	// Trace logger
	private final TraceLogger mLogger  = TraceLogger.instance();
	
	/**
	 * Optional listener that stays null until registered; every notify site checks for null first.
	 */
	private WiFiEvents  mWiFiNotifier;
	
	//Variable to indicate a manual disconnect
	private boolean mManualDisconnect;
	
	/**
	 * The adapter must exist before init, because init hands it the context and calls its init; on
	 * a fresh instance the null check always passes.
	 */
	public WiFiEngine(Object context) {
		if (mWiFiAdapter == null)
			 mWiFiAdapter = new WiFiCardAdapterImp(this);
		
		init(context);
	}
	
	private void init(Object context) {
		if (mWiFiAdapter != null)
			mWiFiAdapter.setContext(context);
		mWiFiObjTypes = new WiFiObjectTypes();
		clear();
		mManualDisconnect = false;
		// clear leaves mScanList null, so the list is allocated after it; 15 is only the initial
		// capacity.
		mScanList = new Vector(15);
		mWiFiAdapter.init();
	   	mAssocTime = 0;
	   	mIpTime = 0;
	   	// The starting connection state comes from the radio: POWEREDOFF if the radio is off,
	   	// otherwise DISCONNECTED.
	   	if (mWiFiAdapter.isWiFiRadioEnabled())
			this.mConnState = ConnectionState.CONN_DISCONNECTED;
	   	else
	   		this.mConnState = ConnectionState.CONN_POWEREDOFF;
	}
	
	/**
	 * A POWEREDOFF state is kept so it survives shutdown, and any other state collapses to
	 * DISCONNECTED. The adapter reference is then nulled, after which the null-checking getters
	 * return null or false.
	 */
	public void shutDown() {
		clear();
		if (mConnState != ConnectionState.CONN_POWEREDOFF)
			mConnState = ConnectionState.CONN_DISCONNECTED;
		if (mWiFiAdapter != null)
			mWiFiAdapter.shutdown();
		mWiFiAdapter = null;
	}
	
	public void registerWiFiEventCallback(WiFiEvents cb) {
		mWiFiNotifier = cb;
	}
	
	/**
	 * The argument is ignored; whatever callback is registered is cleared.
	 */
	public void unRegisterWiFiEventCallback(Object req) {
		mWiFiNotifier = null;
	}
	
	@SneakyThrows
	public synchronized Vector scan() throws WiFiExceptions.WiFiException, InterruptedException {
		
        // Only the scan states are rejected here, so a scan can start while the adapter state is
        // CONNECTING or DISCONNECTING.
        if ((mAdapterState == AdapterState.PASSIVE_SCANNING) 
            || (mAdapterState == AdapterState.ACTIVE_SCANNING)) {
           throw new WiFiExceptions.RequestInProgressException();
        }
        
        if(mScanList != null){
        	mScanList.clear();
        }else{
        	mScanList = new Vector(15);
        }
        
        mAdapterState = AdapterState.PASSIVE_SCANNING;
        WiFiScanReq scanReq = this.mWiFiObjTypes.new WiFiScanReq();
        scanReq.mScanType = 0;
        scanReq.mSSID = null; 
        scanReq.mBSSID = null; 
        // Set up a timer to manage scan time-out
        WiFiTimerTask wifiScanTask = new WiFiTimerTask(this);
        Timer timer = new Timer();
        
        int timeout = 30;
    	// The delay is in milliseconds: 30 × 1000 = 30000 ms.
    	timer.schedule(wifiScanTask, (timeout * 1000));
    	
        try {
            mWiFiAdapter.scan(scanReq, mScanList);
        } finally {
        	mAdapterState = AdapterState.IDLE;
        	timer.cancel();
        }
        return mScanList;
	}
	
	public Vector getScanResults() {
		return this.mScanList;
	}
	
	/**
	 * Replaces the list reference without copying it, and passes that same list to the listener if
	 * one is registered.
	 */
	public void setScanResults(Vector list) {
		this.mScanList = list;
		if (mWiFiNotifier != null) {
			this.mWiFiNotifier.onNetworksScanned(mScanList);
		}
	}
	
	public synchronized void startScan() {
		this.mWiFiAdapter.startScan();
	}
	
	public void clearTimevalues() {
        mAssocTime = 0;
        mIpTime = 0;
	}
	
	/**
	 * Builds a request from the arguments and runs the full connect, including IP configuration,
	 * with a 30 second timeout.
	 */
	public synchronized void connectToNetwork(String ssid, String bssid, AssocMode assocMode
			, String userName, String password) throws AdapterAssociateException
             , AdapterIPException, InitializeException
             , NetworkNotConnected, RequestInProgressException, TimeoutException
             , InterruptedException {

		WiFiConnReq connReq = this.mWiFiObjTypes.new WiFiConnReq();

		connReq.mSSID = ssid;
		connReq.mBSSID = bssid;
		connReq.mAuthType = assocMode;
		connReq.mUser = userName;
		connReq.mPass = password;
		
        // Recorded before connecting, so networkType reports this mode even if the attempt fails.
        mAssocType = assocMode;

        if (assocMode == AssocMode.MODE_WEP) {
            connReq.mEncryptionType = EncryptionType.TYPE_WEP;
            connReq.mWEPKeyDetails = this.mWiFiObjTypes.new WiFiWEPKeyReq();
            // If the lookup throws ElementNotFoundException, the empty WiFiWEPKeyReq created just
            // above is kept, so the request still carries a key object.
            try {
                connReq.mWEPKeyDetails = EngineHelper.getWEPDataBySSID(ssid);
            } catch (ElementNotFoundException e) {
			}
        } else {
        	connReq.mEncryptionType = EncryptionType.TYPE_NONE;
         }

		connReq.mTimeout = 30;
	   	long timestamp = new Date().getTime();	
	   	try {
	   		connectToNetwork(connReq, true);
	   	} finally {
	   		// Because this runs in finally, mAssocTime covers the whole attempt, IP configuration
	   		// included, even when it throws; for example, a connect that fails after 4200 ms
	   		// records 4200.
	   		mAssocTime = new Date().getTime() - timestamp;
	   	}
	}
	
	/**
	 * Runs authenticate, then associate, then WPA authentication for the four WPA modes, then IP
	 * configuration when bRequestIP is set, advancing mConnState at each step. After each blocking
	 * step the timer task's flag is checked, and a cleared flag becomes a TimeoutException. After
	 * adapter errors and early timeouts, mConnState stays at the step that failed. Interruption,
	 * and a timeout during IP configuration, set it to DISCONNECTED.
	 */
	private synchronized void connectToNetwork(WiFiConnReq connReq
			, boolean bRequestIP) throws WiFiExceptions.AdapterAssociateException
           , WiFiExceptions.AdapterIPException
           , WiFiExceptions.InitializeException
           , WiFiExceptions.NetworkNotConnected
           , WiFiExceptions.RequestInProgressException
           , WiFiExceptions.TimeoutException
           , InterruptedException {

		mLogger.writeInfoTrace("WIF", "connectToNetwork() - Entered.");
		// Any state other than IDLE rejects the request, scanning included, and nothing has been
		// changed yet at this point.
		if (mAdapterState != AdapterState.IDLE) {
			throw new WiFiExceptions.RequestInProgressException();
		}
		// A new attempt clears any earlier manual-disconnect flag, so nonWiFiDisassociateOccured
		// reports false from here on.
		mManualDisconnect=false;
		WiFiTimerTask timerTask = new WiFiTimerTask(this);
		Timer timer = new Timer();
		int timeout = connReq.mTimeout;
		// With mTimeout at 0 or below, no task is scheduled, so the flag stays true and none of
		// the timeout checks can fire; 30 gives 30000 ms.
		if(timeout > 0) {
			TimerTask task = timerTask;
			timer.schedule(task, timeout*1000);
		}
		
		// Authenticate
		mAdapterState = AdapterState.CONNECTING;
		mConnState = ConnectionState.CONN_AUTHENTICATING;
		try {
			mWiFiAdapter.authenticate(connReq);
		}
		catch(WiFiExceptions.WiFiException e) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - authenticate failed, e = " + e);
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
			throw e;
		}		
		
		// A false flag means the timer fired and aborted the adapter during authenticate, even if
		// authenticate then returned normally.
		if(!timerTask.isTimerActive()) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - Timed out after authenticate.");
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
			throw new WiFiExceptions.TimeoutException();
		}
		
		// Associate
		mConnState = ConnectionState.CONN_ASSOCIATING;
		
		try {
			mWiFiAdapter.associate();
		}
		catch(WiFiExceptions.WiFiException e) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - associate failed, e = " + e);
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
			throw e;
		}
		catch(InterruptedException e) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - associate interrupted");
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
			throw e;
		}
		
		if(!timerTask.isTimerActive()) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - Timed out after associate.");
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
			throw new WiFiExceptions.TimeoutException();
		}
		
		// Check if we have been interrupted - if so disassociate.
		if(Misc.isThreadInterrupted()) {
		
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - Interrupted after associate.");
			timer.cancel();
			try {
				mWiFiAdapter.disAssociate(connReq.mSSID);
			}
			finally {
				// Must ensure that adapterState is idle
				mAdapterState = AdapterState.IDLE;
			}
			
			mConnState = ConnectionState.CONN_DISCONNECTED;
			throw new InterruptedException();
		}
		
		//Set the ConnectionState as CONN_ASSOCIATED
		mConnState = ConnectionState.CONN_ASSOCIATED;
		
		// Do WPA authentication if applicable
		AssocMode type = connReq.mAuthType;
		// Only these four modes run the extra WPA step; every other mode goes straight from
		// ASSOCIATED to the IP step or to the return.
		if(type == AssocMode.MODE_WPA ||
				type == AssocMode.MODE_WPA2  || 
				type == AssocMode.MODE_WPA_EAP || 
				type == AssocMode.MODE_WPA2_EAP) 
		{
			mConnState = ConnectionState.CONN_EAP_AUTHENTICATING;
			
			try {
				mWiFiAdapter.wpaAuthenticate();
			}
			catch(WiFiExceptions.WiFiException e) {
				mAdapterState = AdapterState.IDLE;
				timer.cancel();
				throw e;
			}
			catch(InterruptedException e) {
				mAdapterState = AdapterState.IDLE;
				timer.cancel();
				throw e;
			}
			
			if(!timerTask.isTimerActive()) {
				mAdapterState = AdapterState.IDLE;
				timer.cancel();
				throw new WiFiExceptions.TimeoutException();
			}
			mConnState = ConnectionState.CONN_EAP_AUTHENTICATED;
		}
		
		// wiFiAssociate takes this path, so its connection ends at ASSOCIATED or EAP_AUTHENTICATED
		// with no IP.
		if(!bRequestIP) {
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - No IP requested, exiting.");
			timer.cancel();
			mAdapterState = AdapterState.IDLE;
			return;
		}
		//Set connectionState to CONN_CONFIGURINGIP
		mConnState = ConnectionState.CONN_CONFIGURINGIP;
		mLogger.writeInfoTrace("WIF", "connectToNetwork() - Configuring IP.");
		WiFiObjectTypes.IPParams ipParams = new WiFiObjectTypes.IPParams();
		
		// Get the IP (and time it)
		long timestamp = new Date().getTime();
		// The result is held back so the interrupt and timeout checks run first, which means a
		// late or cancelled IP is torn down even if configuration succeeded. mIpTime times only
		// this call, for example 1800 ms.
		boolean result = mWiFiAdapter.configureIP(ipParams);
		mIpTime = new Date().getTime() - timestamp;
		// IDLE is set before the checks below, which switch to DISCONNECTING only while they tear
		// down.
		mAdapterState = AdapterState.IDLE;
		
		// Check if we have been interrupted - if so disassociate.
		if(Misc.isThreadInterrupted()) {
		
			mLogger.writeInfoTrace("WIF", "connectToNetwork() - Interrupted after IP config.");
			timer.cancel();
			
			// Drop the IP
			try {
				mAdapterState = AdapterState.DISCONNECTING;
				mConnState = ConnectionState.CONN_RELEASINGIP;
				mWiFiAdapter.dropIP(connReq.mSSID);
				mWiFiAdapter.disAssociate(connReq.mSSID);
			}
			catch(Exception e) {
				mLogger.writeInfoTrace("WIF", "connectToNetwork() - dropIP or disassociate failed, e = " + e);
			}
			
			mAdapterState = AdapterState.IDLE;
			mConnState = ConnectionState.CONN_DISCONNECTED;
			
			throw new InterruptedException();
		}
			
		// Check if we timed out
		if(!timerTask.isTimerActive()) {

			mLogger.writeInfoTrace("WIF", "connectToNetwork() - Timed out after IP config.");
			
			// Create timer to disassociate
			timer.schedule(new WiFiTimerTask(this), 15000);
			
			// Drop the IP
			try {
				mLogger.writeInfoTrace("WIF", "Calling dropIp() ");
				mAdapterState = AdapterState.DISCONNECTING;
				mConnState = ConnectionState.CONN_RELEASINGIP;
				mWiFiAdapter.dropIP(connReq.mSSID);

				mLogger.writeInfoTrace("WIF", "connecToNetwork() - dropIP() returned, Calling disAssociate ");

				mWiFiAdapter.disAssociate(connReq.mSSID);
				mLogger.writeInfoTrace("WIF", "connectToNetwork() - disAssociate completed ");
			} 
			catch(Exception e) {
				mLogger.writeInfoTrace("WIF", "connectToNetwork() - dropIP or disassociate failed, e = " + e);
			}
			
			// The timer could still be set
			timer.cancel();

			mAdapterState = AdapterState.IDLE;
			mConnState = ConnectionState.CONN_DISCONNECTED;
			throw new WiFiExceptions.TimeoutException();
		}
		
		timer.cancel();
			
		// Check if IP configure succeeded
		if(!result) {
			mAdapterState = AdapterState.IDLE;
			throw new WiFiExceptions.AdapterIPException();
		}
		mConnState = ConnectionState.CONN_CONNECTED; 
		mLogger.writeInfoTrace("WIF", "connectToNetwork() - Exiting.");
	}

	/**
	 * Uses a 30 second timeout, and adapter exceptions pass through unchanged.
	 */
	public synchronized void disConnectFromNetwork(String ssid) throws WiFiExceptions.WiFiException {
		disConnectFromNetwork(ssid, 30);
	}

	@SneakyThrows
	private synchronized void disConnectFromNetwork(String ssid, int timeout) {
		// There is no Disconnect() - call dropIP() and disAssociate();
		// a failure of either is rethrown
		
		if(mAdapterState != AdapterState.IDLE) {
			throw new WiFiExceptions.RequestInProgressException();
		}
		
		Timer timer = new Timer();
		WiFiTimerTask wifiTimerTask = new WiFiTimerTask(this);
		
		if(timeout > 0) {
			timer.schedule(wifiTimerTask, timeout*1000);
		}
		
		ConnectionState prevConnState = mConnState;
		// Drop the IP
		mAdapterState = AdapterState.DISCONNECTING;
		
		mConnState = ConnectionState.CONN_RELEASINGIP;
		mLogger.writeInfoTrace("WIF", "disconnectFromNetwork() - calling dropIp ");
		try {
			mWiFiAdapter.dropIP(ssid);
		}
		catch(WiFiExceptions.WiFiException e) {
			throw e;
		}
		finally {
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
		}
		
		mLogger.writeInfoTrace("WIF", "disconnectFromNetwork() - calling disAssociate ");
		
		// Now disassociate
		mConnState = ConnectionState.CONN_DISASSOCIATING;
		try {
			mWiFiAdapter.disAssociate(ssid);
		}
		catch(WiFiExceptions.WiFiException e) {
			mLogger.writeInfoTrace("WIF", "disconnectFromNetwork() - throwing NetworkNotConnected excep ");

			throw e;
		}
		finally {
			mAdapterState = AdapterState.IDLE;
			timer.cancel();
		}
		
		mLogger.writeInfoTrace("WIF", "disconnectFromNetwork() - completed successfully ");

		mConnState = ConnectionState.CONN_DISCONNECTED;
		mAdapterState = AdapterState.IDLE;
		timer.cancel();
	}

	/**
	 * Returns the same value as wifiConnState, but read under the engine lock.
	 */
	public synchronized BWEnums.ConnectionState connStatus() {
		return wifiConnState();
	}

	/**
	 * Only allowed from CONNECTED. Drops the IP for the SSID that the common engine records as
	 * connecting; a timeout of 0 or below means 30 seconds. An InterruptedException from dropIP is
	 * swallowed, but the interrupt flag is restored for the caller, and success stays false.
	 * Returns RELEASEDIP on success, and otherwise the state left behind, RELEASINGIP.
	 */
	public BWEnums.ConnectionState ipDrop(int timeout) throws AdapterNotConnectedException
        , TimeoutException {

		BWEnums.ConnectionState result = null;
		
		if(mConnState != ConnectionState.CONN_CONNECTED) {
			throw new AdapterNotConnectedException();
		}
		
		mAdapterState = AdapterState.DISCONNECTING;
		
		// Set up the timeout
		WiFiTimerTask wifiTimerTask = new WiFiTimerTask(this);
		Timer timer = new Timer();		
		if(timeout <= 0) timeout = 30; // Default
		timer.schedule(wifiTimerTask, timeout*1000);
		
		// Do the dropIp
		mConnState = ConnectionState.CONN_RELEASINGIP;
		boolean success = false;

		try {
			success = mWiFiAdapter.dropIP(mCommEngine.getConnectingSSID());
		}
		catch(InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}

		mAdapterState = AdapterState.IDLE;

		// The timeout is checked before success, so a dropIP that returns after the timer fired
		// becomes a TimeoutException and mConnState stays RELEASINGIP.
		if(!wifiTimerTask.isTimerActive()) {
			timer.cancel();
			throw new TimeoutException();
		}
		timer.cancel();

		if(!success) {
			result = mConnState;
		}
		else {
			mConnState = ConnectionState.CONN_RELEASEDIP;
			result = mConnState;
		}
		
		return result;
	}

	public long ipResolveTime() {
		return mIpTime;
	}

	/**
	 * If the state is already CONNECTED, returns at once without touching the adapter. Otherwise
	 * configures the IP: the address arguments are used only for MODE_STATIC, and any other mode
	 * except PRIVATE uses the default parameters. A timeout of 0 or below means 30 seconds. A
	 * timeout sets DISCONNECTED, a failed configuration leaves CONFIGURINGIP, and success gives
	 * CONNECTED, which is what gets returned.
	 */
	public BWEnums.ConnectionState ipSet(IPSetMode mode, String ipAddress,
			String subnet, String gateway, String dns, int timeout)
			throws NotSupportedException, TimeoutException {

		ConnectionState result = null;
		
		if(mConnState == ConnectionState.CONN_CONNECTED) {
			result = mConnState;
		}
		else {
			mAdapterState = AdapterState.CONNECTING;
			WiFiTimerTask wifiTimerTask = new WiFiTimerTask(this);		
			Timer timer = new Timer();

			if(timeout <= 0) timeout = 30; // Default
			timer.schedule(wifiTimerTask, timeout*1000);
			mConnState = ConnectionState.CONN_CONFIGURINGIP;
			
			if(mode == null) mode = IPSetMode.MODE_DHCP; // Use DHCP by default
			
			// PRIVATE is refused with mConnState already set to CONFIGURINGIP, and it stays there.
			if(mode == IPSetMode.MODE_PRIVATE) {
				mAdapterState = AdapterState.IDLE;
				timer.cancel();
				throw new NotSupportedException();
			}
			WiFiObjectTypes.IPParams ipParams;
			if(mode == IPSetMode.MODE_STATIC) {
				ipParams = new WiFiObjectTypes.IPParams(ipAddress, subnet, gateway, dns); 
			} else {
				ipParams = new WiFiObjectTypes.IPParams(); 
			}
			
			// Do the minimum processing possible here so that we have the
			// best chance of timing out at the right time.
			boolean success = mWiFiAdapter.configureIP(ipParams);
			mAdapterState = AdapterState.IDLE;
			if(!wifiTimerTask.isTimerActive()) {
				mConnState = ConnectionState.CONN_DISCONNECTED;
				timer.cancel();
				throw new TimeoutException();
			}			
			timer.cancel();
			if(success){
				mConnState = ConnectionState.CONN_CONNECTED;
			}
			result = mConnState;
		}
		
		return result;
	}

	public BWEnums.AssocMode networkType() {
		return this.mAssocType;
	}

	/**
	 * Appends only a "scanlist" member, so the caller supplies the surrounding braces and commas;
	 * two networks give "scanlist":[{...},{...}]. bssid, ssid and type are JSON-escaped, and rssi
	 * is also written as a quoted string. mScanList is null after clear until a scan or
	 * setScanResults sets it.
	 */
	public void generateScanListJSONArray(StringBuffer aJSONBuf) {
		
		//Get the scan results and its size
		WiFiScanResp item = null;	
		Vector result = this.getScanResults();		
		int len = result.size();
		
		aJSONBuf.append("\"scanlist\":");
		aJSONBuf.append('[');
		for(int i=0; i<len; i++) {
			item = (WiFiScanResp)result.get(i);
			
			// A comma goes before every entry after the first, so there is no trailing comma.
			if(i>0)
				aJSONBuf.append(',');
			aJSONBuf.append('{');
			aJSONBuf.append("\"bssid\":\"" + Conversions.addJSONEscaping(item.mBSSID) +"\",");			
			aJSONBuf.append("\"rssi\":\"" + item.mSignalLevel +"\",");
			aJSONBuf.append("\"ssid\":\"" + Conversions.addJSONEscaping(item.mSSID) +"\",");
			aJSONBuf.append("\"type\":\"" + Conversions.addJSONEscaping(BWEnums.AssocMode.toString(item.mAuthType)) +"\"");
			aJSONBuf.append('}');
		}
		aJSONBuf.append(']');
	}
	
	/**
	 * Associates without IP configuration and returns the resulting state. A null connType means
	 * infrastructure, and ad hoc is refused. A null ssid reuses the SSID, BSSID, encryption and
	 * association mode the common engine holds for the connecting network, with no EAP types. A
	 * non-null passPhrase goes into slot 0 of a new four-slot key set. A timeout of 0 becomes 30
	 * seconds, while a negative one runs the connect with no timer.
	 */
	public synchronized BWEnums.ConnectionState wiFiAssociate(String ssid
			, AbstractProfile.WlsNetType connType, int timeout
			, BWEnums.AssocMode assocMode, String passPhrase
			, int keyIndex, KeySize keySize, BWEnums.AssocMode authMode
			, BWEnums.EncryptionType encryptionType, EAPType eapType
			, EAPType phase2Type) 
	throws AdapterAssociateException
	     , AdapterIPException
		 , DefaultWiFiException
		 , InitializeException
		 , NetworkNotConnected
		 , RequestInProgressException
		 , TimeoutException 
		 , InterruptedException {

		
		WiFiConnReq connReq = this.mWiFiObjTypes.new WiFiConnReq();
		if (connType == null)
			connType = WlsNetType.TYPE_INFRASTRUCTURE;
		
		if (connType == WlsNetType.TYPE_ADHOC) {
			throw new DefaultWiFiException();
		}
		
		
		if (ssid == null) {
			connReq.mSSID = mCommEngine.getConnectingSSID();
			connReq.mBSSID = mCommEngine.getConnectingBSSID();
			connReq.mEncryptionType = mCommEngine.getConnectingEncType();
			connReq.mAuthType = mCommEngine.getConnectingSSIDAssocMode();
			connReq.mEAPType = EAPType.NONE;
			connReq.mInnerEAPType = EAPType.NONE;
			if (connReq.mEncryptionType == EncryptionType.TYPE_WEP) {
			}
		} else {
			connReq.mSSID = ssid;
			connReq.mEncryptionType = encryptionType;
			connReq.mAuthType = assocMode;
			connReq.mEAPType = eapType;
			connReq.mInnerEAPType = phase2Type;
		}

		if (passPhrase != null){
			WiFiWEPKeyReq  keydata = connReq.mWEPKeyDetails;
			keydata = this.mWiFiObjTypes.new WiFiWEPKeyReq();
			keydata.mKeyIndex = keyIndex;
			keydata.mKeySize = keySize;
			keydata.mWepKeys = new String[4];
			keydata.mWepKeys[0] = passPhrase;
			connReq.mWEPKeyDetails = keydata;
		}
		
		if (timeout == 0) {
			connReq.mTimeout = 30;
		} else {
			connReq.mTimeout = timeout;	
		}
		
		this.connectToNetwork(connReq, false);
		return this.mConnState;
	} 

	/**
	 * Disconnects the SSID that the common engine records as connecting, with 0 or below meaning
	 * 30 seconds, and returns the state reached; on failure the exception propagates instead.
	 */
	public BWEnums.ConnectionState wifiDisAssociate(int timeout) throws WiFiExceptions.WiFiException {

		if(timeout <= 0) timeout = 30; // Default
		disConnectFromNetwork(mCommEngine.getConnectingSSID(), timeout);
		
		return this.mConnState;
	}

	public BWEnums.ConnectionState wifiConnState() {
		return mConnState;
	}
	
	public void setManualDisconnect(boolean manualDisocn)
	{
		this.mManualDisconnect = manualDisocn;
	}
	/**
	 * Reports the flag set through setManualDisconnect; connectToNetwork clears it whenever an
	 * attempt starts.
	 */
	public synchronized boolean nonWiFiDisassociateOccured()
	{
		return mManualDisconnect;
	}

	public void notifyScreenStateChange(boolean screenOn) 
	{
		if (mWiFiNotifier != null) {
			mWiFiNotifier.onScreenStateChanged(screenOn);
		}
	}
	
	public AdapterState adapterOpState()
	{
		return mAdapterState;
	}
	
	/**
	 * Returns null once shutDown has dropped the adapter.
	 */
	public String wifiGetAssociatedSSID() {
		String ssid = null;
		if (mWiFiAdapter != null)
			ssid = mWiFiAdapter.wifiGetAssociatedSSID();
		return ssid;
	}

	public String wifiGetAssociatedBSSID() {
		String bssid = null;
		if (mWiFiAdapter != null)
			bssid = mWiFiAdapter.wifiGetAssociatedBSSID();
		return bssid;
	}

	public long assocTime() {
		return this.mAssocTime;
	}

	/**
	 * Records the new state and reports the transition only when both a request and a listener are
	 * present. For CONNECTED, it reports the radio turning on if the previous state was
	 * POWEREDOFF, then reports the connection and stores the request as the connecting info. For
	 * DISCONNECTED, it shuts the VPN down, then either reports the radio turning on (coming from
	 * POWEREDOFF) or reports the disconnect and clears the connecting info. For POWEREDOFF, it
	 * shuts the VPN down, reports the radio off and clears the connecting info. Any other state
	 * only changes mConnState.
	 */
	public void SetWiFiConnState(ConnectionState wifi_connState,
			WiFiConnReq connReq) {
		this.mLogger.writeInfoTrace("WIF", "SetWiFiConnState() - Entered.");
		ConnectionState prevConnState = this.mConnState;
		this.mConnState = wifi_connState;

		this.mLogger.writeInfoTrace("WIF", "SetWiFiConnState() prevConnState = " + prevConnState.mValue);
		if (connReq != null && this.mWiFiNotifier != null) {
			if(wifi_connState == ConnectionState.CONN_CONNECTED) {
				if(prevConnState == ConnectionState.CONN_POWEREDOFF) {
					this.mLogger.writeInfoTrace("WIF",
							"SetWiFiConnState() - Wi-Fi turned on");
					this.mWiFiNotifier.onWiFiEnabled(true);
				}
				this.mLogger.writeInfoTrace("WIF",
						"SetWiFiConnState() - Network connected = " + connReq.mSSID);
				this.mWiFiNotifier.onNetworkConnected(connReq.mSSID, connReq.mBSSID);
				this.mCommEngine.setConnectingInfo(connReq);
			} else if (wifi_connState == ConnectionState.CONN_DISCONNECTED) {
				this.mCommEngine.shutdownVPN();
				if(prevConnState == ConnectionState.CONN_POWEREDOFF) {
					this.mLogger.writeInfoTrace("WIF",
							"SetWiFiConnState() - Wi-Fi turned on");
					this.mWiFiNotifier.onWiFiEnabled(true);
				}
				else {
					this.mLogger.writeInfoTrace("WIF",
							"SetWiFiConnState() - Network disconnected = " + connReq.mSSID);
					this.mWiFiNotifier.onNetworkDisconnected(connReq.mSSID, connReq.mBSSID);
					this.mCommEngine.clearConnectingInfo();
				}
			} else if(wifi_connState == ConnectionState.CONN_POWEREDOFF) {
				this.mCommEngine.shutdownVPN();
				this.mWiFiNotifier.onWiFiEnabled(false);
				this.mCommEngine.clearConnectingInfo();
			}
		}
		this.mLogger.writeInfoTrace("WIF", "SetWiFiConnState() - Exiting.");
	}

	/**
	 * Resets the adapter state to IDLE and drops the scan list, so getScanResults returns null
	 * until the next scan. Emptying the list first also empties any list a caller got earlier from
	 * scan. mConnState and the listener are left unchanged.
	 */
	public void clear() {
		mAdapterState = WiFiObjectTypes.AdapterState.IDLE;
		if(mScanList != null){
			mScanList.clear();
		}
		mScanList = null;
		mAssocType = BWEnums.AssocMode.MODE_UNKNOWN;
		mNetworkId = 0;
		mProfileId = 0;
		mScriptId = 0;
		mAssocTime = 0;
		mIpTime = 0;
	}
	
	/**
	 * Decides from the system Wi-Fi sleep setting whether Wi-Fi work may go ahead now.
	 * Never-while-plugged blocks only when on battery with the screen locked. Never-sleep allows
	 * it, and so do unknown or unset values, which read as the -1 default. The default policy
	 * allows it only while the screen is unlocked. With no adapter, as after shutDown, it returns
	 * false.
	 */
	public boolean canDoWiFiOperations()
	{
		boolean canDoWifi = true;
		if (mWiFiAdapter != null) {
			Context context = (Context)mCommEngine.getContextObj();
			int policy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
					     -1 );
			switch(policy) {
				case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
					//If plugged in, ok to turn on
					if(!mWiFiAdapter.isPowerConnected() && mWiFiAdapter.isScreenLocked()) 
						canDoWifi = false;
					mLogger.writeInfoTrace("WIF","canDoWiFiOperations() - Sleep policy is never sleep while plugged.");
					break;
				case Settings.System.WIFI_SLEEP_POLICY_NEVER:
					//Never Sleep
					mLogger.writeInfoTrace("WIF","canDoWiFiOperations() - Sleep policy is never sleep.");
					break;
				case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
					//Wake while screen on
					canDoWifi = !mWiFiAdapter.isScreenLocked();
					mLogger.writeInfoTrace("WIF","canDoWiFiOperations() - Sleep policy is sleep when screen off.");
					break;
				default:
					mLogger.writeInfoTrace("WIF","canDoWiFiOperations() - Sleep policy is unknown.");
					break;
			}
				
		}
		else {
			canDoWifi = false;
		}

		mLogger.writeInfoTrace("WIF","canDoWiFiOperations() - Exiting with " + canDoWifi);
		return canDoWifi;
	}
	
	/**
	 * Returns false when there is no adapter, as after shutDown.
	 */
	public boolean isScreenLocked()
	{
		if (mWiFiAdapter != null)
			return  mWiFiAdapter.isScreenLocked();
		else 
			return false;
	}
	
	public boolean isWiFiRadioEnabled()
	{
		return mWiFiAdapter.isWiFiRadioEnabled();
	}
	
	
	public boolean setWiFiRadioEnabled(boolean enable)
	{
		return mWiFiAdapter.setWiFiRadioEnabled(enable);
	}
	
}
