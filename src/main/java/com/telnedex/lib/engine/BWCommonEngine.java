package com.telnedex.lib.engine;

import com.telnedex.lib.ConfigUpdater.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions;
import com.telnedex.lib.ConfigUpdater.Credentials.Credential;
import com.telnedex.lib.ConfigUpdater.FunctionControls;
import com.telnedex.lib.ConfigUpdater.Network;
import com.telnedex.lib.ConfigUpdater.NetworkList;
import com.telnedex.lib.ConfigUpdater.Scripts;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions;
import com.telnedex.lib.NetworkUsageReporter.NetworkUsageReporterEx;
import com.telnedex.lib.common.CommonConstants;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.interpreter.Interpreter;
import com.telnedex.lib.interpreter.InterpreterEventInterface;
import com.telnedex.lib.interpreter.InterpreterExceptions;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.LocationInfo;
import com.telnedex.lib.util.PropertiesParser;
import com.telnedex.lib.util.SSIDWildcard;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.wifi.WiFiExceptions;
import com.telnedex.lib.wifi.WiFiManager;
import com.telnedex.lib.wifi.wifiengine.WiFiEngine;
import com.telnedex.lib.wifi.wifiengine.WiFiObjectTypes;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;
import com.telnedex.pal.util.UtilInfoImp;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;

import com.telnedex.pal.util.LocationInfoImp;
import java.util.TimerTask;

/**
 * Client Engine, all high level Connectivity/core operations will be offered by
 * this class
 * 
 */

public class BWCommonEngine implements BWCommonEngineInterface, InterpreterEventInterface, PropertiesParser.PropertiesParserEvents
{
    protected static BWCommonEngine sInstance = null;

    // Values of the ignore.checkcert property
    public final static int IGNORE_CHECKCERT_NO = 0;
    public final static int IGNORE_CHECKCERT_YES = 1;
    public final static int IGNORE_CHECKCERT_NONE = 2;

    /**
     * Member Variables
     */
    protected WiFiObjectTypes.WiFiWEPKeyReq mWEPKeyDetails;

    // Application error code
    protected int mError = 0;
    protected boolean mLoginFailed = false;
    protected boolean mTraceLogEnabled = false;

    // Class level variables - read from sdk.properties during init
    protected String mBrand;
    protected String mBrandFriendly;
    protected String mSDKVer;
    protected String mSCC;

    // Logout URL and Postauth URL of Connecting/Connected SSID: filled during internalize() and executeConnectScript()
    protected String mLogoutURL = null;
    protected String mPostAuthURL = null;

    // Connecting/Connected SSID Information:  filled during internalize() and executeConnectScript()
    protected String mConnectingSSID = null;
    protected String mConnectingBSSID = null;
    /**
     * 0 and -1 both mean no script, depending on which method cleared it.
     */
    protected int mConnectingScriptId = 0;
    protected BWEnums.AssocMode mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
    protected BWEnums.EncryptionType mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_NONE;

    // SSID/BSSID of the connect attempt that requires a captcha
    protected String mCaptchaSSID;
    protected String mCaptchaBSSID;

    // Default prefix
    protected String mDefaultPrefix = null;
    protected int mDefaultUpdateProtocol;
    protected String mDefaultUpdateUrl;

    // Default UER Url
    protected String mDefaultUERUrl = null;
    

    // Feature enabled flags
    protected boolean mUsernameHash = false;
    protected boolean mHTTPWiFionlySupport = false;
    /**
     * One of the IGNORE_CHECKCERT_* values; 0 until the store or sdk.properties sets it.
     */
    protected int mIgnoreCheckcert;
    
    protected boolean mConfigUpdateUseCellularData = false;
    protected boolean mUERUseCellularData = false;
    protected boolean mPhonehomeUseCellularData = false;
    /**
     * The only cellular flag that defaults to true; setUseCellularForBackgroundTasks leaves it
     * alone.
     */
    protected boolean mMappinsUseCellularData = true;
    protected boolean mNURRadiusLinkage = false;
    protected boolean mNURRadiusLinkageHS20 = false;
    
    /**
     * Built by constructUAS(); null until initialize reaches it.
     */
    protected String mUAS = null;

    // Set when the stored data is older than the running client
    protected boolean mIsUpgrade = false;
  
    // UER bundle threshold for a device
    protected int mUERBundleCount = 10;

    // UER rollover threshold in the absence of connectivity
    protected int mUERRolloverCount = 100;

    // RADIUS_DEVICE_HASH flag
    protected boolean mRadiusDeviceHash = false;

    // VPN server name
    protected String mVPNServername = null;
    // Used for executing background tasks over cellular
    protected boolean mUseCellularDataforBackgroundTasks = false;

    
    protected String mDeviceCardMAC = null;

    // Uniq tag counters
    protected int mLoginSeqNo = 1;
    /**
     * This and mLoginSeqNo start at 1, are persisted by EngineStoreEntity and wrap back to 1 on
     * overflow.
     */
    protected int mConnectUERSeqNo = 1;

    // Internal Client SDK information. Initialized by external agencies
    protected String mDataDir;
    protected String mLogDir;
    protected String mClientVer;
    protected String mClientName;
    protected String mLanguage;
    protected Object mCustomObj;
    protected String mUser;
    protected String mPass;

    // If VPN Certification is Installed
    protected boolean mVpnCertInstalled;

    // Function control id of the free login feature
    private final String FCID_FREELOGIN = "/client/free-login/";

    // The _FreeDefault Script Object
    protected Scripts.Script mFreeScriptObj;

    // The _FreeDefault ScriptId, used by the free disconnect
    protected int mFreeScriptId = -1;

    // UER body during executeConnectScript/executeProbeScript processing, used and reset immediately after use in the method.
    protected StringBuffer mFreeNetworksHTTPData;

    // UER body of the last event record: the HTTP data followed by the scan list
    protected StringBuffer mFreeNetworksPostData;

    // A free service connection flag
    protected boolean mExecutingFreeScript;

    // Probe Event flags
    private boolean isExecutingProbeScript;

    // Location request thread
    protected BWCommonEngine.LocationReqThread mLocationReqThread = null;

    // Location Cached variables
    protected LocationInfo.LocationData mLocationData = null;

    // Location Request Timer
    protected Timer mLocReqTimer = null;

    /**
     * Essential components
     */
    // Trace logger for SDK diagnosis
    protected TraceLogger mLogger = null;

    protected ConfigUpdater mConfigUpdater = null;
    protected NetworkUsageReporterEx mNUR = null;
    protected Interpreter mInterpreter = null;
    protected WiFiManager mWiFiManager = null;

    /**
     * Derived Member Variables
     */
    protected Vector mNotifiers;

    /**
     * Read by getLastError(); reset to 0 before each connect, EAP connect and disconnect.
     */
    private int mScriptRetCode = 0;

    // Time value for profile/connect script executions during AutoJoin
    private long mProbetime = 0;
    private long mLogintime = 0;

    /**
     * Private/Internal objects
     */
    protected final boolean mNUREnabled = true;
    /**
     * Guards freeConnect, freeDisconnect, executeProbeScript and executeCheckScript against
     * overlapping calls. executeConnectScript and executeEAPConnectScript do not check it.
     */
    private boolean mOperationInProgress = false;

    // Script return code for a negative probe
    private final int PROBE_NEGATIVE_RESPONSE = -133;

    // Store Layer Entity
    private final String mEntityName = "engine";
    private BWCommonEngine.EngineStoreEntity mEngineEntity;
    private DataStore mStore;

    // Property string name constants
    private final String BRAND = "brand";
    private final String BRAND_FRIENDLY = "brand.friendly";
    private final String SDK_VERSION = "sdk.version";
    private final String SCC_STRING = "scc";
    private final String DEFAULT_PREFIX = "default.prefix";
    private final String DEFAULT_UPDATE_PROTOCOL = "default.update.protocol";
    private final String DEFAULT_UPDATE_URL = "default.update.url";
    private final String DEFAULT_UER_URL = "default.uer.url";
    
    private final String IGNORE_CHECKCERT = "ignore.checkcert";
    private final String USERNAME_HASHING = "username.hashing";
    private final String HTTP_WIFIONLY_SUPPORT = "http.wifionlysupport";
    private final String CONFIGUPDATE_USECELLULARDATA = "configupdate.useCellularDataifAvailable";
    private final String UER_USECELLULARDATA = "uer.useCellularDataifAvailable";
    private final String PHONEHOME_USECELLULARDATA = "phonehome.useCellularDataifAvailable";
    private final String MAPPINS_USECELLULARDATA = "mappins.useCellularDataifAvailable";
    private final String NUR_RADIUSLINKAGE = "nur.radiuslinkage";
    private final String NUR_RADIUSLINKAGE_HS20 = "nur.radiuslinkageHS20";
   
    /**
     * UER bundle count
     */
    private final String NUR_BUNDLECOUNT = "nur.bundlecount"; 

    /**
     * UER file rollover count
     */
    private final String NUR_ROLLOVERCOUNT = "nur.rollovercount";  

    private final String RADIUS_DEVICE_HASH = "radius.devicehash";

    private final String VPN_SERVERNAME = "vpn.servername";

    /**
     * Only copies the init data. The store, logger and modules are created later by initialize().
     */
    protected BWCommonEngine(EngineTypes.InitData initData)
    {
        mDataDir = initData.mDataDir;
        mLogDir = initData.mLogDir;

        mClientVer = initData.mClientVer;
        mClientName = initData.mClientName;

        // A missing language falls back to "en".
        if (initData.mLanguage == null)
            mLanguage = "en"; // from StandardISO639-1
        else
            mLanguage = initData.mLanguage;

        mCustomObj = initData.mCustomObj;
        mUser = null;
        mPass = null;

        // Starts with room for one listener and grows as more register.
        mNotifiers = new Vector(1);

        mTraceLogEnabled = initData.mTraceLogEnabled;
    }

