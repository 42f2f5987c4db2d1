/*
 * Mutable set of request settings that callers fill in and HTTPManager adjusts (method, encoded
 * URL, millisecond timeout) before a request object copies them.
 */
package com.telnedex.lib.http;

/**
 * HTTPParams class -  Wrapper class for parameters used in HTTP transactions
 *
 */
public final class HTTPParams
{
    public String mURL = null;
    public int mMethod;
    public boolean mAuth = false;
    public String mUser = null;
    public String mPass = null;
    public String mUAS = null;
    public String mReferer = null;
    /**
     * Given in seconds; GetUrl and PostUrl rewrite it to milliseconds, with 0 or less becoming
     * 30000.
     */
    public long mTimeout = 0;
    public boolean mObey302 = false;
    public boolean mCheckcert = false;
    public boolean mProxySettings = false;
    public String mPostVars = null;
    public String mContentType = HTTPConstants.DEFAULT_CONTENT_TYPE;
    /**
     * The GetUrl overload without an ifModifiedSince argument leaves this at -1.
     */
    public long mIfModifiedSince = -1;
    public boolean mUseCellularDataifAvailable = false;
    public boolean mURLEncoded = false;
    public boolean mGetDocBinary = false;
    public boolean mCollectUERData = true;
};
