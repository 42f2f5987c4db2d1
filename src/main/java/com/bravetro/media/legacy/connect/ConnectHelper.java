/*
 * Opens an HTTP GET for a stream URL on a worker thread, fills the shared MediaOptions from the
 * response headers, and reports either the open response or a negative error code to a
 * ConnectListener. connect stores the options, cancels any earlier worker and starts run on a new
 * thread. The inner credentials provider may block that worker on lock until setCredentials
 * supplies a username and password or cancel interrupts it. The options object is written by both
 * the caller and the worker, and the lock only orders the thread handoff and the credential wait.
 */
package com.bravetro.media.legacy.connect;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import com.bravetro.media.PlayerConstants;
import com.bravetro.media.Credentials;
import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.MimeTypeChecker;
import com.bravetro.media.text.CharsetDetector;
import com.bravetro.media.text.MediaUtils;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Opens the HTTP connection of a stream on a background thread and reports
 * the result to a {@link ConnectListener}.
 */
@SuppressLint("DefaultLocale")
public final class ConnectHelper extends PlayerConstants implements Runnable {

	private static final String TAG = ConnectHelper.class.getSimpleName(); //$NON-NLS-1$
	
	/** Connection result codes */
    private static final int RESULT_OK                  =     0; // success
    /**
     * Codes passed to ConnectListener.onError; several causes share one code, so ERROR_TIMEOUT
     * covers HTTP 408 and 504 as well as connect and read timeouts.
     */
    private static final int ERROR_FAILED               =    -6;

    private static final int ERROR_FULL                 =   -41;
    private static final int ERROR_NOSTREAM             =   -42;
    private static final int ERROR_SERVER               =   -43;
    private static final int ERROR_GATEWAY              =   -44;
    private static final int ERROR_304                  =   -45;
    private static final int ERROR_401                  =   -46;
    private static final int ERROR_403                  =   -47;
    private static final int ERROR_UNKNOWN              =   -53;
    private static final int ERROR_404                  =   -54;
    private static final int ERROR_410                  =   -55;

    private static final int ERROR_TARGET_IO            =   -19;
    private static final int ERROR_TIMEOUT              =   -21;
    private static final int ERROR_UNREACHABLE          =   -35;
    private static final int ERROR_URL					=   -10;/* Invalid URL */

    private static final int ERROR_EXCEETED_REDIRECTS	=	-210;
    
    private static final int ERROR_UNKNOWN_RESPONSE_CODE   =   -207;

    /** Guards the worker thread and is notified when credentials arrive */
    Object lock = new Object();

	private Thread      thread;
	/**
	 * Holds the cancelled flag and attempt count for the current worker and is passed to the HTTP
	 * client as its credentials provider.
	 */
	private CredentialProvider      state;
	
    /**
     * Set by the caller before connect; if it is null, no error is reported and a successful
     * response is closed, because reportSuccess then returns false.
     */
    public ConnectListener 		 listener;

	MediaOptions              	 station=null;
	
	/**
	 * shouldWait decides whether a credential request blocks for setCredentials, and onSuccess
	 * returns true when it takes over the open response and stream.
	 */
	public interface ConnectListener {
        public boolean shouldWait();
		public boolean onSuccess(MediaOptions options);
		public void    onError(int errorCode);
	}
	
	public ConnectHelper() {
		super();
		
		state    = new CredentialProvider();
	}
	
	public final void connect(MediaOptions options) {

		// Stored outside the lock, so a worker still running reads this new object until cancel
		// below stops it.
		station    = options;

		synchronized (this.lock) {
			
			// Joining here means at most one worker runs at a time; cancel also sets this.thread
			// to null, so the branch below starts the new one.
			cancel(true);
			
			if(this.thread == null) {
				// The reset must come after cancel, which sets cancelled to true; otherwise the
				// new worker's credential wait would act as if it had been cancelled.
				this.state.attempts  = 0;
				this.state.cancelled = false;

				final Thread THREAD = new Thread(this, "ConnectHelper()");
				this.thread = THREAD;
				this.thread.setDaemon(false);
				this.thread.start();
			} else {
				Log.w(TAG, "connect() -> Invalid thread instance is null!");
			}
		}

	}
	
