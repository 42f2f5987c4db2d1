/*
 * Sends one HTTP GET through the inherited client, with a Timer that aborts it if it runs too
 * long. sendRequest builds the request from mURL and the stored headers and executes it. Aborts
 * become TimeoutException; other failures are logged, recorded and rethrown, and a completed
 * response goes to processResponse. mRequest is volatile because the timer task and term abort it
 * from other threads. After execution starts, the connection manager is shut down on every exit
 * path.
 */
package com.telnedex.pal.http;

import com.telnedex.lib.http.HTTPEvents;
import com.telnedex.lib.http.HTTPExceptions.DefaultHTTPException;
import com.telnedex.lib.http.HTTPExceptions.InitializeException;
import com.telnedex.lib.http.HTTPExceptions.TimeoutException;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.http.HTTPResponse;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class HTTPGetRequestImp extends HTTPRequestImp {
	volatile HttpGet mRequest;
    final TraceLogger mLogger = TraceLogger.instance();
	
	public HTTPGetRequestImp(HTTPParams i_httpparams,
			HTTPResponse i_httpresponse, HTTPEvents i_httpevents) {
		
		super(i_httpparams, i_httpresponse, i_httpevents);
		
	}

	/**
	 * SneakyThrows lets the checked IOException leave without a throws clause. synchronized allows
	 * one send per instance at a time, while term is unsynchronized so it can abort a send in
	 * progress.
	 */
	@SneakyThrows
	public synchronized int sendRequest() {

		URI r_uri;

		// If we were just built and not initialized...
		if( mDirectClient == null ) {
			throw new InitializeException();
		}

		try { r_uri = new URI( mURL ); }
		catch( URISyntaxException e2 ) { throw new DefaultHTTPException(); }

		mRequest = new HttpGet(r_uri);

		Enumeration en = mRequestHeaders.keys();
		while( en != null && en.hasMoreElements() ) {
			String headerKey = (String) en.nextElement();
			BasicHeader header = (BasicHeader) mRequestHeaders.get(headerKey);
			mRequest.addHeader(header);
		}

		// Timeouts of 15 or less become 20, so 10 is scheduled as 20; Timer.schedule reads the
		// delay as milliseconds.
		if(mTimeout <= 15) {
			mTimeout = 20;
		}
	
		Timer timer = new Timer();
		mLogger.writeInfoTrace("HTP", "GET:sendRequest, Starting timer, timeout value : " + mTimeout);
		timer.schedule(new HTTPTimerTask(), mTimeout);
		
		try {
			mHttpResponse = mDirectClient.execute(mRequest);
		}
		catch (ClientProtocolException e) {
			DefaultHTTPException ex = new DefaultHTTPException();
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "GET:sendRequest exception: ");
            generateFailedUERRecord();
			throw ex;
		} 
		catch (RuntimeException e) {		
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "GET :sendRequest exception: " + e.getMessage());
            mLogger.writeInfoTrace("HTP", "GET:sendRequest, mURL = " + mURL);
            mLogger.flush();
            generateFailedUERRecord();
			throw e;
		} 
		catch (IOException e) {
			// This is read before this handler's own abort, so it shows whether the timer or term
			// stopped the call.
			boolean aborted = mRequest.isAborted();
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "GET:sendRequest exception: ");
            generateFailedUERRecord();
			if(aborted) {
				throw new TimeoutException();
			}
			throw e;
		} finally {
			timer.cancel();
			mHttpEndTime = new Date().getTime();
		}
		
        // The timer can fire after execute returns but before cancel; such a response is treated
        // as a timeout.
        if(mRequest.isAborted() == true) {
            mDirectClient.getConnectionManager().shutdown();
            throw new TimeoutException();
        }
		try {
			return processResponse();
		}
		finally {
			mDirectClient.getConnectionManager().shutdown();
		}
	}

	public void term() {
		if(mRequest != null) {
			mRequest.abort();
		}
	}

	class HTTPTimerTask extends TimerTask {
        public void run() {
        	mLogger.writeInfoTrace("HTP", "HTTP Get Timer timed out, aborting request");
            mRequest.abort();
        }
    }

}
