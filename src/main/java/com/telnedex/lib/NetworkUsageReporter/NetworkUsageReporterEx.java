package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions;
import com.telnedex.lib.ConfigUpdater.FunctionControls;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.BWNetworkInterface;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.DeviceInfo;
import com.telnedex.lib.util.LocationInfo;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.pal.util.Misc;

import java.io.IOException;
import com.telnedex.lib.http.HTTPExceptions;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;

/**
 * Singleton reporter. It builds one JSON record per event, stores each record in a ring of
 * numbered store entities with a header entity, and posts stored records to the report URL in
 * bundles from a dispatcher thread.
 */
public final class NetworkUsageReporterEx extends NetworkUsageReporter
{
	/**
	 * Set only by instance() and cleared only by shutdown().
	 */
	protected static NetworkUsageReporterEx sInstance = null;

	// Function control ids
	private final String FCID_FREE_REPORT_URL;
	private final String FREE_REPORT_URL_DEFAULT;
	private final String FCID_NETSTATUS_ASSOCIATION;
	private final String FCID_NETSTATUS_CHECK;
	private final String FCID_NETSTATUS_PROBE;
	private final String FCID_NETSTATUS_UI;
	private final String FCID_NETSTATUS_PERFORMANCE;
	private final String FCID_NETSTATUS_LOGIN;
	private final String FCID_NETSTATUS_UPDATE;
	private final String FCID_NETSTATUS_ROLLOVERCOUNT;

	private Thread mFreeEventDispatcherThread;
	private Thread mLoginEventDispatcherThread;
	private Thread mCheckEventDispatcherThread;
	private Thread mCheck2EventDispatcherThread;
	private Thread mProbeEventDispatcherThread;
	private Thread mAssociationEventDispatcherThread;
	private Thread mPerformanceEventDispatcherThread;
	private Thread mUIEventDispatcherThread;
	private Thread mUI2EventDispatcherThread;
	private Thread mUpdateEventDispatcherThread;

	/**
	 * Number of records written and not yet removed after a successful post. The header entity
	 * stores it together with the two indices.
	 */
	int mFreeEventRecordCount;
	/**
	 * Slot of the last record written. Slots are numbered from 1 and wrap back to 1 once they pass
	 * the rollover count minus one. With a rollover count of 100, slots 1 to 99 are used.
	 */
	int mCurrentEndRecordIndex;
	/**
	 * Slot of the oldest record still stored. It moves forward when a posted bundle is removed,
	 * or when a new record overwrites the oldest one in a full ring; reading a bundle restores it
	 * afterwards.
	 */
	int mCurrentStartRecordIndex;
	/**
	 * Transfer field for the store entity: it is set before a record is written and read right
	 * after a slot is internalized.
	 */
	String mCurrentPostRecord;
	StringBuffer mPostRecordsBundle;

	private StringBuffer mJSONLoginEventData;
	private StringBuffer mJSONCheckEventData;
	private StringBuffer mJSONCheck2EventData;
	private StringBuffer mJSONProbeEventData;
	private StringBuffer mJSONAssocEventData;
	private StringBuffer mJSONUIEventData;
	private StringBuffer mJSONUI2EventData;
	private StringBuffer mJSONPerfEventData;
	private StringBuffer mJSONUpdateEventData;
	private final int INITIAL_JSON_BUFFER_CAPACITY;

	String mReportURL;

	private boolean mAssociationEventRepDisabled;
	private boolean mUpdateEventRepDisabled;
	private boolean mCheckEventRepDisabled;
	private boolean mLoginEventRepDisabled;
	private boolean mProbeEventRepDisabled;
	private boolean mPerformanceEventRepDisabled;
	private boolean mUIEventRepDisabled;

	protected int mCounter;
	/**
	 * Guards the record indices and the record count between externalizeEventRecords and the
	 * dispatcher's removal loop, which do not share the object monitor.
	 */
	protected final Object mLockEx;
	String mFreeEntityBase;
	String mHdrName;

	private final String OPEN;
	private final String CLOSED;
	private final String CLICK_THROUGH_SUCCESS;
	private final String CLICK_THROUGH_FAILED;
	private final String NOT_RESPONDING;
	private final String EXCLUDED_XML;
	private final String EXCLUDED_IPDNS;
	private final String EXCLUDED_SSID;
	private final String EXCLUDED_BSSID;
	private final String PAID_SUCCESS;
	private final String PAID_FAILURE;
	private final String PAID_CAPTCHA_REQUIRED;
	private final String AUTO_CONNECT_TELNEDEX_START;
	private final String AUTO_CONNECT_FREE_START;
	private final String MANUAL_CONNECT_TELNEDEX_START;
	private final String MANUAL_CONNECT_FREE_START;
	private final String ALERT_TELNEDEX_AVAILABLE;
	private final String ALERT_FREE_AVAILABLE;
	private final String PERF_TOTALCONNECT;

	private boolean mFirstCheck;
	private String mLastSSID;
	private String mLastBSSID;
	private int mLastResult;
	/**
	 * Written into the sessionid while no registration number is known, and swapped for the real
	 * number when the bundle is built.
	 */
	private final String mRegNumPlaceholder;
	private final int mUERProtocol;
	/**
	 * Both entities read and write fields of this object rather than data of their own, so those
	 * fields must be set or read around each store call.
	 */
	private NetworkUsageReporterEx.FreeStoreEntity mFreeEntity;
	NetworkUsageReporterEx.FreeStoreHdrEntity mFreeHdrEntity;

	//
	// Private constructor; use instance().
	//
	private NetworkUsageReporterEx() {
		super();
		//
		// FREE Token definitions for the Function Control Manager.
		FCID_FREE_REPORT_URL = "/event-reporting/net-status/url2/";
		FREE_REPORT_URL_DEFAULT = "https://uer.service.example/event-recorder/net/status/";
		FCID_NETSTATUS_ASSOCIATION = "/event-reporting/net-status/association/";
		FCID_NETSTATUS_CHECK = "/event-reporting/net-status/check/";
		FCID_NETSTATUS_PROBE = "/event-reporting/net-status/probe/";
		FCID_NETSTATUS_UI = "/event-reporting/net-status/ui/";
		FCID_NETSTATUS_PERFORMANCE = "/event-reporting/net-status/performance/";
		FCID_NETSTATUS_LOGIN = "/event-reporting/net-status/login/";
		FCID_NETSTATUS_UPDATE = "/event-reporting/net-status/update/";
		FCID_NETSTATUS_ROLLOVERCOUNT =  "/event-reporting/net-status/maxrollovercount/";

		mFreeEventDispatcherThread = null;
		mLoginEventDispatcherThread=null;
		mCheckEventDispatcherThread=null;
		mCheck2EventDispatcherThread = null;
		mProbeEventDispatcherThread=null;
		mAssociationEventDispatcherThread=null;
		mPerformanceEventDispatcherThread=null;
		mUIEventDispatcherThread=null;
		mUI2EventDispatcherThread=null;
		mUpdateEventDispatcherThread=null;

		mFreeEventRecordCount=0;
		mCurrentEndRecordIndex=0;
		// Start 1 with end 0 marks an empty ring; the first write moves end to slot 1.
		mCurrentStartRecordIndex=1;
		mCurrentPostRecord = null;



		mPostRecordsBundle = null;

		mJSONLoginEventData = null;
		mJSONCheckEventData=null;
		mJSONCheck2EventData = null;
		mJSONProbeEventData=null;
		mJSONAssocEventData=null;
		mJSONUIEventData=null;
		mJSONUI2EventData=null;
		mJSONPerfEventData=null;
		mJSONUpdateEventData=null;


		//-- use a reasonable initial size so we won't have to immediately
		//-- grow the buffer several times when building a record.
		INITIAL_JSON_BUFFER_CAPACITY = 500;
		mReportURL = null;

		//
		// Events
		//
		mAssociationEventRepDisabled = true;
		mUpdateEventRepDisabled = true;
		mCheckEventRepDisabled = true;
		mLoginEventRepDisabled = false;
		mProbeEventRepDisabled = true;
		mPerformanceEventRepDisabled = true;
		mUIEventRepDisabled = true;

		//
		// Record counter and storage names
		//
		mCounter = 1;
		mLockEx = new Object();
		mFreeEntityBase = "freerec";
		mHdrName = "freeheader";


		//
		// Status strings reported in the events
		//
		OPEN = "OPEN";
		CLOSED = "CLOSED";
		CLICK_THROUGH_SUCCESS = "CLICK_THROUGH_SUCCESS";
		CLICK_THROUGH_FAILED = "CLICK_THROUGH_FAILED";
		NOT_RESPONDING = "NOT_RESPONDING";
		EXCLUDED_XML = "EXCLUDED_XML";
		EXCLUDED_IPDNS = "EXCLUDED_IPDNS";
		EXCLUDED_SSID = "EXCLUDED_SSID";
		EXCLUDED_BSSID = "EXCLUDED_BSSID";
		PAID_SUCCESS = "PAID_SUCCESS";
		PAID_FAILURE = "PAID_FAILURE";
		PAID_CAPTCHA_REQUIRED = "PAID_CAPTCHA_REQUIRED";

		AUTO_CONNECT_TELNEDEX_START = "AUTO_CONNECT_TELNEDEX_START";
		AUTO_CONNECT_FREE_START = "AUTO_CONNECT_FREE_START";
		MANUAL_CONNECT_TELNEDEX_START = "MANUAL_CONNECT_TELNEDEX_START";
		MANUAL_CONNECT_FREE_START = "MANUAL_CONNECT_FREE_START";

		ALERT_TELNEDEX_AVAILABLE = "ALERT_TELNEDEX_AVAILABLE";
		ALERT_FREE_AVAILABLE = "ALERT_FREE_AVAILABLE";


		PERF_TOTALCONNECT = "TOTALCONNECT";

		mFirstCheck = true;
		mLastSSID = null;
		mLastBSSID = null;
		// Never compared on the first check, because mFirstCheck skips the duplicate test until
		// one check has been reported.
		mLastResult = -99999;
		mRegNumPlaceholder = "regNo";


		mUERProtocol = 2;

		// The entities hold this object and operate on its fields, so they are created here, once
		// per instance.
		mFreeEntity = new NetworkUsageReporterEx.FreeStoreEntity(this);
		mFreeHdrEntity = new NetworkUsageReporterEx.FreeStoreHdrEntity(this);

		mJSONLoginEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONCheckEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONCheck2EventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONProbeEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONAssocEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONUIEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONUI2EventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONPerfEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);
		mJSONUpdateEventData = new StringBuffer(INITIAL_JSON_BUFFER_CAPACITY);