	public final void cancel(boolean interruptAndJoin) {

		synchronized (this.lock) {

			this.state.cancelled = true;
			 
			if(this.thread != null) {
				
				// The interrupt wakes a worker blocked in lock.wait inside getCredentials and is
				// also checked by run after the request finishes.
				this.thread.interrupt();

				if (interruptAndJoin) {
					
					try {
						// Waiting on the lock releases it, so a worker woken from the credential
						// wait can reacquire it and finish.
						final Thread worker = this.thread;
						while (worker.isAlive()) {
							// Polls every 100 ms until the worker ends; if the calling thread is
							// itself interrupted, the loop stops early and the worker may still be
							// running.
							this.lock.wait(100);
						}
					} catch (InterruptedException e) {
						Log.e(TAG,"cancel()",e);
					}
					
				}
				
				// Cleared even when interruptAndJoin is false, so the next connect starts a new
				// thread without waiting for the old one.
				thread = null;
			}
		}
	}

    public final void setCredentials(Credentials sourceInfo) {
    	
    	if(station!=null) {
    		// Set before notifying, so a worker woken from the credential wait sees the new source
    		// when it reads options.source again.
    		station.source = sourceInfo;
    	}
    	
        synchronized(lock) {
       		// notifyAll needs the monitor held; it wakes a worker blocked in getCredentials, which
       		// then builds credentials from station.source.
       		this.lock.notifyAll();
        }
        
    }

