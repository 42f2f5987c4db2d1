/*
 * Holds shared constants for the library: preference names and keys, script-name suffixes, time
 * and size units, JSON delimiters, dotted property keys, brand identifiers, exception error-code
 * bases and map service locations. Every value is fixed at class load and nothing is computed.
 */
package com.telnedex.lib.common;

public final class CommonConstants {

	public static final String PREFS_NAME = "com.telnedex.lib.TelnedexLibSettings";
	public static final String PREFS_KEY_PHONE_NUMBER = "phone_number";
	public static final String PREFS_KEY_EAP_REQUEST = "eap_request";
	public static final String EMPTY_STRING = "";

	/**
	 * The three versions are ordered so that a parsed major.minor number can be compared against
	 * them: 2.3 is at least FROYO (2.2) but below HONEYCOMB (3.0).
	 */
	public static final Double OSVERSION_ICS = 4.0;
	public static final Double OSVERSION_HONEYCOMB = 3.0;
	public static final Double OSVERSION_FROYO = 2.2;

	public static final String FREE_SCRIPT_NAME = "_FreeDefault";
	public static final String _CHECK = "_Check";
	public static final String _PROBE = "_Probe";
	public static final String _CONNECT = "_Connect";
	public static final String _DISCONNECT = "_Disconnect";
	public static final String _EAPCONNECT = "_EAPConnect";

	/**
	 * Holds the count of milliseconds in one second, so 30 seconds of LOCATION_REQUEST_TIMEOUT
	 * times this gives 30000 ms.
	 */
	public static final int MILLISECOND = 1000;
	public static final int LOCATION_REQUEST_TIMEOUT = 30; // seconds
	/**
	 * 2^20 bytes, that is 1024 * 1024.
	 */
	public static final int MEGABYTE = 1048576;

	/**
	 * Delimiters of a JSON array of objects, as in [{...},{...}], with the separator placed
	 * between objects.
	 */
	public static final char JSON_ARRAY_OPEN_CHAR = '[';
	public static final char JSON_ARRAY_CLOSE_CHAR = ']';
	public static final char JSON_ARRAY_OBJ_OPEN_CHAR = '{';
	public static final char JSON_ARRAY_OBJ_CLOSE_CHAR = '}';
	public static final char JSON_ARRAY_OBJ_SEPARATOR_CHAR = ',';

	public static final String KEY_BRAND = "brand";
	public static final String KEY_DEFAULTPREFIX = "default.prefix";
	public static final String KEY_BRANDFRIENDLY = "brand.friendly";
	public static final String KEY_SCC = "scc";
	public static final String KEY_SDKVER = "sdk.version";
	/**
	 * Keys are dotted lowercase names, and the useCellularDataifAvailable keys repeat one suffix
	 * under a different prefix, so each feature has its own setting.
	 */
	public static final String KEY_UER_USECELLULARDATA = "uer.useCellularDataifAvailable";
	public static final String KEY_PHONEHOME_USECELLULARDATA = "phonehome.useCellularDataifAvailable";
	public static final String KEY_USERNAMEHASH = "username.hashing";
	public static final String KEY_HTTPWIFIONLYSUPPORT = "http.wifionlysupport";
	public static final String KEY_CONFIGUPDATE_USECELLULARDATA = "configupdate.useCellularDataifAvailable";
	public static final String KEY_IGNORECHECKCERT = "ignore.checkcert";
	public static final String KEY_RADIUS_DEVICEHASH = "radius.devicehash";
	public static final String KEY_DEFAULTUPDATEURL = "default.update.url";
	public static final String KEY_DEFAULTUPDATEPROTOCOL = "default.update.protocol";
	public static final String KEY_NUR_RADIUSLINKAGE = "nur.radiuslinkage";
	public static final String KEY_VPNSERVERNAME = "vpn.servername";
	public static final String KEY_DEFAULTUERURL = "default.uer.url";
	public static final String KEY_MAPPINS_USECELLULARDATA = "mappins.useCellularDataifAvailable";
	public static final String KEY_NUR_RADIUSLINKAGEHS20 = "nur.radiuslinkageHS20";

	public static final int PROPERTY_MAX_CHARS = 100;
	/**
	 * 24 * 60 * 60 seconds.
	 */
	public static final int SECONDS_IN_DAY = 86400;

	/**
	 * The all-ones IPv4 address, the limited broadcast address; at 15 characters it is also the
	 * longest possible dotted quad.
	 */
	public static final String NET_EXCLUSION_IP = "255.255.255.255";

	public static final String BRAND_BOINGOMOBILE = "boingomobile";
	public static final String BRAND_KT = "koreatelecommobile";
	public static final String BRAND_TMOBILE = "tmobile";
	public static final String BRAND_VERIZONWIRELESS = "vwint";

	/* NUR constants */
	public static final String KEY_UER_BUNDLECOUNT = "nur.bundlecount";
	public static final String KEY_UER_ROLLOVERCOUNT = "nur.rollovercount";

	/* RSSI bucketing constants */
	public static final int RSSI_NUMLEVELS = 40;

	/**
	 * Three entries, in the order image, audio, text.
	 */
	public static final String[] CAPTCHA_RESULT_TYPES = { "image", "audio", "text" };

	// SDK properties file name
	public static final String SDK_PROPERTIES_FILE = "sdk.properties";

	// base values for exception error codes
	public static final int ExceptionErrorBase = 0;
	/**
	 * Each base is a different multiple of 4096, from 0 up to 32768, so adding an offset below
	 * 4096 to a base keeps the code inside that base's own range. For example, HTTP codes would
	 * span 4096 to 8191 before ConfigUpdater starts at 8192. The bases are not listed in numeric
	 * order.
	 */
	public static final int ConfigUpdaterExceptionErrorBase = 8192;
	public static final int XmlTokenizerExceptionErrorBase = 12288;
	public static final int HTTPExceptionErrorBase = 4096;
	public static final int XmlParserExceptionErrorBase = 16384;
	public static final int InterpreterExceptionErrorBase = 20480;
	public static final int EngineExceptionErrorBase = 28672;
	public static final int XmlExceptionErrorBase = 32768;
	public static final int BWErrorCodesBase = 24576;

	/* Closest Hotspot and map constants */
	public static final String FC_DEFAULT_CLOSEST_HOTSPOTS_URL = "https://c01.client.hotspot.example/?proxy=BW_ClosestHotspots";
	public static final String FC_DEFAULT_MAP_SEARCH_URL = "https://c01.client.hotspot.example/?proxy=BW_MapSearch";
	/**
	 * The tile-counts and tile-overlay defaults hold the same string, as do the two tile paths
	 * below, so comparing values cannot tell them apart.
	 */
	public static final String FC_DEFAULT_TILE_COUNTS_URL = "https://c01.client.hotspot.example/map/overlay/";
	public static final String FC_DEFAULT_TILE_OVERLAY_URL = "https://c01.client.hotspot.example/map/overlay/";

	/**
	 * Relative paths that begin and end with a slash, unlike the full default locations above.
	 */
	public static final String FC_CLOSEST_HOTSPOTS_URL = "/client/closest-hotspots/url/";
	public static final String FC_MAP_SEARCH_URL = "/client/map-search/url/";
	public static final String FC_TILE_COUNTS_URL = "/client/map-tile-overlay/url/";
	public static final String FC_TILE_OVERLAY_URL = "/client/map-tile-overlay/url/";

	/**
	 * With the class final and this constructor private, no instance can be made, and members are
	 * reached only through the class.
	 */
	private CommonConstants() {
		// util class, no member components
	}

}
