package com.telnedex.lib.interpreter;

/**
 * Static class providing access to constants used throughout the other
 * interpreter classes.
 */
public final class Constants
{
	public static final String MODULE_NAME = "XCO";

	/**
	 * Throwing instead of leaving the constructor empty means even a reflective call cannot
	 * produce an instance.
	 */
	private Constants()
	{
		//
	    // This should never get instantiated
	    //
		throw new AssertionError();
	}

	// Relational operator constants
	public static final int RELOP_EQ = 0;
	/**
	 * The RELOP_* values are indices into mRelationalOperators, so both must keep the same order;
	 * for example mRelationalOperators[RELOP_GTE] is "GTE".
	 */
	public static final int RELOP_GT = 1;
	public static final int RELOP_GTE = 2;
	public static final int RELOP_LT = 3;
	public static final int RELOP_LTE = 4;
	public static final int RELOP_NEQ = 5;

	/**
	 * Adding an operator means appending both a string here and a RELOP_* constant whose value is
	 * its position.
	 */
	public static final String[] mRelationalOperators =
	    { "EQ", "GT", "GTE", "LT", "LTE", "NEQ" };

	// Boolean values
	public static final String[] mBooleanValues =
	    { "0", "1" };

	// Network addressing modes
	public static final String[] mNetworkAddrMode =
		{ "DHCP", "Static", "AdHoc" };

	// Network types
	public static final String[] mNetworkType =
		{ "0", "1", "2" };

	// Association modes
	public static final String[] mAssocMode =
		{ "1", "2", "4", "5", "6", "7" };

	// Encryption types
	public static final String[] mEncryptionType =
		{ "0", "1", "2", "3" };

	// EAP types
	public static final String[] mEapType =
		{ "0", "4", "13", "17", "21", "25", "26" };

	// Key sizes
	public static final String[] mKeySize =
		{ "0", "1", "2", "3" };

	// http_status is set to this when the request times out
	public static final int HTTP_STATUS_TIMED_OUT = 0;

	// http_status is set to this when an SSL error is generated
	public static final int HTTP_STATUS_SSL_ERROR = 0;

	// http_status is set to this when the content is retrieved OK
	public static final int HTTP_STATUS_CONTENT_RETRIEVED_OK = 200;

	// http_status is set to this when the 302 status code is retrieved
	public static final int HTTP_STATUS_CONTENT_RETRIEVED_UNFOLLOWED_302 = 302;

	// http_status is set to this when an error is generated
	public static final int HTTP_DEFAULT_ERROR = -1;

	// http_status is set to this when the server responds with this error
	public static final int HTTP_STATUS_AUTH_FAILED_TRY_AGAIN = 403;

	// http_status is set to this when the server responds with this error
	public static final int HTTP_STATUS_BAD_REQUEST = 400;

	// http_status is set to this when the server responds with this error
	public static final int HTTP_STATUS_REQUESTED_OBJECT_NOT_FOUND = 404;

	// http_status is set to this when the client request times out
	public static final int HTTP_STATUS_TIMED_OUT_AS_TOLD_BY_SERVER = 408;

	// http_status is set to this when the server responds with this error
	public static final int HTTP_STATUS_AUTH_FAILED_NOT_AUTHORIZED = 401;

	// http_status is set to this when the server responds with this error
	public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;

	// http_status is set to HTTP_STATUS_TIMED_OUT when the following error
	// occurs and is sent to the server
	public static final int HTTP_STATUS_SSL_CERT_OTHER = 295;

	// http_status is set to HTTP_STATUS_TIMED_OUT when the following error
	// occurs and is sent to the server
	public static final int HTTP_STATUS_SSL_CERT_EXPIRED = 296;

	// http_status is set to HTTP_STATUS_TIMED_OUT when the following error
	// occurs and is sent to the server
	public static final int HTTP_STATUS_SSL_CERT_NAME_MISMATCH = 297;

	// http_status is set to HTTP_STATUS_TIMED_OUT when the following error
	// occurs and is sent to the server
	public static final int HTTP_STATUS_SSL_CERT_ISSUER_UNKNOWN = 298;

	// http_status is set to HTTP_STATUS_TIMED_OUT when the following error
	// occurs and is sent to the server
	public static final int HTTP_STATUS_SSL_CERT_REVOKED = 299;

	/**
	 * Several of these statuses share a value. NOAUTH_UNENCRYPTED, AUTHENTICATED_UNENCRYPTED and
	 * DISCONNECTED_OK are all 200, so a caller cannot tell them apart by value alone. Two of them
	 * cannot appear as case labels in one switch either.
	 */
	public static final int WIFI_CONN_STATUS_DISCONNECTED_WITHOUT_WIFIDISCONNECT = 502;
	public static final int WIFI_CONN_STATUS_CONNECTION_FAILURE_AT_LAST_ATTEMPT = 501;
	public static final int WIFI_CONN_STATUS_ADAPTER_NOT_READY = 500;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_NEED_EAP_INPUT = 4;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_AUTH_ATTEMPT_FAILED = 3;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_AUTHENTICATING = 2;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_PRE_EAP_AUTHENTICATION = 1;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_NOAUTH_ENCRYPTED = 203;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_AUTHENTICATED_ENCRYPTED = 201;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_NOAUTH_UNENCRYPTED = 200;
	public static final int WIFI_CONN_STATUS_ASSOCIATED_AUTHENTICATED_UNENCRYPTED = 200;
	public static final int WIFI_CONN_STATUS_DISCONNECTED_OK = 200;
	public static final int WIFI_CONN_STATUS_TIMED_OUT_NOT_CONNECTED = 0;

	/**
	 * IP statuses reuse numbers from the Wi-Fi statuses (500 to 502), so a value only means
	 * something when it is compared against constants of the same family.
	 */
	public static final int IP_STATUS_INCORRECT_PARAMETERS = 503;
	public static final int IP_STATUS_FAILED_TO_ASSIGN_ADDRESS = 502;
	public static final int IP_STATUS_DHCP_SERVER_NOT_REACHED = 500;
	public static final int IP_STATUS_DHCP_FAILED = 501;
	public static final int IP_STATUS_SUCCESS = 200;
	/**
	 * Zero means failure here, as it does for the Wi-Fi and HTTP timeout statuses.
	 */
	public static final int IP_STATUS_TIMED_OUT_AND_FAILED = 0;

	/** The maximum length of the name portion of a name/value pair */
	public static final int MAX_NAME_LENGTH = 32;

	/**
	 * Global timeout for a single script. A single script may not run for
	 * longer than GLOBAL_SCRIPT_TIMEOUT milliseconds, otherwise an
	 * INTERPRETER_STATUS_TIMED_OUT error is thrown
	 */
	public static final int GLOBAL_SCRIPT_TIMEOUT = 120000;

	/** The status returned to the server if the script times out. */
	public static final int INTERPRETER_STATUS_TIMED_OUT = 102;

	/**
	 * The name of the default script used to store the key/value pair
	 * variables when the client has been commanded to set or delete them
	 * outside of a script.
	 */
	public static final String DEFAULT_SCRIPT_NAME = "_Default";

}
