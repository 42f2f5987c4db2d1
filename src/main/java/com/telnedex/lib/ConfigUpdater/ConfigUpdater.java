/*
 * Singleton that holds the device configuration and keeps it in step with the data store and a
 * remote server. The configuration covers update settings, function controls, credentials,
 * scripts, profiles, network lists and capabilities. The constructor builds the sub-objects, opens
 * the DataStore and runs init, which reads persisted state, applies caps.xml, and falls back to
 * def.xml when nothing was stored or the stored config has expired. update() gates on retry and
 * interval times, builds a query URL, downloads the document through HTTPManager and parses it
 * with ConfigUpdaterEngine, which reports back through the public setters. On interruption or a
 * parse failure it calls internalize to restore the last persisted state. Download and parse
 * progress is mapped by mProgressType onto one 0 to 100 scale for notifiers, and mSyncObject
 * guards mHttpManager so cancelUpdate can run from another thread.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.NetworkUsageReporter.NURExceptions;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporterEx;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.engine.BWUpdaterEvents;
import com.telnedex.lib.engine.EngineExceptions;
import com.telnedex.lib.http.HTTPExceptions;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;
import com.telnedex.lib.http.HTTPEvents;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;

public final class ConfigUpdater {
	/**
	 * Sent as the swversion query parameter on every update request.
	 */
	private final int					mSwVersion						= 1;		// hard coded now
	/**
	 * Sent as the request query parameter.
	 */
	private final String				mRequest						= "SwConfig";

	private final TraceLogger			mLogger							= TraceLogger.instance();

	/**
	 * Supplies the registration number for the update URL and is told to refresh its reporting
	 * status after a config change.
	 */
	private NetworkUsageReporterEx		mNUR							= null;
	private final boolean				mNUREnabled						= true;
	
	private HTTPManager					mHttpManager					= null;
	/**
	 * Last URL built by update(), reported in usage event records.
	 */
	private String						mFullUpdateURL					= null;
	/**
	 * Epoch milliseconds of the first attempt in a run of attempts; set only while zero and reset
	 * to zero by a SUCCESS status in generateUpdateUEREvent.
	 */
	private long						mLastUpdateStartTime			= 0;
	
	/**
	 * These four values select the progress mapping in notifyUpdateProgress.
	 */
	public final int					TYPE_PREDOWNLOAD_LOADDEFCONFIG	= 1;
	public final int					TYPE_DOWNLOAD					= 2;
	public final int					TYPE_UPDATE_LOADDEFCONFIG		= 3;
	public final int					TYPE_UPDATE						= 4;
	/**
	 * Key under which the update settings and timestamps are stored in the DataStore.
	 */
	private final String				mEntityName						= "config";

	/**
	 * These four are set by the config engine through the public setters during a parse, and
	 * cleared before each download.
	 */
	private boolean						mNoUpdateFlag;
	private boolean						mUpdateIgnoredFlag;
	private int							mError;
	private String						mErrorMessage;

	/**
	 * Epoch milliseconds of the last download attempt; drives the minimum retry gate and is
	 * persisted.
	 */
	long								mLastUpdateTry;
	/**
	 * Epoch milliseconds of the last accepted update; zero means never, which disables the expiry
	 * checks in init and update.
	 */
	long								mLastUpdateTime;

	BWCommonEngine						mEngInstance;
	final ConfigUpdater.SwConfigData	mSwConfigData;
	private FunctionControls			mFuncControls;
	private Credentials					mCredentials;
	/**
	 * Listeners for progress; addNotifier keeps it free of duplicates.
	 */
	private Vector						mNotifiers;
	private int							mProgressType;
	private final Capabilities			mCapabilities;
	private DataStore					mStore;
	private Scripts						mScripts;
	private Profiles					mProfiles;
	private NetworkLists				mNetworkLists;
	private ConfigUpdater.CfgUpdaterStoreEntity mCfgUpdaterEntity;
	/**
	 * Lock for every read and write of mHttpManager, so cancelUpdate never races with the download
	 * clearing it.
	 */
	private Object						mSyncObject						= new Object();

	private static ConfigUpdater		sInstance						= null;



	/**
	 * Parses caps.xml from the data directory through the same path as a downloaded config, then
	 * writes the capabilities to their own store.
	 */
	private void LoadCapabilities() throws ConfigUpdaterExceptions.ConfigException, IOException, InterruptedException {

		mLogger.writeInfoTrace("CFG", "Starting Config Updater Load Capabilities ");
		String capsFile = mEngInstance.getDataDir() + BWFileImp.SEPARATOR + "caps.xml";
		updateConfiguration(capsFile);

		// persist the capabilities
		mCapabilities.externalize();

	}

	/**
	 * clear() runs first so def.xml is applied to an empty configuration instead of being merged
	 * into the current one.
	 */
	private void LoadDefaultConfig() throws ConfigUpdaterExceptions.ConfigException, IOException, InterruptedException {

		mLogger.writeInfoTrace("CFG", "Starting Config Updater Load Default Config ");
		
		clear();

		String defFile = mEngInstance.getDataDir() + BWFileImp.SEPARATOR + "def.xml";
		updateConfiguration(defFile);

	}

	/**
	 * Keeps results of an earlier parse from affecting the error and ignored checks of the next
	 * update.
	 */
	private void clearErrorFlags() {
		mNoUpdateFlag = false;
		mUpdateIgnoredFlag = false;
		mError = 0;
		mErrorMessage = null;
	}

	/**
	 * Parameters are appended straight after mAutoUpdateURL with no separator, so the stored base
	 * URL must be non-null and already end in a query separator. For example, a base ending in "?"
	 * gives base?protocol=2&swversion=1&currentversion=5&request=SwConfig&lang=... for protocol 2
	 * and version 5.
	 */
	private String constructUpdateURL(String user) {
		StringBuffer url = new StringBuffer(mSwConfigData.mAutoUpdateURL.length() * 2);

		url.append(mSwConfigData.mAutoUpdateURL);
		url.append("protocol=" + String.valueOf(mSwConfigData.mProtocol));
		url.append("&swversion=" + String.valueOf(mSwVersion));
		url.append("&currentversion=" + String.valueOf(mSwConfigData.mVersion));
		url.append("&request=" + String.valueOf(mRequest));
		url.append("&lang=" + Conversions.urlEncode(mEngInstance.getLanguage(), false));

		// reg and groupid are optional and are added only when non-null.
		String reg = getRegOrSerialNumber(user);
		if (reg != null) {
			url.append("&reg=" + Conversions.urlEncode(reg, false));
		}
		String groupId = mSwConfigData.mGroupId;
		if (groupId != null) {
			url.append("&groupid=" + Conversions.urlEncode(groupId, false));
		}
		
		mLogger.writeInfoTrace("CFG", "Constructed Update URL :\n\tprotocol  \t" + "= " + mSwConfigData.mProtocol + "\n\tswVersion \t" + "= " + mSwVersion
		+ "\n\tcurrVersion \t" + "= " + mSwConfigData.mVersion + "\n\trequest \t\t" + "= " + mRequest + "\n\tlang\t \t\t" + "= "
		+ mEngInstance.getLanguage() + "\n\treg \t\t\t" + "= " + reg + "\n\tgroupId\t\t" + "= " + groupId);

		return url.toString();
	}

	/**
	 * Returns the body on HTTP 200 and throws UnauthorizedHTTPException on 401. Any other code
	 * returns null, which update() turns into an HTTPException. Setting TYPE_DOWNLOAD makes
	 * onDownload callbacks map to 5 to 38 percent.
	 */
	private String downloadConfigData(String url, String user, String pass) throws HTTPExceptions.HTTPException, IOException {
		String data = null;

		mProgressType = TYPE_DOWNLOAD;

		// Step 1. Downloading the config file
		HTTPParams params = new HTTPParams();

		params.mURL = url;
		params.mURLEncoded = true;
		params.mAuth = true;
		// The user name goes through Conversions.sha256HashOfUsername before it is sent; the
		// password is passed as given.
		params.mUser = Conversions.sha256HashOfUsername(user);
		params.mPass = pass;
		params.mUAS = mEngInstance.getUAS();
		params.mCheckcert = true;
		params.mUseCellularDataifAvailable = mEngInstance.useCellularDataForConfigUpdates();		
		params.mCollectUERData = false;

		mLogger.writeInfoTrace("CFG", "Starting Config download.");

		
		ConfigUpdater.CfgDownloadEvents httpEvents = new ConfigUpdater.CfgDownloadEvents(this);
		// The manager is published under the lock so cancelUpdate can reach it while GetUrl
		// blocks.
		synchronized(mSyncObject){
			mHttpManager = new HTTPManager(httpEvents);
		}
		
		int httpResponse = 0;
		// If GetUrl throws, the finally still logs, with httpResponse left at 0.
		try {
			httpResponse = mHttpManager.GetUrl(params);
		} finally {
			mLogger.writeInfoTrace("CFG", "Config download done, httpResult = " + httpResponse);
		}

		switch (httpResponse) {
			case HttpURLConnection.HTTP_OK :
				// The document is read before the manager reference is dropped below.
				data = mHttpManager.getlastDocument();
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED :
				synchronized(mSyncObject){
					mHttpManager = null;
				}
				HTTPExceptions.UnauthorizedHTTPException unauthorizedError = new HTTPExceptions.UnauthorizedHTTPException();
				mLogger.writeErrorTrace(unauthorizedError, "CFG", "Unauthorized Exception :" + unauthorizedError.getMessage());
				throw unauthorizedError;
			// Other status codes leave data null.
			default :
				break;
		}

		synchronized(mSyncObject){
			mHttpManager = null;
		}
		
		return data;
	}

	/**
	 * A NURException is treated as having no registration number. The serial number is the
	 * fallback and may itself be null, in which case the URL gets no reg parameter.
	 */
	private String getRegOrSerialNumber(String user) {
		String reg = null;
		// if no reg number found then get serial id
		DeviceInfoImp.instance();

		try {
			reg = mNUR.getRegistrationNumber(false, user, mSwConfigData.mGroupId);
		} catch (NURExceptions.NURException nEx) {
		}

		if (reg == null) {
			reg = mSwConfigData.mSerialNumber;
		}

		return reg;
	}

	/**
	 * internalize returns false when no stored entity exists. Capabilities are applied on every
	 * start, and an interrupt during either load is swallowed so construction still completes.
	 */
	private void init() throws ConfigUpdaterExceptions.ConfigException, ConfigUpdaterExceptions.DataStorePersitanceException, IOException {
		mLogger.writeInfoTrace("CFG", "Starting Config Updater initialization ");
		boolean cfgRead = internalize();

		try {
			LoadCapabilities();
		} catch (InterruptedException ie) {
		}

		//since this is going to be called only once per engine initialization
		//its ok to make checks in here
		long currTime = (new Date()).getTime();

		long interval = currTime - mLastUpdateTime;

		// The config counts as expired when mValid days have passed since the last update. For
		// mValid 7 the limit is 7 * 86400 * 1000 = 604,800,000 ms, so an update 8 days old reloads
		// defaults. The 86400L keeps the product in long arithmetic, and a zero mLastUpdateTime or
		// zero mValid never expires.
		if (cfgRead == false || ((mLastUpdateTime != 0) && (mSwConfigData.mValid != 0) && (interval > mSwConfigData.mValid * 86400L * 1000))) {
			try {
				LoadDefaultConfig();
			} catch (InterruptedException ie) {
			}

			externalize(true);
		}
		mLogger.writeInfoTrace("CFG", "Completed Config Updater initialization ");
	}

	/**
	 * Lazy and synchronized. If the constructor throws, sInstance stays null and the next call
	 * tries again.
	 */
	public static synchronized ConfigUpdater instance() throws IOException, EngineExceptions.InvalidConfigurationException {
		if (sInstance == null) {
			sInstance = new ConfigUpdater();
		}
		return sInstance;
	}

	/**
	 * After this, a later instance() builds a fresh object that re-reads persisted state.
	 */
	public static void shutdown() {
		if (sInstance != null) {
			sInstance.shutdownSelf();
			sInstance = null;
		}
	}

	/**
	 * Also shuts down the usage reporter singleton that mNUR refers to.
	 */
	private void shutdownSelf() {
		mEngInstance = null;
		mFuncControls = null;
		mCredentials = null;
		mScripts = null;
		mProfiles = null;
		mNetworkLists = null;
		mNotifiers.clear();
		mNotifiers = null;
		mStore = null;
		mCfgUpdaterEntity = null;
		NetworkUsageReporterEx.shutdown();
	}

	/**
	 * Order matters here: mEngInstance must be set before SwConfigData, whose clear() reads engine
	 * defaults. Every sub-store must exist before init(), because internalize and the config
	 * engine write into them.
	 */
	private ConfigUpdater() throws IOException, EngineExceptions.InvalidConfigurationException {
		mLogger.writeInfoTrace("CFG", "Creating Config Updater Instance");
		mNoUpdateFlag = false;
		mUpdateIgnoredFlag = false;
		mError = 0;
		mErrorMessage = null;
		mLastUpdateTime = 0;
		mEngInstance = BWCommonEngine.instance();
		mSwConfigData = new ConfigUpdater.SwConfigData(this);
		mFuncControls = new FunctionControls();
		mCredentials = new Credentials();
		mScripts = new Scripts();
		mProfiles = new Profiles();
		mNetworkLists = new NetworkLists();
		mCapabilities = new Capabilities();
		mNotifiers = new Vector(1);
		mProgressType = 0;
		try {
			mStore = new DataStore(mEngInstance.getDataDir());
		} catch (DataStoreExceptions.CouldntCreateStoreException e) {
			throw new IOException("Couldnt create Data Store at: " + mEngInstance.getDataDir() + mEntityName);
		}
		mCfgUpdaterEntity = new ConfigUpdater.CfgUpdaterStoreEntity(this);

		mNUR = NetworkUsageReporterEx.instance();
		
		// A ConfigException from init is logged and surfaced as InvalidConfigurationException
		// without its cause.
		try {
			init();
		} catch (ConfigUpdaterExceptions.ConfigException configEx) {
			EngineExceptions.InvalidConfigurationException ex = new EngineExceptions.InvalidConfigurationException();
			mLogger.writeErrorTrace(configEx, "CFG", "Initialize Config Exception: " + configEx.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns false and adds nothing when the listener is already registered.
	 */
	public final boolean addNotifier(BWUpdaterEvents listener) {
		return (!mNotifiers.contains(listener)) ? mNotifiers.add(listener) : false;
	}

	/**
	 * Only has an effect while downloadConfigData holds a manager; otherwise nothing happens.
	 */
	public final void cancelUpdate() {
		synchronized(mSyncObject){
			if(mHttpManager != null){				
				//cancel if download is in progress
				mHttpManager.cancelOperation();
			}
		}
	}

	/**
	 * Resets update settings to engine defaults and empties the lists. Credentials, capabilities,
	 * group id and serial number are left as they are, because SwConfigData.clear does not touch
	 * the last two.
	 */
	public final void clear() {
		mSwConfigData.clear();
		mFuncControls.removeAll();
		mScripts.removeAll();
		mProfiles.removeAll();
		mNetworkLists.removeAll();
		clearErrorFlags();
	}

	/**
	 * The entity is always written. Passing true also writes every sub-store. An
	 * IllegalArgumentException from the store is reported as DataStorePersitanceException.
	 */
	public final void externalize(boolean flg) throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException {
		try {
			mStore.externalizeEntity(mEntityName, mCfgUpdaterEntity);
		} catch (IllegalArgumentException itEx) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		} catch (DataStoreExceptions.DataStoreException externEx) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		}

		// update() passes false when the server reports no update, so only the settings entity and
		// timestamps are rewritten.
		if (flg) {
			mCredentials.externalize();
			mFuncControls.externalize();
			mScripts.externalize();
			mProfiles.externalize();
			mNetworkLists.externalize();

			mLogger.writeInfoTrace("CFG", "Externalized all config data");
		}
	}

	/**
	 * Failures to get the reporter or the associated SSID are swallowed; the SSID then stays null.
	 * The end time is now plus mInterval seconds, so mInterval 86400 puts it 86,400,000 ms ahead.
	 */
	public final void generateUpdateUEREvent(final String url, final String status) {
		NetworkUsageReporterEx nur = null;
		
		try {
			nur = NetworkUsageReporterEx.instance();
		} catch (Exception ex) { // the reporter's constructor may rethrow an undeclared IOException
		}

		if (nur != null) {
			String currNetworkName = null;
			try {
				currNetworkName = WiFiManager.Instance().wiFiEngine().wifiGetAssociatedSSID();
			} catch (WiFiExceptions.WiFiException e1) {
			}

			long rampUpTimeMs = (new Date()).getTime();
			long rampDownTimeMs = rampUpTimeMs + (mSwConfigData.mInterval * 1000);

			nur.generateUpdateEventRecord(url, currNetworkName, DeviceInfoImp.instance().getAPMAC(), DeviceInfoImp.instance()
					.getSignalStrength(), "config", mFullUpdateURL, status, mSwConfigData.mVersion,
					mSwConfigData.mVersion,
					mLastUpdateStartTime, rampDownTimeMs);

			// The match is case-insensitive, and a success resets the start time so the next
			// attempt begins a new run.
			if (status.toUpperCase().contains("SUCCESS") == true) {
				mLastUpdateStartTime = 0;
			}
		}
	}

	public final Capabilities getCapabilities() {
		return mCapabilities;
	}

	public final int getConfigVersion() {
		return mSwConfigData.mVersion;
	}

	public final Credentials getCredentials() {
		return mCredentials;
	}

	public final String getDataDir() {
		return mEngInstance.getDataDir();
	}

	public final FunctionControls getFunctionControls() {
		return mFuncControls;
	}

	public final String getGroupId() {
		return mSwConfigData.mGroupId;
	}

	public final long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public final NetworkLists getNetworkLists() {
		return mNetworkLists;
	}

	public final Profiles getProfiles() {
		return mProfiles;
	}

	public final Scripts getScripts() {
		return mScripts;
	}

	public final String getSerialNumber() {
		return mSwConfigData.mSerialNumber;
	}

	public final ConfigUpdater.SwConfigData getSwConfigData() {
		return mSwConfigData;
	}

	/**
	 * Returns false only when the settings entity file does not exist. Credential load errors are
	 * ignored, while exceptions from the other sub-stores propagate. Also used by update and
	 * resetConfiguration to discard partially applied changes.
	 */
	public final boolean internalize() throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException {
		try {
			mStore.internalizeEntity(mEntityName, mCfgUpdaterEntity);
		} catch (IllegalArgumentException itEx) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		} catch (DataStoreExceptions.FileDoesntExistException dbEx) {
			return false;
		} catch (DataStoreExceptions.DataStoreException internEx) {
			throw new ConfigUpdaterExceptions.DataStorePersitanceException();
		}

		try {
			mCredentials.internalize();
		} catch(Exception ce){
			//probably the credentials file didnt exist
		}
		
		mFuncControls.internalize();
		mScripts.internalize();
		mProfiles.internalize();
		mNetworkLists.internalize();
		mCapabilities.internalize();
		return true;
	}

	public final boolean isNoUpdateFlagSet() {
		return mNoUpdateFlag;
	}

	public final boolean isUpdateIgnoredFlagSet() {
		return mUpdateIgnoredFlag;
	}

	/**
	 * Integer division throughout. A download at 60 gives 60/3+5 = 25 and at 100 gives 38. An
	 * update at 0 gives 50 and at 100 gives 100. A pre-download default load at 100 gives 5.
	 */
	public final void notifyUpdateProgress(int progress) {
		// base interval: 0 - 100

		// download max progress 5 - 38
		// update max progress 50 - 100
		int totalProgress = 0;

		switch (mProgressType) {
			case TYPE_PREDOWNLOAD_LOADDEFCONFIG :
				totalProgress = (progress / 20); // 5%
				break;
			case TYPE_DOWNLOAD :
				totalProgress = (progress / 3) + 5; // 33% + 5%
				break;
			case TYPE_UPDATE_LOADDEFCONFIG :
				//TODO: Implement Later
				totalProgress = 0;
				break;
			case TYPE_UPDATE :
				totalProgress = (progress / 2) + 50; // 50% + 50%
				break;
			default :
				totalProgress = 0;
		}

		// Listeners are called in registration order on the calling thread.
		int count = mNotifiers.size();
		for (int i = 0; i < count; i++) {
			((BWUpdaterEvents) mNotifiers.get(i)).onUpdateProgress(totalProgress);
		}
	}

	public final boolean removeNotifier(BWUpdaterEvents listener) {
		return mNotifiers.remove(listener);

	}

	/**
	 * An interrupt while loading defaults re-sets the thread's interrupt flag, restores the
	 * persisted state and surfaces as InterruptedIOException. Zeroing both timestamps lets the
	 * next update pass the time gates at once and turns off expiry until it succeeds.
	 */
	public final void resetConfiguration() throws ConfigUpdaterExceptions.ConfigException,
	        ConfigUpdaterExceptions.DataStorePersitanceException, IOException {
		mLogger.writeInfoTrace("CFG", "Starting Config RESET ");

		mProgressType = TYPE_UPDATE;

		// load default configuration
		try {
			LoadDefaultConfig();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			internalize();
			throw new InterruptedIOException();
		}

		// update against new config
		mEngInstance.updateUAS();
		mNUR.updateReportingNetStatus();

		// reset the last update time
		mLastUpdateTry = 0;
		mLastUpdateTime = 0;

		// externalize everything
		externalize(true);
	}

	/**
	 * The setters below truncate their input: the URL to 255 characters, the group id to 128 and
	 * the serial number to 32. A null is stored as null.
	 */
	public final void setAutoUpdateURL(String autoUpdateUrl) {
		if (autoUpdateUrl != null && autoUpdateUrl.length() > 255) {
			mSwConfigData.mAutoUpdateURL = autoUpdateUrl.substring(0, 255);
		} else {
			mSwConfigData.mAutoUpdateURL = autoUpdateUrl;
		}
	}

	public final void setGroupId(String groupId) {
		if (groupId != null && groupId.length() > 128) {
			mSwConfigData.mGroupId = groupId.substring(0, 128);
		} else {
			mSwConfigData.mGroupId = groupId;
		}
	}

	/**
	 * A positive error code makes update() throw InvalidRequestException once the parse finishes.
	 */
	public final void setInvalidRequest(int err, String msg) {
		mError = err;
		mErrorMessage = msg;
	}

	public final void setNoUpdateFlag(boolean flag) {
		mNoUpdateFlag = flag;
	}

	public final void setProgressType(int progressType) {
		mProgressType = progressType;
	}

	public final void setSerialNumber(String serialNumber) {
		if (serialNumber != null && serialNumber.length() > 32) {
			mSwConfigData.mSerialNumber = serialNumber.substring(0, 32);
		} else {
			mSwConfigData.mSerialNumber = serialNumber;
		}
	}

	public final void setUpdateIgnoredFlag(boolean flag) {
		mUpdateIgnoredFlag = flag;
	}

	/**
	 * A null user name with a null password, or an empty name with an empty password, becomes the
	 * preconfigured pair. Exactly one null is rejected with HTTPException before any network work.
	 */
	public final void update(String usernameStr, String passwordStr) throws
	        HTTPExceptions.HTTPException, HTTPExceptions.HTTPSSLException, ConfigUpdaterExceptions.TimeNotElapsedException,
	        ConfigUpdaterExceptions.InvalidRequestException, ConfigUpdaterExceptions.ConfigException, IOException, InterruptedException,
	        ConfigUpdaterExceptions.UpdateIgnoredException, ConfigUpdaterExceptions.DataStorePersitanceException {
		
		String username = usernameStr;
		String password = passwordStr;
		
		if ((usernameStr == null) && (passwordStr == null)) {
			// for preconfigured updates, use default username/passwords. e.g. preconfigured:preconfigured
			username = "preconfigured";
			password = "preconfigured";
		}
		
		if(username == null || password == null){
			throw new HTTPExceptions.HTTPException("Username or password not present");
		}
		
		//allow for preconfured:preconfigured and empty username and password combinations.
		if(username.equals("") && password.equals("")){
			username = "preconfigured";
			password = "preconfigured";
		}
		
		//since u again need to wait before anything can be downloaded
		long currTime = (new Date()).getTime();
		// mMinRetry is in seconds. With the default 60, any attempt within 60,000 ms of
		// mLastUpdateTry throws TimeNotElapsedException.
		long minRetryInMillis = mSwConfigData.mMinRetry * 1000;
		if (currTime - mLastUpdateTry <= minRetryInMillis) { // if within the min retry interval, then do nothing
			throw new ConfigUpdaterExceptions.TimeNotElapsedException("Cannot update, wait for some time and try again");
		}

		long interval = currTime - mLastUpdateTime;
		long updateInterval = mSwConfigData.mInterval * 1000;
		// A failed login bypasses the interval. Otherwise mInterval seconds must have passed since
		// the last accepted update, one day at the default 86400. A zero mLastUpdateTime makes the
		// interval huge, so a first update always passes.
		if (mEngInstance.loginFailed() || (interval >= updateInterval)) { // if login had failed earlier, or if the regular update interval has elapsed

			long expires = mSwConfigData.mValid * 86400L * 1000;
			// An expired config is replaced by defaults before the download. The mLastUpdateTime >
			// 0 test skips this for a device that has never updated.
			if (mLastUpdateTime > 0 && mSwConfigData.mValid > 0 && interval > expires) { // if config has expired, then load default config
				setProgressType(TYPE_PREDOWNLOAD_LOADDEFCONFIG);
				LoadDefaultConfig();
			}

			clearErrorFlags();
			String url = constructUpdateURL(username);
			mFullUpdateURL = url;
			String data = null;

			// Each interrupt check restores the persisted state before throwing, so a cancelled
			// run leaves no partial changes in memory.
			if (Misc.isThreadInterrupted()) {
				internalize();
				throw new InterruptedException();
			}

			try {
				data = downloadConfigData(url, username, password);
			} catch (HTTPExceptions.DefaultHTTPException xNOerrask) {
				throw xNOerrask;
			} catch (HTTPExceptions.HTTPSSLException httpError) {
				if (Misc.isThreadInterrupted()) {
					internalize();
					throw new InterruptedException();
				} else {
					throw httpError;
				}
			} catch (HTTPExceptions.RequestInProgressException requestInProgressError) {
				throw requestInProgressError;
			} catch (HTTPExceptions.HTTPException httpError) {
				// record the time of this attempt
				mLastUpdateTry = (new Date()).getTime();

				// whether succeeded/fail fresh start
				if (mLastUpdateStartTime == 0) {
					mLastUpdateStartTime = mLastUpdateTry;
				}

				if (Misc.isThreadInterrupted()) {
					internalize();
					throw new InterruptedException();
				}

				throw httpError;
			}

			// Records the attempt only after a download that did not throw.
			mLastUpdateTry = (new Date()).getTime();

			// whether succeeded/fail fresh start
			if (mLastUpdateStartTime == 0) {
				mLastUpdateStartTime = mLastUpdateTry;
			}

			if (Misc.isThreadInterrupted()) {
				internalize();
				throw new InterruptedException();
			}

			// Null here means the server answered with a code other than 200 or 401.
			if (data == null) {
				throw new HTTPExceptions.HTTPException("Could not download config data");
			}

			// getBytes uses the platform default charset to turn the document back into a stream
			// for the parser.
			ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
			setProgressType(TYPE_UPDATE);
			try {
				updateConfiguration(bais);
			} catch (ConfigUpdaterExceptions.ConfigException usEx) {
				internalize();
				throw usEx;
			} catch (IOException ioEx) {
				internalize();
				throw ioEx;
			} catch (InterruptedException inEx) {
				internalize();
				throw inEx;
			}

			// clear the login failed flag
			mEngInstance.clearLoginFailedFlag();

			// These checks come after the parse because the engine sets the flags while parsing.
			// mLastUpdateTime is not advanced in either case, so the interval gate stays open for
			// the next try.
			if (mError > 0) {
				throw new ConfigUpdaterExceptions.InvalidRequestException(mErrorMessage);
			}

			if (mUpdateIgnoredFlag) {
				throw new ConfigUpdaterExceptions.UpdateIgnoredException();
			}

			mLastUpdateTime = (new Date()).getTime();
			// With the no-update flag set, only the timestamps and settings entity are saved; the
			// sub-stores keep their stored content.
			externalize(!mNoUpdateFlag);

			if (!mNoUpdateFlag) {

				// config has changed, hence update UAS
				mEngInstance.updateUAS();

				// refresh the reporting network status
				mNUR.updateReportingNetStatus();
			}
		} else {
			throw new ConfigUpdaterExceptions.TimeNotElapsedException("Autoupdate interval not yet elapsed, cannot update now");
		}
	}

	/**
	 * A new ConfigUpdaterEngine is made for each call and given this instance, so it can reach the
	 * setters and sub-stores.
	 */
	public final void updateConfiguration(InputStream input) throws ConfigUpdaterExceptions.ConfigException, IOException, InterruptedException {

		mLogger.writeInfoTrace("CFG", "Starting Config update...");
		ConfigUpdaterEngine configEngine = new ConfigUpdaterEngine(this);
		configEngine.updateConfiguration(input);
	}

	/**
	 * The stream is closed even when parsing fails.
	 */
	public final void updateConfiguration(String fileName) throws ConfigUpdaterExceptions.ConfigException, IOException, InterruptedException {

		BWFileImp xmlFile = new BWFileImp(fileName);
		InputStream is = xmlFile.inputStream();

		try {
			updateConfiguration(is);
		} finally {
			is.close();
		}
	}


    /**
     * Receives HTTPManager callbacks and turns byte counts into 0 to 100 percentages for
     * notifyUpdateProgress. mCode and mContentLength are inherited fields filled by onHeaders.
     */
    public static final class CfgDownloadEvents extends HTTPEvents {

    	final ConfigUpdater	configUpdater;
    	private final int	DOWNLOAD_MAX_PERCENT	= 100;
    	private int			mLastPercent			= 0;

    	CfgDownloadEvents(ConfigUpdater updater) {
    		super();
    		configUpdater = updater;
    	}

    	@Override
    	public final void onDownload(int downloaded) {

    		// An unknown or non-positive content length reports completion at once.
    		if (mContentLength <= 0) {
    			configUpdater.notifyUpdateProgress(DOWNLOAD_MAX_PERCENT);
    		} else if (downloaded >= mContentLength) {
    			configUpdater.notifyUpdateProgress(DOWNLOAD_MAX_PERCENT);
    		} else {
    			// The long cast keeps downloaded * 100 from overflowing int on large bodies.
    			mLastPercent += (int) (((long) downloaded * DOWNLOAD_MAX_PERCENT) / mContentLength);
    			if (mLastPercent > DOWNLOAD_MAX_PERCENT) {
    				mLastPercent = DOWNLOAD_MAX_PERCENT;
    			}
    			configUpdater.notifyUpdateProgress(mLastPercent);
    		}
    	}

    	@Override
    	public final void onDownloadResult(boolean success) {
    	}

    	@Override
    	public final void onHeaders(int code, int contentLength) {
    		mCode = code;
    		mContentLength = contentLength;
    	}

    }

    /**
     * Serializes the update settings and both timestamps. externalize and internalize must keep
     * the same field order: version, valid, minRetry, groupId, interval, URL, serial, last update
     * time, last try time. Null strings are written as "" and read back as null, so an empty
     * string and null cannot be told apart. mProtocol is not stored and comes from engine defaults
     * on each start.
     */
    static final class CfgUpdaterStoreEntity implements DataStoreEntity {

    	final ConfigUpdater	configUpdater;
    	private long	mVersion	= 1;

    	public CfgUpdaterStoreEntity(ConfigUpdater configUpdater) {
    		this.configUpdater = configUpdater;
    		mVersion = 1;
    	}

    	@Override
    	public final void externalize(DataStoreAttribute.Writer output) throws IOException {
    		output.write(configUpdater.mSwConfigData.mVersion);
    		output.write(configUpdater.mSwConfigData.mValid);
    		output.write(configUpdater.mSwConfigData.mMinRetry);

    		String str = configUpdater.mSwConfigData.mGroupId;
    		if (str == null) {
    			str = "";
    		}
    		output.write(str);
    		output.write(configUpdater.mSwConfigData.mInterval);

    		str = configUpdater.mSwConfigData.mAutoUpdateURL;
    		if (str == null) {
    			str = "";
    		}
    		output.write(str);
    		str = configUpdater.mSwConfigData.mSerialNumber;
    		if (str == null) {
    			str = "";
    		}
    		output.write(str);

    		output.write(configUpdater.mLastUpdateTime);
    		output.write(configUpdater.mLastUpdateTry);

    	}

    	/**
    	 * Always reports 1; setVersion ignores its argument.
    	 */
    	@Override
    	public final long getVersion() {
    		return mVersion;
    	}

    	@Override
    	public final void internalize(DataStoreAttribute.Reader input) throws IOException {
    		configUpdater.mSwConfigData.mVersion = input.readInt();
    		configUpdater.mSwConfigData.mValid = input.readInt();
    		configUpdater.mSwConfigData.mMinRetry = input.readInt();

    		String strVal = input.readString();
    		if ("".compareTo(strVal) == 0) {
    			strVal = null;
    		}
    		configUpdater.mSwConfigData.mGroupId = strVal;
    		configUpdater.mSwConfigData.mInterval = input.readInt();

    		strVal = input.readString();
    		if ("".compareTo(strVal) == 0) {
    			strVal = null;
    		}
    		configUpdater.mSwConfigData.mAutoUpdateURL = strVal;

    		strVal = input.readString();
    		if ("".compareTo(strVal) == 0) {
    			strVal = null;
    		}
    		configUpdater.mSwConfigData.mSerialNumber = strVal;
    		configUpdater.mLastUpdateTime = input.readLong();
    		configUpdater.mLastUpdateTry = input.readLong();
    	}

    	@Override
    	public final void setVersion(long version) {
    	}

    }

    /**
     * Defaults from clear(): config version 1, valid 0 (no expiry), minRetry 60 seconds, interval
     * 86400 seconds. Protocol and URL come from the engine.
     */
    public static class SwConfigData {

    	public int		mProtocol;
    	public int		mVersion;
    	public int		mValid;
    	public int		mMinRetry;
    	public String	mGroupId;
    	public int		mInterval;
    	public String	mAutoUpdateURL;
    	public String	mSerialNumber;
    	final ConfigUpdater	configUpdater;

    	public void clear() {
    		mProtocol = configUpdater.mEngInstance.getDefaultUpdateProtocol();
    		mAutoUpdateURL = configUpdater.mEngInstance.getDefaultUpdateUrl();
    		mVersion = 1;
    		mValid = 0;
    		mMinRetry = 60;
    		mInterval = 86400;
    	}

    	/**
    	 * clear() leaves the group id and serial number alone, so the constructor sets them to
    	 * null itself.
    	 */
    	public SwConfigData(ConfigUpdater configUpdater) {
    		this.configUpdater = configUpdater;
    		clear();
    		mGroupId = null;
    		mSerialNumber = null;
    	}
    }
}