	@Override
	public final void run() {
		
		// Starts as ERROR_FAILED, so any path that sets no other code, such as
		// UnknownHostException or an unmatched ProtocolException, reports this value.
		int            ERROR    = ERROR_FAILED;

		// HTTP Response
		CloseableHttpResponse response  = null;
		
		/* Gets MediaOptions instance */
		final MediaOptions OPTIONS = this.station;
		
		/* Charsets */
        final CharsetDetector CHARDET  = new CharsetDetector();
	
		try {
			
			final RequestConfig.Builder PARAMS = 
					RequestConfig.custom();
            PARAMS.setConnectTimeout(OPTIONS.socketTimeoutMs);
            PARAMS.setConnectionRequestTimeout(OPTIONS.socketTimeoutMs);
            PARAMS.setSocketTimeout(OPTIONS.retryDelayMs);
            
			final HttpClientBuilder CLIENT =
					HttpClientBuilder.create();
			CLIENT.setDefaultCredentialsProvider(this.state);
			CLIENT.setUserAgent(System.getProperty("http.agent"));
			
			// HttpGet throws IllegalArgumentException for a URI it cannot parse; the handler below
			// turns that into ERROR_URL.
			final HttpGet GET =
					new HttpGet(MediaUtils.normalizeStreamUrl(OPTIONS.info.uri));
			
            // Request ICY metadata if enabled
            GET.setHeader("Icy-Metadata", OPTIONS.bufferingEnabled ? "1" : "0");
            GET.setConfig(PARAMS.build());
            
			// A new client is built on each run so it uses this run's config and the shared
			// credentials provider; a 401 challenge makes the client call getCredentials on this
			// worker thread.
			response = CLIENT.build().
					execute(GET);
			
			// HTTP Response code
            final int RESPONSE_CODE =
            		response.getStatusLine().getStatusCode();
            
            // Read for every status because the 400 and 401 branches below look for a known server
            // message in this header.
            final String NOTICE =
            		getHeaderValue(response,"icy-notice2"); //$NON-NLS-1$
			
			Log.v(TAG,"HTTP Response Code: " + RESPONSE_CODE); //$NON-NLS-1$

			switch (RESPONSE_CODE) {
			
			case 200: // OK
            // A status of -1 is handled the same way as 200.
            case -1:  // Unknown status
            	
                // Get values from headers
                Header contentType =
                		response.getEntity().getContentType();
                // Check if content type contains anything
                OPTIONS.info.mime = MimeTypeChecker.guessMimeType(OPTIONS.info.uri,((contentType!=null)?contentType.getValue():null));
                // getContentLength returns -1 when the length is unknown, and the cast to int
                // truncates lengths above Integer.MAX_VALUE.
                OPTIONS.mode  = (int) response.getEntity().getContentLength();

                // Metadata interval
                OPTIONS.url    = getHeaderValue(response,"icy-metaint"); //$NON-NLS-1$
                
                // bitrate
                String value = getHeaderValue(response,"icy-br"); //$NON-NLS-1$
                if(value!=null) {
	                try {
	                    OPTIONS.info.bitrate = Integer.parseInt(value);
	                } catch (NumberFormatException nfe) {
	                	// A bitrate that does not parse is logged, and info.bitrate keeps its
	                	// earlier value.
	                	Log.w(TAG, "Invalid bitrate value",nfe);
	                }
                }

                // StreamTitle
                value = getHeaderValue(response,"icy-name");
                if(value==null) {
                	// Header names are matched without regard to case, and the x-audiocast-*
                	// headers are used only when the icy-* header is missing.
                	value = getHeaderValue(response,"x-audiocast-name");
                }

                //	Detect Charset and decode
                if(!TextUtils.isEmpty(value)) {
                	
                	try {

                        final Charset CS = 
                        		CHARDET.detectCharsetFromString(value);
                		
                		if(CS==null) {
                			OPTIONS.info.title =  value;
                		} else {
                			// The string is encoded with the platform default charset and then
                			// decoded as the detected charset, so the title is reinterpreted only
                			// when detection returns a charset.
                			OPTIONS.info.title = 
                					new String(value.getBytes(),CS.name());
                		}
                		
                	} catch(UnsupportedEncodingException e){

                		Log.e(TAG,"Decoding "+"Stream Title",e); //$NON-NLS-1$ //$NON-NLS-4$
                		
                	}
                	
                }

                // GenreName
                value = getHeaderValue(response,"icy-genre");
                if(value==null) {
                	value = getHeaderValue(response,"x-audiocast-genre");
                }

                //	Detect Charset and decode
                if(!TextUtils.isEmpty(value)) {
                	
                	try {
                		
                        final Charset CS = 
                        		CHARDET.detectCharsetFromString(value);
                		
                		if(CS==null) {
                			OPTIONS.info.genre = value;
                		} else {
                			OPTIONS.info.genre = 
                					new String(value.getBytes(),CS.name());
                		}
                		
                	} catch(UnsupportedEncodingException e) {

                		Log.e(TAG,"Decoding "+"Stream Genre",e); //$NON-NLS-1$ //$NON-NLS-4$
                		
                	}
                	
                }

                try {
                    // The response is kept with the stream so whoever receives success can close
                    // both; getContent may throw, and the code becomes ERROR_TARGET_IO.
                    OPTIONS.decoder  = response;
                    OPTIONS.stream   = response.getEntity().getContent();
                	ERROR = RESULT_OK;
                } catch (IOException e) {
                	ERROR    = ERROR_TARGET_IO;
                    e.printStackTrace();
                } catch (NullPointerException e) {
                	ERROR    = ERROR_TARGET_IO;
                    e.printStackTrace();
                }
                
                break;
			
			default:
				
				// Every non-success status is mapped here; for example, 401 with icy-notice2 "The
				// resource requested is currently unavailable" lowercases to a match and gives
				// ERROR_NOSTREAM (-42) instead of ERROR_401 (-46).
				switch (RESPONSE_CODE) {
	
				/* Host Redirection */
				case 300: // Multiple Choices
				case 301: // Moved Permanently
				case 303: // See Other
				case 305: // Use Proxy
	                ERROR = ERROR_UNKNOWN_RESPONSE_CODE;
	                break;
				// Redirects still returned to this code after the client's own redirect handling
				// end up here.
				case 302: // Moved Temporarily
				case 307: // Temporary Redirect
	                ERROR = ERROR_304;
	                break;
				/* Authentication */
                case 401: // Unauthorized
            		if(NOTICE!=null && NOTICE.toLowerCase().contains("the resource requested is currently unavailable")) {
                        ERROR  = ERROR_NOSTREAM;
                        break;
                    }
                    ERROR = ERROR_401;
                    break;
                case 403: // Forbidden
                    ERROR = ERROR_403;
                    break;
                case 404: // Not Found
                    ERROR = ERROR_404;
                    break;
                case 410: // Gone
                    ERROR = ERROR_410;
                    break;
                case 400: // Bad Request
                    // For example, 400 with the notice "This server has reached its user limit"
                    // gives ERROR_FULL (-41); any other 400 gives ERROR_UNKNOWN.
                    if(NOTICE!=null && NOTICE.toLowerCase().contains("this server has reached its user limit")) {
                        ERROR = ERROR_FULL;
                        break;
                    }
         		   	ERROR = ERROR_UNKNOWN;
                    break;
                case 500: // Internal Server Error
                    ERROR    = ERROR_SERVER;
                    break;
                case 502: // Bad Gateway
                	ERROR = ERROR_GATEWAY;
                    break;
	                
				case 408: // Request Timeout
                    ERROR  = ERROR_TIMEOUT;
                    break;
                case 503: // Service Unavailable
                    ERROR = ERROR_NOSTREAM;
                    break;
                case 504: // Gateway Timeout
                    ERROR = ERROR_TIMEOUT;
                    break;	

	            default:
	            	ERROR = ERROR_FAILED;
				}
				break;
			}
			
		} catch (ConnectTimeoutException e){
			Log.e(TAG,"ERROR: ",e);
			ERROR = ERROR_TIMEOUT;
   		} catch (SocketTimeoutException e) {
   			Log.e(TAG,"ERROR: ",e);
			ERROR = ERROR_TIMEOUT;
   		} catch (MalformedURLException e) {
   			Log.e(TAG,"ERROR: ",e);
			ERROR = ERROR_URL; /* Connection Error */
   		} catch (IllegalArgumentException e) {
   			Log.e(TAG,"ERROR: ",e);
   			ERROR    = ERROR_URL;
   		} catch (UnknownHostException e) {
   			Log.e(TAG,"ERROR: ",e);
   		} catch (SocketException e) {
   			ERROR      = ERROR_UNREACHABLE;
   			Log.e(TAG,"ERROR: ",e);
   		} catch (ClassCastException e) {
   			Log.e(TAG,"ERROR: ",e);
   			ERROR = ERROR_URL;
        } catch (ProtocolException e) {
        	// Only this exact message, ignoring case, maps to ERROR_EXCEETED_REDIRECTS; other
        	// protocol errors keep ERROR_FAILED.
        	if("Too many redirects".equalsIgnoreCase(e.getMessage())) {
        		ERROR = ERROR_EXCEETED_REDIRECTS;
        	}
			Log.e(TAG,"ERROR: ",e);
        } catch (Exception e) {
        	Log.e(TAG,"ERROR: ",e);
        }
        
        // Thread.interrupted also clears the flag; when the worker was interrupted, for example by
        // cancel, no listener is called and the response is released.
        if(Thread.interrupted()) {
        	
            Log.w(TAG,"run() -> Interrupted! Aborting!");
            
            if(response!=null) {
            	try {
            		response.close();
            	} catch(NullPointerException e) {
            		// ignored, the stream is released below
            	} catch(IOException e){
            		// ignored, the stream is released below
                } finally {
                	// Cleared whether or not close succeeded, so no caller is left holding a
                	// stream from a cancelled run.
                	OPTIONS.decoder  = null;
                    OPTIONS.stream   = null;
                }
            } else {
            	OPTIONS.decoder  = null;
                OPTIONS.stream   = null;
            }
            
        } else {
        	
    		// Report Phase
    		if(ERROR == RESULT_OK) {
    			
    			/* Don't clean the stream if the listener handled it */
    			if(reportSuccess(OPTIONS)) {

    			} else {
		            // A false from reportSuccess, including a null listener or an NPE inside
		            // onSuccess, means nobody took the response, so it is closed here.
		            if(response!=null) {
		            	try {
		            		response.close();
		            	} catch(NullPointerException e) {
		            		// ignored, the stream is released below
		            	} catch(IOException e){
		            		// ignored, the stream is released below
		                } finally {
		                	OPTIONS.decoder  = null;
		                    OPTIONS.stream   = null;
		                }
		            } else {
	                	OPTIONS.decoder  = null;
	                    OPTIONS.stream   = null;
		            }
    			}
    			
    		} else {
    			// The listener is told before the response is closed; a null response, for example
    			// after an exception, skips the close.
    			notifyError(ERROR);
    			if(response!=null) {
    				try {
    					response.close();
    				} catch(IOException e) {
    					// ignored
    				}
    			}
    		}
    		
    		// Safety Precaution
	        if(Thread.interrupted()) {
	        	// Reached only when an interrupt arrived during the report phase, because the
	        	// earlier check cleared the flag; the stream is then closed and cleared even if
	        	// the listener accepted it.
	        	Log.w(TAG,"run() -> Interrupted caught at safety precaution area!");
            if(response!=null) {
            	try {
            		response.close();
            	} catch(NullPointerException e) {
            		// ignored, the stream is released below
            	} catch(IOException e){
            		// ignored, the stream is released below
                } finally {
                	OPTIONS.decoder  = null;
                    OPTIONS.stream   = null;
                }
            } else {
            	OPTIONS.decoder  = null;
                OPTIONS.stream   = null;
            }
	        }
        }
		
	}
	