    /**
     * One-Time initialization method. Performs
     * initialization of many modulues.
     */
    protected void initialize() throws EngineExceptions.DefaultXmlNotFoundException, IOException,
            EngineExceptions.InvalidConfigurationException
    {
        // Order matters here. The store and entity must exist before internalize, and
        // sdk.properties is parsed after it so that the file's values replace the stored brand,
        // SDK version, SCC and flags.
        try
        {
            mStore = new DataStore(mDataDir);
        }
        catch (DataStoreExceptions.CouldntCreateStoreException ccse)
        {
            throw new IOException("Couldnt create files at: " + mDataDir + "; Possibly" + " an invalid directory");
        }
        mEngineEntity = new BWCommonEngine.EngineStoreEntity(this);
        internalize();

        /*
         * Parse brand information & static properties
         */
        PropertiesParser.parseProperties(mDataDir, "sdk.properties", this);

        // create trace logger instance
        mLogger = TraceLogger.instance();

        // Needs mSDKVer and mSCC from the properties. A failure to set up the log files is
        // ignored.
        try
        {
            mLogger.setConfiguration(mLogDir, (mTraceLogEnabled ? BWEnums.LogCategory.ALL : BWEnums.LogCategory.OFF),
                    mSDKVer, mClientVer, mSCC);
        }
        catch (IOException ignore)
        { }

        // This is a common buffer used for generating UER HTTP Body/Header string
        mFreeNetworksHTTPData = new StringBuffer(2000);

        // Start Location Reqest Timer
        mLocReqTimer = new Timer();
        // Starts a one-shot task that stops location requests 30000 ms (30 s) after start; the
        // request thread starts right after.
        mLogger.writeInfoTrace("ENG", "Starting Location req timer: 30 seconds");
        BWCommonEngine.LocationThreadTimerTask task = new BWCommonEngine.LocationThreadTimerTask(this);
        mLocReqTimer.schedule(task, 30000L);

        startLocationRequestThread();

        mLogger.writeInfoTrace("ENG", " Data directory = " + mDataDir);

        mInterpreter = Interpreter.instance();

        // check for def.xml presence
        BWFileImp defXml = new BWFileImp(mDataDir, "def.xml");
        // Without def.xml, initialization stops here, before ConfigUpdater, WiFiManager and NUR
        // are set up.
        if (!defXml.fileExists())
            throw new EngineExceptions.DefaultXmlNotFoundException();

        mConfigUpdater = ConfigUpdater.instance();
        mWiFiManager = WiFiManager.Instance(mCustomObj);

        /*
         * Set default script
         */
        Scripts.Script script = null;

        try
        {
            // _FreeDefault is looked up only when _Default exists; otherwise mFreeScriptObj stays
            // null and executeConnectScript loads it on demand.
            script = (Scripts.Script) mConfigUpdater.getScripts().get("_Default");
        }
        catch (ConfigUpdaterExceptions.ConfigException ce)
        { }

        if (script != null)
        {
            try
            {
                mInterpreter.setDefaultScript(script.getScriptData());
            }
            catch (InterpreterExceptions.InterpreterException e)
            { }
            catch (InterruptedException e)
            { }
            try
            {
                mFreeScriptObj = EngineHelper.findScriptObjByScriptName("_FreeDefault");
            }
            catch (ConfigUpdaterExceptions.ElementNotFoundException e1)
            { }

            if (mFreeScriptObj != null)
                mFreeScriptId = mFreeScriptObj.getId();
        }

        // construct User Agent
        constructUAS();

        // NUR Initialization
        mNUR = NetworkUsageReporterEx.instance();

        // Make sure the device info instance exists
        DeviceInfoImp.instance();

        // Pending login and event records are sent only when a registration number was obtained.
        String token = null;
        try
        {
            token = mNUR.getRegistrationNumber(true, null, mConfigUpdater.getGroupId());
        }
        catch (NURExceptions.NURException e1)
        { }

        // Initial actions to network status.
        mNUR.updateReportingNetStatus();

        // Internalize headers
        mNUR.internalizeHeaders();

        if (null != token)
        {
            mNUR.sendPendingLoginRecords();
            mNUR.sendPendingEventRecords();
        }
    }

    /**
     * Reads the engine data from the store.
     * @return FALSE if the stored data could not be read.
     */
    public boolean internalize() throws IOException
    {
        // An IllegalArgumentException still counts as read. Only a missing file or a store error
        // returns false.
        try
        {
            mStore.internalizeEntity(mEntityName, mEngineEntity);
        }
        catch (IllegalArgumentException iae)
        { }
        catch (DataStoreExceptions.FileDoesntExistException fdee)
        {
            return false;
        }
        catch (DataStoreExceptions.DataStoreException dse)
        {
            return false;
        }

        return true;
    }

    /**
     * User/Device configuration table writer
     */
    public void externalize() throws IOException
    {
        // Store errors are swallowed and the trace is written either way, so mLogger must already
        // be set.
        try
        {
            mStore.externalizeEntity(mEntityName, mEngineEntity);
        }
        catch (IllegalArgumentException iae)
        { } // From externalize
        catch (DataStoreExceptions.DataStoreException fdee)
        { }
        mLogger.writeInfoTrace("ENG", "Externalized Engine data");
    }

    /**
     * Set Encryption Type for Connecting SSID, used by Logout Processing
     */
    public synchronized void setEncryptionType(int iEncType)
    {
        // Unknown values map to TYPE_NONE.
        if (iEncType == BWEnums.EncryptionType.TYPE_NONE.mValue)
            mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_NONE;
        else if (iEncType == BWEnums.EncryptionType.TYPE_AES.mValue)
            mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_AES;
        else if (iEncType == BWEnums.EncryptionType.TYPE_TKIP.mValue)
            mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_TKIP;
        else if (iEncType == BWEnums.EncryptionType.TYPE_WEP.mValue)
            mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_WEP;
        else
            mConnectingSSIDEncType = BWEnums.EncryptionType.TYPE_NONE;
    }

