package com.telnedex.pal.http;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.http.HTTPConstants.HttpErrorCodes;
import com.telnedex.lib.http.HTTPEvents;
import com.telnedex.lib.http.HTTPExceptions.HTTPSSLException;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.http.HTTPRequest;
import com.telnedex.lib.http.HTTPResponse;
import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.pal.util.UtilInfoImp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPRequestImp extends HTTPRequest
	implements XCoCosSocketFactory.CertVerifyReporter
{
	// Engine socket data timeout value (in seconds) used by HTTP - 30 seconds
	private final int SOCKET_DATA_TIMEOUT = 30;

	// Engine socket connection buffer size used by HTTP
	private final int SOCKET_DATA_BUFFERSIZE = 10000; // 10KB
	private final TraceLogger mLogger = TraceLogger.instance();

	/**
	 * Certification verification result returned from new HTTP stack
	 */
	private boolean mHostVerified = true;
	private Exception mSSLFailureException = null;

	/**
	 * Name of the HTTP Location header
	 */
	private final String LOCATION_HEADER_NAME = "Location";

	/**
	 * Map for HTTP Error Code strings 
	 */
	protected String[] mHttpErrorStrings = 
	{
		"HttpErrorNone",
		"HttpErrorUnknown",
		"HttpErrorSecExpiredCert",
		"HttpErrorSecNotyetValid",
		"HttpErrorSecCertError"		
	};

	/**
	 * The apache core http client
	 */
	protected HttpClient mDirectClient = null;
	
	/**
	 * The HTTP response
	 */
	protected HttpResponse mHttpResponse = null;
	
	/**
	  * Request HTTP headers
	  */
	protected Hashtable mRequestHeaders;

	/**
	 * start time for http calls when UER calculations are required
	 */
	protected long mHttpStartTime;
	
	/**
	 * end time for http calls when UER calculations are required
	 */	
	protected long mHttpEndTime;
	
	/**
	 * HTTP specific error
	 */
	protected HttpErrorCodes mHttpError;
	
	/**
	 * Instance of the common engine
	 */
	private BWCommonEngine mEngine;


	
	/** 
	 * Create a new NCos HTTP request object with required input
	 *
	 * @param _params		HTTP request parameters
	 * @param _respHandler	Handler for HTTP responses
	 * @param _callBack		Handler for HTTP callbacks
	 */
	protected HTTPRequestImp(HTTPParams _params,
							 HTTPResponse _respHandler,
							 HTTPEvents _callBack)
	{
		// Call our base constructor to store the parameters...
		super(_params, _respHandler, _callBack);

		// The start time in milliseconds since java epoch - initialize to class creation date
		mHttpStartTime = new Date().getTime();
		
		// get reference to the BW Common Engine
		mEngine = BWCommonEngine.instance();		
	}

	/** 
	* Create the HTTP header set
	 * @param extraHeaders additional headers to add to our httpclient  
	 */	
	private void createHTTPHeaders(Hashtable extraHeaders)
	{
		mRequestHeaders = new Hashtable();

		mLogger.writeInfoTrace("HTP","Adding Headers :");

		// Create the Accept header
		mRequestHeaders.put("Accept", new BasicHeader("Accept", "*/*,text/html"));
		mLogger.writeInfoTrace("HTP","Accept headers */*,text/html added");

		mRequestHeaders.put("User-Agent", new BasicHeader("User-Agent", mUAS));
		mLogger.writeInfoTrace("HTP","User-Agent" + ": "+mUAS);
	
		mRequestHeaders.put("Content-Type", new BasicHeader("Content-Type", mContentType));
		mLogger.writeInfoTrace("HTP","Content-Type" + ": "+mContentType);

		// Referer is optional
		if (mReferer != null)
		{
			mRequestHeaders.put("Referer", new BasicHeader("Referer", mReferer));
			mLogger.writeInfoTrace("HTP","Referer" + ": "+mReferer);
		}
		 
		//If modified since is optional
		if(mIfModifiedSince > 0)
		{
			String tsp = UtilInfoImp.instance().formatHTTPTimestamp(new Date(mIfModifiedSince));
			mRequestHeaders.put("If-Modified-Since",new BasicHeader("If-Modified-Since",tsp));
			mLogger.writeInfoTrace("HTP","If-Modified-Since" + ": "+tsp);
		}

		//Add headers passed by client		
		if(extraHeaders != null && !extraHeaders.isEmpty())
		{
			mLogger.writeInfoTrace("HTP","Extra custom HTTP headers passed, size: " + " "  + extraHeaders.size());
			for (Enumeration e = extraHeaders.keys();e != null && e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				String value = (String)extraHeaders.get(key);
				// If client header key value not null and non empty then add it to the header collection
				// else remove it from HTTP header collection if its already present, extra provisioning 
				// should allow to reset standard headers if required by client
				if(key != null)
				{
					if( value != null && !"".equalsIgnoreCase(value))
					{
						mRequestHeaders.put(key, new BasicHeader(key, value));
						mLogger.writeInfoTrace("HTP","Adding (Replacing) header (" + key + ") with value (" + value+") " );
					}
					else
					{
						mRequestHeaders.remove(key);
						mLogger.writeInfoTrace("HTP","Removing header (" + key+ ")");
					}
				}
			}
		}
	}


	/**
	 * Checks for a valid exception when CheckCert is true
	 * @return true if exception is allow in this test case false otherwise
	 */
	private boolean exceptionIsOK(Exception e) {
		boolean retval = false;
		Throwable cause = getCause(e);
		if (cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException) {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Process the response headers.
	 */
	private void extractResponseHeaders()
	{
		//Pull and process the headers from the response
		HeaderIterator result = mHttpResponse.headerIterator();
		
		mLogger.writeInfoTrace("HTP","Extracting Response headers...");
		while (result.hasNext()) 
		{
			Header header = result.nextHeader();
			String name = header.getName();
			
			mRespHandler.putHeader(name, header.getValue());
			mLogger.writeInfoTrace("HTP",name+" : "+header.getValue());
		}
	}
    
    private Throwable getCause(Exception e) {
        Throwable cause = e;
        mLogger.writeInfoTrace("HTP","getCause() - Entered, e = " + e);
        while(cause.getCause() != null) {
			mLogger.writeInfoTrace("HTP","getCause() - cause = " + cause);
			cause = cause.getCause();
        }
        mLogger.writeInfoTrace("HTP","getCause() - Exiting, cause = " + cause);
        return cause;
    }
    
    private byte[] readBytes(InputStream is) throws IOException {
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 int bytesRead; 
		 byte[] buffer=new byte[1024];
		 while ((bytesRead = is.read(buffer) ) != -1) { 
			   bos.write(buffer,0,bytesRead); 
		 } 
		 return bos.toByteArray();
    }
    
	/**
		Set up the HTTP client, its schemes and the request headers.
		@return true once the client has been created.
	*/
	@Override
	public boolean init(Hashtable extraHeaders) throws HTTPSSLException
	{
		mHttpError = HttpErrorCodes.HttpErrorNone;

		BasicHttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		//Disable Stale Connection checks
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		
		HttpConnectionParams.setSoTimeout(params, SOCKET_DATA_TIMEOUT*1000);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_DATA_BUFFERSIZE);
		HttpClientParams.setRedirecting(params, mObey302);
		
		HttpProtocolParams.setUserAgent(params, mUAS);
			
		//Create HTTP header collection
		createHTTPHeaders(extraHeaders);

		//Create a container for a number of Schemes
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		//Register the "http" scheme on port 80
		Scheme schHttp = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
		schemeRegistry.register(schHttp);

		//Register the "https" scheme on port 443; free scripts use the default
		//SSL socket factory, everything else the certificate-reporting CoCos factory
		if(mEngine.isExecutingFreeScript())
		{	
			Scheme schHttps = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
			schemeRegistry.register(schHttps);
		}
		else
		{	
			//Register the "https" scheme on port 443 using custom CoCos SSL socket factory
			try 
			{	
				schemeRegistry.register(
					new Scheme("https", new XCoCosSocketFactory(this), 443));
			}
			catch (KeyManagementException e) 
			{
				throw new HTTPSSLException();
			} 
			catch (NoSuchAlgorithmException e) 
			{
				throw new HTTPSSLException();
			} 
			catch (KeyStoreException e) 
			{
				throw new HTTPSSLException();
			} catch (GeneralSecurityException e)  {
				throw new HTTPSSLException();
			
			}
		}

		//Create an HttpClient with a single-connection manager
		SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);
		mDirectClient = new DefaultHttpClient(cm, params);

		if (mAuth)
		{
			mLogger.writeInfoTrace("HTP","init: Creating CredentialsProvider");
			setCredentials(new UsernamePasswordCredentials(mUser, mPass));
		}
		return true; 
	}
	
	@Override
	public boolean mustFailIfUnverified() {
		return mCheckcert;
	}
	
	/**
	 * @param - e : Exception that is exposed from SSL cert verification flow to the QAT API
	 * Evaluate if this SSL exception can be recovered by rethrowing the exception.
	 * @return - true if exception must be aborted, false otherwise.
	 */
	@Override
	public boolean mustRethrow(Exception e) {
		boolean mustRethrow = true;
		switch (BWCommonEngine.instance().ignoreCheckCert()) 
		{
        case 0: // IGNORE_CHECKCERT_NO
            mLogger.writeInfoTrace("HTP","mustRethrow() - Entered, SDK configured with IGNORE_CHECKCERT_NO.");
        	mustRethrow = !(!mCheckcert || exceptionIsOK(e));
        	break;
        case 2: // IGNORE_CHECKCERT_NONE
            mLogger.writeInfoTrace("HTP","mustRethrow() - Entered, SDK configured with IGNORE_CHECKCERT_NONE.");
        	mustRethrow = mCheckcert;
        	break;
        default:
            mLogger.writeInfoTrace("HTP","mustRethrow() - Entered, SDK configured with IGNORE_CHECKCERT_YES.");
        	mustRethrow = false;
		}
        mLogger.writeInfoTrace("HTP","mustRethrow() - Exiting, mustRethrow = " + mustRethrow);
		return mustRethrow;
	}

	/**
		This is called to obtain the result of sending the request.
		@return The response code of the HTTP response.
	*/
	@Override
	public int processResponse()
	{
		HttpEntity entity = null;
		int httpStatus = 0;
		byte[] bodyBinary = null;
		String bodyAsString = "";
		InputStream is = null;
		int bodyLen = 0;
		boolean bodyRead = true;
		
		mLogger.writeInfoTrace("HTP","Processing HTTP response");

		// Get the response code
		httpStatus = mHttpResponse.getStatusLine().getStatusCode();
		mLogger.writeInfoTrace("HTP", "Response Code : " + httpStatus);
		mRespHandler.clear();
		mRespHandler.putCode(httpStatus);

		//Extract headers into response handler
		extractResponseHeaders();

		String len =(String)mRespHandler.getHeader("Content-Length");
		int respLen = (len != null) ? Integer.parseInt(len) : 0; 

		if(mHTTPEventCallback != null)
		{
			mHTTPEventCallback.onHeaders(httpStatus, respLen);
		}

		//Return body into response handler
		entity = mHttpResponse.getEntity();
		
		if(mGetDocBinary)
		{
			try
			{
				is = entity.getContent();
				bodyBinary = readBytes(is);			
			}
			catch (Exception ex)
			{
				mLogger.writeErrorTrace(ex, "HTP","Response Body binary exception : \n"+ex.getMessage());
				bodyRead = (entity == null);
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(IOException ex)
					{
						// a failing close is passed on to the caller
						throw rethrow(ex);
					}
				}
			}
		}
		else
		{
			if(entity != null)
			{
				try
				{
					bodyAsString = EntityUtils.toString(entity);				
				}
				catch(Exception ex)
				{
					mLogger.writeErrorTrace(ex, "HTP","Response Body exception : \n"+ex.getMessage());
					bodyAsString="";
					bodyRead = false;
				}
			}
		}

		// Dump the response (not the file) if HTTP tracing is set...
		boolean tracingOn = mEngine.isTraceLoggingEnabled();

		if(tracingOn)
		{
			int indx_EP = bodyAsString.indexOf("</Password>");
			
			if(indx_EP > 0)
			{
				StringBuffer tmp =  new StringBuffer( bodyAsString.length());
				tmp.append( bodyAsString );
				int indx_SP = bodyAsString.indexOf("<Password>");
				
				if(indx_SP > 0)
				{
				    indx_SP += 10;
				    try
				    {
				    	tmp.replace(indx_SP, indx_EP, "****");
						mLogger.writeInfoTrace("HTP","Replaced password with astericks");
						bodyAsString = tmp.toString();					    	
				    }
				    catch(Exception ex)
				    {
				    	mLogger.writeErrorTrace(ex, "HTP","String replace exception : \n"+ex.getMessage());				    	
				    }				    
				}
			}			
		    mLogger.writeInfoTrace("HTP","Response Body: \n"+bodyAsString);			
		}

		switch (httpStatus)
		{
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case 307:
				if(bodyAsString != null)
				{
					int index = bodyAsString.toLowerCase().indexOf("<a href");
					if(index >= 0)
					{
						int index1 = bodyAsString.toLowerCase().indexOf("\"http", index);
						if(index1 >= 0)
						{
							int index2= bodyAsString.indexOf("\"", (index1+1));
							if(index2 >= 0)
							{
								String value = bodyAsString.substring(index1+1, index2);
								//only add the link when no location header is present
								String lheader = (String)mRespHandler.getHeader(LOCATION_HEADER_NAME);								
								if(lheader == null)
								{
									mLogger.writeInfoTrace("HTP","Adding location header: "+value);
									mRespHandler.putHeader(LOCATION_HEADER_NAME, value);									
								}
								else
								{
									mLogger.writeInfoTrace("HTP","Location header already present: "+value+"... not adding ahref value ");									
								}
							}
						}
					}					 
				}
				break;
			default:
				break;
		}

		if (mGetDocBinary)
		{
			mLogger.writeInfoTrace("HTP","mGetDocBinary set, storing response body as byte array"+bodyAsString);
			mRespHandler.putDocBinary(bodyBinary);
		}
		else
		{
			mRespHandler.putDoc(bodyAsString, false);
		}

		if(mGetDocBinary)
			bodyLen = (bodyBinary == null) ? 0 : bodyBinary.length;
		else if(bodyAsString == null)
			bodyLen = 0;
		else
			bodyLen = bodyAsString.length();

		if(mHTTPEventCallback != null)
		{
			// HTTP Content download successful
			mHTTPEventCallback.onDownload(bodyLen);
			mHTTPEventCallback.onDownloadResult(bodyRead);
		}
		
		/**********************************************************/
        /**** ADD ENTRY TO HTTP BUFFER FOR UER CALCULATION LOG ****/
        /**********************************************************/
		if (mCollectUERData)
		{
	        StringBuffer httpBuffer = mEngine.getFreeNetworksHTTPBuffer();

	        // If the buffer is empty or it is of length 1 (meaning it only has open
	        // brace '[' in it
	        // then add the requests object array and crete the new empty requests json object
	        boolean createHttpBuffer = httpBuffer == null || httpBuffer.length() <= 1;
	        
	        if (createHttpBuffer)
	        {
	        	httpBuffer.append("\"requests\":");
	        	httpBuffer.append('[');
	        	mLogger.writeInfoTrace("HTP","Creating requests and open char httpbuffer");
	        }
	        else
	        {
	        	//buffer evaluated to be > 1 so we have a request object in there
	        	//yank off the open array char from the end
	        	//append the obj seperator and the open new request json obj
	        	httpBuffer.setCharAt(httpBuffer.length()-1, ',');
	        	mLogger.writeInfoTrace("HTP","Replaced end of httpBuffer with obj separator");	        	
	        }

	        httpBuffer.append('{');
	        StringBuffer sb = new StringBuffer(bodyLen);
			sb.append(bodyAsString);   
	        
			// escape any characters that JSON does not support
			Conversions.addJSONEscaping(sb);				
			httpBuffer.append("\"document\":\""+sb.toString()+"\",");	        
			// method 2 is GET
			httpBuffer.append("\"method\":\""+((mMethod == 2)? "GET" : "POST")+"\",");	        
	        
			boolean addReqheaders = false;
			for (Enumeration e = mRequestHeaders.keys(); e != null && e.hasMoreElements();)
			{
				BasicHeader header = null;
				String headername = (String)e.nextElement();
				header = (BasicHeader)mRequestHeaders.get(headername);
				if(header != null)
				{
					if(!addReqheaders)
					{
				        httpBuffer.append("\"requestheaders\":{");
						addReqheaders = true;
					}

			        if(sb.length() > 0)
					{
				    	//reset string buffer if need be
						sb.delete(0, sb.length());
					}
			        
			        //escape any necessary JSON characters here
					sb.append(header.getValue());						
			        Conversions.addJSONEscaping(sb);				
					httpBuffer.append("\""+header.getName()+"\":\""+sb.toString()+"\"");	    	        				
					
					//see if we need to add another entry
					if(e.hasMoreElements())
			        	httpBuffer.append(',');	    					
				}
			}

			if(addReqheaders)
			{	
				//we added the request headers so close off that object
				httpBuffer.append('}');	  
				httpBuffer.append(',');	  
			}			
			httpBuffer.append("\"httpstatus\":\""+httpStatus+"\",");	        
			httpBuffer.append("\"httpresptime\":\""+(mHttpEndTime-mHttpStartTime)+"\",");	        
				
	        //add the response headers to http buffer
			httpBuffer.append("\"headers\":{");
			Hashtable headers = mRespHandler.getHeaders(); 
			Enumeration   e1 = headers.keys(); 
			while(e1.hasMoreElements()) 
			{ 
				String headername = (String)e1.nextElement(); 
				String value = (String)headers.get(headername);										

		        if(sb.length() > 0)
				{
			    	//reset string buffer if need be
					sb.delete(0, sb.length());
				}
		        
		        //escape any necessary JSON characters here
		        sb.append(value);
		        Conversions.addJSONEscaping(sb);				
				httpBuffer.append("\""+headername+"\":\""+sb.toString()+"\"");	    	        												
				
				//see if we need to add another entry
				if(e1.hasMoreElements())
					httpBuffer.append(',');	} 
			
			//close the responseheaders object
			httpBuffer.append('}');	
			httpBuffer.append(',');	
			
	        //add url value 
	        httpBuffer.append("\""+"url"+"\":\""+mURL+"\"");	     
	    		
	        // method 3 is POST
	        if(mMethod == 3 )
	        {
				httpBuffer.append(',');	    		
		        httpBuffer.append("\""+"postVars"+"\":\""+mPostVars+"\"");	    		
	        }

			//close off http request object
			httpBuffer.append('}');	
			
			//close request array
			httpBuffer.append(']');				
		}
		
		return httpStatus;
	}

	/**
		This is called to terminate any internal resources owned
		by the object.
	*/
	@Override
	public void term()
	{
		// Nothing to do ...
	}

	
	/**
		Not used by this implementation.
		@return always 0.
	*/
	@Override
	public synchronized int sendRequest()
	{
		return 0;
	}

	/** Store the host verification result
	 * @param verified	The result of the host verification
	 * @param e			The SSL failure, if any
	 * @param error		The HTTP error code to report
	 */
	@Override
	public void setCertVerifyException(boolean verified,Exception e,HttpErrorCodes error)
	{
		//harvest the verification result
		mHostVerified = verified;

		mSSLFailureException = e;

		mHttpError = error;
	}
			
	/**
		Return the result of the host verification.
		@return true if the host was verified.
	*/
	public boolean getHostVerified()
	{
		return mHostVerified;
	}	

	/**
		Return the root cause of the stored SSL failure.
	*/
	public Throwable getSSLFailureCause()
	{
		return getCause(mSSLFailureException);
	}
	
	private void setCredentials(Credentials creds)
	{
		BasicCredentialsProvider credProvider = new BasicCredentialsProvider();		
		credProvider.setCredentials(AuthScope.ANY, creds);
		((AbstractHttpClient) mDirectClient).setCredentialsProvider(credProvider);		
	}

	/**
	 * Appends a JSON record describing a failed HTTP request to the engine's HTTP buffer
	 */
	protected void generateFailedUERRecord()
	{
		// Check first if HTTP UER data collection is enabled
		if (mCollectUERData)
		{
			StringBuffer httpBuffer = mEngine.getFreeNetworksHTTPBuffer();

	        boolean createHttpBuffer = httpBuffer == null || httpBuffer.length() <= 1;
	        
	        if (createHttpBuffer)
	        {
	        	httpBuffer.append("\"requests\":");
	        	httpBuffer.append('[');
	        }
	        else
	        {
	        	//buffer evaluated to be > 1 so we have a request object in there
	        	//yank off the open array char from the end
	        	//append the obj separator
	        	httpBuffer.setCharAt(httpBuffer.length()-1, ',');
	        }

			// Open JSON request object
			httpBuffer.append('{');

			httpBuffer.append("\"document\":\"\",");	        
			// method 2 is GET
			httpBuffer.append("\"method\":\""+((mMethod == 2)? "GET" : "POST")+"\",");	        
			httpBuffer.append("\"httpresptime\":\""+(mHttpEndTime-mHttpStartTime)+"\",");	        
	        
			// Add request headers
			boolean addReqheaders = false;
			StringBuffer sb = new StringBuffer();
			for (Enumeration e = mRequestHeaders.keys(); e != null && e.hasMoreElements();)
			{
				BasicHeader header = null;
				String headername = (String)e.nextElement();
				header = (BasicHeader)mRequestHeaders.get(headername);
				if(header != null)
				{
					if(!addReqheaders)
					{
				        httpBuffer.append("\"requestheaders\":{");
						addReqheaders = true;
					}

			        if(sb.length() > 0)
					{
				    	//reset string buffer if need be
						sb.delete(0, sb.length());
					}
			        
			        //escape any necessary JSON characters here
					sb.append(header.getValue());
			        Conversions.addJSONEscaping(sb);				
					httpBuffer.append("\""+header.getName()+"\":\""+sb.toString()+"\"");	    	        				
					
					//see if we need to add another entry
					if(e.hasMoreElements())
			        	httpBuffer.append(',');	    					
				}
			}

			if(addReqheaders)
			{	
				//we added the request headers so close off that object
				httpBuffer.append('}');	  
				httpBuffer.append(',');	  
			}

			// Add response headers
			httpBuffer.append("\"headers\":{");
			httpBuffer.append('}');	
			httpBuffer.append(',');	

			// Add URL
	        httpBuffer.append("\""+"url"+"\":\""+mURL+"\"");

			// Add post variables (method 3 is POST)
	        if(mMethod == 3 )
	        {
				httpBuffer.append(',');	    		
		        httpBuffer.append("\""+"postVars"+"\":\""+mPostVars+"\"");
	        }

			// Add HTTP error
	        httpBuffer.append(',');
	        httpBuffer.append("\""+"error"+"\":\""+mHttpErrorStrings[this.mHttpError.ordinal()]+"\"");

			// Close current request object
			httpBuffer.append('}');

			// Close current requests array
			httpBuffer.append(']');
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