	/**
	 * Returns the first header with this name, or null when the header is absent.
	 */
	private static String getHeaderValue(HttpMessage message, String headerName) {
		
		Header header =
				message.getFirstHeader(headerName);
		
		return ((header!=null)?(header.getValue()):null);
		
	}

	/**
	 * An NPE thrown inside onError is caught and printed, so the worker still goes on to close the
	 * response.
	 */
	private void notifyError(int errorCode) {
			try {
				if(listener!=null) {
					listener.onError(errorCode);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	}
	
	private boolean reportSuccess(MediaOptions options) {

        boolean result = false;
				
		try {
			if(listener!=null) {
				result = this.listener.onSuccess(options);
			}
		} catch (NullPointerException e) {
            Log.e(TAG,"reportSuccess()",e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Serves credentials only from station.source; the setter and clear below do nothing, so
	 * credentials given to the client any other way are ignored.
	 */
	final class CredentialProvider implements CredentialsProvider {
		
		boolean cancelled;
		
		int attempts;
		
		@Override
		public final void setCredentials(AuthScope e,
									org.apache.http.auth.Credentials context) {

		}

		@Override
		public final void clear() {

		}
		
        @Override
        public final org.apache.http.auth.Credentials getCredentials(AuthScope authHeader) {

        	org.apache.http.auth.Credentials cred = null;
        	
			MediaOptions options = station;
			
			// The first request uses stored credentials right away; a later request, for example
			// after the server rejected them, counts an attempt and may wait for new ones.
			if(this.attempts==0 &&
					options.source!=null && 
					!TextUtils.isEmpty(options.source.username) &&
					!TextUtils.isEmpty(options.source.password)) {
		    	cred = new UsernamePasswordCredentials(options.source.username,options.source.password);
			} else {
		    	
		    	/* We still need to wait ... */
		    	this.attempts++;
		    	
				try {
					// Blocks only when the listener asks to; without a listener, or when
					// shouldWait returns false, the current source is read again at once.
					if(listener!=null && listener.shouldWait()){
						synchronized (lock) {
							// Woken by setCredentials' notifyAll; an interrupt from cancel also
							// ends the wait, and the cancelled flag then decides the result.
							lock.wait();
						}
				    }
				} catch (NullPointerException e) {
					// ignored
				} catch (InterruptedException e){
					// ignored, cancellation is checked below
				}
				
				// Returning null credentials after cancel makes the client give up the challenge,
				// so the 401 response then reaches run's status mapping.
				if(this.cancelled) {
					Log.w(TAG, "Authenticator.getPasswordAuthentication() -> Snap we are being killed!");
				} else {
					
					if(options.source!=null && 
						!TextUtils.isEmpty(options.source.username) &&
						!TextUtils.isEmpty(options.source.password)) {
				    	cred = new UsernamePasswordCredentials(options.source.username,options.source.password);
					}
					
				}
			}

			// Null when no non-empty username and password pair is present, and the client then
			// does not retry the challenge with credentials.
			return cred;
        }
	}
	
}
