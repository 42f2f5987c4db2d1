/*
 * Holds string keys shared by the library and its host: intent extra names, saved-state and
 * preference keys, broadcast action names, a category, init-parameter extras, and file and
 * datastore names. TelnedexHelper reads ACTION_BAL_INIT_FAILED and the five resource file names
 * from here, and the class cannot be instantiated.
 */
package com.telnedex.boingolib;

public final class TelnedexLibConstants {
  /**
   * The private constructor keeps the class a plain holder of constants.
   */
  private TelnedexLibConstants() {}
  
  // Debugging
  public static final String DEBUG_PROPERTY_KEY = "debugging.state=enabled";
  
  /**
   * Intent extra names for the connect progress index and count and for an auto-connect error
   * value.
   */
  public static final String INT_EXTRA_CONNECT_NETWORK_INDEX = "connect_network_index"; 
  public static final String INT_EXTRA_CONNECT_NETWORK_COUNT = "connect_network_count";
  public static final String INT_EXTRA_AUTOCONNECT_ERROR = "autoconnect_error";
  
  /**
   * Keys for saved connect state, such as the auto-connect flag, the progress flags and the
   * network index and count.
   */
  public static final String STATE_KEY_AUTO_CONNECT_STARTED = "auto_connect_started";
  public static final String STATE_KEY_CONNECT_COMPLETED = "connect_started";
  public static final String STATE_KEY_CONNECT_INPROGRESS = "connect_inprogress";
  public static final String STATE_KEY_NETWORK_COUNT = "network_count";
  public static final String STATE_KEY_NETWORK_INDEX = "network_index";
  public static final String STATE_KEY_BALPERFORMED_ASSOCIATE = "bal_performed_associate";
  

  // Preference keys
  public static final String KEY_APP_VERSION = "app_version";
  /**
   * Preference keys stored under PREFS_NAME; changing a value leaves data saved under the old key
   * unread.
   */
  public static final String KEY_DATA_DIR = "data_dir";
  public static final String KEY_LOG_DIR = "log_dir";
  public static final String KEY_AUTOSTART_DISABLED = "autostart_disabled";
  // Preference name
  public static final String PREFS_NAME = "com.telnedex.boingowifi.TelnedexWiFiSettings";

  // Broadcast actions for notification
  public static final String ACTION_BAL_INIT_FAILED = "com.telnedex.boingowifi.BALINIT_FAILED";
  /**
   * Broadcast actions. ACTION_BAL_INIT_FAILED above is sent by
   * TelnedexHelper.createServiceEnvironment when the BAL cannot be created.
   */
  public static final String ACTION_SERVICE_STARTED = "com.telnedex.boingowifi.SERVICE_STARTED";
  /**
   * Action strings must match the receivers' intent filters exactly, so changing one stops
   * delivery to any receiver filtering on the old value.
   */
  public static final String ACTION_FREE_AVAILABLE = "com.telnedex.boingowifi.FREE_AVAILABLE";
  public static final String ACTION_FREE_CONNECTED = "com.telnedex.boingowifi.FREE_CONNECTED";
  public static final String ACTION_NONETWORKS_AVAILABLE = "com.telnedex.boingowifi.NONETWORKS_AVAILABLE";
  public static final String ACTION_AUTO_CONNECT_STARTED = "com.telnedex.boingowifi.AUTO_CONNECT_STARTED";
  public static final String ACTION_LOGIN_FAILURE_BMS = "com.telnedex.boingowifi.LOGIN_FAILURE_BMS";
  public static final String ACTION_PRE_BMS = "com.telnedex.boingowifi.PRE_BMS";
  public static final String ACTION_CONNECT_PROGRESS = "com.telnedex.boingowifi.CONNECT_PROGRESS";
  public static final String ACTION_CONNECT_FAILED = "com.telnedex.boingowifi.CONNECT_FAILED";
  public static final String ACTION_AUTOCONNECT_FAILED = "com.telnedex.boingowifi.AUTOCONNECT_FAILED";
  public static final String ACTION_NONE = "com.telnedex.boingowifi.NONE";
  public static final String ACTION_WIFION_COMPLETED = "com.telnedex.boingowifi.WIFION_COMPLETED";
  public static final String ACTION_WIFIOFF_COMPLETED = "com.telnedex.boingowifi.WIFIOFF_COMPLETED";
  public static final String ACTION_ONSCREEN_STARTUPDATE = "com.telnedex.boingowifi.ONSCREEN_STARTUPDATE";
  public static final String ACTION_ONSCREEN_ENDUPDATE = "com.telnedex.boingowifi.ONSCREEN_ENDUPDATE";

  // Application category name
  public static final String CATEGORY_TELNEDEX_LIB = "com.telnedex.boingowifi.TELNEDEX_LIB";

  // Extra constants
  public static final String BUNDLE_EXTRA_INIT_DATA = "bundle_initdata_extra";
  
  /**
   * Extra names for the values TelnedexHelper otherwise takes through its setters, plus an
   * application identifier.
   */
  public static final String STRING_EXTRA_INITPARAM_IDENTIFIER = "application_identifier";

  public static final String STRING_EXTRA_INITPARAM_APPNAME = "application_name";

  public static final String STRING_EXTRA_INITPARAM_APPVERSION = "application_version";

  public static final String STRING_EXTRA_INITPARAM_APPDATADIR = "application_datadir";

  public static final String STRING_EXTRA_INITPARAM_APPTRACEDIR = "application_tracedir";

  public static final String STRING_EXTRA_INITPARAM_APPLANGUAGE = "application_language";

  /**
   * A boolean extra, unlike the string extras above it.
   */
  public static final String BOOL_EXTRA_INITPARAM_APPCELLULARUSAGE = "appcellular_usage";

  // Resource file names
  public static final String DEF_XML = "def.xml";
  /**
   * File names under the app data dir. TelnedexHelper copies def.xml, caps.xml, sdk.properties,
   * bal.properties and freeexclusions.dat there from raw resources when absent, so renaming one
   * makes it be copied again under the new name.
   */
  public static final String SDK_PROPERTIES = "sdk.properties";
  /**
   * Looked up by copyResourceFilesToDevice in the data dir before deciding whether to copy.
   */
  public static final String CAPS_XML = "caps.xml";
  public static final String BAL_PROPERTIES = "bal.properties";
  public static final String FREE_EXCL_DAT = "freeexclusions.dat";
  /**
   * Datastore name followed by the names of its sections.
   */
  public static final String DATASTORE_NAME = "datastore";
  public static final String DATSTORE_CREDS = "creds";
  public static final String DATSTORE_CAPS = "caps";
  public static final String DATSTORE_CONFIG = "config";
  public static final String DATSTORE_PROFILES = "profiles";
  public static final String DATSTORE_FUNCTIONS = "functions";
  public static final String DATSTORE_NETWORKS = "networks";
  public static final String DATSTORE_SCRIPTS = "scripts";
}