    /**
     * Set AssociationType Mode for Connecting SSID, used by Connect/Re-auth Processing
     */
    public synchronized void setAssocType(int iMode)
    {
        // An exact MODE_UNKNOWN value is kept, while any other unlisted value becomes MODE_OPEN.
        if (iMode == BWEnums.AssocMode.MODE_UNKNOWN.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
        else if (iMode == BWEnums.AssocMode.MODE_WEP.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_WEP;
        else if (iMode == BWEnums.AssocMode.MODE_WPA.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_WPA;
        else if (iMode == BWEnums.AssocMode.MODE_WPA2.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_WPA2;
        else if (iMode == BWEnums.AssocMode.MODE_WPA_PSK.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_WPA_PSK;
        else if (iMode == BWEnums.AssocMode.MODE_WPA2_PSK.mValue)
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_WPA2_PSK;
        else
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_OPEN;
        // No mode specified, set OPEN, so that external PROXYs wont be misled.
    }

    public String getNAI()
    {
        return (mInterpreter == null) ? null : (String) mInterpreter.getEnvVars().get(XmlTag.ENVVAR_NAI.toString());
    }

    /**
     * Returns the cached location data, refreshed from the location request thread if there is one
     * @return the location data
     */
    public LocationInfo.LocationData locationData()
    {
        // First copies the latest data from the running thread into mLocationData. With no thread,
        // the last cached value is returned, which may be null.
        if (mLocationReqThread != null)
            mLocationReqThread.getLocationData();
        return mLocationData;
    }

    // Class using a protected constructor with an accessor
    // for the instance (in BWCommonEngine)
    public static BWCommonEngine instance()
    {
        // Returns sInstance as it stands; this class never assigns it.
        return sInstance;
    }

    /**
     * PropertiesParserEvents: Stores the property name/value pairs received in Initialize nethod
     */
    @Override
    public void propertyCompleted(String name, String value)
    {
        // Names are matched ignoring case, and unknown names are ignored.
        if (BRAND.compareToIgnoreCase(name) == 0)
        {
            mBrand = value;
        }
        else if (BRAND_FRIENDLY.compareToIgnoreCase(name) == 0)
        {
            mBrandFriendly = value;
        }
        else if (DEFAULT_PREFIX.compareToIgnoreCase(name) == 0)
        {
            mDefaultPrefix = value;
        }
        else if (DEFAULT_UPDATE_PROTOCOL.compareToIgnoreCase(name) == 0)
        {
            mDefaultUpdateProtocol = Integer.parseInt(value);
        }
        else if (DEFAULT_UPDATE_URL.compareToIgnoreCase(name) == 0)
        {
            mDefaultUpdateUrl = value;
        }
        else if (DEFAULT_UER_URL.compareToIgnoreCase(name) == 0)
        {
            mDefaultUERUrl = value;
        }
        else if (SDK_VERSION.compareToIgnoreCase(name) == 0)
        {
            mSDKVer = value;
        }
        else if (SCC_STRING.compareToIgnoreCase(name) == 0)
        {
            mSCC = value;
        }
        else if (IGNORE_CHECKCERT.compareToIgnoreCase(name) == 0)
        {
            // Values are matched ignoring case; anything unrecognized falls back to
            // IGNORE_CHECKCERT_NO.
            if (value.compareToIgnoreCase("yes") == 0)
                mIgnoreCheckcert = 1;
            else if (value.compareToIgnoreCase("no") == 0)
                mIgnoreCheckcert = 0;
            else if (value.compareToIgnoreCase("none") == 0)
                mIgnoreCheckcert = 2;
            else
                mIgnoreCheckcert = IGNORE_CHECKCERT_NO;
        }
        else if (USERNAME_HASHING.compareToIgnoreCase(name) == 0)
        {
            // Only "yes", ignoring case, enables this and the flags below; any other value
            // disables them.
            mUsernameHash = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (HTTP_WIFIONLY_SUPPORT.compareToIgnoreCase(name) == 0)
        {
            mHTTPWiFionlySupport = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (CONFIGUPDATE_USECELLULARDATA.compareToIgnoreCase(name) == 0)
        {
            mConfigUpdateUseCellularData = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (UER_USECELLULARDATA.compareToIgnoreCase(name) == 0)
        {
            mUERUseCellularData = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (PHONEHOME_USECELLULARDATA.compareToIgnoreCase(name) == 0)
        {
            mPhonehomeUseCellularData = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (MAPPINS_USECELLULARDATA.compareToIgnoreCase(name) == 0)
        {
            mMappinsUseCellularData = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (NUR_RADIUSLINKAGE.compareToIgnoreCase(name) == 0)
        {
            mNURRadiusLinkage = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (NUR_RADIUSLINKAGE_HS20.compareToIgnoreCase(name) == 0)
        {
            mNURRadiusLinkageHS20 = (value.compareToIgnoreCase("yes") == 0);
        }
        else if (NUR_BUNDLECOUNT.compareToIgnoreCase(name) == 0)
        {
            try
            {
                // A non-numeric value restores the default of 10. Numeric values are taken as
                // given, zero and negatives included.
                mUERBundleCount = Integer.valueOf(value);
            }
            catch (NumberFormatException e)
            {
                mUERBundleCount = 10;
            }
        }
        else if (NUR_ROLLOVERCOUNT.compareToIgnoreCase(name) == 0)
        {
            try
            {
                // A non-numeric value restores the default of 100.
                mUERRolloverCount = Integer.valueOf(value);
            }
            catch (NumberFormatException e)
            {
                mUERRolloverCount = 100;
            }
        }
        else if (VPN_SERVERNAME.compareToIgnoreCase(name) == 0)
        {
            mVPNServername = value;
        }
        else if (RADIUS_DEVICE_HASH.compareToIgnoreCase(name) == 0)
        {
            mRadiusDeviceHash = value.compareToIgnoreCase("yes") == 0;
        }
    }

    /**
     * Returns the brand
     */
    public final String getBrand()
    {
        return mBrand;
    }

    /**
     * Returns the friendly brand name
     */
    public final String getBrandFriendly()
    {
        return mBrandFriendly;
    }

    /**
     * Returns selected language code
     */
    public final String getLanguage()
    {
        return mLanguage;
    }
    
    /**
     * Returns the custom context object passed in at initialization
     */
    public final Object getContextObj()
    {
        return mCustomObj;
    }

    /**
     * Returns the SCC code
     */
    public final String getSCC()
    {
        return mSCC;
    }

    /**
     * Returns default prefix
     */
    public final String getDefaultPrefix()
    {
        return mDefaultPrefix;
    }

    /**
     * Returns default UER url
     */
    public final String getDefaultUERUrl()
    {
        return mDefaultUERUrl;
    }
    
    /**
     * Returns default update protocol
     */
    public final int getDefaultUpdateProtocol()
    {
        return mDefaultUpdateProtocol;
    }

    public final String getDefaultUpdateUrl()
    {
        return mDefaultUpdateUrl;
    }

    /**
     * Returns the User Agent string, useful for testing
     */
    public final String getUAS()
    {
        return mUAS;
    }

    /**
     * Returns the directory in which the data files are stored
     */
    public final String getDataDir()
    {
        return mDataDir;
    }

    /**
     * Return the directory for trace log files
     */
    public final String getLogDir()
    {
        return mLogDir;
    }

    /**
     * Returns the client version.
     */
    public String getClientVersion()
    {
        return mClientVer;
    }

    /**
     * Returns the client name
     */
    public String getClientName()
    {
        return mClientName;
    }

    /**
     * Returns ignore.checkcert
     */
    public final int ignoreCheckCert()
    {
        return mIgnoreCheckcert;
    }

    /**
     * Returns the user name used to connect.
     */
    public final String getUserName()
    {
        return mUser;
    }

    /**
     * Interface function accessor to return trace logging status.
     */
    @Override
    public boolean isTraceLoggingEnabled()
    {
        return mLogger.isLogged(BWEnums.LogCategory.ALL);
    }

    /**
     * Interface function to enable/disable Trace Logging external to SDK. The log is flushed before disabling.
     */
    @Override
    public void setTraceLoggingEnabled(boolean enabled)
    {
        if (!enabled)
        {
            try
            {
                mLogger.flush();
            }
            catch (IOException e)
            { }
        }

        try
        {
            mLogger.setConfiguration(null, (enabled ? BWEnums.LogCategory.ALL : BWEnums.LogCategory.OFF), null, null, null);
        }
        catch (IOException e)
        { }
    }

    /**
     * Returns True if username hashing is enabled
     */
    public final boolean usernameHash()
    {
        return mUsernameHash;
    }

    /**
     * Returns True if http.wifionlysupport is set to yes, brand specific config in sdk.properties
     */
    public final boolean httpWiFionlySupport()
    {
        return mHTTPWiFionlySupport;
    }

    /**
     * Returns the config.updater instance value from Engine
     */
    public ConfigUpdater getConfigUpdater()
    {
        return mConfigUpdater;
    }

    /**
     * Returns the last stored configuration version value in ConfigUpdate engine
     */
    @Override
    public String getConfigVersion()
    {
        // Null before initialize sets mConfigUpdater and after shutdownSelf.
        return (mConfigUpdater == null ? null : String.valueOf(mConfigUpdater.getSwConfigData().mVersion));
    }

    /**
     * Returns the interval at which ConfigUpdate should occur
     * @return the interval of autoConfigUpdate
     */
    public int getAutoUpdateInterval()
    {
        return mConfigUpdater.getSwConfigData().mInterval;
    }

    /**
     * Return the login sequence number.
     * @return The last value of the Login Sequence Number
     */
    public final int getLoginSeqno()
    {
        return mLoginSeqNo;
    }

    /**
     * Return the UER sequence number.
     */
    public final int getConnectUERSeqno()
    {
        return mConnectUERSeqNo;
    }

    /**
     * Increment the UER sequence number, wrapping to 1 on overflow
     */
    public final void incrConnectUERSeqno()
    {
        // From Integer.MAX_VALUE the next value is 1, so it never becomes zero or negative.
        mConnectUERSeqNo = (mConnectUERSeqNo + 1 < 0) ? 1 : mConnectUERSeqNo + 1;
    }

    /**
     * Returns the password that was used to connect.
     * @return the password used to connect
     */
    public final String getPassword()
    {
        return mPass;
    }

    /**
     * Returns the last connected SSID info stored in engine
     * @return the string representing the Connected SSID name
     */
    public final String getConnectingSSID()
    {
        return mConnectingSSID;
    }

    /**
     * Returns the last connected SSID BSSID stored in engine
     * @return the string representing the Connected SSID BSSID
     */
    public final String getConnectingBSSID()
    {
        return mConnectingBSSID;
    }

    /**
     * Returns AssociationType of the last Connected SSID stored in engine
     * @return the AssocMode representing the Connected SSID AssocModes
     */
    public final BWEnums.AssocMode getConnectingSSIDAssocMode()
    {
        return mConnectingSSIDAssocMode;
    }

    /**
     * Returns EncType of the last Connected SSID stored in engine
     * @return the encryption type of the Connected SSID
     */
    public final BWEnums.EncryptionType getConnectingEncType()
    {
        return mConnectingSSIDEncType;
    }

    /**
     * Returns script id of the last Connected SSID stored in engine
     * @return the int representing the script id of the last Connected SSID
     */
    public final int getConnectingScriptId()
    {
        return mConnectingScriptId;
    }    

    /**
     * @return the device MAC stored in engine
     */
    public String getDeviceCardMAC()
    {
        return mDeviceCardMAC;
    }

    /**
     * @return the RADIUS linkage setting of NUR
     */
    public final boolean nurRadiusLinkage()
    {
        return mNURRadiusLinkage;
    }

    /**
     * @return the RADIUS linkage setting of NUR for Hotspot 2.0
     */
    public final boolean nurRadiusLinkageHS20()
    {
        return mNURRadiusLinkageHS20;
    }

    /**
     * set the Device MAC address string, this is provided by external agencies ClientRegistration manager. The storage here is useful so as not to create
     * cyclic dependency during Callout for each HTTP request.
     */
    public void setDeviceCardMAC(String str)
    {
        mDeviceCardMAC = str;
    }

    /**
     * Returns the value to use in scriptenv.Version tag.No callout code included here.
     * @return SDK version
     */
    @Override
    public String getSDKVersion()
    {
        return mSDKVer;
    }

    /**
     * @return the WiFi manager
     */
    public final WiFiManager getWiFiManager()
    {
        return mWiFiManager;
    }

    /**
     * @return the UER bundle count
     */
    public final int getUERBundleCount()
    {
        return mUERBundleCount;
    }

    /**
     * @return the UER rollover count
     */
    public final int getUERRecordRolloverCount()
    {
        return mUERRolloverCount;
    }

    /**
     * Sets the UER rollover count, negative values are ignored
     */
    public void setUERRecordRolloverCount(int rolloverCount)
    {
        if (rolloverCount >= 0)
            mUERRolloverCount = rolloverCount;
    }

    public StringBuffer getFreeNetworksHTTPBuffer()
    {
        return mFreeNetworksHTTPData;
    }

    public StringBuffer getFreeNetworksPostData()
    {
        return mFreeNetworksPostData;
    }

    public Scripts.Script getFreeScriptObj()
    {
        return mFreeScriptObj;
    }

    /**
     * Cleanup and shutdown self
     */
    public void shutdownSelf()
    {
        // Shutdown the service
        this.stopLocationRequestThread();

        // Location requests are stopped before the modules shut down.
        Interpreter.shutdown();
        BWUpdater.shutdown();
        ConfigUpdater.shutdown();
        WiFiManager.shutdown();
        NetworkUsageReporterEx.shutdown();

        // Cancel timer tasks before shutting down TraceLogger
        if (mLocReqTimer != null)
            mLocReqTimer.cancel();

        TraceLogger.shutdown();

        // Null all the object references
        mInterpreter = null;
        mConfigUpdater = null;
        mWiFiManager = null;
        mNUR = null;
        if (mNotifiers != null)
        {
            mNotifiers.clear();
            mNotifiers = null;
        }

        mLocReqTimer = null;
        mStore = null;
        mEngineEntity = null;
        // mLogger is null from here on; LocationThreadTimerTask and stopLocationRequestThread
        // check for that.
        mLogger = null;
        mFreeNetworksHTTPData = null;
    }

    /**
     * Return BW updater interface
     */
    @Override
    public BWUpdaterInterface getBWUpdaterInterface()
    {
        return BWUpdater.instance();
    }

    /**
     * Add the event which need to be notified
     */
    @Override
    public void registerEventCallback(BWEngineEvents event) throws EngineExceptions.EventRegisterException
    {
        if (event == null)
            throw new EngineExceptions.EventRegisterException();

        // A listener already registered is accepted silently and not added twice.
        if (!mNotifiers.contains(event) && !mNotifiers.add(event))
            throw new EngineExceptions.EventRegisterException();
    }

    /**
     * Unregister from the notify the events list
     */
    @Override
    public void unRegisterEventCallback(final Object event)
    {
        mNotifiers.remove(event);
    }

    /**
     * @see BWCommonEngineInterface
     */
    @Override
    public boolean isConnectedToInternet()
    {
        return (executeCheckScript(false));
    }

    /**
     * @see BWCommonEngineInterface Same check as isConnectedToInternet, but with the given user and an event record sent afterwards
     */
    public boolean isConnectedToInternet(final String user)
    {
        // The user is set for the check script and its event record and is cleared after it
        // returns.
        mUser = user;

        boolean success = executeCheckScript(true);
        mUser = null; // clear credentials

        return (success);
    }

    /**
     * Set the connecting SSID info. Store it in engine
     */
    public final void setConnectingInfo(final WiFiObjectTypes.WiFiConnReq connReq)
    {
        mConnectingSSID = connReq.mSSID;
        mConnectingBSSID = connReq.mBSSID;
        mConnectingSSIDAssocMode = connReq.mAuthType;

        try
        {
            // If no script matches the SSID, the previous script id is kept; store errors below
            // are ignored.
            mConnectingScriptId = EngineHelper.findScriptIdBySSID(mConnectingSSID);
        }
        catch (final ConfigUpdaterExceptions.ElementNotFoundException e)
        { }
        try
        {
            externalize();
        }
        catch (final IOException e)
        { }
    }

    /**
     * Set the connecting SSID Network Parameters info. Store it in engine
     */
    public void setConnectingNetworkParams(Network network, WiFiObjectTypes.WiFiWEPKeyReq wepKeyDetails)
    {
        mConnectingSSIDAssocMode = network.getSecurityType();

        WiFiEngine wiFiEngine = null;

        try
        {
            wiFiEngine = mWiFiManager.wiFiEngine();
        }
        catch (WiFiExceptions.WiFiException e)
        { }

        String ssid = network.getSSID();

        // The auth type of the first scan result with exactly the same SSID overrides the
        // network's configured security type.
        if ((wiFiEngine != null) && (ssid != null))
        {
            Vector scanResults = wiFiEngine.getScanResults();

            // Take the auth type from the scan result with the same SSID.
            for (int i = 0, size = scanResults.size(); i < size; i++)
            {
                WiFiObjectTypes.WiFiScanResp scanResult = (WiFiObjectTypes.WiFiScanResp) scanResults.get(i);

                if (ssid.compareTo(scanResult.mSSID) == 0)
                {
                    mConnectingSSIDAssocMode = scanResult.mAuthType;
                    break;
                }
            }
        }

        // WEP details are copied only when the final mode is MODE_WEP. Keys go into a new array,
        // so later changes to the caller's array do not reach mWEPKeyDetails.
        if ((mConnectingSSIDAssocMode == BWEnums.AssocMode.MODE_WEP) && (wepKeyDetails != null))
        {
            mWEPKeyDetails = new WiFiObjectTypes().new WiFiWEPKeyReq();
            int len = wepKeyDetails.mWepKeys.length;

            mWEPKeyDetails.mWepKeys = new String[len];
            for (int i = 0; i < len; i++)
            {
                mWEPKeyDetails.mWepKeys[i] = wepKeyDetails.mWepKeys[i];
            }

            mWEPKeyDetails.mKeyType = wepKeyDetails.mKeyType;
            mWEPKeyDetails.mKeySize = wepKeyDetails.mKeySize;
            mWEPKeyDetails.mKeyIndex = wepKeyDetails.mKeyIndex;
        }
    }

    /**
     * Clear the last connect SSID info. i.e. reset for the next connect attempt
     */
    public final void clearConnectingInfo()
    {
        mConnectingSSID = null;
        mConnectingBSSID = null;
        // Here -1 marks no script, while storeDisconnectState uses 0. The encryption type and the
        // stored URLs are not touched.
        mConnectingScriptId = -1;
        mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
        try
        {
            externalize();
        }
        catch (final IOException e)
        { }
    }

    /**
     * URL returned by script after a successful connect or a checkonline call in portal, used by talker to enable account modification, payment, history, spot
     * locator
     * @return URL returned by script after a successful connect or a checkonline call
     */
    @Override
    public String getPostAuthURL() throws EngineExceptions.NetworkNotConnectedException
    {
        // Counts as connected while either the connecting SSID or a stored logout URL exists. The
        // URL comes from the interpreter environment, not from mPostAuthURL.
        if (mConnectingSSID == null && mLogoutURL == null)
            throw new EngineExceptions.NetworkNotConnectedException();
        return ((String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__POSTAUTHURL.toString()));
    }

    /**
     * Return BMS extended parameters.
     */
    @Override
    public String getBMSExtendedParameters()
    {
        return ((String) mInterpreter.getEnvVars().get(XmlTag.ENVVAR__BMS_EXTENDED_PARAMETERS.toString()));
    }

    /**
     * Return the Captcha challenge string of the given type.
     */
    @Override
    public String getCaptchaChallenge(BWEnums.CaptchaType type)
    {
        if (type == BWEnums.CaptchaType.CAPTCHATYPE_GRAPHIC)
            return ((String) mInterpreter.getEnvVars().get(XmlTag.ENVVAR__CAPTCHA_GRAPHIC.toString()));
        else if (type == BWEnums.CaptchaType.CAPTCHATYPE_AUDIO)
            return ((String) mInterpreter.getEnvVars().get(XmlTag.ENVVAR__CAPTCHA_AUDIO.toString()));
        else if (type == BWEnums.CaptchaType.CAPTCHATYPE_TEXT)
            return ((String) mInterpreter.getEnvVars().get(XmlTag.ENVVAR__CAPTCHA_TEXT.toString()));
        else
            return null;
    }

    /**
     * Return the boolean value determining if it is an upgrade to simulate first time login.
     */
    public final boolean isUpgrade()
    {
        return mIsUpgrade;
    }

    /**
     * Is Executing Free Script
     */
    public boolean isExecutingFreeScript()
    {
        return mExecutingFreeScript;
    }

    /**
     * This is a unified connect with Free services
     */
    @Override
    public int freeConnect(String ssid, String bssid, String username, String password) throws EngineExceptions.RequestInProgressException,
            EngineExceptions.ScriptFatalException, EngineExceptions.TimeoutException, EngineExceptions.UserInputRequiredException, InterruptedException
    {
        if (mOperationInProgress)
            throw new EngineExceptions.RequestInProgressException();

        mOperationInProgress = true;

        try
        {
            return executeConnectScript(ssid, bssid, username, password, true);
        }
        catch (EngineExceptions.RadiusRejectException | EngineExceptions.CaptchaRequiredException | EngineExceptions.NetworkNotFoundException
                | EngineExceptions.InvalidConfigurationException e)
        {
            // These outcomes are returned as 0 instead of raised. The busy flag is released by
            // finally in every case.
            return 0;
        }
        finally
        {
            mOperationInProgress = false;
        }
    }

    /**
     * Disconnect from a network connected with the free script
     */
    @Override
    public void freeDisconnect(String ssid) throws EngineExceptions.InvalidConfigurationException, EngineExceptions.NetworkNotConnectedException,
            EngineExceptions.NetworkNotFoundException, EngineExceptions.RequestInProgressException, EngineExceptions.ScriptFatalException, InterruptedException
    {
        if (mOperationInProgress)
            throw new EngineExceptions.RequestInProgressException();

        mOperationInProgress = true;

        try
        {
            // Fails with NetworkNotConnectedException unless ssid equals the current connecting
            // SSID.
            executeDisconnectScript(ssid, true);
        }
        finally
        {
            mOperationInProgress = false;
        }
    }

    /**
     * Continues the connect that required a captcha, using the given captcha answer.
     * @param resultType index of the captcha result type
     * @param result the captcha answer
     * @return returnCode which is set by the Login Script, 0 if the connect could not be continued
     */
    public int continueCaptchaExecuteScript(int resultType, String result) throws EngineExceptions.InvalidConfigurationException,
            EngineExceptions.RadiusRejectException, EngineExceptions.ScriptFatalException, EngineExceptions.TimeoutException, InterruptedException
    {
        // Repeats the connect on the network saved when -170 was returned, with mUser and mPass
        // still left from that attempt.
        setCaptchaEnvironment(resultType, result);

        try
        {
            return executeConnectScript(mCaptchaSSID, mCaptchaBSSID, mUser, mPass, false);
        }
        catch (EngineExceptions.CaptchaRequiredException | EngineExceptions.NetworkNotFoundException | EngineExceptions.UserInputRequiredException e)
        {
            // Another captcha, a missing network or a request for user input is returned as 0
            // instead of raised.
            return 0;
        }
        finally
        {
            // Cleared in every case, so a later call cannot reuse the captcha network or answer.
            mCaptchaSSID = null;
            mCaptchaBSSID = null;
            clearCaptchaEnvironment();
        }
    }

    /**
     * Executes the EAP connect function of the script of the given SSID
     *
     * @return the script return code, 0 if the script failed
     */
    public int executeEAPConnectScript(String ssid, String bssid, String username, String password)
            throws EngineExceptions.NetworkNotFoundException, EngineExceptions.InvalidConfigurationException, InterruptedException
    {
        // Checked exceptions raised inside, such as network not found, invalid configuration or
        // interruption, pass out unchanged through sneakyThrow even though the method declares
        // none.
        try
        {
            mLogger.writeInfoTrace("ENG", "entered executeEAPConnectScript, ssid = " + ssid);

            // Extract Scripts-ID of the SSID
            int scripId;
            Scripts.Script script;

            try
            {
                scripId = EngineHelper.findScriptIdBySSID(ssid);
            }
            catch (ConfigUpdaterExceptions.ElementNotFoundException e1)
            {
                throw new EngineExceptions.NetworkNotFoundException();
            }

            mUser = username;
            mPass = password;
            mConnectingSSID = ssid;
            mConnectingBSSID = bssid;
            mConnectingScriptId = scripId;

            mScriptRetCode = 0;

            try
            {
                script = (Scripts.Script) mConfigUpdater.getScripts().get(scripId);
            }
            catch (ConfigUpdaterExceptions.ConfigException e)
            {
                throw new EngineExceptions.InvalidConfigurationException();
            }

            int scriptRet = 0;

            try
            {
                // An interpreter error leaves scriptRet at 0, which the caller receives as the
                // result.
                scriptRet = mInterpreter.executeScript(script.getScriptData(), "_EAPConnect", this);
            }
            catch (InterpreterExceptions.InterpreterException e)
            {
                // A script error is returned as 0
            } catch (InterruptedException e)
            { throw e; }
            finally
            {
                // The connecting network is cleared after every run, success included. mUser and
                // mPass stay set.
                mLogger.writeInfoTrace("ENG", "EAP script Execution completed, return Code :" + scriptRet);
                mConnectingSSID = null;
                mConnectingBSSID = null;

                mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
                mConnectingScriptId = -1;
            }

            return scriptRet;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * This is a unified connect with internal timing for all types of services on a specific SSID.
     * @param ssid the SSID name of AP to connect to
     * @param bssid the AP MAC address
     * @param username and password is just a required pair to all scripts
     * @param isFreeConnect a boolean which tells if its freeLogin or regular connect
     * @return returnCode which is set by the Login Script
     */
    public int executeConnectScript(String ssid, String bssid, String username, String password, boolean isFreeConnect)
            throws EngineExceptions.CaptchaRequiredException, EngineExceptions.InvalidConfigurationException, EngineExceptions.NetworkNotFoundException,
            EngineExceptions.RadiusRejectException, EngineExceptions.ScriptFatalException, EngineExceptions.TimeoutException,
            EngineExceptions.UserInputRequiredException, InterruptedException
    {
        mLogger.writeInfoTrace("ENG", "entered executeConnectScript, free Connect :" + isFreeConnect);
        mExecutingFreeScript = isFreeConnect;

        // Both phone home decisions are made before the script runs. An SSID that matches no
        // configured network gives false for both.
        boolean nurLogin = doPhoneHome(ssid, "free");
        boolean nurConnect = doPhoneHome(ssid, null);
        // Starts a fresh HTTP data buffer, which closeJSONBufferAndSendUER reads for the connect
        // event record.
        prepareJSONBuffer();

        long timeStart = new Date().getTime();

        // And define the script object for UER
        Scripts.Script script;
        int scripId = -1;

        // A free connect uses the _FreeDefault script, so no per-SSID script is looked up and the
        // connecting script id stays -1.
        if (!isFreeConnect)
        {
            try
            {
                scripId = EngineHelper.findScriptIdBySSID(ssid);
            }
            catch (ConfigUpdaterExceptions.ElementNotFoundException e1)
            {
                throw new EngineExceptions.NetworkNotFoundException();
            }
        }

        mUser = username;
        mPass = password;

        mConnectingSSID = ssid;
        mConnectingBSSID = bssid;
        mConnectingScriptId = scripId;

        boolean decodeFail = false;
        mScriptRetCode = 0;

        if (mExecutingFreeScript)
        {
            // Loaded here when initialize found no _Default or no _FreeDefault script. If it is
            // still missing, the free flag is cleared before failing.
            if (mFreeScriptObj == null)
            {
                try
                {
                    mFreeScriptObj = EngineHelper.findScriptObjByScriptName("_FreeDefault");
                }
                catch (ConfigUpdaterExceptions.ElementNotFoundException e1)
                {
                    mExecutingFreeScript = false;
                    throw new EngineExceptions.ScriptFatalException();
                }
                mFreeScriptId = mFreeScriptObj.getId();
            }

            mLogger.writeInfoTrace("ENG", " Extracted free script data ");
            script = mFreeScriptObj;
        }
        else
        {
            try
            {
                script = (Scripts.Script) mConfigUpdater.getScripts().get(scripId);
            }
            catch (ConfigUpdaterExceptions.ConfigException e)
            {
                throw new EngineExceptions.InvalidConfigurationException();
            }
        }

        /*
         * Log the captcha environment
         */
        Hashtable envValues = mInterpreter.getEnvVars();
        mLogger.writeInfoTrace("ENG", "CAPTCHA_RESULT_TYPE = " + envValues.get(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT_TYPE.toString()));
        mLogger.writeInfoTrace("ENG", "CAPTCHA_RESULT = " + envValues.get(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT.toString()));

        // Reset before each attempt; only a non-success return code sets it again.
        mLoginFailed = false;

        /*
         * Start the location request process and execute the script
         */
        // Start Location Req Thread again
        startLocationRequestThread();

        try
        {
            mScriptRetCode = mInterpreter.executeScript(script.getScriptData(), "_Connect", this);
        }
        catch (InterpreterExceptions.InterpreterException e)
        {
            decodeFail = true;
            mConnectingSSID = null;
            mConnectingBSSID = null;

            // In such case the connecting info not needed, just clear it
        }
        catch (InterruptedException e)
        {
            // On interruption a failed event record is sent and the exception is rethrown, so no
            // login record is written. The finally block still stops location requests and stores
            // the state.
            mConnectingSSID = null;
            mConnectingBSSID = null;

            String loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURL.toString());
            if (loginurl == null)
                loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURLINT.toString());

            sendFailedUER(timeStart, script != null ? script.getName() : null, ssid, loginurl, isFreeConnect, false);
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
            throw e;
        }
        finally
        {
            // Runs on every outcome, rethrown interrupts included: location requests stop, the
            // free flag drops, and the logout and post-auth URLs of this run are stored.
            mLogger.writeInfoTrace("ENG", "script Execution completed, return Code :" + mScriptRetCode);

            // Stop the Location Request Thread as soon the execution completes
            this.stopLocationRequestThread();

            // Now execution complete, turn off free server login
            mExecutingFreeScript = false;

            /*
             * Externalize the connected state data
             */
            storeConnectState();
        }

        mExecutingFreeScript = false;

        long timeEnd = new Date().getTime();

        boolean nurLoginSuccess = false;

        // 150, 50 and 160 count as a successful login. Any other code marks the login failed and
        // drops the connecting network, so later disconnect and post-auth calls see no connection.
        if (mScriptRetCode == 150 || mScriptRetCode == 50 || mScriptRetCode == 160)
            nurLoginSuccess = true;
        else
        {
            // Store login failed as true
            mLoginFailed = true;

            mConnectingSSID = null;
            mConnectingBSSID = null;
            mConnectingScriptId = -1; // Invalidate the connected script id
        }

        String scriptName = null;

        if (script != null)
            scriptName = script.getName();

        String loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURL.toString());
        if (loginurl == null)
            loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURLINT.toString());

        // Kept for logintime() in milliseconds, unlike the login record duration.
        mLogintime = (timeEnd - timeStart);
        mLogger.writeInfoTrace("ENG", "Starting UER for SSID = " + ssid);

        // The connect event record is sent on every normal completion, whatever the return code.
        closeJSONBufferAndSendUER(mLogintime, mScriptRetCode, scriptName, ssid, loginurl, false, isFreeConnect, false);

        // No login record while a captcha is required
        if (mScriptRetCode != -170)
        {
            // nurLogin is true only for networks whose service type is free, and nurConnect for
            // any network getNetwork finds. When nurLogin holds, a login record is written only on
            // success; otherwise it is written for every result.
            if (nurConnect == true || nurLogin == true)
            {
                if (nurLogin == false || nurLoginSuccess == true)
                {
                    try
                    {
                        mLogger.writeInfoTrace("ENG", "Starting phone home for SSID = " + ssid);
                        // Whole seconds, truncated: 2700 ms gives 2.
                        long duration = ((timeEnd - timeStart) / 1000);

                        mNUR.generateLoginRecord(nurLoginSuccess, mUser, ssid, duration, loginurl, mLoginSeqNo, scriptName,
                                mConfigUpdater.getConfigVersion(), mConfigUpdater.getSwConfigData().mAutoUpdateURL, mScriptRetCode, mConnectingBSSID,
                                mConfigUpdater.getGroupId(), DeviceInfoImp.instance().getSignalStrength(), 0);
                        // Wraps to 1 when the increment passes Integer.MAX_VALUE, so the number
                        // stays positive.
                        mLoginSeqNo = (mLoginSeqNo + 1 < 0) ? 1 : mLoginSeqNo + 1;
                    }
                    catch (NURExceptions.NURException e)
                    {
                        mLogger.writeErrorTrace(e, "NUR", e.getMessage());
                    }
                }
            }
        }

        mLogger.writeInfoTrace("ENG", "Return Script Code :" + mScriptRetCode);

        // The fatal exception is raised only after the event record and the login record, so
        // interpreter errors are still reported, with return code 0.
        if (decodeFail)
        {
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
            throw new EngineExceptions.ScriptFatalException();
        }

        // Only -166 to -160, 50, 150 and 160 are returned as values. Every other code becomes an
        // exception, and a code without its own case is treated as fatal.
        switch (mScriptRetCode)
        {
        case -172:
            throw new EngineExceptions.UserInputRequiredException(true);

        case -171:
            throw new EngineExceptions.UserInputRequiredException(false);

        case -170:
            // Kept for continueCaptchaExecuteScript, which repeats the connect on this network
            // with the captcha answer.
            mCaptchaSSID = ssid;
            mCaptchaBSSID = bssid;
            throw new EngineExceptions.CaptchaRequiredException();

        case -166:
        case -165:
        case -164:
        case -163:
        case -162:
        case -161:
        case -160:
        case 50:
        case 150:
        case 160:
            return mScriptRetCode;

        case 100:
            throw new EngineExceptions.RadiusRejectException();

        case 102:
            throw new EngineExceptions.TimeoutException();

        default:
            throw new EngineExceptions.ScriptFatalException();
        }
    }

    /**
     * Executes the disconnect function of the script used for the connected SSID.
     * @param ssid the connected SSID
     * @param isFreeConnect true if the free script was used to connect
     */
    void executeDisconnectScript(String ssid, boolean isFreeConnect) throws EngineExceptions.InvalidConfigurationException,
            EngineExceptions.NetworkNotConnectedException, EngineExceptions.NetworkNotFoundException, EngineExceptions.ScriptFatalException,
            InterruptedException
    {
        if (ssid == null)
            throw new EngineExceptions.NetworkNotFoundException();

        // Only the SSID of the current connection may be disconnected, compared exactly and
        // case-sensitively.
        if (!ssid.equals(mConnectingSSID))
            throw new EngineExceptions.NetworkNotConnectedException();

        mScriptRetCode = 0;
        Scripts.Script script;

        try
        {
            // A free connect leaves the connecting script id at -1, so the free script is found by
            // mFreeScriptId instead.
            if (isFreeConnect)
                script = (Scripts.Script) mConfigUpdater.getScripts().get(mFreeScriptId);
            else
                script = (Scripts.Script) mConfigUpdater.getScripts().get(mConnectingScriptId);
        }
        catch (ConfigUpdaterExceptions.ConfigException e)
        {
            throw new EngineExceptions.InvalidConfigurationException();
        }

        Hashtable envValues = mInterpreter.getEnvVars();
        // Hands the logout URL stored after connect to the script, including one restored from the
        // store after a restart.
        if (mLogoutURL != null)
            envValues.put(XmlTag.PREDEF_EVAR__LOGOUTURL.toString(), mLogoutURL);

        // Runs before the disconnect script; a subclass may override it.
        shutdownVPN();

        try
        {
            mScriptRetCode = mInterpreter.executeScript(script.getScriptData(), "_Disconnect", this);
        }
        catch (InterpreterExceptions.InterpreterException e)
        {
            throw new EngineExceptions.ScriptFatalException();
        }

        // 0 and 50 clear and store the disconnected state. Any other code leaves the connection
        // state as it was.
        switch (mScriptRetCode)
        {
        case 0:
        case 50:
            storeDisconnectState();
            return;

        default:
            throw new EngineExceptions.ScriptFatalException();
        }
    }

    /**
     * Method for script UI interaction request for user/password requests prior to connecting the ssid.
     * @param type what to ask the user for (password/username).
     * @param user_data the default value to place in the user interface if any.
     * @param flags any flags that describe the ask (like hidden, etc).
     * @return string value from the external handler.
     */
    @Override
    public String onAsk(int type, String user_data, int flags)
    {
        String result = null;
        String answer = null;
        int size = mNotifiers.size();
        // Every listener is asked, and the last non-null answer wins.
        for (int i = 0; i < size; i++)
        {
            BWEngineEvents event = (BWEngineEvents) mNotifiers.get(i);
            answer = event.onScriptAsk(type, user_data, flags);
            if (answer != null)
                result = answer;
        }
        return result;
    }

    /**
     * Method for script UI interaction request for user/password requests prior to connecting the ssid.
     * @param stok Security token, to be filled in by the engine using the external interface callback method.
     * @return true if action was taken
     */
    @Override
    public boolean onGetCredentials(final InterpreterEventInterface.SecurityToken stok)
    {
        // setup username/password/prefix here.
        mLogger.writeInfoTrace("ENG", "onGetCredentials() - Entered.");
        // The script receives the username in the form Conversions.sha256HashOfUsername gives, and
        // the password as given.
        stok.mUsername = Conversions.sha256HashOfUsername(mUser);
        stok.mPassword = mPass;
        Credential bc = null;

        try
        {
            bc = (Credential) mConfigUpdater.getCredentials().get("basic");
        }
        catch (ConfigUpdaterExceptions.ConfigException ce)
        {
            mLogger.writeInfoTrace("ENG", "onGetCredentials() - Caught ConfigException.");
            // A prefix of one character or less is ignored, and stok.mPrefix keeps its previous
            // value; the credential prefix below follows the same rule.
            if (mDefaultPrefix != null && mDefaultPrefix.length() > 1)
            {
                stok.mPrefix = mDefaultPrefix;
                mLogger.writeInfoTrace("ENG", "onGetCredentials() - mDefaultPrefix not null.");
            }
            mLogger.writeInfoTrace("ENG", "onGetCredentials() - Exiting with true, prefix = " + stok.mPrefix);
            return true;
        }

        String pprefix = (bc != null) ? bc.getPrefix() : mDefaultPrefix;
        if (pprefix != null && pprefix.length() > 1)
        {
            stok.mPrefix = pprefix;
            mLogger.writeInfoTrace("ENG", "onGetCredentials() - bPrefix not null, prefix = " + stok.mPrefix);
        }
        mLogger.writeInfoTrace("ENG", "onGetCredentials() - Exiting with true, prefix = " + stok.mPrefix);
        // Always reports that action was taken.
        return true;
    }

    /**
     * The interpreter is asking for a function to be loaded by name.
     * @param name the name of the function to load.
     * @return the value of the function as a string.
     */
    @Override
    public String onResolveScript(String name)
    {
        String funcName = null;
        try
        {
            // Returns null when the configuration cannot be read.
            Scripts.Script script = (Scripts.Script) mConfigUpdater.getScripts().get(name);
            if (script != null)
                funcName = script.getScriptData();
        }
        catch (ConfigUpdaterExceptions.ConfigException ce)
        { }
        return (funcName);
    }

    // ****************************************************************************
    // *** Operations that have status relevance (talk based)
    @Override
    public void onStatus(int status, String message)
    {
        int size = mNotifiers.size();
        for (int i = 0; i < size; i++)
        {
            BWEngineEvents event = (BWEngineEvents) mNotifiers.get(i);
            // Status during a probe script goes to the probe status callback. @see executeProbeScript
            if (isExecutingProbeScript == true)
                event.onProbeStatus(status);
            else
                event.onOperationStatus(status);
        }
    }

    /**
     * The interpreter provides information to the external application about the current script state. A good example is the session time. The statment
     * &lt;DoAction name="tell" obj="Opera" val="YoName" param="2"/&gt; would find it's way here.
     * @param id talker.tell id called from the interpreter for the external app to display.
     * @param talker_message the message that should be displayed.
     * @param param the value of the param attribute of the tell statement.
     * @return the action taken value (or 0 for no action taken).
     */
    @Override
    public int onTell(int id, String talker_message, int param)
    {
        int size = mNotifiers.size();
        int result = 0;

        for (int i = 0; i < size; i++)
        {
            BWEngineEvents event = (BWEngineEvents) mNotifiers.get(i);
            // Every listener is told, and the last non-zero answer wins.
            int answer = event.onScriptTell(id, talker_message, param);
            if (answer != 0)
                result = answer;
        }
        return result;
    }

    /**
     * Returns the probe time value
     */
    public final long probetime()
    {
        return mProbetime;
    }

    /**
     * Returns the login time value
     */
    public final long logintime()
    {
        return mLogintime;
    }

    /**
     * Clear the Time values.
     */
    public void clearTimevalues()
    {
        mProbetime = 0;
        mLogintime = 0;
        try
        {
            mWiFiManager.clearTimevalues();
        }
        catch (WiFiExceptions.WiFiException e)
        { }
    }

    /**
     * Determine if the login failed state.
     * @return True if the login failed
     */
    public final boolean loginFailed()
    {
        return mLoginFailed;
    }

    /**
     * Reset the Login Error state
     */
    public void clearLoginFailedFlag()
    {
        mLoginFailed = false;
    }

    /**
     * @return true if cellular data can be used for background tasks
     */
    @Override
    public boolean useCellularForBackgroundTasks()
    {
        return mUseCellularDataforBackgroundTasks;
    }

    /**
     * @param useCellularDataforBackgroundTasks sets the flag to true if cellular data can be used for background tasks
     */
    @Override
    public void setUseCellularForBackgroundTasks(boolean useCellularDataforBackgroundTasks)
    {
        // The UER flag is also left unchanged.
        mUseCellularDataforBackgroundTasks = useCellularDataforBackgroundTasks;
        mConfigUpdateUseCellularData = useCellularDataforBackgroundTasks;
        mPhonehomeUseCellularData = useCellularDataforBackgroundTasks;
        // mappins setting is left unchanged
    }

    public void setUseCellularForConfigUpdate(boolean useCellularDataForConfigUpdates)
    {
        mConfigUpdateUseCellularData = useCellularDataForConfigUpdates;
    }

    /**
     * @return the configupdate flag
     */
    public final boolean useCellularDataForConfigUpdates()
    {
        return mConfigUpdateUseCellularData;
    }

    /**
     * @return the UER flag
     */
    public final boolean useCellularDataForUER()
    {
        return mUERUseCellularData;
    }

    /**
     * @return the phonehome flag
     */
    public final boolean useCellularDataForPhonehome()
    {
        return mPhonehomeUseCellularData;
    }

    /**
     * @return the mappins flag
     */
    public final boolean useCellularDataForMappins()
    {
        return mMappinsUseCellularData;
    }

    /**
     * @param vpnCertInstalled stores the VPN certificate state when it is successfully installed by the application
     */
    public void setVpnCertInstalled(boolean vpnCertInstalled)
    {
        boolean oldVpnCert = mVpnCertInstalled;

        mVpnCertInstalled = vpnCertInstalled;

        // Written to the store only when the value changes.
        if (oldVpnCert != vpnCertInstalled)
        {
            try
            {
                externalize();
            }
            catch (IOException e)
            { }
        }
    }

    /**
     * @return returns if the VPN cert is installed for this device
     */
    public final boolean vpnCertInstalled()
    {
        return (mVpnCertInstalled);
    }

    /**
     * @return the RADIUS_DEVICE_HASH flag
     */
    public final boolean radiusDeviceHash()
    {
        return mRadiusDeviceHash;
    }

    /**
     * @return the vpn servername configured
     */
    public final String vpnServername()
    {
        return mVPNServername;
    }

    /**
     * Construct the user-agent string if any of the dependent member variable changes. May be used by external agencies to get the UAS in its UI.
     */
    private void constructUAS()
    {
        // Create a string buffer to form the UAS string
        UtilInfoImp utilinfo = UtilInfoImp.instance();
        // Needs mSDKVer from sdk.properties and mConfigUpdater, so it must run after both are set;
        // a null mSDKVer throws NullPointerException.
        DeviceInfoImp devInfo = DeviceInfoImp.instance();

        int ppos = 0;
        StringBuffer sUAS = new StringBuffer().append("WiFi Client/");

        // Use only the part of the SDK Version before the second dot
        ppos = mSDKVer.indexOf('.', ppos);
        if (ppos != -1)
            ppos = mSDKVer.indexOf('.', ppos + 1);
        sUAS.append((ppos != -1 ? mSDKVer.substring(0, ppos) : mSDKVer) + " ");
        sUAS.append("(" + utilinfo.platformNameForUAS());
        sUAS.append(" " + devInfo.getFirmwareVersion() + ";");
        sUAS.append(" " + mSDKVer + ";");
        sUAS.append(" " + mSCC + ";");

        // A null group id is written as "NULL".
        String ulang = mConfigUpdater.getGroupId();
        mUAS = sUAS.append(" " + (ulang == null ? "NULL" : ulang) + ")").toString();

        mLogger.writeInfoTrace("ENG", "Constructed UAS :" + mUAS);
    }

    /**
     * Hook for shutting down a VPN before disconnecting; does nothing here.
     */
    public void shutdownVPN()
    {
    }

    /**
     * Get the return code of the last executed script.
     * @return the last script return code
     */
    public int getLastError()
    {
        return mScriptRetCode;
    }

    /**
     * Returns boolean to determine if the phone home is needed to be sent or not
     * @param ssid the network name which is currently being processed
     * @param steady if not null, phone home only for free networks
     * @return true if phone home is enabled for this type of network
     */
    private boolean doPhoneHome(String ssid, String steady)
    {
        mLogger.writeInfoTrace("ENG", "Entered doPhoneHome, SSID = " + ssid);

        boolean option = false;

        BWNetworkInterface netService = null;

        try
        {
            netService = getNetwork(ssid);
        }
        catch (final EngineExceptions.NetworkNotFoundException e)
        {
            mLogger.writeErrorTrace(e, "ENG", "Network Not found, returning false ");
            return option;
        }

        if (netService != null)
            mLogger.writeInfoTrace("ENG", "netService type = " + netService.getProfile().getServiceType());

        // With steady null, any configured network qualifies; otherwise only a network whose
        // profile service type is "free".
        if (null == steady)
            option = true;
        else if (netService != null)
            option = ("free".equals(netService.getProfile().getServiceType()));

        return option;
    }

    /**
     * Returns the first configured network whose SSID matches the given SSID
     */
    @Override
    public BWNetworkInterface getNetwork(String ssid) throws EngineExceptions.NetworkNotFoundException
    {
        if (ssid == null)
            throw new EngineExceptions.NetworkNotFoundException();

        Enumeration eNetworkLis = mConfigUpdater.getNetworkLists().getNetworkLists().elements();

        while (eNetworkLis.hasMoreElements())
        {
            NetworkList networkList = (NetworkList) eNetworkLis.nextElement();

            Enumeration eNetworks = networkList.getNetworkList().elements();
            while (eNetworks.hasMoreElements())
            {
                Network network = (Network) eNetworks.nextElement();

                // The first wildcard match across all network lists wins. If that entry is
                // invalid, the search stops with NetworkNotFoundException and later entries are
                // not tried.
                if (SSIDWildcard.matches(ssid, network.getSSID()))
                {
                    try
                    {
                        return (new BWNetwork(network, networkList.getProfileId()));
                    }
                    catch (final EngineExceptions.InvalidNetworkException e)
                    {
                        throw new EngineExceptions.NetworkNotFoundException();
                    }
                }
            }
        }

        throw new EngineExceptions.NetworkNotFoundException();
    }

    /**
     * Construct the UAS
     */
    public void updateUAS()
    {
        constructUAS();
    }

    /**
     * Executes the check function of the default script, optionally followed by a check event record.
     */
    private boolean executeCheckScript(final boolean UERAsGroupId)
    {
        // A busy engine throws RequestInProgressException through sneakyThrow, so callers of
        // isConnectedToInternet can receive it although it is not declared.
        try
        {
            if (mOperationInProgress)
                throw new EngineExceptions.RequestInProgressException();

            mOperationInProgress = true;
            Scripts.Script script;
            try
            {
                script = (Scripts.Script) mConfigUpdater.getScripts().get("_Default");
            }
            catch (ConfigUpdaterExceptions.ConfigException e)
            {
                // The busy flag is released here because this throw is outside the try whose
                // finally releases it.
                mOperationInProgress = false;
                throw new EngineExceptions.InvalidConfigurationException();
            }

            int scriptRet = 0;

            // Set only while the check script runs; the finally block clears it together with the
            // busy flag.
            mExecutingCheckScriptForUER = UERAsGroupId;

            if (UERAsGroupId)
                prepareJSONBuffer();

            long timeStart = System.currentTimeMillis();

            try
            {
                scriptRet = mInterpreter.executeScript(script.getScriptData(), "_Check", this);
            }
            catch (InterpreterExceptions.InterpreterException e)
            {
                throw new EngineExceptions.ScriptFatalException();
            }
            catch (InterruptedException e)
            {
                throw e;
            }
            finally
            {
                mExecutingCheckScriptForUER = false;
                mOperationInProgress = false;
            }

            // The check event record carries the current scan list and the connecting SSID, with
            // no script name.
            if (UERAsGroupId)
            {
                long duration = System.currentTimeMillis() - timeStart;

                closeJSONBufferAndSendUER(duration, scriptRet, null, mConnectingSSID, null, true, false, false);
            }

            // Only return code 150 means online.
            if (scriptRet != 150)
                return false;

            return true;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Executes the probe function of the script of the given SSID.
     * @param ssid the name of the WiFi hotspot
     * @param bssid the MAC address of the WiFi hotspot
     * @return true if the probe succeeded or the script has no probe function, false on a negative result
     */
    public boolean executeProbeScript(String ssid, String bssid) throws EngineExceptions.InvalidConfigurationException,
            EngineExceptions.NetworkNotFoundException, EngineExceptions.ProbeInconclusiveException, EngineExceptions.ProbeInconclusiveNegativeException,
            EngineExceptions.RequestInProgressException, EngineExceptions.ScriptFatalException, InterruptedException
    {
        if (mOperationInProgress)
            throw new EngineExceptions.RequestInProgressException();

        mOperationInProgress = true;
        // While this is set, onStatus sends statuses to onProbeStatus instead of
        // onOperationStatus.
        isExecutingProbeScript = true;

        long timeStart = new Date().getTime();
        prepareJSONBuffer();
        int scripId = -1;

        try
        {
            scripId = EngineHelper.findScriptIdBySSID(ssid);
        }
        catch (ConfigUpdaterExceptions.ElementNotFoundException e1)
        {
            // Both flags are released by hand on these early exits, since the finally below covers
            // only the script run.
            mOperationInProgress = false;
            isExecutingProbeScript = false;
            throw new EngineExceptions.NetworkNotFoundException();
        }

        mConnectingSSID = ssid;
        mConnectingBSSID = bssid;
        mConnectingScriptId = scripId;

        int scriptRet = 0;
        boolean decodeFail = false;

        Scripts.Script script;

        try
        {
            script = (Scripts.Script) mConfigUpdater.getScripts().get(scripId);
        }
        catch (ConfigUpdaterExceptions.ConfigException e)
        {
            mOperationInProgress = false;
            isExecutingProbeScript = false;
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
            throw new EngineExceptions.InvalidConfigurationException();
        }

        try
        {
            scriptRet = mInterpreter.executeScript(script.getScriptData(), "_Probe", this);
        }
        catch (InterpreterExceptions.FunctionNotResolvedException functNotFound)
        {
            // A script without a _Probe function counts as a passed probe. A failed event record
            // is still sent, and finally releases the busy flags.
            sendFailedUER(timeStart, null, ssid, null, false, true);
            mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
            return true;
        }
        catch (InterpreterExceptions.InterpreterException e)
        {
            String loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURL.toString());
            if (loginurl == null)
                loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURLINT.toString());

            // Reports exit code 0. The normal probe record below is also sent, with scriptRet 0,
            // before ScriptFatalException is raised.
            sendFailedUER(timeStart, script != null ? script.getName() : null, ssid, loginurl, false, true);

            decodeFail = true;
        }
        finally
        {
            isExecutingProbeScript = false;
            mOperationInProgress = false;
        }

        long timeEnd = new Date().getTime();

        String scriptName = null;
        if (script != null)
            scriptName = script.getName();

        String loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURL.toString());
        if (loginurl == null)
            loginurl = (String) mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGINURLINT.toString());

        mLogger.writeInfoTrace("ENG", "Starting probe UER for SSID = " + ssid);
        // Kept for probetime(), in milliseconds.
        mProbetime = (timeEnd - timeStart);

        closeJSONBufferAndSendUER(mProbetime, scriptRet, scriptName, ssid, loginurl, false, false, true);
        mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;

        if (decodeFail)
            throw new EngineExceptions.ScriptFatalException();

        // 150 passes and -131 is a definite negative. PROBE_NEGATIVE_RESPONSE and every other code
        // are inconclusive and raised as exceptions.
        switch (scriptRet)
        {
        case 150:
            return true;

        case PROBE_NEGATIVE_RESPONSE:
            throw new EngineExceptions.ProbeInconclusiveNegativeException();
        case -131:
            return false;

        default:
            throw new EngineExceptions.ProbeInconclusiveException();
        }
    }

    // Set while the check script runs for a check event record
    private boolean mExecutingCheckScriptForUER;

    /**
     * This function closes the JSON bracket and sends the event record.
     * @param duration the duration in milliseconds of the event, that is login time or probe time
     * @param exitCode the result as from interpreterResults
     * @param scriptUsed the name of thr script that was used
     * @param ssidName the SSID of the event
     * @param loginURL the loginurl returned by the login script
     * @param isCheck if this is a periodic check
     * @param isFreeScript if the free script was used
     * @param isProbeEvent if this is a probe event
     */
    private void closeJSONBufferAndSendUER(long duration, int exitCode, String scriptUsed, String ssidName, String loginURL, boolean isCheck,
            boolean isFreeScript, final boolean isProbeEvent)
    {
        final StringBuffer jsonAPList = new StringBuffer(100);
        // The scan list is added only for check events
        if (isCheck)
            try
            {
                mWiFiManager.generateScanListJSONArray(jsonAPList);
            }
            catch (WiFiExceptions.WiFiNotSupported ignore)
            { }

        // Post data is the HTTP data, a comma, then the scan list, and either part is skipped when
        // empty. For example, HTTP data {"a":1} and scan list [x] give {"a":1},[x].
        mFreeNetworksPostData = new StringBuffer(jsonAPList.length() + mFreeNetworksHTTPData.length());
        boolean needComma = false;

        // A buffer of one character or less counts as empty, so no comma follows it.
        if (mFreeNetworksHTTPData.length() > 1)
        {
            mFreeNetworksPostData.append(mFreeNetworksHTTPData.toString());
            needComma = true;
        }

        if (jsonAPList.length() > 0)
        {
            if (needComma)
                mFreeNetworksPostData.append(',');
            mFreeNetworksPostData.append(jsonAPList.toString());
        }

        // The first listener credential with a username becomes mUser, and it stays set after the
        // record is sent.
        if (mUser == null)
        {
            // Take the user name from the first listener that provides one
            int size = mNotifiers.size();
            for (int i = 0; i < size; i++)
            {
                BWEngineEvents event = (BWEngineEvents) mNotifiers.get(i);
                Credentials cred = event.onGetCredentials();
                if (cred != null && cred.getUsername() != null)
                {
                    mUser = cred.getUsername();
                    mLogger.writeInfoTrace("ENG", "Extracted username from UI = " + mUser);
                    break;
                }
            }
        }
        // The check flag takes precedence over the probe flag; a login event record is the
        // default.
        if (isCheck)
        {
            mNUR.generateCheckEventRecord(mFreeNetworksPostData, mUser, ssidName, duration, mConfigUpdater.getConfigVersion(), exitCode, mConnectingBSSID,
                    DeviceInfoImp.instance().getSignalStrength(), 0);
        }
        else
        {
            if (isProbeEvent)
            {
                mNUR.generateProbeEventRecord(mFreeNetworksPostData, exitCode, duration, mUser, ssidName, mConfigUpdater.getConfigVersion(), mConnectingBSSID,
                        DeviceInfoImp.instance().getSignalStrength());
            }
            else
            { // for login/ connect
                mNUR.generateLoginEventRecord(mFreeNetworksPostData, mUser, ssidName, duration, mConfigUpdater.getConfigVersion(), exitCode, mConnectingBSSID,
                        DeviceInfoImp.instance().getSignalStrength(), 0, scriptUsed, loginURL, mConfigUpdater.getGroupId(), isFreeScript);
            }
        }
    }

    /**
     * Sends the event record of a failed script execution.
     * @param startTime the start time of the script execution
     * @param scriptUsed the name of the script that was used
     */
    private void sendFailedUER(long startTime, String scriptUsed, String ssidName, String loginURL, boolean isFreeScript, boolean isProbeEvent)
    {
        // Always reports exit code 0 and is never sent as a check record.
        long timeEnd = new Date().getTime();
        long duration = timeEnd - startTime;
        mLogger.writeInfoTrace("ENG", "Sending failure UER for SSID = " + ssidName);
        closeJSONBufferAndSendUER(duration, 0, scriptUsed, ssidName, loginURL, false, isFreeScript, isProbeEvent);
    }

    private void prepareJSONBuffer()
    {
        // The old buffer is emptied and replaced, so a reference taken earlier from
        // getFreeNetworksHTTPBuffer() no longer feeds the next record.
        if (mFreeNetworksHTTPData != null)
        {
            mFreeNetworksHTTPData.delete(0, mFreeNetworksHTTPData.length());
        }

        // Allocate enough memory to hold a buffer
        mFreeNetworksHTTPData = new StringBuffer(200);
    }

    public boolean isFreeNetworksEnabled()
    {
        // Free networks stay enabled unless the free-login function control exists with a mode
        // other than Enable, compared ignoring case. Lookup errors also leave them enabled.
        try
        {
            FunctionControls.FunctionControl freeLoginFC = (FunctionControls.FunctionControl) ConfigUpdater.instance().getFunctionControls().get(FCID_FREELOGIN);
            if(freeLoginFC != null)
            {
                if (freeLoginFC.getMode().compareToIgnoreCase("Enable") == 0)
                    return true;
                else
                    return false;
            }
        }
        catch (ConfigUpdaterExceptions.ConfigException e)
        { }
        catch (EngineExceptions.InvalidConfigurationException e)
        { }
        catch (IOException e)
        { }
        return true;
    }

    public void setCaptchaEnvironment(final int resultType, final String result)
    {
        // resultType indexes CommonConstants.CAPTCHA_RESULT_TYPES; a value outside the array
        // throws ArrayIndexOutOfBoundsException.
        final Hashtable envValues = mInterpreter.getEnvVars();
        // Cleared again by clearCaptchaEnvironment()
        envValues.put(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT_TYPE.toString(), CommonConstants.CAPTCHA_RESULT_TYPES[resultType]);
        envValues.put(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT.toString(), result);
    }

    public void clearCaptchaEnvironment()
    {
        final Hashtable envValues = mInterpreter.getEnvVars(); // Clear the predefs just after use.

        envValues.remove(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT_TYPE.toString());
        envValues.remove(XmlTag.PREDEF_SVAR__CAPTCHA_RESULT.toString());
    }

    /**
     * Store the device connecting info
     */
    protected void storeConnectState()
    {
        // Runs after every connect attempt, failed ones included, so the stored URLs reflect the
        // last script run.
        mLogoutURL = (String)mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__LOGOUTURL.toString());
        mPostAuthURL = (String)mInterpreter.getEnvVars().get(XmlTag.PREDEF_EVAR__POSTAUTHURL.toString());
        try {
          externalize();
        }
        catch (IOException e) {
        }
    }

    /**
     * Cleanup or initialize the stored device connectig info apart from the NetworkData info
     */
    protected void storeDisconnectState()
    {
        mConnectingSSID = null;
        mConnectingBSSID = null;
        // Uses 0 for no script, where clearConnectingInfo uses -1. The encryption type is
        // untouched.
        mConnectingScriptId = 0;
        mConnectingSSIDAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
        mLogoutURL = null;
        mPostAuthURL = null;
        try {
          externalize();
        }
        catch (IOException e) {
        }
    }

    protected synchronized void startLocationRequestThread()
    {
        // A running thread is kept. A finished one is replaced, since a Thread can be started only
        // once.
        if (mLocationReqThread != null && mLocationReqThread.isAlive() == true)
        {
            mLogger.writeInfoTrace("ENG", "Location Thread currently running...");
        }
        else
        {
            mLocationReqThread = new BWCommonEngine.LocationReqThread(this);
            mLogger.writeInfoTrace("ENG", "Starting Location Req Thread");
            mLocationReqThread.start();
        }
    }

    protected synchronized void stopLocationRequestThread()
    {
        // Stop the Location Req Thread only if it is running
        if (mLocationReqThread != null && mLocationReqThread.isAlive() == true)
        {
            if (mLogger != null)
                mLogger.writeInfoTrace("ENG", "Terminating Location Thread");

            // Interrupt the thread only if it a non-invalid object
            if (mLocationReqThread != null)
            {
                // LocationReqThread overrides interrupt() to stop the location request, not to set
                // the thread's interrupt flag.
                mLocationReqThread.interrupt();
                Misc.interruptThread(mLocationReqThread);
            }
        }
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets T be inferred as an unchecked type at the call site, so the
        // original exception leaves unwrapped. The method never returns; callers write throw
        // sneakyThrow(t) only for flow analysis.
        throw (T) thrown;
    }

	/**
	 * Persists engine fields in a fixed order, so externalize and internalize must write and read the
	 * same sequence. A new layout needs a higher number in both getVersion and setVersion.
	 */
	final static class EngineStoreEntity implements DataStoreEntity
	{
    
	    public EngineStoreEntity(BWCommonEngine engine)
	    {
	        mEngine = engine;
	    }
	    private final long mVersion = 12L;
	    private long mEntityVersion;
	    final BWCommonEngine mEngine;
    
	    @Override
	    public final void externalize(DataStoreAttribute.Writer w)
	        throws IOException
	    {
	        // Null strings are written as "", and safeInternalize reads "" back as null.
	        w.write(mEngine.mBrand == null ? "" : mEngine.mBrand);
	        w.write(mEngine.mBrandFriendly == null ? "" : mEngine.mBrandFriendly);
	        w.write(mEngine.mSDKVer == null ? "" : mEngine.mSDKVer);
	        w.write(mEngine.mSCC == null ? "" : mEngine.mSCC);
	        w.write(mEngine.mConnectingSSID == null ? "" : mEngine.mConnectingSSID);
	        w.write(mEngine.mConnectingBSSID == null ? "" : mEngine.mConnectingBSSID);
	        w.write(mEngine.mConnectingScriptId);
	        w.write(mEngine.mConnectingSSIDAssocMode.mValue);
	        w.write(mEngine.mConnectingSSIDEncType.mValue);
	        w.write(mEngine.mLogoutURL == null ? "" : mEngine.mLogoutURL);
	        w.write(mEngine.mPostAuthURL == null ? "" : mEngine.mPostAuthURL);
	        w.write(mEngine.mUsernameHash);
	        w.write(mEngine.mDeviceCardMAC == null ? "" : mEngine.mDeviceCardMAC);
	        w.write(mEngine.mHTTPWiFionlySupport);
	        w.write(mEngine.mDefaultPrefix);
	        w.write(mEngine.mDefaultUpdateProtocol);
	        w.write(mEngine.mDefaultUpdateUrl);
	        w.write(mEngine.mLoginSeqNo);
	        w.write(mEngine.mNURRadiusLinkage);
	        w.write(mEngine.mClientVer);
	        w.write(mEngine.mIgnoreCheckcert);
	        w.write(mEngine.mConnectUERSeqNo);
	        w.write(mEngine.mVpnCertInstalled);
	        w.write(mEngine.mDefaultUERUrl);
	        w.write(mEngine.mNURRadiusLinkageHS20);
	    }

	    @Override
	    public final void internalize(DataStoreAttribute.Reader r)
	    {
	        try
	        {
	            // The first eleven values exist in every version: six strings, script id, assoc mode,
	            // encryption type and two URLs. If they cannot be read, the rest is skipped and the
	            // data is treated as an upgrade.
	            safeInternalize(r);
	        }
	        catch(EngineExceptions.InternalizeException e)
	        {
	            mEngine.mIsUpgrade = true;
	            return;
	        }
	        if(mEntityVersion < 12L)
	        {
	            // Data older than version 7 has none of the later fields, so defaults are set, with
	            // their own prefix, update protocol and URL for two named brands.
	            if(mEntityVersion < 7L)
	            {
	                mEngine.mUsernameHash = true;
	                mEngine.mDeviceCardMAC = null;
	                mEngine.mHTTPWiFionlySupport = false;
	                if("boingomobile".equalsIgnoreCase(mEngine.mBrand))
	                {
	                    mEngine.mDefaultPrefix = "boingomobile";
	                    mEngine.mDefaultUpdateProtocol = 2;
	                    mEngine.mDefaultUpdateUrl = "https://config.vendor.example/configuration-server/mobile/configurationxml?";
	                } else
	                if("koreatelecommobile".equalsIgnoreCase(mEngine.mBrand))
	                {
	                    mEngine.mDefaultPrefix = "ktwifimobile";
	                    mEngine.mDefaultUpdateProtocol = 1;
	                    mEngine.mDefaultUpdateUrl = "https://config.vendor.example/configuration-server/partner/configurationxml?";
	                    mEngine.mHTTPWiFionlySupport = true;
	                }
	                mEngine.mLoginSeqNo = 1;
	                mEngine.mNURRadiusLinkage = true;
	            } else
	            {
	                try
	                {
	                    mEngine.mUsernameHash = r.readBoolean();
	                    String str = r.readString();
	                    mEngine.mDeviceCardMAC = "".compareTo(str) != 0 ? str : null;
	                    mEngine.mHTTPWiFionlySupport = r.readBoolean();
	                    mEngine.mDefaultPrefix = r.readString();
	                    mEngine.mDefaultUpdateProtocol = r.readInt();
	                    mEngine.mDefaultUpdateUrl = r.readString();
	                    mEngine.mLoginSeqNo = r.readInt();
	                    mEngine.mNURRadiusLinkage = r.readBoolean();
	                    // The stored client version is read and discarded, since versions 7 to 11
	                    // always count as an upgrade below.
	                    r.readString();
	                }
	                catch(Exception exception) { }
	            }
	            // Versions before 8 keep only yes or no: any nonzero value becomes 1, so
	            // IGNORE_CHECKCERT_NONE turns into YES.
	            if(mEntityVersion < 8L)
	            {
	                if(mEngine.mIgnoreCheckcert == 0)
	                    mEngine.mIgnoreCheckcert = 0;
	                else
	                    mEngine.mIgnoreCheckcert = 1;
	            }
	            mEngine.mIsUpgrade = true;
	        } else
	        {
	            try
	            {
	                mEngine.mUsernameHash = r.readBoolean();
	                String str1 = r.readString();
	                mEngine.mDeviceCardMAC = "".compareTo(str1) != 0 ? str1 : null;
	                mEngine.mHTTPWiFionlySupport = r.readBoolean();
	                mEngine.mDefaultPrefix = r.readString();
	                mEngine.mDefaultUpdateProtocol = r.readInt();
	                mEngine.mDefaultUpdateUrl = r.readString();
	                mEngine.mLoginSeqNo = r.readInt();
	                mEngine.mNURRadiusLinkage = r.readBoolean();
	                // Compared as strings, not numbers: stored "2.1" against running "2.3" flags an
	                // upgrade, and an equal or greater string does not.
	                if(r.readString().compareToIgnoreCase(mEngine.mClientVer) < 0)
	                    mEngine.mIsUpgrade = true;
	                mEngine.mIgnoreCheckcert = r.readInt();
	                mEngine.mConnectUERSeqNo = r.readInt();
	                mEngine.mVpnCertInstalled = r.readBoolean();
	                mEngine.mDefaultUERUrl = r.readString();
	                mEngine.mNURRadiusLinkageHS20 = r.readBoolean();
	            }
	            catch(Exception exception1)
	            {
	                // A partly readable record keeps the fields read so far and is flagged as an
	                // upgrade.
	                mEngine.mIsUpgrade = true;
	            }
	        }
	    }

	    private void safeInternalize(DataStoreAttribute.Reader r)
	        throws EngineExceptions.InternalizeException
	    {
	        try
	        {
	            String str = r.readString();
	            mEngine.mBrand = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mBrandFriendly = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mSDKVer = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mSCC = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mConnectingSSID = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mConnectingBSSID = "".compareTo(str) == 0 ? null : str;
	            mEngine.mConnectingScriptId = r.readInt();
	            mEngine.setAssocType(r.readInt());
	            mEngine.setEncryptionType(r.readInt());
	            str = r.readString();
	            mEngine.mLogoutURL = "".compareTo(str) == 0 ? null : str;
	            str = r.readString();
	            mEngine.mPostAuthURL = "".compareTo(str) == 0 ? null : str;
	        }
	        catch(Exception e)
	        {
	            throw new EngineExceptions.InternalizeException();
	        }
	    }

	    @Override
	    public final long getVersion()
	    {
	        return 12L;
	    }

	    @Override
	    public final void setVersion(long version)
	        throws DataStoreExceptions.IncompatibleVersionException
	    {
	        // Recorded before the check so internalize knows which layout to read; versions above 12
	        // are rejected.
	        mEntityVersion = version;
	        if(version > 12L)
	            throw new DataStoreExceptions.IncompatibleVersionException();
	        else
	            return;
	    }
	}

	/**
	 * Background thread to request location updates from the location provider
	 */
	static class LocationReqThread extends Thread
	{
	    LocationReqThread(BWCommonEngine engine)
	    {
	        super();
	        mEngine = engine;
	        mLocInfo = LocationInfoImp.instance();
	    }

	    /**
	     * pal util to call the Location Info
	     */
	    @Override
	    public void run()
	    {
	        // Only starts the request and returns; results are collected later through
	        // getLocationData().
	        mLocInfo.startLocationRequest();
	    }

	    /**
	     * Stores the current location data in the engine
	     */
	    public void getLocationData()
	    {
	        mEngine.mLocationData = mLocInfo.getLocationData();
	    }

	    /**
	     * Stops the location request
	     */
	    @Override
	    public void interrupt()
	    {
	        // Stops the location request; the thread's interrupt flag is not set.
	        mLocInfo.stopLocationRequest();
	        return;
	    }
	    final BWCommonEngine mEngine;

    
	    LocationInfoImp mLocInfo;
	}

	static class LocationThreadTimerTask extends TimerTask
	{
	    @Override
	    public void run()
	    {
	        // mLogger is null after shutdownSelf, so logging is skipped then.
	        if (mEngine.mLogger != null)
	            mEngine.mLogger.writeInfoTrace("ENG", "Location timer timedout, stopping any pending request");

	        // Stop Location Req Thread.
	        mEngine.stopLocationRequestThread();
	    }

	    final BWCommonEngine mEngine;

	    LocationThreadTimerTask(BWCommonEngine engine)
	    {
	        super();
	        mEngine = engine;
	    }
	}
}
