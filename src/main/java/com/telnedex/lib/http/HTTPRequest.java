/*
 * Abstract base for a single GET or POST. The constructor copies the HTTPParams fields into its
 * own, so changes to the params object after construction do not reach the request, and it keeps
 * the shared response holder and event callback. HTTPManager builds one, calls init with optional
 * restore data and then sendRequest, and its cancelOperation calls term.
 */
package com.telnedex.lib.http;

import java.util.Hashtable;

/**
 * Base class for HTTP requests. 
 */
public abstract class HTTPRequest
{
    /**
     * Copied from params.mMethod, which GetUrl sets to REQ_GET before building the request.
     */
    protected final int mMethod;
    protected String mURL;
    protected String mUser;
    protected String mPass;
    protected String mUAS;
    protected String mPostVars;
    protected String mReferer;
    /**
     * Already in milliseconds by the time HTTPManager builds the request.
     */
    protected long mTimeout;
    protected boolean mAuth;
    protected boolean mObey302;
    protected boolean mCheckcert; 
    protected String mContentType; 
    protected boolean mProxySettings;  
    protected long mIfModifiedSince;
    protected boolean mGetDocBinary;
    protected boolean mCollectUERData;
    protected int mSSLError;
    
    protected final HTTPEvents mHTTPEventCallback;
    protected final HTTPResponse mRespHandler;
    
    /**
     * Its int result is returned unchanged by HTTPManager's GetUrl and PostUrl.
     */
    public abstract int sendRequest();
    
    public abstract int processResponse();
    
    /**
     * Called by HTTPManager.cancelOperation on the request matching the manager's current state.
     */
    public abstract void term();
    
    protected HTTPRequest(HTTPParams params, HTTPResponse response, HTTPEvents events)
    {
        mRespHandler = response;
        mHTTPEventCallback = events;
        
        mMethod = params.mMethod;
        mURL = params.mURL;
        mUser = params.mUser;
        mPass = params.mPass;
        mUAS = params.mUAS;
        mPostVars = params.mPostVars;
        mReferer = params.mReferer;
        mTimeout = params.mTimeout;
        mAuth = params.mAuth;
        mObey302 = params.mObey302;
        mCheckcert = params.mCheckcert;
        mContentType = params.mContentType;
        mProxySettings = params.mProxySettings;
        mIfModifiedSince = params.mIfModifiedSince;
        mGetDocBinary = params.mGetDocBinary;
        mCollectUERData = params.mCollectUERData;
        // Starts at 0 for each new request.
        mSSLError = 0;
    }
    
    /**
     * An HTTPSSLException thrown here makes HTTPManager return to idle before rethrowing it.
     */
    public abstract boolean init(Hashtable resdata) throws HTTPExceptions.HTTPSSLException;
}
