/*
 * Sends one HTTP POST whose body is the mPostVars string, with a Timer that aborts the request
 * once mTimeout elapses. Headers are copied from mRequestHeaders before execute runs. Aborts
 * become TimeoutException; other failures are logged, recorded with generateFailedUERRecord and
 * rethrown, and a completed response goes to processResponse. mRequest is volatile because the
 * timer thread and term abort it from outside the locked send. Unlike the GET variant, no minimum
 * is applied to the timeout.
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
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class HTTPPostRequestImp extends HTTPRequestImp {
	volatile HttpPost mRequest;
    final TraceLogger mLogger = TraceLogger.instance();
    
	public HTTPPostRequestImp(HTTPParams i_httpparams,
			HTTPResponse i_httpresponse, HTTPEvents i_httpevents) {

		super(i_httpparams, i_httpresponse, i_httpevents);
		
	}

	/**
	 * SneakyThrows lets checked exceptions escape undeclared. The method is synchronized, so
	 * concurrent sends on one instance run one after another.
	 */
	@SneakyThrows
	public synchronized int sendRequest() {

		// If we were just built and not initialized...
		if( mDirectClient == null ) {
			throw new InitializeException();
		}

		mRequest = new HttpPost(mURL);

		Enumeration en = mRequestHeaders.keys();
		while( en != null && en.hasMoreElements() ) {
			String headerKey = (String) en.nextElement();
			BasicHeader header = (BasicHeader) mRequestHeaders.get(headerKey);
			mRequest.addHeader(header);
		}

		// When mPostVars is null the request is sent with no body.
		if( mPostVars != null ) {
			try {
				StringEntity se = new StringEntity(mPostVars);
				mRequest.setEntity(se);
			} 
			catch (UnsupportedEncodingException e1) {
				throw new DefaultHTTPException();
			}
		}	

		Timer timer = new Timer();
		mLogger.writeInfoTrace("HTP", "POST:sendRequest, Starting timer, timeout value : " + mTimeout);
		// mTimeout is passed unchanged as the Timer delay in milliseconds. A negative value makes
		// schedule throw IllegalArgumentException before the request runs.
		timer.schedule(new HTTPTimerTask(), mTimeout);
		
		try {
			mHttpResponse = mDirectClient.execute(mRequest);
		}
		catch (ClientProtocolException e) {
			DefaultHTTPException ex = new DefaultHTTPException();
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "POST:sendRequest exception: ");
            generateFailedUERRecord();
			throw ex;
		} 
		catch (IllegalStateException e) {
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "POST:sendRequest exception: " + e.getMessage());
            mLogger.writeInfoTrace("HTP", "POST:sendRequest, mURL = " + mURL);
            // Post body may carry credentials, so only its length is logged
            mLogger.writeInfoTrace("HTP", "POST:sendRequest, mPostVars length = " + (mPostVars == null ? 0 : mPostVars.length()));
            mLogger.flush();
            generateFailedUERRecord();
			throw e;
		}
		catch (RuntimeException e) {
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "POST:sendRequest exception: " + e.getMessage());
            mLogger.writeInfoTrace("HTP", "POST:sendRequest, mURL = " + mURL);
            mLogger.writeInfoTrace("HTP", "POST:sendRequest, mPostVars length = " + (mPostVars == null ? 0 : mPostVars.length()));
            mLogger.flush();
            generateFailedUERRecord();
			throw e;
		} 
		catch (IOException e) {
			// This is captured before the abort below, since that call would make isAborted true
			// in every case.
			boolean aborted = mRequest.isAborted();
			mRequest.abort();
			mDirectClient.getConnectionManager().shutdown();
            mLogger.writeErrorTrace(e, "HTP", "POST:sendRequest exception: " + e.getMessage());
            generateFailedUERRecord();
			if (aborted) {
				throw new TimeoutException();
			}
			throw e;
		} finally {
			// Runs on every path, so the timer is cancelled and mHttpEndTime is set even when
			// execute throws.
			timer.cancel();
			mHttpEndTime = new Date().getTime();
		}
		// Covers the timer firing between execute returning and cancel; the response is then
		// discarded as a timeout.
		if(mRequest.isAborted() == true) {
		    mDirectClient.getConnectionManager().shutdown();
		    throw new TimeoutException();
		}
		try {
			return processResponse();
		}
		finally {
			// shutdown runs whether processResponse returns or throws, so the connections are
			// released either way.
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
	        mLogger.writeInfoTrace("HTP", "HTTP POST Timer timed out, aborting request");
	        mRequest.abort();
	    }
	    
	}
}
