/*
 * Holds compile-time constants shared across the base package: option value strings, property key
 * names, path-style engine setting keys with their defaults, stored preference keys, and folder
 * and file names. The private constructor stops the class from being instantiated. Every field is
 * a static final primitive or string set from a constant expression. Java therefore copies each
 * value into the classes that use it when they are compiled, so a changed value only takes effect
 * in classes that are recompiled.
 */
package com.telnedex.bal.base.internal;

/**
 * Constants that are used in multiple classes in base package.
 */
public final class Constants
{
    /**
     * Disable constructor because this is a container for constants.
     */
    private Constants()
    {
    }

    /**
     * How many milliseconds in a second.
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;
    
    /**
     * How many seconds in a minute.
     */
    public static final int SECONDS_PER_MINUTE = 60;
    
    /** Values for enabled/disabled, etc. */
    public static final String VALUE_ENABLE = "enable";
    /**
     * The enable and enabled forms are separate strings, and each disable form is distinct from
     * its enable form, so a comparison must use the exact word. "enable" is not equal to
     * "enabled".
     */
    public static final String VALUE_DISABLE = "disable";
    public static final String VALUE_ENABLED = "enabled";
    public static final String VALUE_DISABLED = "disabled";
    
    /**
     * "certifiedp" is "certified" plus a trailing "p". A prefix test such as
     * startsWith("certified") therefore matches both values, and only an exact comparison tells
     * them apart.
     */
    public static final String VALUE_CERTIFIED = "certified";
    public static final String VALUE_CERTIFIEDP = "certifiedp";
    public static final String VALUE_TRUSTED = "trusted";
    public static final String VALUE_UNVERIFIED = "unverified";

    /** The default package name of the app. */
    public static final String TELNEDEX_PACKAGE_NAME = "com.telnedex.boingowifi";
    
    /** The name of the properties file. */
    public static final String PROPERTIES_FILE_NAME = "bal.properties";

    
    /** Key for properties */
    public static final String KEY_VERSION = "version";
    /**
     * Property keys in this group are lowercase and dotted. The keys at the end of the group use a
     * different underscore style, so a lookup must use the literal text.
     */
    public static final String KEY_BMS_STATE = "bms.state";
    public static final String KEY_MULTIPLESDKS_STATE = "multiplesdks.state";
    
    /**
     * The telnedex and free keys come in parallel known and unknown variants for weight and
     * failover, and each pair differs only in that one word.
     */
    public static final String KEY_TELNEDEX_UNKNOWN_WEIGHT = "telnedex.unknown.weight";
    public static final String KEY_TELNEDEX_KNOWN_WEIGHT = "telnedex.known.weight";
    public static final String KEY_DEBUGGING_STATE = "debugging.state";
    public static final String KEY_PREFER_ASSOCIATED_STATE = "prefer.associated.state";
    public static final String KEY_TELNEDEX_UNKNOWN_FAILOVER = "telnedex.unknown.failover";
    public static final String KEY_TELNEDEX_KNOWN_FAILOVER = "telnedex.known.failover";
    public static final String KEY_FREE_UNKNOWN_WEIGHT = "free.unknown.weight";
    public static final String KEY_FREE_KNOWN_WEIGHT = "free.known.weight";
    public static final String KEY_FREE_DISASSOCIATE = "free.disassociate";
    public static final String KEY_FREE_UNKNOWN_FAILOVER = "free.unknown.failover";
    public static final String KEY_FREE_KNOWN_FAILOVER = "free.known.failover";
    public static final String KEY_TELNEDEX_AUTO_PROBE_STATE = "telnedex.autoprobe.state";
    public static final String KEY_TELNEDEX_AUTOCONNECT_STATE = "telnedex.autoconnect.state";
    public static final String KEY_FREE_AUTOCONNECT_STATE = "free.autoconnect.state";
    public static final String KEY_FREE_NETWORKS_STATE = "free.networks.state";
    /**
     * Unlike the dotted keys above it, this key and the two that follow are underscore names
     * starting with "key_".
     */
    public static final String KEY_MULTIPLESDKS_AUTOCONNECT = "key_multiplesdks_autoconnect";
    