		mPostRecordsBundle = new StringBuffer();

		// based on brand get a default for all those events which are not handled by
		// Config updater
		String brand = mEngine.getBrand();
		if ( "boingomobile".equalsIgnoreCase(brand) || "tmobile".equalsIgnoreCase(brand) ) {
			mAssociationEventRepDisabled = false;
			mUpdateEventRepDisabled      = false;
			mCheckEventRepDisabled       = false;
			mLoginEventRepDisabled       = false;
			mProbeEventRepDisabled       = false;
			mPerformanceEventRepDisabled = false;
			mUIEventRepDisabled          = false;
		}
		
		// If Engine does not provide anything for UER URL, at least handle BMM case
		// to return default UER url for BMM.
		 mReportURL = mEngine.getDefaultUERUrl();
	    if ( ( mReportURL == null ) && "boingomobile".equalsIgnoreCase(brand) ) {
	    		mReportURL = "https://uer.service.example/event-recorder/net/status/";
	    }
	}


	//==========================================================================
	// private methods
	//--------------------------------------------------------------------------
	/**
	 * This is where we build the protocol layer up wrapping the event data.
	 * @param aBase               The event JSON data to complete
	 * @param aUsername           The username parameter
	 * @param aSSID               The SSID parameter
	 * @param aCurrentFirmWare    The cfv parameter
	 * @param aAPMacAddress       The APMAC parameter
	 * @param aSignalStrength     The SIGSTR parameter
	 * @param aSendPendingRecords Whether stored records are sent as well
	 * @param aConnectSeqno       The connect sequence number, or <= 0 to use the engine's
	 */
	//-- NOTE: this method must be synchronized because the counter gets used here
	//-- per event rather than be a static value for all events.
	//--
	final synchronized void appendAllParametersAndDispatch(StringBuffer aBase, String aUsername, String aSSID,
	                                                       int aCurrentFirmWare, String aAPMacAddress, int aSignalStrength,
	                                                       boolean aSendPendingRecords, int aConnectSeqno)
	{
		mLogger.writeInfoTrace("NUR", "append all Params, current counter value = " + mCounter);
		//--Counter - Notice, no comma required since this is first in the list.
		aBase.append("\"counter\":\"");
		// Post-increment: this record gets the current value and the next record gets one more.
		// The header entity persists the counter, so numbering carries on after the header is read
		// back.
		aBase.append(mCounter++);
		aBase.append("\"");
		aBase.append(',');

		//BRAND - Client environment
		String theString = mEngine.getBrand();
		// Each field is cut to a fixed length before escaping: brand 48, osversion 64,
		// clientversion 24, sdkversion 32, scc 64, user 254, ssid 32, MAC addresses 17. Escaping
		// can make the output longer than the limit.
		if (theString.length() > 48)
		{
			theString = theString.substring(0,48);
		}
		aBase.append("\"brand\":\"");
		aBase.append(Conversions.addJSONEscaping(theString));
		aBase.append("\"");
		aBase.append(',');

		//firmware version
		theString = mDeviceInfo.getFirmwareVersion();
		if (theString.length() > 64)
		{
			theString = theString.substring(0,64);
		}
		aBase.append("\"osversion\":\"");
		aBase.append(Conversions.addJSONEscaping(theString));
		aBase.append("\"");
		aBase.append(',');

		//client version
		theString = mEngine.getClientVersion();
		if (theString.length() > 24)
		{
			theString = theString.substring(0,24);
		}
		aBase.append("\"clientversion\":\"");
		aBase.append(Conversions.addJSONEscaping(theString));
		aBase.append("\"");
		aBase.append(',');

		//-- SDK Version will be added here
		theString = mEngine.getSDKVersion();
		if (theString.length() > 32)
		{
			theString = theString.substring(0,32);
		}
		aBase.append("\"sdkversion\":\"");
		aBase.append(Conversions.addJSONEscaping(theString));
		aBase.append("\"");
		aBase.append(',');


		//SCC
		theString = mEngine.getSCC();
		if (theString.length() > 64)
		{
			theString = theString.substring(0,64);
		}
		aBase.append("\"scc\":\"");
		// SCC and the IP fields below are appended without JSON escaping, unlike brand and the
		// version strings.
		aBase.append(theString);
		aBase.append("\"");
		aBase.append(',');


		// Get the Location information from the engine, if any
		LocationInfo.LocationData aData = mEngine.locationData();


		// Username
		if (aUsername != null)
		{
			if (aUsername.length() > 254)
			{
				theString = aUsername.substring(0,254);
			}
			else
			{
				theString = aUsername;
			}
			aBase.append("\"user\":\"");
			aBase.append(Conversions.addJSONEscaping(theString));
			aBase.append("\"");
			aBase.append(',');
		}

		//SSID
		if (aSSID != null)
		{
			if (aSSID.length() > 32)
			{
				theString = aSSID.substring(0,32);
			}
			else
			{
				theString = aSSID;
			}
			aBase.append("\"ssid\":\"");
			aBase.append(Conversions.addJSONEscaping(theString));
			aBase.append("\"");
			aBase.append(',');
		}

		//Security_type
		BWEnums.AssocMode aSecType = mEngine.getConnectingSSIDAssocMode();
		// An unknown association mode leaves the sectype field out of the record entirely.
		if (aSecType != BWEnums.AssocMode.MODE_UNKNOWN)
		{
			aBase.append("\"sectype\":\"");
			aBase.append(BWEnums.AssocMode.toString(aSecType));
			aBase.append("\"");
			aBase.append(',');
		}

		//cardmac
		theString = mDeviceInfo.getDeviceCardMAC();
		if (theString != null)
		{
			if (theString.length() > 17)
			{
				theString = theString.substring(0, 17);
			}
			// MAC addresses are lowercased after the cut to 17 characters, the length of an
			// address written as six colon-separated byte pairs.
			theString = theString.toLowerCase();
			aBase.append("\"cardmac\":\"");
			aBase.append(Conversions.addJSONEscaping(theString));
			aBase.append("\"");
			aBase.append(',');
		}

		//sessionid - a placeholder is used while the registration number is not known yet
		aBase.append("\"sessionid\":\"");
		// Example: with no registration number and sequence number 3, the record gets the
		// sessionid "regNo-3".
		aBase.append(mRegNumber == null ? mRegNumPlaceholder : mRegNumber);
		aBase.append("-");
		//-- If the connect seq no has not been sent from the Event generate function, use
		//-- the engine connect seq no
		aBase.append((aConnectSeqno <= 0)?mEngine.getConnectUERSeqno():aConnectSeqno);
		aBase.append("\"");
		aBase.append(',');
		mLogger.writeInfoTrace("NUR", "append all Params, current session id seqno = " + mEngine.getConnectUERSeqno());

		//Protocol version
		aBase.append("\"protocol\":");
		// The protocol number and the cfv below are written unquoted, as JSON numbers.
		aBase.append(mUERProtocol);
		aBase.append(',');

		//-- systemdate now comes from UtilityInfo
		aBase.append("\"systemdate\":\"");
		aBase.append(mUtilInfo.getTimestampForReporting());
		aBase.append("\"");
		mLogger.writeInfoTrace("NUR", "getting system date : " +mUtilInfo.getTimestampForReporting() );
		aBase.append(',');

		//cfv
		aBase.append("\"cfv\":");
		aBase.append(aCurrentFirmWare);
		aBase.append(',');

		DeviceInfo.IPDHCPInfo anInfoObj = mDeviceInfo.getIPDHCPInfo();
		if (anInfoObj != null)
		{
			//ipaddr
			theString = anInfoObj.mIpAddr;
			if (theString != null)
			{
				if (theString.length() > 15)
				{
					theString = theString.substring(0, 15);
				}
				aBase.append("\"ipaddr\":\"");
				aBase.append(theString);
				aBase.append("\"");
				aBase.append(',');
			}

			//ipmask
			theString = anInfoObj.mNetMask;
			if (theString != null)
			{
				if (theString.length() > 15)
				{
					theString = theString.substring(0, 15);
				}
				aBase.append("\"ipmask\":\"");
				aBase.append(theString);
				aBase.append("\"");
				aBase.append(',');
			}

			//ipdhcp
			theString = anInfoObj.mDHCPAddr;
			if (theString != null)
			{
				if (theString.length() > 15)
				{
					theString = theString.substring(0, 15);
				}
				aBase.append("\"ipdhcp\":\"");
				aBase.append(theString);
				aBase.append("\"");
				aBase.append(',');
			}

			//
			// ipdns
			//
			theString = anInfoObj.mDNS1;
			// DNS1 is preferred and DNS2 is reported only when DNS1 is null. Both are allowed 64
			// characters rather than the 15 used for the other addresses.
			if (theString != null)
			{
				// Limit to 64 bytes (character). Report as is
				if (theString.length() > 64)
				{
					theString = theString.substring(0, 64);
				}
				aBase.append("\"ipdns\":\"");
				aBase.append(theString);
				aBase.append("\"");
				aBase.append(',');
			}
			else
			{
				theString = anInfoObj.mDNS2;
				if (theString != null)
				{
					// Limit to 64 bytes (character). Report as is
					if (theString.length() > 64)
					{
						theString = theString.substring(0, 64);
					}
					aBase.append("\"ipdns\":\"");
					aBase.append(theString);
					aBase.append("\"");
					aBase.append(',');
				}
			}

			//gwip
			theString = anInfoObj.mGateway;   //-- should be the gw IP
			if (theString != null)
			{
				if (theString.length() > 15)
				{
					theString = theString.substring(0, 15);
				}
				aBase.append("\"gwip\":\"");
				aBase.append(theString);
				aBase.append("\"");
				aBase.append(',');
			}
		}

		//apmac
		String anAPMAC = aAPMacAddress;
		// An explicit AP MAC from the caller wins; the device's current AP MAC is only the
		// fallback.
		if (anAPMAC == null)
		{
			anAPMAC = mDeviceInfo.getAPMAC();
		}
		if (anAPMAC != null)
		{
			if (anAPMAC.length() > 17)
			{
				anAPMAC = anAPMAC.substring(0, 17);
			}
			anAPMAC = anAPMAC.toLowerCase();
			aBase.append("\"apmac\":\"");
			aBase.append(Conversions.addJSONEscaping(anAPMAC));
			aBase.append("\"");
			aBase.append(',');
		}

		//sigstr
		aBase.append("\"sigstr\":");
		// sigstr is always written followed by a comma. The buffer therefore always ends in a
		// comma, which the final step turns into the closing brace.
		aBase.append(aSignalStrength);
		aBase.append(',');

	
		
		//
		// LOCATION
		//
		if (aData != null)
		{
			// Latitude, longitude and hpe go in unquoted, so these strings must already be valid
			// JSON number text.
			theString = aData.mLatitude;
			if (theString != null)
			{
				if (theString.length() > 38)
				{
					theString = theString.substring(0, 38);
				}
				aBase.append("\"latitude\":");
				aBase.append(theString);
				aBase.append(',');
			}

			theString = aData.mLongitude;
			if (theString != null)
			{
				if (theString.length() > 38)
				{
					theString = theString.substring(0, 38);
				}
				aBase.append("\"longitude\":");
				aBase.append(theString);
				aBase.append(',');
			}

			theString = aData.mHPE;
			if (theString != null)
			{
				if (theString.length() > 38)
				{
					theString = theString.substring(0, 38);
				}
				aBase.append("\"hpe\":");
				aBase.append(theString);
				aBase.append(',');
			}

		}


		//-- replace the last comma with a closing brace
		aBase.setCharAt(aBase.length() - 1, '}');


		//
		// Store the record and, if requested, send the stored records.
		//
		appendEventRecord(aBase, aSendPendingRecords);
	}

	//--------------------------------------------------------------------------
	/**
	 * This is where we will update the event log from the event data.
	 * @param aRecord             The complete JSON record
	 * @param aSendPendingRecords Whether stored records are sent as well
	 */
	private synchronized void appendEventRecord(StringBuffer aRecord, boolean aSendPendingRecords) {
		// Only one dispatcher runs at a time. When one is alive, the record is only stored, and
		// this call's send flag is not acted on. The stored records wait for the next dispatcher
		// that sends.
		if (mFreeEventDispatcherThread != null && mFreeEventDispatcherThread.isAlive())
		{
			// the dispatcher is already running, just store the record
			appendEventRecordToStorage(aRecord.toString());
		}
		else
		{
			//
			// Create a thread dispatch for this. It stores the record and, if the
			// flag is true, sends the stored records to the UER.
			//
			NetworkUsageReporterEx.FreeEventDispatcherThread aStoreRunnable = new NetworkUsageReporterEx.FreeEventDispatcherThread(this, aRecord.toString(), aSendPendingRecords);
			mFreeEventDispatcherThread = new Thread(aStoreRunnable);
			mFreeEventDispatcherThread.start();
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * This is where we will write the JSON post data to the store.
	 * @param aRecord         The complete JSON record
	 *
	 */
	final synchronized void appendEventRecordToStorage(String aRecord) {
		// FreeStoreEntity.externalize writes this field, so it must hold the record before the
		// store call. An IOException is ignored and the caller gets no signal.
		mCurrentPostRecord = aRecord;
		try {
			externalizeEventRecords();
		}
		catch (IOException anExcep) {
		}

	}

	//--------------------------------------------------------------------------
	/**
	 * Reads the report URL from the function controls, if one is set.
	 */
	final synchronized void getReporterURL() {
		// Any failure to read the control leaves mReportURL as it was; a control that is present
		// overwrites it with its mode string.
		FunctionControls.FunctionControl anObj = null;
		try {
			anObj = (FunctionControls.FunctionControl)ConfigUpdater.instance().getFunctionControls().get(FCID_FREE_REPORT_URL);
		}
		catch (Exception aFCMExcept) {
			anObj = null;
		}
		if (anObj != null) {

			// If it has a value, we will set it.
			mReportURL = anObj.getMode();
		}
		return;
	}

	/**
	 * Returns the single instance, creating it on first use.
	 */
	public synchronized static NetworkUsageReporterEx instance() {
		// Lazy creation under the class lock, so concurrent first calls get the same instance.
		if (sInstance == null)
			sInstance = new NetworkUsageReporterEx();
		return sInstance;
	}


	  /********************************************************************
     * Reads up to one bundle of stored event records, starting at the current
     * start index, and joins them in mPostRecordsBundle.
     *
     **********************************************************************/
	final synchronized void internalizeAndConstructBundle()
	{
		// always clear the data first so the bundle only holds the records read now.
		if (mPostRecordsBundle != null) {
			mPostRecordsBundle.delete(0,mPostRecordsBundle.length());
		}

		// Reading does not consume records. The start index is restored at the end, and only the
		// dispatcher's removal loop advances it, after a successful post.
		int aSavedStartIndex = mCurrentStartRecordIndex;
		// Reads exactly getUERBundleCount() slots from the start index. A missing or empty slot
		// leaves mCurrentPostRecord null and is skipped, but still counts toward the bundle.
		for (int i=0; i < mEngine.getUERBundleCount();i++) {

			mCurrentPostRecord = null;
			try {
				internalizeEventRecords();
			}
			catch   (IOException anExcep) {}

			// Increment counter
			mCurrentStartRecordIndex++;

			// Roll counter back to 1
			if ( mCurrentStartRecordIndex > (mEngine.getUERRecordRolloverCount() - 1) ) {
				mCurrentStartRecordIndex = 1;
			}

			if (mCurrentPostRecord == null) {
				continue;
			}

			// If we get here - we'll add to the records bundle
			if (mPostRecordsBundle == null || mPostRecordsBundle.length() == 0) {

				// size the buffer from the record just read
				mPostRecordsBundle = new StringBuffer(mCurrentPostRecord.length());
			}
			else {
				mPostRecordsBundle.append(',');
			}
			mPostRecordsBundle.append(mCurrentPostRecord);

			// modify this with a comma so we can add record header info
			mPostRecordsBundle.setCharAt(mPostRecordsBundle.length() -1,',');

			// replace the placeholder that we put in the JSON object with the registration number.
			int anIdx = mPostRecordsBundle.indexOf(mRegNumPlaceholder, 0);
			if(anIdx >= 0)
			{
				if(mLogger != null) {
					mLogger.writeInfoTrace("NUR", "Replacing regNo (placeholder) with regNumber : " + mRegNumber);
				}
				mPostRecordsBundle.replace(anIdx, anIdx + mRegNumPlaceholder.length(), mRegNumber);
			}

			// Add the registration number to the post record if it exists
			if (mRegNumber != null) {
				mPostRecordsBundle.append("\"" + "reg"+ "\":\"");
				mPostRecordsBundle.append(mRegNumber);
				mPostRecordsBundle.append("\"");
				mPostRecordsBundle.append(',');
			}


			//-- current date
			mPostRecordsBundle.append("\"" + "currentdate"+ "\":\"");
			mPostRecordsBundle.append(mUtilInfo.getTimestampForReporting());
			mPostRecordsBundle.append("\"");


			// Close the record
			mPostRecordsBundle.append('}');

		}

		//
		// Reset back to the beginning to start pulling all
		//
		mCurrentStartRecordIndex = aSavedStartIndex;
	}

	/**
	 * Initialize the JSON string buffer for each event record
	 * StringBuffer aBuffer - the buffer to initialize
	 * String aEventString - the JSON event JSON data, can be null.
	 */
	private void prepareJSONBuffer(StringBuffer aBuffer, String aEventString)
	{
		// The buffer is reset and opened with '{'. The optional leading event data, usually a
		// scan-list array, gets a trailing comma only when it is non-empty. Every field appended
		// after it also ends in a comma.
		aBuffer.delete(0, aBuffer.length());

		aBuffer.append('{');

		//-- Event JSON data buffer, this may be null
		if(aEventString != null)
		{
			aBuffer.append(aEventString);
			if(aEventString.length() > 0)
			{
				aBuffer.append(',');
			}
		}
	}

	/**
	 * Shuts down the single instance and releases it.
	 */
	public static void shutdown() {
		// Shuts the instance down before clearing it, so a later instance() call builds a fresh
		// reporter.
		if (sInstance != null)
		{
			sInstance.shutdownSelfEx();
			sInstance = null;
		}
		return;
	}

	/**
	 * Stops the dispatcher threads, releases the buffers and shuts down the base reporter.
	 */
	private void shutdownSelfEx()
	{
		// Each dispatcher is interrupted and joined before the buffers are cleared. The free
		// dispatcher checks for interruption between posts and between slot removals.
		if (mLoginEventDispatcherThread != null)
		{
			mLoginEventDispatcherThread.interrupt();
			try
			{
				mLoginEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mCheck2EventDispatcherThread != null)
		{
			mCheck2EventDispatcherThread.interrupt();
			try
			{
				mCheck2EventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mCheckEventDispatcherThread != null)
		{
			mCheckEventDispatcherThread.interrupt();
			try
			{
				mCheckEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mProbeEventDispatcherThread != null)
		{
			mProbeEventDispatcherThread.interrupt();
			try
			{
				mProbeEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mPerformanceEventDispatcherThread != null)
		{
			mPerformanceEventDispatcherThread.interrupt();
			try
			{
				mPerformanceEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mUIEventDispatcherThread != null)
		{
			mUIEventDispatcherThread.interrupt();
			try
			{
				mUIEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mUI2EventDispatcherThread != null)
		{
			mUI2EventDispatcherThread.interrupt();
			try
			{
				mUI2EventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mUpdateEventDispatcherThread != null)
		{
			mUpdateEventDispatcherThread.interrupt();
			try
			{
				mUpdateEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}

		if (mAssociationEventDispatcherThread != null)
		{
			mAssociationEventDispatcherThread.interrupt();
			try
			{
				mAssociationEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				Misc.interruptThread();
			}
		}


		if (mFreeEventDispatcherThread != null && mFreeEventDispatcherThread.isAlive())
		{
			mFreeEventDispatcherThread.interrupt();
			try
			{
				mFreeEventDispatcherThread.join();
			}
			catch(InterruptedException aExp)
			{
				// Re-asserts this thread's interrupt and carries on shutting down the remaining
				// threads.
				Misc.interruptThread();
			}
		}

		//-- delete all remaining string buffer content and
		//-- release the objects.
		if(mJSONLoginEventData != null)
		{
			mJSONLoginEventData.delete(0,mJSONLoginEventData.length());
		}

		if(mJSONCheckEventData != null)
		{
			mJSONCheckEventData.delete(0,mJSONCheckEventData.length());
		}

		if(mJSONCheck2EventData != null)
		{
			mJSONCheck2EventData.delete(0,mJSONCheck2EventData.length());
		}

		if(mJSONProbeEventData != null)
		{
			mJSONProbeEventData.delete(0,mJSONProbeEventData.length());
		}

		if(mJSONAssocEventData != null)
		{
			mJSONAssocEventData.delete(0,mJSONAssocEventData.length());
		}

		if(mJSONUIEventData != null)
		{
			mJSONUIEventData.delete(0,mJSONUIEventData.length());
		}

		if(mJSONUI2EventData != null)
		{
			mJSONUI2EventData.delete(0,mJSONUI2EventData.length());
		}

		if(mJSONPerfEventData != null)
		{
			mJSONPerfEventData.delete(0,mJSONPerfEventData.length());
		}

		if(mJSONUpdateEventData != null)
		{
			mJSONUpdateEventData.delete(0,mJSONUpdateEventData.length());
		}

		//-- release object references so they can be gc'ed.
		mFreeEntity = null;
		mFreeHdrEntity = null;
		mJSONLoginEventData = null;
		mJSONCheckEventData = null;
		mJSONCheck2EventData = null;
		mJSONProbeEventData = null;
		mJSONAssocEventData = null;
		mJSONUIEventData = null;
		mJSONUI2EventData = null;
		mJSONPerfEventData = null;
		mJSONUpdateEventData = null;
		mPostRecordsBundle = null;
		super.shutdownSelf();
		return;
	}

	/**
	 * Writes the current post record at the next end index, and the header,
	 * to the data store.
	 */
	public final void externalizeEventRecords() throws IOException {

		String aFileName = null;

		//- Synchronize for access to the record indices
		synchronized(mLockEx){

			// The end index and the count are advanced before the store call, whatever its
			// outcome.
			mCurrentEndRecordIndex++;
			mFreeEventRecordCount++;

			//Loop back if necessary for storage
			if ( mCurrentEndRecordIndex > (mEngine.getUERRecordRolloverCount() - 1) ) {
				mCurrentEndRecordIndex = 1;
			}

			// A full ring overwrites its oldest record, so the start moves on and the count stays
			// at the number of slots.
			if ( mFreeEventRecordCount > (mEngine.getUERRecordRolloverCount() - 1) ) {
				mFreeEventRecordCount--;
				mCurrentStartRecordIndex++;
				if ( mCurrentStartRecordIndex > (mEngine.getUERRecordRolloverCount() - 1) ) {
					mCurrentStartRecordIndex = 1;
				}
			}

			aFileName = mFreeEntityBase+String.valueOf(mCurrentEndRecordIndex);


			if(mStore != null) {
				try {
					mStore.externalizeEntity(aFileName, mFreeEntity);
				}
				catch (IllegalArgumentException anExcep) {
				}
				catch (DataStoreExceptions.DataStoreException anExcep) {}

				try {
					// The header is rewritten after every record, so the count and indices in
					// storage match the ring.
					mStore.externalizeEntity(mHdrName, mFreeHdrEntity);
				}
				catch (IllegalArgumentException anExcep) {
				}
				catch (DataStoreExceptions.DataStoreException anExcep) {}

			}
		} //end synchronized(mLockEx)
	}

	/**
	 * Builds an ASSOCIATION record. No leading event data is ever added here, the two times and
	 * the status are written as quoted strings, and stored records are never sent from this event.
	 */
	public final synchronized void generateAssociationEventRecord(String aUsername ,String ASSID ,int CFV ,String AAPMACAddress ,int ASigStr, long aAssocTime, long anIPResolveTime,
	                                                              boolean anAssocStatus)
	{
		if (mAssociationEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR", "Association event is disabled, skipping...");
			return;
		}
		mLogger.writeInfoTrace("NUR","generateAssociationEventRecord : ; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr + "; assocTime = " + aAssocTime + "; ipResolveTime = " + anIPResolveTime + "; assocStatus = " + anAssocStatus);

		//
		// Add the event specific information to the string output.
		//
		StringBuffer aJSONBuff = new StringBuffer(100);


		prepareJSONBuffer(mJSONAssocEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);


		//-- Event Type
		String anEvent = "ASSOCIATION";
		mJSONAssocEventData.append("\"event\":\"" + anEvent + "\"");
		mJSONAssocEventData.append(',');

		//-- Association Time
		mJSONAssocEventData.append("\"associationtime\":\"" + aAssocTime + "\"");
		mJSONAssocEventData.append(',');

		//-- IP Resolution Time
		mJSONAssocEventData.append("\"ipnegotiationtime\":\"" + anIPResolveTime + "\"");
		mJSONAssocEventData.append(',');

		//-- Association Status
		String aAssocStatus;
		aAssocStatus = anAssocStatus ? "SUCCESS" : "FAILURE";

		mJSONAssocEventData.append("\"associationstatus\":\"" + aAssocStatus + "\"");
		mJSONAssocEventData.append(',');

		// The generator thread takes a copy of the shared buffer and finishes the record from that
		// copy.
		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, mJSONAssocEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, false, 0);
		mAssociationEventDispatcherThread = new Thread(aRunnable);
		mAssociationEventDispatcherThread.start();
	}


	/**
	 * Builds a CHECK record unless it repeats the last reported status, SSID and AP MAC.
	 */
	public final synchronized void generateCheckEventRecord(StringBuffer aJSONBuff,String aUsername ,String ASSID ,long aCheckTime , int CFV , int aCheckStatus  ,
	                                                        String AAPMACAddress , int ASigStr, int assocTime)
	{

		mLogger.writeInfoTrace("NUR","generateCheckEventRecord() - Entered.");
		if (mCheckEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR", "Check event is disabled, skipping...");
			return;
		}

		//
		// See if we need to report this one at all. The mLastSSID and mLastBSSID
		// will allow use to compare the new one to the old to determine if we've
		// already seen this SSID/BSSID.
		//
		if (!mFirstCheck)
		{
			if (mLastResult == aCheckStatus)
			{
				// Two nulls count as equal, so a null SSID and a null AP MAC repeated with the
				// same status are skipped too.
				if ((mLastSSID == null && ASSID == null) || (mLastSSID != null && ASSID != null && ASSID.equals(mLastSSID)))
				{
					if ((mLastBSSID == null && AAPMACAddress == null) || (mLastBSSID != null && AAPMACAddress != null && AAPMACAddress.equals(mLastBSSID)))
					{
						mLogger.writeInfoTrace("NUR","generateCheckEventRecord() - Skipping record, same as previous.");
						return;  //-- same as the previous one, pass on this.
					}
				}
			}
		}
		// Cleared only after the duplicate test, so the very first check is always reported.
		mFirstCheck = false;

		mLogger.writeInfoTrace("NUR","generateCheckEventRecord : ; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; status = " + aCheckStatus + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr + "; assocTime = " + assocTime);

		//
		// Add the event specific information to the string output.
		//
		boolean gotPing = false;

		int anUseBackup = 0;
		// While the previous check thread still owns the primary buffer, this event is built in
		// the second buffer instead.
		if (mCheckEventDispatcherThread != null && mCheckEventDispatcherThread.isAlive())
		{
			//-- Thread is still present, use the secondary event buffer.
			anUseBackup = 1;
			mLogger.writeInfoTrace("NUR","generateCheckEventRecord, previous Thread still runnong, using 2nd backup buffer ");
		}
		String aStatusStr;

		prepareJSONBuffer((anUseBackup != 0) ? mJSONCheck2EventData : mJSONCheckEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);

		//-- Event Type
		String anEvent = "CHECK";
		if (anUseBackup != 0)
		{
			mJSONCheck2EventData.append("\"event\":\"" + anEvent + "\"");
			mJSONCheck2EventData.append(',');
		}
		else
		{
			mJSONCheckEventData.append("\"event\":\"" + anEvent + "\"");
			mJSONCheckEventData.append(',');
		}

		switch (aCheckStatus)
		{
		// Status 150 is the only value reported as OPEN. It also sets the flag that lets this
		// record trigger sending the stored records.
		case 150:
			aStatusStr = OPEN;
			gotPing = true;
			break;

		default:
			aStatusStr = CLOSED;
			gotPing = false;
			break;
		}

		if (anUseBackup != 0)
		{
			mJSONCheck2EventData.append("\"checkstatus\":\"" + aStatusStr + "\"");
			mJSONCheck2EventData.append(',');
		}
		else
		{
			mJSONCheckEventData.append("\"checkstatus\":\"" + aStatusStr + "\"");
			mJSONCheckEventData.append(',');
		}
		// gotPing becomes the send flag, so stored records are posted only after a check that
		// found the network open.
		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, (anUseBackup != 0) ? mJSONCheck2EventData : mJSONCheckEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, gotPing, 0);

		if(anUseBackup != 0) {
			mCheck2EventDispatcherThread = new Thread(aRunnable);
			mCheck2EventDispatcherThread.start();
		}
		else {
			mCheckEventDispatcherThread = new Thread(aRunnable);
			mCheckEventDispatcherThread.start();	
		}
		// Login records update these same fields, so a check that repeats a just-reported login's
		// status, SSID and AP MAC is skipped.
		mLastSSID = ASSID;
		mLastBSSID = AAPMACAddress;
		mLastResult = aCheckStatus;
	}



	/**
	 * Builds a LOGIN record. The status code is mapped to a free-network label or a paid label,
	 * depending on the network lookup.
	 */
	public final synchronized void generateLoginEventRecord(StringBuffer aJSONBuff,String aUsername ,String ASSID ,long aLoginTime ,int CFV ,int aLoginStatus ,
	                                                        String AAPMACAddress , int ASigStr, int assocTime, String aScriptName, String aLoginURL, String aGroupId, boolean aSkipLookup)
	{
		mLogger.writeInfoTrace("NUR","generateLoginEventRecord() - Entered.");
		if (mLoginEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR","Login event is disabled, skipping...");
			return;
		}

		mLogger.writeInfoTrace("NUR","generateLoginEventRecord : ; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; status = " + aLoginStatus + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr + "; assocTime = " + assocTime + "; loginTime = " + aLoginTime + "; scriptName = " + aScriptName + "; loginURL = " + aLoginURL + "; groupId = " + aGroupId);

		//
		// Add the event specific information to the string output.
		//
		boolean gotPing = false;

		prepareJSONBuffer(mJSONLoginEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);

		//-- Event Type
		String anEvent = "LOGIN";
		mJSONLoginEventData.append("\"event\":\"" + anEvent + "\"");
		mJSONLoginEventData.append(',');

		//
		// Based on status, associate a string with the status code per the new reports
		//
		String aStatusStr;


		boolean isFreeNetwork = false;

		// Look up the network to find out whether it is a free one, unless the caller
		// asks to skip the lookup.
		if (!aSkipLookup)
		{
			BWNetworkInterface aNetObj = null;
			try
			{
				// A network that is not found leaves isFreeNetwork false, so its status is mapped
				// with the paid labels.
				aNetObj = mEngine.getNetwork(ASSID);
			}
			catch (EngineExceptions.NetworkNotFoundException aExcep)
			{
				aNetObj = null;
			}

			if (aNetObj != null)
			{
				if ("free".equals(aNetObj.getProfile().getServiceType()))
				{
					isFreeNetwork = true;
				}

			}
		}

		// Equivalent to aSkipLookup || isFreeNetwork, since isFreeNetwork can only be set when the
		// lookup ran.
		if (aSkipLookup || (isFreeNetwork && !aSkipLookup))
		{
			// Example: -163 maps to EXCLUDED_XML. Codes not listed map to NOT_RESPONDING, and only
			// 150 and 160 enable sending.
			switch (aLoginStatus)
			{
			case 150:
				aStatusStr = OPEN;
				gotPing = true;
				break;

			case -160:
				aStatusStr = CLICK_THROUGH_FAILED;
				break;
			case -161:
				aStatusStr = NOT_RESPONDING;
				break;
			case -162:
				aStatusStr = CLOSED;
				break;
			case -163:
				aStatusStr = EXCLUDED_XML;
				break;
			case -164:
				aStatusStr = EXCLUDED_IPDNS;
				break;
			case -165:
				aStatusStr = EXCLUDED_SSID;
				break;
			case -166:
				aStatusStr = EXCLUDED_BSSID;
				break;

			case 160:
				aStatusStr = CLICK_THROUGH_SUCCESS;
				gotPing = true;
				break;


			default:
				aStatusStr = NOT_RESPONDING;
				break;
			}

		}
		else
		{
			// Example: 50, 150 and 160 all map to PAID_SUCCESS and enable sending. -170 maps to
			// PAID_CAPTCHA_REQUIRED.
			switch (aLoginStatus)
			{
			case 50:
			case 150:
			case 160:
				aStatusStr = PAID_SUCCESS;
				gotPing = true;
				break;
			// The position of default does not matter in Java; it still applies only to codes
			// matching no case, so -170 keeps its own label.
			default:
				aStatusStr = PAID_FAILURE;
				break;
			case -170:
				aStatusStr = PAID_CAPTCHA_REQUIRED;
				break;
			}
		}

		mJSONLoginEventData.append("\"loginstatus\":\"" + aStatusStr + "\"");
		mJSONLoginEventData.append(',');

		//-- Login Time
		mJSONLoginEventData.append("\"logintime\":\"" + aLoginTime + "\"");
		mJSONLoginEventData.append(',');

		// SCRIPT NAME
		//
		if (aScriptName != null)
		{
			// Script name and group id are appended without JSON escaping; only the login URL is
			// escaped.
			mJSONLoginEventData.append("\"scriptname\":\"" + aScriptName + "\"");
			mJSONLoginEventData.append(',');
		}

		// LOGIN STATUS
		mJSONLoginEventData.append("\"scriptstatuscode\":\"" + aLoginStatus + "\"");
		mJSONLoginEventData.append(',');



		// LoginURL
		if (aLoginURL != null)
		{
			mJSONLoginEventData.append("\"loginurl\":\"" + Conversions.addJSONEscaping(aLoginURL) + "\"");
			mJSONLoginEventData.append(',');
		}

		// GroupID
		if (aGroupId != null)
		{
			mJSONLoginEventData.append("\"groupid\":\"" + aGroupId + "\"");
			mJSONLoginEventData.append(',');
		}

		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, mJSONLoginEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, gotPing, 0);
		mLoginEventDispatcherThread = new Thread(aRunnable);
		mLoginEventDispatcherThread.start();

		mLastSSID = ASSID;
		mLastBSSID = AAPMACAddress;
		mLastResult = aLoginStatus;
	}



	/**
	 * Builds a PERFORMANCE record. The scan list is attached only for the TOTALCONNECT operation,
	 * matched ignoring case.
	 */
	public final synchronized void generatePerformanceEventRecord(String aOperationType,long aOperationTime ,String aOperationResult , String aUsername,
	                                                              String ASSID ,int CFV ,String AAPMACAddress ,int ASigStr, int aSignalCount , int aFailureReason )
	{

		if (mPerformanceEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR","Performance event is disabled, skipping...");
			return;
		}

		mLogger.writeInfoTrace("NUR","generatePerformanceEventRecord : ; operationtype = " + aOperationType + "; operationtime = " + aOperationTime + "; operationresult = " + aOperationResult + "; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr + "; signalCount = " + aSignalCount + "; failurereason = " + aFailureReason);

		StringBuffer aJSONBuff = new StringBuffer(100);
		if (aOperationType != null)
		{
			if (aOperationType.compareToIgnoreCase(PERF_TOTALCONNECT) == 0)
			{
				//-- get the scan list only in 1 case
				try
				{
					mEngine.getWiFiManager().generateScanListJSONArray(aJSONBuff);
				}
				catch (WiFiExceptions.WiFiNotSupported aWiFiSuppEx)
				{
				}
			}
		}


		//
		// Add the event specific information to the string output.
		//
		prepareJSONBuffer(mJSONPerfEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);

		//-- Event Type
		String anEvent = "PERFORMANCE";
		mJSONPerfEventData.append("\"event\":\"" + anEvent + "\"");
		mJSONPerfEventData.append(',');

		//-- Operation Type
		mJSONPerfEventData.append("\"operationtype\":\"" + aOperationType + "\"");
		mJSONPerfEventData.append(',');

		//-- Operation Time
		mJSONPerfEventData.append("\"operationtime\":\"" + aOperationTime + "\"");
		mJSONPerfEventData.append(',');

		// Operation Result
		mJSONPerfEventData.append("\"operationresult\":\"" + aOperationResult + "\"");
		mJSONPerfEventData.append(',');

		// Signal_count
		mJSONPerfEventData.append("\"signalcount\":\"" + aSignalCount + "\"");
		mJSONPerfEventData.append(',');

		// Failure Reason
		mJSONPerfEventData.append("\"failurereason\":\"" + aFailureReason + "\"");
		mJSONPerfEventData.append(',');



		// The current sequence number is captured before the increment below. The TOTALCONNECT
		// record keeps its session's number, and later events get the next one.
		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, mJSONPerfEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, false, mEngine.getConnectUERSeqno());
		mPerformanceEventDispatcherThread = new Thread(aRunnable);
		mPerformanceEventDispatcherThread.start();

		//-- a total connect ends the connect session
		if (aOperationType != null){
			if (aOperationType.compareToIgnoreCase(PERF_TOTALCONNECT) == 0) {
				mEngine.incrConnectUERSeqno();
				mLogger.writeInfoTrace("NUR","Performance total connect generated, Incremented conn seq no  = " + mEngine.getConnectUERSeqno());
			}
		}
	}

	/**
	 * Builds a PROBE record; any content the caller put in aJSONBuff leads the record.
	 */
	public final synchronized void generateProbeEventRecord(StringBuffer aJSONBuff,int aProbeStatus ,long aProbeTime ,
	                                                        String aUsername,String ASSID ,int CFV ,String AAPMACAddress ,int ASigStr)
	{

		if (mProbeEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR","Probe event is disabled, skipping...");
			return;
		}

		mLogger.writeInfoTrace("NUR","generateProbeEventRecord : ; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr);

		//
		// Add the event specific information to the string output.
		//
		prepareJSONBuffer(mJSONProbeEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);

		//-- Event Type
		String anEvent = "PROBE";
		mJSONProbeEventData.append("\"event\":\"" + anEvent + "\"");
		mJSONProbeEventData.append(',');

		//-- Probe Status
		mJSONProbeEventData.append("\"probestatus\":\"" + aProbeStatus + "\"");
		mJSONProbeEventData.append(',');

		//-- Probe Time
		mJSONProbeEventData.append("\"probetime\":\"" + aProbeTime + "\"");
		mJSONProbeEventData.append(',');



		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, mJSONProbeEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, false, 0);
		mProbeEventDispatcherThread = new Thread(aRunnable);
		mProbeEventDispatcherThread.start();
	}

	/**
	 * Builds a UI record. Some reasons start a new connect session and some attach the scan list.
	 */
	public final synchronized void generateUIEventRecord(String aUIReason ,  String aUsername,String ASSID ,int CFV ,String AAPMACAddress ,int ASigStr)
	{

		if (mUIEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR","UI event is disabled, skipping...");
			return;
		}

		mLogger.writeInfoTrace("NUR","generateUIEventRecord : ; uiReason = " + aUIReason + "; user = " + aUsername + "; SSID = " + ASSID + "; cfv = " + CFV + "; apMac = " + AAPMACAddress + "; sigStr = " + ASigStr);

		//
		// Update the server connect seq no everytime a UI event corresponding to start of connect to a SSID is generated.
		// This will be used to identify all events for a connect session to the same AP
		//
		if (aUIReason != null)
		{
			// ALERT and AUTO_CONNECT reasons start a new session. MANUAL_CONNECT reasons keep the
			// current number and only get the scan list.
			if ( (aUIReason.compareToIgnoreCase(ALERT_TELNEDEX_AVAILABLE) == 0) ||
			    (aUIReason.compareToIgnoreCase(ALERT_FREE_AVAILABLE) == 0) ||
			    (aUIReason.compareToIgnoreCase(AUTO_CONNECT_TELNEDEX_START) == 0) ||
			    (aUIReason.compareToIgnoreCase(AUTO_CONNECT_FREE_START) == 0) )
			{
				// This record passes sequence number 0, so it reads the engine's number when its
				// thread runs, normally the number just incremented.
				mEngine.incrConnectUERSeqno();
				mLogger.writeInfoTrace("NUR","Incremented conn seq no  = " + mEngine.getConnectUERSeqno());
			}
		}

		//
		// Add the event specific information to the string output.
		//
		StringBuffer aJSONBuff = new StringBuffer(100);
		if (aUIReason != null)
		{
			if ( (aUIReason.compareToIgnoreCase(AUTO_CONNECT_TELNEDEX_START) == 0) ||
			     (aUIReason.compareToIgnoreCase(AUTO_CONNECT_FREE_START) == 0) ||
			     (aUIReason.compareToIgnoreCase(MANUAL_CONNECT_TELNEDEX_START) == 0) ||
			     ( aUIReason.compareToIgnoreCase(MANUAL_CONNECT_FREE_START) == 0) ||
			     (aUIReason.compareToIgnoreCase(ALERT_TELNEDEX_AVAILABLE) == 0) ||
			     (aUIReason.compareToIgnoreCase(ALERT_FREE_AVAILABLE) == 0) )
			{
				// on these events only, attach the scan list
				try
				{
					mEngine.getWiFiManager().generateScanListJSONArray(aJSONBuff);
				}
				catch (WiFiExceptions.WiFiNotSupported aWiFiSuppEx)
				{
					//- No implementation, so no user notification required.
				}
			}
		}

		// While the previous UI thread still owns the primary buffer, this event is built in the
		// second buffer instead.
		int anUseBackup = 0;
		if (mUIEventDispatcherThread != null && mUIEventDispatcherThread.isAlive())
		{
			//-- Thread is still present, use the secondary event buffer.
			anUseBackup = 1;
			mLogger.writeInfoTrace("NUR","generateUIEventRecord, previous Thread still runnong, using 2nd backup buffer ");
		}
		prepareJSONBuffer((anUseBackup != 0) ? mJSONUI2EventData : mJSONUIEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);


		//-- Event Type
		String anEvent = "UI";
		if (anUseBackup != 0)
		{
			mJSONUI2EventData.append("\"event\":\"" + anEvent + "\"");
			mJSONUI2EventData.append(',');

			// UI Reason
			mJSONUI2EventData.append("\"ui_reason\":\"" + aUIReason + "\"");
			mJSONUI2EventData.append(',');
		}
		else
		{
			mJSONUIEventData.append("\"event\":\"" + anEvent + "\"");
			mJSONUIEventData.append(',');

			// UI Reason
			mJSONUIEventData.append("\"ui_reason\":\"" + aUIReason + "\"");
			mJSONUIEventData.append(',');
		}

		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, (anUseBackup != 0) ? mJSONUI2EventData : mJSONUIEventData, aUsername, ASSID, CFV, AAPMACAddress, ASigStr, false, 0);
		if(anUseBackup != 0) {
			mUI2EventDispatcherThread = new Thread(aRunnable);
			mUI2EventDispatcherThread.start();
		}
		else {
			mUIEventDispatcherThread = new Thread(aRunnable);
			mUIEventDispatcherThread.start();
		}
	}

	/**
	 * Builds an UPDATE record. The start and next-attempt times are formatted from millisecond
	 * values, and the scan list is always attempted.
	 */
	public final synchronized void generateUpdateEventRecord(String aUsername, String ASSID, String AAPMACAddress,
	                                                         int ASigStr, String aUpdateService, String aUpdateURL, String aUpdateResult,
	                                                         int aNewVersion,
	                                                         int aCFV , long aMillisecondsToStart, long aMillisecondsToNext)
	{

		if (mUpdateEventRepDisabled)
		{
			mLogger.writeInfoTrace("NUR","Update event(s) are disabled, skipping...");
			return;
		}

		// Timestamps for the start and the next attempt
		String aStartTimeStr = mUtilInfo.getTimestampForReporting(aMillisecondsToStart);
		String aNextAttemptStr = mUtilInfo.getTimestampForReporting(aMillisecondsToNext);

		mLogger.writeInfoTrace("NUR","generateUpdateEventRecord : ; user = " + aUsername + "; SSID = " + ASSID + "; apMac = " + AAPMACAddress + "; sigStr = " +
		                       ASigStr + "; cfv = " + aCFV + "; updateservice = " + aUpdateService + "; updateURL = " + aUpdateURL + "; updateresult = " + aUpdateResult+
		                       "; newversion = " + aNewVersion + "; starttimeStr = " + aStartTimeStr + "; nextattemptStr = " + aNextAttemptStr);


		//
		// Add the event specific information to the string output.
		//
		StringBuffer aJSONBuff = new StringBuffer(100);
		try
		{
			mEngine.getWiFiManager().generateScanListJSONArray(aJSONBuff);
		}
		catch (WiFiExceptions.WiFiNotSupported aWiFiSuppEx)
		{
			//- No implementation, so no user notification required.
		}


		//
		// Start writing it out.
		//
		prepareJSONBuffer(mJSONUpdateEventData, (aJSONBuff.length() > 0) ? aJSONBuff.toString() : null);

		//-- Event Type
		String anEvent = "UPDATE";
		mJSONUpdateEventData.append("\"event\":\"" + anEvent + "\"");
		mJSONUpdateEventData.append(',');

		// Update Service
		mJSONUpdateEventData.append("\"updateservice\":\"" + aUpdateService + "\"");
		mJSONUpdateEventData.append(',');

		// URL
		mJSONUpdateEventData.append("\"url\":\"" + aUpdateURL + "\"");
		mJSONUpdateEventData.append(',');

		// Result
		mJSONUpdateEventData.append("\"result\":\"" + aUpdateResult + "\"");
		mJSONUpdateEventData.append(',');

		// New Version
		mJSONUpdateEventData.append("\"newversion\":\"" + aNewVersion + "\"");
		mJSONUpdateEventData.append(',');

		// Start time
		mJSONUpdateEventData.append("\"started\":\"" + aStartTimeStr + "\"");
		mJSONUpdateEventData.append(',');

		// Next attempt time
		mJSONUpdateEventData.append("\"nextattempt\":\"" + aNextAttemptStr + "\"");
		mJSONUpdateEventData.append(',');



		NetworkUsageReporterEx.EventGeneratorThread aRunnable = new NetworkUsageReporterEx.EventGeneratorThread(this, mJSONUpdateEventData, aUsername, ASSID, aCFV, AAPMACAddress, ASigStr, false, 0);
		mUpdateEventDispatcherThread = new Thread(aRunnable);
		mUpdateEventDispatcherThread.start();
	}


	/**
	 * Reads the record at the current start index from the data store.
	 */
	public final boolean internalizeEventRecords() throws IOException {

		String aFileName = null;
		boolean aReturnVal = false;

		// Reads the slot at the current start index into mCurrentPostRecord through the entity.
		aFileName = mFreeEntityBase+String.valueOf(mCurrentStartRecordIndex);

		if(mStore != null) {
			try {
				mStore.internalizeEntity(aFileName, mFreeEntity);
			}
			catch (IllegalArgumentException anExcep) {
			}
			catch (DataStoreExceptions.FileDoesntExistException anExcep) {
				// A missing slot or a store error returns false. With no store, or on
				// IllegalArgumentException, true is returned though nothing was read.
				return aReturnVal;
			}
			catch (DataStoreExceptions.DataStoreException anExcep) {
				return aReturnVal;
			}
		}
		aReturnVal = true;

		return aReturnVal;
	}

	/**
	 * Reads the storage header from the data store.
	 */
	public final boolean internalizeHeaders() throws IOException {
		boolean aReturnVal = false;

		try {
			// Restores the record count, the indices and, for a stored header of version 2 or
			// above, the event counter.
			mStore.internalizeEntity(mHdrName, mFreeHdrEntity);
		}
		catch (IllegalArgumentException anExcep) {
		}
		catch (DataStoreExceptions.FileDoesntExistException anExcep) {
			return aReturnVal;
		}
		catch (DataStoreExceptions.DataStoreException anExcep) {
			return aReturnVal;
		}
		aReturnVal = true;

		return aReturnVal;
	}

	/**
	 * Starts sending the stored event records, unless a dispatcher is already running.
	 * @return      The number of login records
	 */
	public final synchronized int sendPendingEventRecords() {
		// Uses the same single-dispatcher rule as appendEventRecord. The dispatcher stores nothing
		// and only posts.
		if (mFreeEventDispatcherThread == null || !mFreeEventDispatcherThread.isAlive())
		{
			//
			// Create a thread dispatch for this that reads the stored
			// records and sends them to the UER.
			//
			NetworkUsageReporterEx.FreeEventDispatcherThread aStoreRunnable = new NetworkUsageReporterEx.FreeEventDispatcherThread(this, null, true);
			mFreeEventDispatcherThread = new Thread(aStoreRunnable);
			mFreeEventDispatcherThread.start();
		}
		// Returns the base reporter's login record count, not the number of stored event records.
		return mLoginRecords.size();
	}

	/**
	 * Reads the net-status function controls, enables or disables each event
	 * type accordingly and applies the record rollover count.
	 */
	 public final synchronized void updateReportingNetStatus() {

	        try
	        {
	            // Each control is read on its own. A missing control or a failed read leaves that
	            // event's current flag unchanged.
	            FunctionControls aFunctionControls = ConfigUpdater.instance().getFunctionControls();
	            FunctionControls.FunctionControl aFCLogin, aFCUpdate, aFCAssociation, aFCCheck, aFCProbe, aFCUI, aFCPerformance;

	            //
	            // This one will be disabled if the login events are disabled
	            //
	            try
	            {
	                //- Login
	                aFCLogin = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_LOGIN);
	                if (aFCLogin != null)
	                {
	                    // Any mode other than "Enable", ignoring case, disables the event.
	                    // Example: "enable" enables and "Disabled" disables.
	                    if (aFCLogin.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mLoginEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mLoginEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- Update
	                aFCUpdate = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_UPDATE);
	                if (aFCUpdate != null)
	                {
	                    if (aFCUpdate.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mUpdateEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mUpdateEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- Association
	                aFCAssociation = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_ASSOCIATION);
	                if (aFCAssociation != null)
	                {
	                    if (aFCAssociation.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mAssociationEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mAssociationEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- Check
	                aFCCheck = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_CHECK);
	                if (aFCCheck != null)
	                {
	                    if (aFCCheck.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mCheckEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mCheckEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- Probe
	                aFCProbe = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_PROBE);
	                if (aFCProbe != null)
	                {
	                    if (aFCProbe.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mProbeEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mProbeEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- UI Events
	                aFCUI = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_UI);
	                if (aFCUI != null)
	                {
	                    if (aFCUI.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mUIEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mUIEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //- Performance Events
	                aFCPerformance = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_PERFORMANCE);
	                if (aFCPerformance != null)
	                {
	                    if (aFCPerformance.getMode().compareToIgnoreCase("Enable") != 0)
	                    {
	                        mPerformanceEventRepDisabled = true;
	                    }
	                    else
	                    {
	                        mPerformanceEventRepDisabled = false;
	                    }
	                }
	            }
	            catch (ConfigUpdaterExceptions.ConfigException aExcep)
	            {}

	            try
	            {
	                //-- Rollover count
	                FunctionControls.FunctionControl anObj = (FunctionControls.FunctionControl)aFunctionControls.get(FCID_NETSTATUS_ROLLOVERCOUNT);
	                if (anObj != null) {
	                    String aString = anObj.getMode();
	                    // The rollover count is parsed as a decimal integer from the control's
	                    // mode string.
	                    mEngine.setUERRecordRolloverCount(Integer.valueOf(aString));
	                }
				}
				catch (ConfigUpdaterExceptions.ConfigException anExcep) {
				}
			}
			catch(IOException e) {
			}
			catch (EngineExceptions.InvalidConfigurationException r) {
			}
		} // function ends

    /******************************************************************************
     * Completes an event record with the common parameters and dispatches it,
     * on its own thread.
     *
     ******************************************************************************/
    static class EventGeneratorThread implements Runnable {
        /**
         * Completes an event record with the common parameters, on its own thread.
         */
        private final StringBuffer mEventDataBuf;
        private final String mUser, mSSID, mApMac;
        private final boolean mSendRecords ;
        private final int mCfv, mSigStr, mCurrSeqNo;
        final NetworkUsageReporterEx outer;

        EventGeneratorThread(NetworkUsageReporterEx outer, StringBuffer anEventDataBuf,
                                              String aUser, String aSSID, int aCFV, String aApMac, int aSigStr,
                                              boolean aSendRecords, int aCurrSeqno) {
            super();
            this.outer       = outer;
            mEventDataBuf = new StringBuffer(anEventDataBuf);
            mUser = aUser;
            mSSID = aSSID;
            mCfv = aCFV;
            mApMac = aApMac;
            mSigStr = aSigStr;
            mSendRecords = aSendRecords;
            mCurrSeqNo = aCurrSeqno;
            outer.mLogger.writeInfoTrace("NUR", "EventGeneratorThread constructor, event creation shall happen in a new thread ");
        }

        /**
         * appendAllParametersAndDispatch is synchronized on the reporter, so this waits until the
         * generate method that started the thread has returned.
         */
        public void run() {
            outer.mLogger.writeInfoTrace("NUR", "Creating event in a new thread ");
            outer.appendAllParametersAndDispatch(mEventDataBuf, mUser, mSSID, mCfv,
                    mApMac, mSigStr, mSendRecords,
                    mCurrSeqNo);
        }
    }

    /******************************************************************************
     * This is a thread launch for storing event records and dispatching them to
     * the UER server.
     *
     ******************************************************************************/
    static class FreeEventDispatcherThread implements Runnable {
        /**
         * Stores one record and, when asked, posts the stored records in bundles until they are gone,
         * sending fails, or the thread is interrupted.
         */
        private final boolean mSendRecords;
        private String mPostDataRecord;
        final NetworkUsageReporterEx outer;

        FreeEventDispatcherThread(NetworkUsageReporterEx outer, String aRecord, boolean aSendRecords) {
            super();
            this.outer = outer;
            mSendRecords = aSendRecords;
            mPostDataRecord = aRecord;
        }

        public void run() {

            if (mSendRecords) {

                // Refreshes the URL first, so a function control value set since startup is used for
                // this run.
                outer.getReporterURL();

                if ( mPostDataRecord != null ) {
                    outer.appendEventRecordToStorage(mPostDataRecord);
                }

                //
                // Without a registration number yet, try to get one so the stored
                // records can be sent.
                //
                if ( outer.mRegNumber == null ) {
                    try {
                        outer.getRegistrationNumber(false, outer.mUsername, outer.mBrand);
                    } catch (NURExceptions.NURException aNURExp) {
                    }
                }
                // Records can only be sent once the registration number is known.
                if ( outer.mRegNumber != null ) {
                    // Post the stored records in bundles of getUERBundleCount() records
                    while ( outer.mFreeEventRecordCount > outer.mEngine.getUERBundleCount() && !Misc.isThreadInterrupted() ) {
                        // Extract the data from the internalized queue. This will construct for the number
                        // of items needed to fill a bundle
                        outer.internalizeAndConstructBundle();

                        StringBuffer aPostData = new StringBuffer(outer.mPostRecordsBundle.length());

                        //-- Event open token
                        aPostData.append('{');
                        aPostData.append("\"events\":[");
                        // Now add the log records to the JSON post
                        aPostData.append(outer.mPostRecordsBundle);
                        aPostData.append(']');
                        //-- Final close of the data
                        aPostData.append('}');

                        outer.mLogger.writeInfoTrace("NUR", "Event Records postData: " + aPostData.toString() );

                        HTTPManager aHTTPManager = new HTTPManager();

                        HTTPParams aHTTPParams = new HTTPParams();
                        aHTTPParams.mURL = outer.mReportURL;
                        aHTTPParams.mAuth = false;
                        aHTTPParams.mObey302 = true;
                        aHTTPParams.mUAS = outer.mEngine.getUAS();
                        aHTTPParams.mPostVars = aPostData.toString();
                        aHTTPParams.mContentType = "application/vnd.telnedex-com.ber+json; version=1.0";
                        aHTTPParams.mUseCellularDataifAvailable = outer.mEngine.useCellularDataForUER();
                        aHTTPParams.mCollectUERData = false;

                        int aHttpReturnCode = 0;
                        // Try this operation twice at the most
                        for ( int k = 0; k < 2; k++ ) {

                            if ( Misc.isThreadInterrupted() ) {
                                return;
                            }
                            try {
                                aHttpReturnCode = aHTTPManager.PostUrl(aHTTPParams);
                            } catch (HTTPExceptions.HTTPException aExp) {

                                // lets print the exception at first
                                outer.mLogger.writeErrorTrace(aExp, "NUR","NUR HTTP Exception : " + aExp.getMessage());

                            } catch (IOException aExp) {
                                // Assume wireless is off, so move onto the next one
                                outer.mLogger.writeErrorTrace(aExp, "NUR" ,"NUR HTTP IO exception : " + aExp.getMessage());

                                return;
                            } catch ( RuntimeException aExp) {

                                outer.mLogger.writeErrorTrace(aExp, "NUR" ,"NUR HTTP IO exception : " + aExp.getMessage());

                                //
                                // Have to bail so we don't get stuck in an infinite loop.
                                //
                                return;
                            }

                            outer.mLogger.writeInfoTrace("NUR","Event Records HTTP return code : " + aHttpReturnCode);

                            // Both 200 and 400 count as accepted, and the bundle's slots are removed.
                            // Any other code is retried.
                            if ( aHttpReturnCode != 200 && aHttpReturnCode != 400 ) {
                                continue;
                            }

                            // The bundle was accepted, remove its records from storage
                            for ( int n = 0; n < outer.mEngine.getUERBundleCount(); n++ )	{

                                if ( Misc.isThreadInterrupted() ) {
                                    return;
                                }
                                synchronized(outer.mLockEx) {
                                    // Now figure out what file we need to remove since we've now got a good
                                    // sucessful transmit
                                    String aFileName = outer.mFreeEntityBase + String.valueOf(outer.mCurrentStartRecordIndex);

                                    //Remove entity now that we've got a good transmit.
                                    if(outer.mStore != null) {
                                        outer.mLogger.writeInfoTrace("NUR","Removing record (" + outer.mCurrentStartRecordIndex +") from storage");
                                        try {
                                            outer.mStore.removeEntity(aFileName);
                                        }
                                        catch (DataStoreExceptions.DataStoreException anExcep) {
                                            outer.mLogger.writeErrorTrace(anExcep.hashCode(), "NUR", anExcep.getMessage());
                                        }

                                        outer.mCurrentStartRecordIndex++;
                                        if ( outer.mCurrentStartRecordIndex > (outer.mEngine.getUERRecordRolloverCount() - 1) ) {
                                            outer.mCurrentStartRecordIndex = 1;
                                        }

                                        outer.mFreeEventRecordCount--;

                                        // Once the count drops to zero, the indices are reset to the
                                        // empty-ring state of start 1 and end 0.
                                        if ( outer.mFreeEventRecordCount == 0 ) {
                                            outer.mCurrentStartRecordIndex = 1;
                                            outer.mCurrentEndRecordIndex = 0;
                                        }

                                        // Then add the header to the external storage
                                        try {
                                            // The header is rewritten after every removal, so a stop
                                            // mid-bundle leaves storage consistent with the slots
                                            // already removed.
                                            outer.mStore.externalizeEntity(outer.mHdrName, outer.mFreeHdrEntity);
                                        }
                                        catch (IllegalArgumentException anExcep) {
                                        }
                                        catch (DataStoreExceptions.DataStoreException anExcep) {
                                        } catch (IOException e) {
                                        }
                                        outer.mLogger.writeInfoTrace("NUR","Externalizing record count : " + outer.mFreeEventRecordCount);

                                    }

                                }
                            }

                            mPostDataRecord = null;

                            // The bundle was sent, stop retrying
                            break;
                        }

                        // Stop when all attempts for this bundle failed
                        if (aHttpReturnCode != 200 && aHttpReturnCode != 400)  {

                            break;
                        }
                    }
                }
            }
            else {
                // Without the send flag the record is only stored.
                outer.appendEventRecordToStorage(mPostDataRecord);
            }
        }
    }

    /**************************************************************************
     * @class Datastore entity structure for one FREE event post record
     *
     **************************************************************************/
    public static final class FreeStoreEntity implements DataStoreEntity
    {
    	/**
    	 * Holds no record itself: it writes and reads the reporter's mCurrentPostRecord. The stored
    	 * version is ignored on read.
    	 */
    	private long mVersion;
    	final NetworkUsageReporterEx outer;


    	public FreeStoreEntity(NetworkUsageReporterEx outer) {
    		this.outer = outer;
    		mVersion = 1;
    	}

    	public final void externalize(DataStoreAttribute.Writer aWtr) throws IOException {
    		// A null record is written as an empty string, which internalize turns back into null.
    		aWtr.write(outer.mCurrentPostRecord == null ? "" : outer.mCurrentPostRecord);
    	}

    	public final long getVersion(){
    		return mVersion;
    	}

    	public final void internalize(DataStoreAttribute.Reader aRdr) throws IOException{
    		String aCurrData = null;

    		aCurrData = aRdr.readString();

    		// a null record is stored as an empty string
    		outer.mCurrentPostRecord = "".compareTo(aCurrData) == 0 ? null : aCurrData;
    	}

    	public final void setVersion(long aVersion) {

    	}
    }

    /****************************************************************************
     * @class Datastore entity structure for the FREE storage control info
     *        This is the header that tracks the record count, the start/end
     *        record indices and the event counter
     ****************************************************************************/
    public static final class FreeStoreHdrEntity implements DataStoreEntity
    {
    	/**
    	 * Header layout in order: record count, start index, end index, event counter. Version 2
    	 * headers carry the counter; older ones end after the end index.
    	 */
    	private long mVersion;
    	private long mStoredVersion;
    	final NetworkUsageReporterEx outer;

    	public FreeStoreHdrEntity(NetworkUsageReporterEx outer) {
    		this.outer = outer;
    		mVersion = 2;
    	}

    	/**
    	 * Reads the record count and the start/end indices.
    	 * @throws EngineExceptions.InternalizeException if they cannot be read.
    	 **/
    	private void safeInternalize(DataStoreAttribute.Reader aRdr) throws EngineExceptions.InternalizeException {
    		try {

    			// Fields are assigned as they are read, so a failure part way keeps the values read
    			// before it. Example: if the start index fails, the count is already updated.
    			outer.mFreeEventRecordCount = aRdr.readInt(); // read header info
    			outer.mCurrentStartRecordIndex = aRdr.readInt();
    			outer.mCurrentEndRecordIndex = aRdr.readInt();

    		}
    		catch(Exception exp) {
    			throw new EngineExceptions.InternalizeException();
    		}
    	}
    	public final void externalize(DataStoreAttribute.Writer aWtr) throws IOException {

    		aWtr.write(outer.mFreeEventRecordCount);
    		aWtr.write(outer.mCurrentStartRecordIndex);
    		aWtr.write(outer.mCurrentEndRecordIndex);
    		aWtr.write(outer.mCounter);

    	}

    	public final long getVersion(){
    		return mVersion;
    	}

    	public final void internalize(DataStoreAttribute.Reader aRdr) throws IOException {
    		try
    		{
    			// A header that cannot be read is ignored, and the counter is not read either.
    			safeInternalize(aRdr);
    		}
    		catch (EngineExceptions.InternalizeException aExcep)
    		{
    			//
    			// This would have been bad
    			//
    			return;
    		}

    		// Reads the counter only when the stored header is version 2 or above. This relies on
    		// setVersion having recorded the stored version; before that mStoredVersion is 0 and the
    		// counter is skipped.
    		if(mVersion <= mStoredVersion) {
    			outer.mCounter = aRdr.readInt();
    		}
    	}

    	public final void setVersion(long aVersion) throws DataStoreExceptions.IncompatibleVersionException {
    		mStoredVersion = aVersion;
    		// A header newer than this code's version is rejected rather than read.
    		if(aVersion > mVersion) {
    			throw new DataStoreExceptions.IncompatibleVersionException();
    		}
    	}
    }
}
