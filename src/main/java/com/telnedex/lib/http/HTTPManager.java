/*
 * Runs one HTTP GET or POST at a time for the engine. The string-argument GetUrl and PostUrl
 * overloads pack their arguments into HTTPParams and delegate to the HTTPParams versions. Those
 * refuse a new request while one is active, enforce the WiFi-only rule, check credentials, convert
 * the timeout to milliseconds and URL-encode query values. They then build and init a platform
 * request object, call sendRequest and return its result. Every request is handed the one
 * HTTPResponse held here, and cancelOperation uses a separate lock object so it can reach the live
 * request while a send holds the instance lock.
 */
package com.telnedex.lib.http;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.http.HTTPExceptions.HTTPException;
import com.telnedex.lib.http.HTTPExceptions.HTTPSSLException;
import com.telnedex.lib.http.HTTPExceptions.InitializeException;
import com.telnedex.lib.http.HTTPExceptions.TimeoutException;
import com.telnedex.lib.interpreter.PostVariables;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.http.HTTPGetRequestImp;
import com.telnedex.pal.http.HTTPPostRequestImp;
import com.telnedex.pal.util.DeviceInfoImp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTTPManager class - Manages all HTTP data operations.
 *
 */
public final class HTTPManager
{
    private final TraceLogger           mLogger = TraceLogger.instance();
    private final BWCommonEngine        mEngine = BWCommonEngine.instance();    
    /**
     * GetUrl clears mPostReq and PostUrl clears mGetReq, so after a start only the newest request
     * is set; it stays set after the send so its SSL status can still be queried.
     */
    private HTTPGetRequestImp           mGetReq;
    private HTTPPostRequestImp          mPostReq;
    /**
     * Created in init and passed to every request, so each new request reuses the same response
     * holder.
     */
    private HTTPResponse                mHTTPResponse;
    /**
     * Handed to each request as it is built, so a change applies from the next GetUrl or PostUrl
     * on.
     */
    private HTTPEvents                  mHTTPEvents;
    /**
     * Holds REQ_IDLE, REQ_GET or REQ_POST; cancelOperation reads it to decide which request to
     * terminate.
     */
    private int                         mRequestInProgress;
    /**
     * Guards the swap of mGetReq/mPostReq and cancelOperation, separately from the instance lock
     * held during a whole request.
     */
    private Object                      mSyncObject = new Object( );
    
    /**
     * Builds a manager with no event callback; one can be attached later with setEventCallback.
     */
    public HTTPManager()
    {
    	mGetReq = null;
        mPostReq = null;
        mHTTPResponse = null;
    	mHTTPEvents = null;
    	mRequestInProgress = HTTPConstants.REQ_IDLE;
    	init();
    }
    
    public HTTPManager(HTTPEvents events)
    {
    	mGetReq = null;
        mPostReq = null;
        mHTTPResponse = null;
    	mHTTPEvents = null;
    	mRequestInProgress = HTTPConstants.REQ_IDLE;
    	init();    	
    	// Attached after init, and each request started from here on receives it.
    	mHTTPEvents = events;
    }
    