    public static final String KEY_PKGCHANGE_AUTOCONNECT = "key_pkgchange_autoconnect";
    public static final String KEY_PACKAGENAME_STORED = "key_packagename_stored";

    public static final String KEY_STREAK_RATING_STATE = "streak.rating.state";
    public static final String KEY_TELNEDEX_DISASSOCIATE = "telnedex.disassociate";
    /**
     * The default for this key is DEFAULT_USER_CONNECT_TIMEOUT below. It is 1000 * 60 = 60000
     * milliseconds, computed as an int and widened to long.
     */
    public static final String KEY_USER_CONNECT_TIMEOUT = "user.connect.timeout";
    /**
     * The text of each weight and failover-list key here starts with the matching VALUE_ label.
     * For example, "certifiedp" becomes "certifiedp.weight". The strings are independent literals,
     * so renaming one does not rename the other.
     */
    public static final String KEY_TRUSTED_WEIGHT = "trusted.weight";
    public static final String KEY_TRUSTED_FAILOVER_LIST = "trusted.failoverlist";
    
    public static final String KEY_CERTIFIED_WEIGHT = "certified.weight";
    public static final String KEY_CERTIFIED_FAILOVER_LIST = "certified.failoverlist";

    public static final String KEY_CERTIFIEDP_WEIGHT = "certifiedp.weight";
    public static final String KEY_CERTIFIEDP_FAILOVER_LIST = "certifiedp.failoverlist";
    
    /**
     * "inflight.weight" is the same text as INFLIGHT_SERVICE_TYPE followed by ".weight".
     */
    public static final String KEY_INFLIGHT_WEIGHT = "inflight.weight";
    public static final String KEY_TELNEDEX_INFLIGHT_WEIGHT = "telnedex.inflight.weight";
    public static final String KEY_UNVERIFIED_WEIGHT = "unverified.weight";
    public static final String KEY_UNVERIFIED_FAILOVER_LIST = "unverified.failoverlist";

    public static final String KEY_CROWDSOURCING_STATE = "crowdsourcing.state";
    public static final String KEY_AUTO_CONFIG_UPDATE_STATE = "auto.config.update.state";
    
    /**
     * Each setting has a screen-on and a screen-off key. The DEFAULT_ constants below with
     * matching names set both limits to Integer.MAX_VALUE and both failure waits to 0.
     */
    public static final String KEY_AUTOCONNECT_LIMIT_SCREEN_ON = "autoconnect.limit.screen.on";
    public static final String KEY_AUTOCONNECT_LIMIT_SCREEN_OFF = "autoconnect.limit.screen.off";
    public static final String KEY_AUTOCONNECT_FAILURE_LIMIT_SCREEN_ON = "autoconnect.failure.limit.screen.on";
    public static final String KEY_AUTOCONNECT_FAILURE_LIMIT_SCREEN_OFF = "autoconnect.failure.limit.screen.off";
    public static final String KEY_AUTOCONNECT_FAILURE_WAIT_SCREEN_ON = "autoconnect.failure.wait.screen.on";
    public static final String KEY_AUTOCONNECT_FAILURE_WAIT_SCREEN_OFF = "autoconnect.failure.wait.screen.off";

    /** Default user connect timeout (in ms) */
    public static final long DEFAULT_USER_CONNECT_TIMEOUT = MILLISECONDS_PER_SECOND * 60;
    
    /** Default for autoconnect limit when screen is off */
    public static final int DEFAULT_AUTOCONNECT_LIMIT_SCREENOFF = Integer.MAX_VALUE;
    
    /** Default for autoconnect limit when screen is on */
    public static final int DEFAULT_AUTOCONNECT_LIMIT_SCREENON = Integer.MAX_VALUE;
    
    /** Default for autoconnect failure limit when screen is off */
    public static final int DEFAULT_AUTOCONNECT_FAILURE_LIMIT_SCREENOFF = Integer.MAX_VALUE;
    
    /** Default for autoconnect failure limit when screen is on */
    public static final int DEFAULT_AUTOCONNECT_FAILURE_LIMIT_SCREENON = Integer.MAX_VALUE;
    
