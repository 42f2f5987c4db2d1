/*
 * Shared constants for the HTTP layer: gateway-check timeouts, the module tag used in trace lines,
 * request-state codes, HTTP status codes, the two Content-Type values and an enum of SSL error
 * outcomes.
 */
package com.telnedex.lib.http;

/**
 * HTTPConstants class
 *
 */
public interface HTTPConstants
{
    public final static int HTTP_GATEWAYCHECK_TIMEOUT = 15;
    public final static int HTTP_GATEWAYCHECK_SAFE_TIMEOUT = 20;    
    /**
     * Passed as the module argument to every TraceLogger call in HTTPManager.
     */
    public final static String MODULE_NAME = "HTP";

	/*
	 * HTTP request types
	 */
    public final static int REQ_IDLE        = 0x01;
    /**
     * The REQ_ values are stored both in HTTPManager.mRequestInProgress, where REQ_IDLE means no
     * request is running, and in HTTPParams.mMethod.
     */
    public final static int REQ_GET         = 0x02;
    public final static int REQ_POST        = 0x03;

    public final static int HTTP_SUCCESS 	        = 200;
    public final static int HTTP_NOT_MODIFIED       = 304;
    public final static int HTTP_NOT_FOUND          = 404;
    public final static int HTTP_TIMEOUT 	        = 30;
    public final static int HTTP_BAD_REQUEST	    = 400;
    public final static int HTTP_UNAUTHORIZED       = 401;
    public final static int HTTP_REDIRECT_PERMANENT = 301;
    public final static int HTTP_REDIRECT_REGULAR   = 302;
    public final static int HTTP_REDIRECT_TEMPORARY = 307;
	
	/**
	 * Default for HTTPParams.mContentType, so a request sends form encoding unless the caller sets
	 * another type.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static final String JSON_CONTENT_TYPE = "application/vnd.telnedex-com.ber+json; version=1.0";
	
	/**
	 * The HTTP SSL error codes
	 */
	public static enum HttpErrorCodes {
		HttpErrorNone,
		HttpErrorUnknown,
		HttpErrorSecExpiredCert,
		HttpErrorSecNotyetValid,
		HttpErrorSecCertError
	};
}