    /**
     * Puts the manager in its idle state with a fresh response holder and no request objects.
     */
    private synchronized void init()
    {
        mHTTPResponse = new HTTPResponse();
        mRequestInProgress = HTTPConstants.REQ_IDLE;
        mGetReq = null;
        mPostReq = null;
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "HTTPManager initialized");
    }
    
    /*
    * URL Encode the values associated with the name=value pairs
    * of the GET parameters
    */
    private String urlEncodeSearchtypeParams( String finalURLString )
    {
        StringBuffer url;
        url = new StringBuffer( );
        url.append( finalURLString );

        // Only the part after the first '?' is processed; a URL without '?' comes back unchanged.
        int index = url.toString().indexOf('?', 0);
        if( index >= 0 )
        {
            // take out query string in order to encode parameter data
        	fetchtype:
            while(true)
            {
                // Each pass finds the next '=' from index, takes the value up to the following '&'
                // or the end, encodes it in place and resumes one past that end; names are never
                // encoded. E.g. "p?a=1&b=2": '?' is at 1, '=' at 3, '&' at 5, so the value "1"
                // (chars 4 to 5) is encoded; index becomes 6, the next '=' is at 7 with no '&'
                // after it, so "2" runs to the end and the loop stops.
                int p = index;
                int q = url.toString().indexOf('=',p);
                // No further '=' means no more values, which ends the scan even when trailing text
                // follows.
                if(q == -1)
                {
                    break;
                }
    
                int r = url.toString().indexOf('&', q+1);
                int s = r;
                boolean outofdata = false;
                Object tempObject = null;
                if(r != -1)
                {
                    try
                    {
                        tempObject = (url.toString().substring(q+1, s));
                    }
                    catch(IndexOutOfBoundsException iobe)
                    {
                        tempObject = null;
                        mLogger.writeErrorTrace(iobe, HTTPConstants.MODULE_NAME, "substring exception : "+iobe.getMessage());
                    }
                }
                else
                {
                    try
                    {
                        tempObject = (url.toString().substring(q+1));
                    }
                    catch(IndexOutOfBoundsException iobe)
                    {
                        tempObject = null;
                        mLogger.writeErrorTrace(iobe, HTTPConstants.MODULE_NAME, "substring exception : "+iobe.getMessage());
                    }
                    
                    // With no '&' left the value runs to the end of the buffer, and outofdata
                    // makes this the final pass.
                    s = url.length();
                    outofdata = true;
                }
    
                String temp = (String) tempObject;
                // check to make sure that this is a name=value pair that
                // hasn't been URL encoded (as opposed to valid query parameters
                // like pc=INTBIW)
                if(temp.contains("%2") || temp.contains("%3"))
                {
                    mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "HTTP GET, param already encoded : "+temp);
                }
                else
                {
                    String param = Conversions.urlEncode(temp, false);
                    try
                    {
                        url.replace(q+1, s, param);
                    }
                    catch(StringIndexOutOfBoundsException soobe)
                    {
                        mLogger.writeErrorTrace(soobe, HTTPConstants.MODULE_NAME, "substr replace exception : "+soobe.getMessage());
                    }
                }
                // Resume one past the value's end so the next search starts at the following name.
                index = s+1;
                if(outofdata == true)
                {
                    break fetchtype;
                }
            }
    
        }
    
        return url.toString();
    }
    
    public final synchronized int GetUrl(HTTPParams params)
    throws HTTPSSLException, HTTPException, IOException,
               InitializeException, TimeoutException
    {
        // Same as the two-argument form with no restore data for the request's init.
        return GetUrl(params, null);
    }

    public final synchronized int GetUrl(HTTPParams params, Hashtable restoredata)
    throws HTTPSSLException, HTTPException, IOException,
               InitializeException, TimeoutException
    {
		// The state is checked first, so a rejected call leaves the current request and its
		// objects as they were.
		if(mRequestInProgress != HTTPConstants.REQ_IDLE)
        {
            String curRequest = "(IDLE)";
            
            if(mRequestInProgress == HTTPConstants.REQ_GET)
            {
                curRequest = "(GET)";
            }
            else
            {
                curRequest = "(POST)";
            }
            mLogger.writeWarningTrace(HTTPConstants.MODULE_NAME, "GetUrl: Request "+curRequest+"Already in progress");
            throw new HTTPExceptions.RequestInProgressException();
        }
        
        // Checked before the state changes, so this refusal needs no reset.
        if ( mEngine.httpWiFionlySupport( ) && !params.mUseCellularDataifAvailable && DeviceInfoImp.instance().getIsConnectedViaWiFi() == false )
        {
            mLogger.writeWarningTrace( HTTPConstants.MODULE_NAME,"GetUrl() - Throwing exception for trying cellular when it isn't allowed.");
            throw new HTTPExceptions.NonWiFiBearerNotSupportedException();
        }

        // Marked active before setup; the credential check and an SSL failure in init below put it
        // back to REQ_IDLE.
        mRequestInProgress = HTTPConstants.REQ_GET;
        
        // Recorded on the params so the request object copies the method with the other settings.
        params.mMethod = HTTPConstants.REQ_GET;
         
        if(mHTTPResponse == null)
        {
            mHTTPResponse = new HTTPResponse();
        }
         
        // Authentication needs both values; a null user or a null password is refused before any
        // request object is built.
        if(params.mAuth && (params.mUser==null || params.mPass==null))
        { 
            // The request is not initiated, so the manager goes back to idle.
            mRequestInProgress = HTTPConstants.REQ_IDLE;
            throw new HTTPExceptions.InitializeException("Username and/or Password not provided");
        }
         
        // The caller's value in seconds is rewritten in place in milliseconds: 0 or -5 becomes
        // 30000, 20 becomes 20000.
        if(params.mTimeout<=0)
        {
            params.mTimeout = 30 * 1000;
        }
        else
        {
            params.mTimeout = params.mTimeout * 1000 ;
        }
    
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "Original URL :" + params.mURL);
        
        // For search-script gets that have unencoded param name=value pairs,
        // we will encode the value of the parameter (not the name).  However,
        // if the caller explicitly specifies that the URL has been encoded, we will not
        // encode this get request.
        if( !params.mURLEncoded )
        {
             params.mURL = urlEncodeSearchtypeParams( params.mURL );
             mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "encoded Get URL:" + params.mURL);
        }

        // The new request is installed under mSyncObject so cancelOperation never sees the GET
        // slot half-replaced or the old POST request still set.
        synchronized (mSyncObject)
        {
            mPostReq = null;
            mGetReq = new HTTPGetRequestImp(params, mHTTPResponse, mHTTPEvents);
 
            try
            {
                // restoredata may be null; only HTTPSSLException is caught here, other failures
                // propagate unchanged.
                mGetReq.init(restoredata);
            }
             catch(HTTPExceptions.HTTPSSLException hse)
            {
                  // Unset the flag as the request is not initiated.
                  mRequestInProgress = HTTPConstants.REQ_IDLE;
                     throw hse;
            }
        }
         
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "Sending HTTP GET");
         
         int result = 0;
         // sendRequest runs outside mSyncObject so cancelOperation can take that lock and call
         // term during the send; the finally returns the state to idle whether the send returns or
         // throws.
         try
         {
             result = mGetReq.sendRequest();
         }
         finally
         {
             mRequestInProgress = HTTPConstants.REQ_IDLE;
         }
         
         mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "HTTP GET, return : " + result);
         
         return result;
    }
    
    /**
     * Builds params with mURLEncoded left false, so the query values of url are encoded; cellular
     * use follows the engine's background-task setting rather than an argument.
     */
    public final synchronized int GetUrl(String url, String username, String password, String agent, String referer, int timeout,
            boolean auth, boolean obey302, boolean checkcert, boolean proxySettings, long ifModifiedSince, Hashtable restoredata)
        throws HTTPSSLException, HTTPException, IOException,
       InitializeException, TimeoutException
    {
        HTTPParams params = new HTTPParams();
        params.mURL = url;
        params.mUser = username;
        params.mPass = password;
        params.mUAS = agent;
        params.mPostVars = null;
        params.mReferer = referer;
        params.mTimeout = timeout;
        params.mAuth = auth;
        params.mObey302 = obey302;
        params.mCheckcert = checkcert;
        params.mProxySettings = proxySettings;
        params.mIfModifiedSince = ifModifiedSince;
        params.mUseCellularDataifAvailable = mEngine.useCellularForBackgroundTasks( );
                 
         // Logged before the conversion to milliseconds, so the timeout shown is still in seconds;
         // the password is not written.
         mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, 
                "Starting HTTP Get: \n\tURL               = "+params.mURL+
                "\n\tAuth              = "+params.mAuth+
                "\n\tUsername          = "+params.mUser+
                "\n\tUser-Agent        = "+params.mUAS+
                "\n\tReferer \t         = "+params.mReferer+
                "\n\tTimeout \t         = "+params.mTimeout +" seconds"+
                "\n\tObey302 \t         = "+params.mObey302 +
                "\n\tpostVars          = "+params.mPostVars+
                "\n\tcheckcert         = "+params.mCheckcert+
                "\n\tProxy \t         = "+params.mProxySettings+
                "\n\tIf-Modified-Since = "+params.mIfModifiedSince); 
                
        return GetUrl(params, restoredata);
    }
    
    /**
     * Same as the overload above except mIfModifiedSince keeps its default of -1.
     */
    public final synchronized int GetUrl(String url, String username, String password, String agent, String referer, int timeout,
    boolean auth, boolean obey302, boolean checkcert, boolean proxySettings, Hashtable restoredata)
    throws HTTPSSLException, HTTPException, IOException,
               InitializeException, TimeoutException
    {
        HTTPParams params = new HTTPParams();
        params.mURL = url;
        params.mUser = username;
        params.mPass = password;
        params.mUAS = agent;
        params.mPostVars = null;
        params.mReferer = referer;
        params.mTimeout = timeout;
        params.mAuth = auth;
        params.mObey302 = obey302;
        params.mCheckcert = checkcert;
        params.mProxySettings = proxySettings;
        params.mUseCellularDataifAvailable = mEngine.useCellularForBackgroundTasks( );
 
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, 
            "Starting HTTP Get: \n\tURL\t\t= "+params.mURL+
            "\n\tURL encoding\t= "+params.mURLEncoded+
            "\n\tAuth\t\t= "+params.mAuth+
            "\n\tUsername\t= "+params.mUser+
            "\n\tUser-Agent= "+params.mUAS+ 
            "\n\tReferer \t= "+params.mReferer+
            "\n\tTimeout \t= "+params.mTimeout +" seconds"+
            "\n\tObey302 \t= "+params.mObey302 +
            "\n\tpostVars = "+params.mPostVars+
            "\n\tcheckcert= "+params.mCheckcert+
            "\n\tProxy \t= "+params.mProxySettings);

        return GetUrl(params, restoredata);
    }    
    
    /**
     * Same as the two-argument form with no restore data for the request's init.
     */
    public final synchronized int PostUrl(HTTPParams params)
        throws HTTPSSLException, HTTPException, IOException,
            InitializeException, TimeoutException
    {
        return PostUrl(params, null);
    }

    public final synchronized int PostUrl(HTTPParams params, Hashtable restoredata)
        throws HTTPSSLException, HTTPException, IOException,
            InitializeException, TimeoutException
    {
        // Same state rule as GetUrl: a request already marked active causes
        // RequestInProgressException before anything changes.
        if(mRequestInProgress != HTTPConstants.REQ_IDLE)
        {
            String curRequest = "(IDLE)";
            if(mRequestInProgress == HTTPConstants.REQ_GET)
            {
                curRequest = "(GET)";
            }
            else
            {
                curRequest = "(POST)";
            }
            
            mLogger.writeWarningTrace(HTTPConstants.MODULE_NAME, "GetUrl: Request "+curRequest+"Already in progress");
            throw new HTTPExceptions.RequestInProgressException();
        }
    
        if ( mEngine.httpWiFionlySupport( ) && !params.mUseCellularDataifAvailable && DeviceInfoImp.instance().getIsConnectedViaWiFi() == false )
        {
            mLogger.writeWarningTrace( HTTPConstants.MODULE_NAME, "PostUrl() - Throwing exception for trying cellular when it isn't allowed.");
            throw new HTTPExceptions.NonWiFiBearerNotSupportedException();
        }
    
        // Marked active before setup; the credential check and an SSL failure in init below put it
        // back to REQ_IDLE.
        mRequestInProgress = HTTPConstants.REQ_POST;      
        
        if(mHTTPResponse == null)
        {
            mHTTPResponse = new HTTPResponse();
        }
         
        if(params.mAuth && (params.mUser == null || params.mPass == null))
        { 
            // The request is not initiated, so the manager goes back to idle.
            mRequestInProgress = HTTPConstants.REQ_IDLE;
            throw new HTTPExceptions.InitializeException("Username and/or Password not provided");
        }
        
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "Original Post URL :" + params.mURL);
        
        // Query values are encoded before the timeout conversion; the two steps do not depend on
        // each other.
        if( !params.mURLEncoded )
        {
        	params.mURL = urlEncodeSearchtypeParams( params.mURL );
        	mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "encoded post URL :" + params.mURL);
        }
        
        if(params.mTimeout<=0)
        {
            params.mTimeout = 30 * 1000;
        }
        else
        {
            params.mTimeout = params.mTimeout * 1000 ;
        }
 
        // Mirrors GetUrl: the GET slot is cleared and the POST request installed under mSyncObject
        // so cancelOperation sees a consistent pair.
        synchronized (mSyncObject)
        {
            mGetReq = null;
            mPostReq = new HTTPPostRequestImp(params, mHTTPResponse, mHTTPEvents );
 
            try
            {
                 mPostReq.init(restoredata);
            }
             catch(HTTPExceptions.HTTPSSLException hse)
            {
                  // Unset the flag as the request is not initiated.
                  mRequestInProgress = HTTPConstants.REQ_IDLE;
                  throw hse;
             }
        }
 
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "Sending HTTP POST");
         int result = 0;
         try
         {
             // As in GetUrl, the send runs outside mSyncObject and the finally restores REQ_IDLE
             // on return or throw.
             result = mPostReq.sendRequest();
         }
         finally
         {
             mRequestInProgress = HTTPConstants.REQ_IDLE;
         }
         mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "HTTP POST, return : " + result);
         
         return result;
    }
    
    /**
     * Sets mURLEncoded to true, so the URL goes out as given and only the body values are encoded.
     */
    public final synchronized int PostUrl(String url, String username, String password, String agent, String referer, int timeout,
            boolean auth, boolean allow302, boolean checkcert, boolean proxySettings, PostVariables postVars, Hashtable restoredata)
      throws HTTPSSLException, HTTPException, IOException,
         InitializeException, TimeoutException
    {
        HTTPParams params = new HTTPParams();
        params.mURL = url;
        params.mURLEncoded = true;
        params.mUser = username;
        params.mPass = password;
        params.mUAS = agent;
        params.mReferer = referer;
        params.mTimeout = timeout;
        params.mAuth = auth;
        params.mObey302 = allow302;
        params.mCheckcert = checkcert;
        params.mProxySettings = proxySettings;
        params.mUseCellularDataifAvailable = mEngine.useCellularForBackgroundTasks( );
        
        // post variables from PostVariables object
        params.mPostVars = "";
        // Builds the form body as name=value pairs joined by '&' in key enumeration order,
        // URL-encoding each value but not its name.
        Enumeration names = postVars.keys();
        StringBuffer mPostVars = new StringBuffer();
        while (names.hasMoreElements())
        {
            String itemname = (String) names.nextElement();
            mPostVars.append(itemname+"="+Conversions.urlEncode((String)postVars.get(itemname), false)+"&");
        }
    
        // Remove the last "&"
        int size = mPostVars.length();
        // Drops the trailing '&': keys a=1 and b=2 give "a=1&b=2&", then "a=1&b=2"; with no
        // variables the body stays empty.
        if (size > 0)
        {
            mPostVars.delete(size-1, size);
        }
        
        params.mPostVars = mPostVars.toString();
        
        // The masking and the log line are built only when trace logging is on.
        if( mEngine.isTraceLoggingEnabled( ) )
        {
            String nonSecurepostVars = params.mPostVars;
            if( nonSecurepostVars != null )
            {
                int firstIndex = 0;
                // Matching "assword=" covers both "password=" and "Password="; only the first
                // match is masked, e.g. "user=a&password=xyz&x=1" is logged as
                // "user=a&password=****&x=1".
                firstIndex = nonSecurepostVars.indexOf("assword=");
                if(firstIndex >= 0) 
                {
                    nonSecurepostVars = nonSecurepostVars.substring(0, firstIndex+"assword=".length());
                    nonSecurepostVars += "****";
                    int passwordNextAmpersandIndex = params.mPostVars.indexOf("&", firstIndex);
                    // Without a later '&' the password was the last pair, so nothing follows the
                    // mask.
                    if (passwordNextAmpersandIndex > 0) 
                    {
                        nonSecurepostVars += params.mPostVars.substring(passwordNextAmpersandIndex);
                    }
                }
            }
        
            mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME,   "Starting HTTP POST: \n"+
                                    "\tURL\t\t= "+params.mURL+            "\n"+
                                    "\tURL Encoded = "+params.mURLEncoded+      "\n"+
                                    "\tAuth\t\t= "+params.mAuth+            "\n"+
                                    "\tUsername\t= "+params.mUser+            "\n"+
                                    "\tPassword\t= "+"****"+            "\n"+
                                    "\tUser-Agent= "+params.mUAS+              "\n"+
                                    "\tReferer \t= "+params.mReferer+         "\n"+
                                    "\tTimeout \t= "+params.mTimeout +" seconds"+  "\n"+
                                    "\tObey302 \t= "+params.mObey302 +        "\n"+
                                    "\tcheckcert= "+params.mCheckcert+ "\n"+
                                    "\tpostVars = "+nonSecurepostVars+             "\n"+
                                    "\tProxy \t= "+params.mProxySettings);
        }
 
        return PostUrl(params, restoredata);
    }
    
    /**
     * Not synchronized on the instance, so it can run while GetUrl or PostUrl is in sendRequest;
     * it takes only mSyncObject and calls term on the request that matches the current state, and
     * in the idle state it only logs.
     */
    public final void cancelOperation()
    {
        mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "cancelOperation() - Entered.");
        
        synchronized( mSyncObject )
        {
            switch( mRequestInProgress )
            {
                case HTTPConstants.REQ_POST:
                {
                    if( mPostReq != null )
                    {
                        mPostReq.term( );
                        mLogger.writeInfoTrace( HTTPConstants.MODULE_NAME, "cancelOperation() - POST operation aborted." );
                    }
                } break;
                
                case HTTPConstants.REQ_GET:
                {
                    if( mGetReq != null )
                    {
                        mGetReq.term( );
                        mLogger.writeInfoTrace( HTTPConstants.MODULE_NAME, "cancelOperation() - GET operation aborted." );
                    }
                } break;
             }
         }
        
         mLogger.writeInfoTrace(HTTPConstants.MODULE_NAME, "cancelOperation() - Exiting." );
         
         return;
     }

    /**
     * Asks the POST request if one exists, otherwise the GET request; since starting either clears
     * the other, this is the most recently started request.
     */
    public final boolean getHostVerified()
    {
        boolean ret = false;

        if( mPostReq != null )
        {
            ret = mPostReq.getHostVerified();
        }
        else
        {
            ret = mGetReq.getHostVerified();
        }

        return ret;
    }

    /**
     * Chooses the request the same way as getHostVerified, so the cause belongs to the most
     * recently started request.
     */
    public final Throwable getSSLFailureCause()
    {
        Throwable ex = null;

        if( mPostReq != null )
        {
            ex = mPostReq.getSSLFailureCause();
        }
        else
        {
            ex = (Throwable)mGetReq.getSSLFailureCause();
        }

        return ex;
    }
    
    public final String getlastDocument()
    {
        // Read from the shared HTTPResponse that every request is given.
        return  mHTTPResponse.getDoc();
    } 
    
    public final HTTPResponse httpResponseData()
    {
        // Returns the shared holder itself, the same object the next request will be given.
        return mHTTPResponse;
    }
    
    public final void setEventCallback(HTTPEvents listener)
    {
    	// Takes effect when the next request object is built; a request already created keeps the
    	// callback it was given.
    	mHTTPEvents = listener;
    }
}