    /** Default for autoconnect failure wait when screen is off */
    public static final int DEFAULT_AUTOCONNECT_FAILURE_WAIT_SCREENOFF = 0;
    
    /** Default for autoconnect failure wait when screen is on */
    public static final int DEFAULT_AUTOCONNECT_FAILURE_WAIT_SCREENON = 0;

    /* Internal engine settings keys */
    /** Configuration update settings */
    public static final String FC_BMS_URL = "/BMS/URL2";

    /** Free networks settings */
    public static final String FC_FREE_NETWORKS_STATE = "/client/free-login/";
    /**
     * This path is FC_FREE_NETWORKS_STATE followed by "auto/". A prefix match on the free-login
     * path therefore also matches this key.
     */
    public static final String FC_FREE_AUTO_CONNECT_STATE = "/client/free-login/auto/";

    /** Signal threshold settings */
    public static final String FC_MINIMUM_SIGNAL_STRENGTH = "/signal/threshold/minimum/percent/";

    /**
     * This path has the same "auto/" ending as the free-login auto key, but it sits under
     * "paid-login".
     */
    public static final String FC_TELNEDEX_AUTO_CONNECT_STATE = "/client/paid-login/auto/";
    
    /**
     * The HTTPS default for this setting is FC_DEFAULT_FREE_EXCLUSIONS_URL below.
     */
    public static final String FC_FREE_EXCLUSIONS_URL = "/client/free-exclusions/url/";

    /** Inflight settings */
    public static final String FC_INFLIGHT_PRICING_TIMEOUT = "/inflight/pricing/timeout/";
    /**
     * The default for this setting is FC_DEFAULT_INFLIGHT_CHARGES_URL below.
     */
    public static final String FC_INFLIGHT_CHARGES_URL = "/inflight/pricing/url/";

    /** Default settings */
    public static final int FC_DEFAULT_MINIMUM_SIGNAL_STRENGTH = 30;
    /**
     * This is the HTTPS default paired by name with the FC_BMS_URL setting. FC_BMS_URL is the only
     * FC_ setting key here without a trailing slash.
     */
    public static final String FC_DEFAULT_BMS_URL = "https://c01.client.provider.example/bms/bms.htm";
    /**
     * The literal continues on the next line. It ends in a query parameter whose value is the same
     * text as INFLIGHT_SERVICE_TYPE, so any appended text lands inside that query rather than the
     * path.
     */
    public static final String FC_DEFAULT_INFLIGHT_CHARGES_URL =
	"https://c01.client.provider.example/shared/additional_charges/?type=inflight";
    /**
     * The value ends with a slash after a script name, so any appended text follows that slash
     * directly.
     */
    public static final String FC_DEFAULT_FREE_EXCLUSIONS_URL = "https://c01.client.provider.example/shared/exclusions/index.php/";

    /**
     * These keys differ from the KEY_AUTOCONNECT_FAILURE_* keys above by one word, "count" or
     * "time" in place of "limit" or "wait". They are therefore separate entries in any store.
     */
    public static final String PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_ON = "autoconnect.failure.count.screen.on";
    public static final String PREFS_KEY_AUTOCONNECT_FAILURECOUNT_SCREEN_OFF = "autoconnect.failure.count.screen.off";
    public static final String PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_ON = "autoconnect.failure.time.screen.on";
    public static final String PREFS_KEY_AUTOCONNECT_FAILURETIME_SCREEN_OFF = "autoconnect.failure.time.screen.off";

    /**
     * These are bare names with no path separators or file extensions.
     */
    public static final String CAL_FOLDER = "cal";
    public static final String CAL_EXT_FOLDER = "calextsettings";
    public static final String CAL_SETTINGS_FILE = "calsettings";
    public static final String CAL_LOCAL_PREFS = "cal_local_prefs";

    /**
     * These are plain lowercase words. "inflight" also begins the inflight weight key above.
     */
    public static final String FREE_SERVICE_TYPE = "free";
    public static final String INFLIGHT_SERVICE_TYPE = "inflight";

}
