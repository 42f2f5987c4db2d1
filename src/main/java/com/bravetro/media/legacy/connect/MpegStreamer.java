package com.bravetro.media.legacy.connect;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.MediaStats;
import com.bravetro.media.legacy.io.StreamCache;
import com.bravetro.media.legacy.http.HttpServer;
import com.bravetro.media.text.MediaUtils;

import java.io.IOException;
import java.net.SocketException;

/**
 * MpegStreamer registers itself for all five MediaPlayer callbacks in createMediaPlayer. Each
 * callback only forwards its event to the handler thread.
 */
@SuppressWarnings("deprecation")
public final class MpegStreamer extends PlaybackEngine implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "Streamer";

    /**
     * Volatile so the downloader and MediaPlayer callback threads see the handler, which the
     * constructor assigns as its last step.
     */
    private volatile PlaybackHandler handler;
	/**
	 * Looper of the non-daemon HandlerThread started in the constructor. release() quits it, after
	 * which no further messages are handled.
	 */
	protected volatile Looper looper;
    
    /** Number of milliseconds between two stream monitor checks. **/
    private static final long MONITOR_INTERVAL_MS = 1000L;
    
    /** Playback states. **/
    private static final int STATE_IDLE					= 0;
    /**
     * Any value other than STATE_IDLE makes isPlaying() true, including STARTING and STOPPING.
     * MSG_PLAYBACK_START is accepted only in STATE_IDLE.
     */
    private static final int STATE_PLAYING				= 2;
    /**
     * Marks a teardown in progress. Every handler case except MSG_PLAYBACK_START and MSG_METADATA
     * returns early in IDLE or STOPPING, so events queued during a stop are dropped.
     */
    private static final int STATE_STOPPING				= 3;
    private static final int STATE_PAUSED				= 6;
    /**
     * Set when playback starts and again once the player's data source is set. The monitor leaves
     * this state only when both prepared and prebuffered are true.
     */
    private static final int STATE_STARTING				= 7;
    /**
     * Entered only through PlaybackMonitor.setBufferingState after the player is paused. It is
     * left when the bytes served since bufferStamp reach bufferTimeFactor.
     */
    private static final int STATE_BUFFERING			= 8;
    
    /** Status codes passed to the listeners. **/
    private static final int STATUS_TRACK_ENDED			= 1;
    private static final int STATUS_PROGRESS_UPDATE		= 2;
    private static final int STATUS_PREBUFFERING		= 2;
    private static final int STATUS_BUFFERING_START		= 3;
    private static final int STATUS_PAUSED				= 6;
    /**
     * Reported with a negative result code, or with the downloader's error value, as the second
     * argument to tell listeners why playback ended.
     */
    private static final int STATUS_STOPPED_EXT			= 8;
    private static final int STATUS_PLAYING				= 10;
    /**
     * Reported while playback continues, for download ends that do not stop the engine.
     */
    private static final int STATUS_DOWNLOAD_ERROR		= 20;
    
    /**
     * RESULT_STREAM_MONITOR_OK is the only monitor result that reschedules the monitor. Any other
     * value, REQ_STOP included, stops playback and is passed on with STATUS_STOPPED_EXT.
     */
    private static final int RESULT_STREAM_MONITOR_OK			= 0;
    private static final int RESULT_STREAM_MONITOR_REQ_STOP		= -19;
    private static final int RESULT_SET_BUFFERING_OK			= 0;
    private static final int RESULT_SET_BUFFERING_ERROR			= -216;
    private static final int RESULT_STREAM_MONITOR_ERROR		= -214;    
    private static final int RESULT_START_MEDIAPLAYER_OK		= 0;
    private static final int RESULT_START_MEDIAPLAYER_ERROR		= -213;
    private static final int RESULT_SERVE_DATA_OK				= 0;
    private static final int RESULT_PREPARE_OK					= 0;
    private static final int RESULT_PREPARE_ERROR				= -212;
    private static final int RESULT_MEDIAPLAYER_DIED			= -215;
    private static final int RESULT_MEDIAPLAYER_UNKNOWN			= -209;
    private static final int RESULT_PLAYBACK_COMPLETE			= -8;
    
    /** Utility variables. **/
    private boolean seeking;
    /**
     * Set by MSG_MP_ON_PREPARED. Until then, buffering-start events from the player are ignored
     * and the monitor will not start playback.
     */
    private boolean prepared;
    /**
     * Set by MSG_PREBUFFER when the downloader reports its prebuffer complete. Playback starts
     * only when this and prepared are both true.
     */
    private boolean prebuffered;    
    /** Current state of this engine. **/
    private int playbackState;
    
    /**
     * Guards playbackState and the flags. It is taken on the handler thread and by stop() on the
     * caller's thread, and it is held around MediaPlayer calls made inside the handler cases.
     */
    private Object stateLock = new Object();
    
    /**
     * Caches media stream and returns memory blocks when needed.
     */
    private StreamCache cache;
    /**
     * Serves player requests. Handles stream control.
     */
    private HttpServer proxyServer;
    /**
     * Downloads stream data. Provides callbacks for download status.
     */
    private DownloadHandler downloader;
    /**
     * Monitors media player status.
     */
    private PlaybackMonitor monitor;
    /**
     * Android native media player object.
     */
    private MediaPlayer mp;
    /**
     * Byte count treated as 100% buffering progress, computed in onContextUpdated. While it is
     * still 0, the double division in monitor() gives infinity or NaN, which casts to
     * Integer.MAX_VALUE or 0 and clamps to 100 or 0.
     */
    private int bufferTimeFactor;
    
	/**
	 * Replaces opt.stats with a fresh MediaStats. The looper thread is started before anything
	 * else. The downloader gets its listener before the player exists, and the handler is created
	 * last, after createMediaPlayer.
	 */
	public MpegStreamer(MediaOptions opt) {
		super(opt);
		opt.stats = new MediaStats();
		playbackState = STATE_IDLE;
        HandlerThread looperThread = new HandlerThread("MpegStreamer", Process.THREAD_PRIORITY_DEFAULT);
        looperThread.setDaemon(false);
        looperThread.start();
        looper = looperThread.getLooper();
		cache = new StreamCache();
        proxyServer = new HttpServer(cache);
        DownloadHandler dh = new DownloadHandler(opt, cache);
        dh.reconnectStep = 500;
        dh.maxRetries = 10;
        dh.listener = downloadListener;
        downloader = dh;
        monitor = new PlaybackMonitor();
        createMediaPlayer();
        
        handler = new PlaybackHandler(looper);
	}
		
	/**
	 * Except onContextUpdated, each callback does no work beyond posting a message. Playback state
	 * is therefore only changed on the handler thread or by stop().
	 */
	private DownloadHandler.DownloadListener downloadListener = new DownloadHandler.DownloadListener() {
		
		@Override
		public final void onPrebufferComplete() {
			Log.v(TAG, "OnDownloadListener.onPrebufferComplete()");
			// Only marks prebuffering done. Actual playback begins in the monitor once the player
			// is also prepared.
			handler.sendEmptyMessage(PlaybackHandler.MSG_PREBUFFER);
		}
		
		@Override
		public final void onMetadata(int seq, String title, String artist) {
			Log.v(TAG, "OnDownloadListener.onMetadata()");
			Message msg = handler.obtainMessage();
			msg.what = PlaybackHandler.MSG_METADATA;
			msg.arg1 = seq;
			// Title and artist travel as a two-element array. MSG_METADATA reads index 0 as title,
			// index 1 as artist, and arg1 as the sequence number.
			msg.obj = new String[]{title, artist};
			handler.sendMessage(msg);
		}
		
		@Override
		public final void onDownloadStarted(boolean fromStart) {
			Log.v(TAG, "OnDownloadListener.onDownloadStarted() -> firstTime: "
					+ fromStart);
			// Later starts with fromStart false post nothing, so the player is wired to the proxy
			// once per playback.
			if (fromStart) {
				handler.sendEmptyMessage(PlaybackHandler.MSG_DOWNLOAD_STARTED);
			}
		}
		
		@Override
		public final void onDownloadEnded(int msec, int error, boolean fatal) {
			Log.v(TAG, "OnDownloadListener.onDownloadEnded()");
			PlaybackHandler h = handler;
			
			// A Bundle is used because three values do not fit in arg1 and arg2. The keys must
			// match the ones read in MSG_DOWNLOAD_ENDED.
			Bundle dataBundle = new Bundle();
			dataBundle.putInt("msec", msec);
			dataBundle.putInt("error", error);
			dataBundle.putBoolean("fatal", fatal);
			
			Message msg = h.obtainMessage();
			msg.what = PlaybackHandler.MSG_DOWNLOAD_ENDED;			
			msg.setData(dataBundle);
			h.sendMessage(msg);
		}
		
		@Override
		public final void onDownloadProgress(int progress) {
			PlaybackHandler h = handler;
			// Capped so the downloader never reports a full 100, e.g. 120 becomes 99. arg2 = 1
			// makes MSG_PLAYBACK_PROGRESS send STATUS_PREBUFFERING.
			int p = Math.min(progress, 99);
			Message msg = h.obtainMessage();
			msg.what = PlaybackHandler.MSG_PLAYBACK_PROGRESS;
			msg.arg1 = p;
			// marks progress reported by the downloader
			msg.arg2 = 1;
			h.sendMessage(msg);
		}
		
		@Override
		public final void onContextUpdated() {
			Log.v(TAG, "OnDownloadListener.onContextUpdated()");
			
			// Runs on the calling thread, not the handler. The duration comes from getDuration, so
			// it falls back to maxIdleMs while the cache has no length. bufferTimeFactor is
			// derived from the write timeout and the stream bitrate.
			context.info.duration = getDuration();
			notifyMediaInfo(context.info);
			
			// buffering time factor for audio buffering percentage
			bufferTimeFactor = MediaUtils.estimateSize(
					context.writeTimeoutMs, context.info.bitrate, 96);
		}
	};

    /** Sends buffering status. **/
    private final class PlaybackMonitor {

    	/**
    	 * Consecutive monitor checks that saw an unchanged position. isTimeChanged forgives the
    	 * first one.
    	 */
    	private int stallCount;
    	/**
    	 * Zero means no stall timer is running. Otherwise it holds the time the proxy session was
    	 * first seen inactive.
    	 */
    	private long stallStartTime;
    	/**
    	 * Alternates between 1 and 0 while playing, so updateCurrentCue runs on every other
    	 * advancing check.
    	 */
    	private int retryCount;
    	
    	/**
    	 * Progress value used for audio buffering.
    	 */
        private int bufferStamp;
    	
    	/**
    	 * Last player position seen, in ms. stopPlayback copies it into stats.playedMs.
    	 */
    	int lastPosition;

    	public PlaybackMonitor() {
    	}
    	
		/**
		 * Leaves stallCount and retryCount untouched. bufferStamp = -1 lets the next
		 * setBufferingState take a new byte stamp.
		 */
		public void reset() {
			lastPosition = 0;
			bufferStamp = -1;
			stallStartTime = 0;
		}

		/**
		 * Also publishes the position as cueSequence. Example with positions 1000, 1000, 1000: the
		 * second reading finds stallCount 0, increments it and still returns true; the third
		 * returns false. It returns false when the player is not playing or throws.
		 */
		private boolean isTimeChanged() {
			int newPos = 0;
        	try {
        		if (mp.isPlaying()) {
	                newPos = mp.getCurrentPosition();
	            	cueSequence = newPos;
	                if (newPos != lastPosition) {
	                	lastPosition = newPos;
	                	stallCount = 0;
	                	return true;
	                } else if (stallCount > 0) {
	                	return false;
	                } else {
	                	stallCount++;
	                	return true;
	                }            
            	} else {
            		Log.w(TAG, "isTimeChanged() -> mMp.isPlaying() FALSE!");
            	}
        	} catch (NullPointerException e) {
        	} catch (IllegalStateException e) {
        	}
        	
        	return false;
		}

		/**
		 * Pauses the player first; only if that succeeds does the state become BUFFERING.
		 * bufferStamp is taken only while it is -1, so repeated buffering starts keep measuring
		 * from the first one.
		 */
		public int setBufferingState() {			
	    	Log.v(TAG, "Monitor.setBufferingState()");
	    	int ecode = RESULT_SET_BUFFERING_OK;
	    	try {
	    		mp.pause();
	    	} catch (IllegalStateException e) {
	    		Log.e(TAG, "setBufferingState()", e);
	    		ecode = RESULT_SET_BUFFERING_ERROR;
	    	}
	    		    	
	    	if (ecode == RESULT_SET_BUFFERING_OK) {
	    		playbackState = STATE_BUFFERING;
	    		notifyStatus(STATUS_BUFFERING_START, 0);
	    		
	    		if (-1 == bufferStamp) {
	    			// bytes served returns total bytes served.
	    			bufferStamp = HttpServer.getBytesServed();
	    			new StringBuilder("Monitor.setBufferingState() -> set bufferStamp: ")
	    					.append(bufferStamp);
	    		}
	    	}
	    	
	    	return ecode;
		}
		
		/**
		 * Result when the position is stuck: REQ_STOP if the downloader is inactive. If the proxy
		 * session is inactive outside STARTING, a timer starts and REQ_STOP follows after 3000 ms.
		 * In every other case the result is OK, and the per-state step below runs.
		 */
		public int monitor() {
			/* Ignore check while paused or seeking, media player is paused */
			if (STATE_PAUSED == playbackState || seeking) {
				stallStartTime = 0;
				bufferStamp = -1;
				return RESULT_STREAM_MONITOR_OK;
			}
			
			int result = RESULT_STREAM_MONITOR_REQ_STOP;
			
	    	/* check if time has moved from my last check */
	    	boolean timeChanged = isTimeChanged();
	    	
	        if (!timeChanged) {
	        	if (downloader.isActive()) {
	            	if (!HttpServer.isSessionActive()
	            			&& STATE_STARTING != playbackState) {
	    				if (0 == stallStartTime) {
	    					stallStartTime = System.currentTimeMillis();
	    					result = RESULT_STREAM_MONITOR_OK;
	    				} else if (System.currentTimeMillis() - stallStartTime 
	    	            			>= 3000) {
	    		            Log.w(TAG, "monitor() -> Server seems to be inactive "
	    		            		+ "for a while. MediaPlayer could be down... " 
	    		            		+ "shutting down");
	    		        } else {
	    		        	result = RESULT_STREAM_MONITOR_OK;
	    		        }
		            } else {
		            	result = RESULT_STREAM_MONITOR_OK;
		            }
	        	}
	        } else {
	        	stallStartTime = 0;
	        	result = RESULT_STREAM_MONITOR_OK;
	        }
	        
	        if (result != RESULT_STREAM_MONITOR_OK) {
	        	return result;
	        }

	        // Because isTimeChanged forgives one stall, PLAYING switches to buffering only on the
	        // second unchanged check in a row, about two seconds apart.
	        switch (playbackState) {
	     	case STATE_PLAYING:
		    	if (timeChanged) {
			    	if (retryCount > 0) {
			    		retryCount--;
			    	} else {
			    		cueTracker.updateCurrentCue(cueSequence);
			    		retryCount = 1;
			    	}
			    	bufferStamp = -1;
			    	notifyStatus(STATUS_PLAYING, 0);
	     		} else {
	     			result = setBufferingState();
	     		}
		    	break;
	     	// Playback starts here once the player is prepared and the prebuffer is ready. Until
	     	// both flags are set, the monitor keeps polling every interval.
	     	case STATE_STARTING:
	     		if (prepared && prebuffered) {
	    			try {
	    				mp.start();
	    			} catch (IllegalStateException e) {
	    				Log.e(TAG, "monitor() -> REQ_PREBUFFERING: ERROR", e);
	    				result = RESULT_STREAM_MONITOR_ERROR;
	    			}
		     		playbackState = STATE_PLAYING;	     	    
		     	}
	     		break;
	     	case STATE_BUFFERING:
	     		/**
	     		 * Maybe we should calculate this percentage somehow better.
	     		 */
	    		long b = HttpServer.getBytesServed() - bufferStamp;
	    		// Example: bufferStamp 10000, 58000 bytes served now, bufferTimeFactor 96000. Then
	    		// b = 48000, progress = 50, and the player restarts at 100 or more.
	    		int progress = (int) ((double) b / bufferTimeFactor * 100);
	     		progress = Math.max(0, Math.min(progress, 100));
	     		
	     		notifyStatus(STATUS_BUFFERING_START, progress);
	     		
	     		if (100 <= progress) {
	    			Log.v(TAG, "monitor() -> REQ_BUFFERING: READY");    			
	    			try {
	    				mp.start();
	    			} catch (IllegalStateException e) {
	    				Log.e(TAG, "monitor() -> REQ_BUFFERING: ERROR", e);
	    				return RESULT_STREAM_MONITOR_ERROR;
	    			}
	         		playbackState = STATE_PLAYING;
		    		notifyStatus(STATUS_PLAYING, 0);
		    		Log.v(TAG, "STATE_PLAYING: monitor()");
	     		}
	     		break;
	     	default:
	     		Log.w(TAG, "monitor() -> playback state not handled: " + playbackState);
	     		break;
	     	}

	    	return result;
		}    
    }
    
    /**
     * Handles player events such as engine startup, shutdown, media player state
     * changes, stream buffering, seeking and monitoring.
     */
	@SuppressLint("HandlerLeak") 
	public final class PlaybackHandler extends Handler {

		/**
		 * Called when playback is started. 
		 */
		public static final int MSG_PLAYBACK_START = 0;				// Engine messages.
		/**
		 * Called when the media player completes playback.
		 */
		public static final int MSG_PLAYBACK_COMPLETE = 2;
		/**
		 * Called when playback receives a progress percentage update.
		 */
		public static final int MSG_PLAYBACK_PROGRESS = 3;
		/**
		 * Periodic call to monitor media player state and stream data.
		 */
		public static final int MSG_STREAM_MONITOR = 4;				// Stream monitor messages.
		/**
		 * Called when the download starts for the first time.
		 */
		public static final int MSG_DOWNLOAD_STARTED = 5;			// Download manager messages.
		/**
		 * Called once a download session ends.
		 */
		public static final int MSG_DOWNLOAD_ENDED = 6;
		/**
		 * MediaPlayer error called by listener.
		 */
		public static final int MSG_MP_ON_ERROR = 7;				// MediaPlayer messages.
		/**
		 * From this call we know that the MediaPlayer is ready to play.
		 */
		public static final int MSG_MP_ON_PREPARED = 8;
		/**
		 * Called when the media player starts buffering.
		 */
		public static final int MSG_MP_ON_BUFFER_START = 9;
		/**
		 * Called when the media player completes a seek.
		 */
		public static final int MSG_MP_ON_SEEK_COMPLETE = 11;
		/**
		 * Indicates prebuffering limit has been hit.
		 */
		public static final int MSG_PREBUFFER = 12;
		/**
		 * Resumes playback if paused.
		 */
		public static final int MSG_PLAYBACK_RESUME = 13;
		/**
		 * Pauses playback, if playing.
		 */
		public static final int MSG_PLAYBACK_PAUSE = 14;
		/**
		 * Requests seek operation.
		 */
		public static final int MSG_PLAYBACK_SEEK = 15;
		/**
		 * Metadata from a stream.
		 */
		public static final int MSG_METADATA = 16;

		/**
		 * seeking is cleared here so a new engine starts with seek requests and monitoring
		 * enabled.
		 */
		public PlaybackHandler(Looper l) {
			super(l);
			seeking = false; 
		}

		/**
		 * Runs on the HandlerThread. msg.getData() returns an empty Bundle for messages without
		 * data, so the call is harmless for cases that never read it.
		 */
		@Override
		public final void handleMessage(Message msg) {
			int what = msg.what;
			Bundle data = msg.getData();			
			switch (what) {
			// The media player is not touched here. It gets its data source only in
			// MSG_DOWNLOAD_STARTED, after the downloader reports its first start.
			case MSG_PLAYBACK_START:
        		synchronized (stateLock) {
        			if (playbackState != STATE_IDLE) {
                         Log.w(TAG, "startPlayback() -> StreamEngine must be stopped before "
                                 + "calling startPlayback! mPlaybackState: " 
                                 + playbackState);
                         return;
                     }
        			
        			context.stats.reset();
        			
        			/* reset state variables */
        			reset();
                 	seeking = false;
                 	prepared = false;
                 	prebuffered = false;
                 	monitor.reset();
                 	playbackState = STATE_STARTING;
                 	downloader.startDownload();
        		}
                                
                notifyStatus(STATUS_PREBUFFERING, 0);
				break;
			case MSG_PLAYBACK_COMPLETE:
				// Stop pattern used by several cases. STOPPING is set under the lock so other
				// messages and stop() back off. Teardown runs outside the lock, and IDLE is set
				// only afterwards, so a new start cannot overlap it.
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					} else {
						playbackState = STATE_STOPPING;
					}
				}

				stopPlayback("MSG_PLAYBACK_COMPLETE");
		        
	        	synchronized (stateLock) {
	        		playbackState = STATE_IDLE;
				}
	        	
	        	notifyStatus(STATUS_STOPPED_EXT, RESULT_PLAYBACK_COMPLETE);
				break;
			case MSG_PLAYBACK_PROGRESS:
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
				}
				
				// Only the downloader posts this message in this class, always with arg2 = 1. Any
				// other arg2 would report STATUS_BUFFERING_START instead.
				notifyStatus(msg.arg2 == 1 ? STATUS_PREBUFFERING
						: STATUS_BUFFERING_START, msg.arg1);
				break;
			// Self-rescheduling loop, first posted by MSG_MP_ON_PREPARED. It ends when the result
			// is not OK, when the state is IDLE or STOPPING, or when stopPlayback removes the
			// pending message.
			case MSG_STREAM_MONITOR:
				int rms = RESULT_STREAM_MONITOR_OK;
				
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
					rms = monitor.monitor();
		        	if (rms == RESULT_STREAM_MONITOR_OK) {		        		
		        		sendEmptyMessageDelayed(MSG_STREAM_MONITOR, MONITOR_INTERVAL_MS);
		        	} else {
		        		playbackState = STATE_STOPPING;
		        	}
				}
				
				if (rms != RESULT_STREAM_MONITOR_OK) {
					stopPlayback("MSG_STREAM_MONITOR");
				
					/*
					 * Switch to idle state when all required properties have 
					 * been nullified. 
					 */
					synchronized (stateLock) {
		        		playbackState = STATE_IDLE;
					}
					
					notifyStatus(STATUS_STOPPED_EXT, rms);
				}
				break;
			case MSG_DOWNLOAD_STARTED:
				int smrs = RESULT_SERVE_DATA_OK;
				
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
					HttpServer server = proxyServer;
					// The same name is the proxy's stream name, the cache path and the URL path,
					// so all three stay in step.
					final String streamName = "stream_" + System.currentTimeMillis();
					
		            /* reset served data statistics. */
					HttpServer.resetBytesServed();
	
					boolean newVersion=false;
					// JELLY_BEAN_MR1 is API 17. Two device models there get a fixed content length
					// unless context.mode is positive, which always wins. Otherwise the server
					// keeps its own value.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (Build.MODEL.equals("Nexus 4") ||
								Build.MODEL.equals("SAMSUNG-SCH-I515")) {
							newVersion = true;
						}
					}
		            
					if(context.mode>0){
						server.contentLength = context.mode;				
					}else if(newVersion){
						server.contentLength = 2147480000;// override the content length
					}
					
		            /* assign an ID to the stream. */
		            server.streamName = streamName;
		                        
		            cache.cachePath = streamName;
		
					smrs = startMediaPlayer("http://127.0.0.1:"
							+ server.serverSocket.getLocalPort() + "/"
							+ server.streamName);
	        		if (smrs == RESULT_START_MEDIAPLAYER_OK) {
	        			playbackState = STATE_STARTING;
	        		} else {
	        			playbackState = STATE_STOPPING;
	        		}
				}
				
				if (smrs != RESULT_START_MEDIAPLAYER_OK) {
					stopPlayback("MSG_DOWNLOAD_STARTED");
					
					/*
					 * Switch to idle state when all required properties have 
					 * been nullified. 
					 */
					synchronized (stateLock) {
		        		playbackState = STATE_IDLE;
					}
					
					notifyStatus(STATUS_STOPPED_EXT, smrs);
				} else {
					notifyStatus(STATUS_PREBUFFERING, 0);
				}			
				break;
			// A fatal end stops the engine only before playing has begun. While PLAYING, or when
			// the end is non-fatal, a cue marker is added at msec and STATUS_DOWNLOAD_ERROR is
			// reported.
			case MSG_DOWNLOAD_ENDED:
				int msec = data.getInt("msec");
				int error = data.getInt("error");
				boolean fatal = data.getBoolean("fatal");
				
				boolean handled = false;
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					} else if (STATE_PLAYING != playbackState && fatal) {
						playbackState = STATE_STOPPING;
						handled = true;
					}
				}
				
	        	if (handled) {
					stopPlayback("MSG_DOWNLOAD_STATUS");
	        		
					/*
					 * Switch to idle state when all required properties have 
					 * been nullified. 
					 */
					synchronized (stateLock) {
						playbackState = STATE_IDLE;
					}
					
					notifyStatus(STATUS_STOPPED_EXT, error);
				} else {
					cueTracker.addMarker(msec, error);
		        	notifyStatus(STATUS_DOWNLOAD_ERROR, error);
				}
				break;
			// Always stops playback. When the media server died, the player is released and
			// recreated before RESULT_MEDIAPLAYER_DIED is reported; any other error reports
			// RESULT_MEDIAPLAYER_UNKNOWN.
			case MSG_MP_ON_ERROR:
				int mpErr = msg.arg1;
				int mpExtra = msg.arg2;
				
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					playbackState = STATE_STOPPING;
				}

				stopPlayback("MSG_MP_ON_ERROR");

				int ecode;
				if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == mpErr) {
					/**
					 * The media server died, the player must be recreated.
					 */
					createMediaPlayer();
					ecode = RESULT_MEDIAPLAYER_DIED;
					new StringBuilder("extra:").append(mpExtra);
				} else {
					ecode = RESULT_MEDIAPLAYER_UNKNOWN;
					new StringBuilder("what:").append(mpErr)
							.append(" extra:").append(mpExtra);
				}
				
				/*
				 * Switch to idle state when all required properties have 
				 * been nullified. 
				 */
				synchronized (stateLock) {
					playbackState = STATE_IDLE;
				}
				
	        	notifyStatus(STATUS_STOPPED_EXT, ecode);
				break;
			// Starts the monitor loop immediately rather than after the interval.
			case MSG_MP_ON_PREPARED:
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
					prepared = true;
					sendEmptyMessage(PlaybackHandler.MSG_STREAM_MONITOR);
				}
				break;
			// Ignored while seeking or before prepared. If the player cannot be paused, playback
			// stops with RESULT_SET_BUFFERING_ERROR.
			case MSG_MP_ON_BUFFER_START:
				int msbs = RESULT_SET_BUFFERING_OK;
				
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
		    		// only media player is allowed to set buffering state 
					// (on idle buffering)
					if (!seeking && prepared) {
			    		msbs = monitor.setBufferingState();
						if (msbs != RESULT_SET_BUFFERING_OK) {
							playbackState = STATE_STOPPING;
						}
			    	}
				}
				
				if (msbs != RESULT_SET_BUFFERING_OK) {
					stopPlayback("MSG_MP_ON_BUFFER_START");
		        	
		        	/*
					 * Switch to idle state when all required properties have 
					 * been nullified. 
					 */
					synchronized (stateLock) {
		        		playbackState = STATE_IDLE;
					}
					
		        	notifyStatus(STATUS_STOPPED_EXT, msbs);
				}
				break;
			// In PAUSED the player stays paused and paused status is re-sent. Otherwise a pending
			// seek restarts the player. Clearing seeking re-enables the monitor and further seek
			// requests.
			case MSG_MP_ON_SEEK_COMPLETE:
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
					if(STATE_PAUSED == playbackState){ //if we are paused, wait
						notifyStatus(STATUS_PAUSED, 0);
	                }else if(seeking){
	                	mp.start();
	                }

					seeking = false;
				}
				break;
			case MSG_PREBUFFER:
				synchronized (stateLock) {
					if (playbackState == STATE_IDLE || STATE_STOPPING == playbackState) {
						return;
					}
					
					prebuffered = true;
				}
				break;
			// Only from PAUSED. Example: 70000 ms available and a 60000 ms buffer length give
			// 10000. A player at 5000 ms is below that, so it seeks to 7000 before starting.
			case MSG_PLAYBACK_RESUME:
				new StringBuilder("MSG_PLAYBACK_RESUME: mPlaybackState: ").append(playbackState);
		    	synchronized (stateLock) {
		    		if(STATE_PAUSED != playbackState){
		    			return;
		    		}
		    		
		    		//always keep the header/prebuffer intact.
		    		int prevPos = mp.getCurrentPosition();
		    		if(prevPos < getPosition() - getDuration()){
		    			mp.seekTo(prevPos+2000);//+2sec to skip the prebuffer
		    		}
		    		playbackState = STATE_PLAYING;    		    		    	
		    		mp.start();		        	
		    	}
		    	
		    	notifyStatus(STATUS_PLAYING, 0);
				break;
			// Accepted from PLAYING, BUFFERING or PAUSED only, so a pause sent while STARTING is
			// dropped.
			case MSG_PLAYBACK_PAUSE:
		    	synchronized (stateLock) {
		    		if(STATE_PAUSED != playbackState && STATE_PLAYING != playbackState
		    				&& STATE_BUFFERING != playbackState){
		    			return;
		    		}
		    		
		    		playbackState = STATE_PAUSED;		    		    	
		        	mp.pause();
		    	}

				notifyStatus(STATUS_PAUSED, 0);
				break;
			// A second seek is dropped while one is pending. The 500 ms sleep blocks the handler
			// thread and holds stateLock. cueSequence takes the target at once, and the player
			// restarts in MSG_MP_ON_SEEK_COMPLETE.
			case MSG_PLAYBACK_SEEK:
		    	synchronized (stateLock) {
		    		if((STATE_PAUSED!=playbackState && STATE_PLAYING!=playbackState && STATE_BUFFERING!=playbackState) || seeking){
		    			return;
		    		}
		    		
		    		seeking = true;
		    		mp.pause();
		    	    cueSequence = msg.arg1;		        	
		    		try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		mp.seekTo(msg.arg1);

		    		//update the monitor
		    		monitor.reset();
		    	}
		    	
		    	break;
			// No state check, so metadata is recorded even while idle or stopping.
			case MSG_METADATA:				 				 
				String[] metadata = (String[])msg.obj;
				cueTracker.addSongInfo(msg.arg1, metadata[0], metadata[1]);				
				break;
			}
		}

    	/**
    	 * Runs on the handler thread for handler-driven stops and on the caller's thread from
    	 * stop(). The player is muted and monitoring cancelled first. reset() returns the
    	 * MediaPlayer to its idle state, where setDataSource is allowed for the next start.
    	 */
    	private void stopPlayback(String caller) {
    		Log.w(TAG, "stopPlayback() -> caller: " + caller);
    		
    		if(context!=null){
    			context.stats.playedMs = monitor.lastPosition;
    		}   		
    		
    		// The player is muted before the downloader, cache and player are torn down.
    		mp.setVolume(0, 0);
    		
    		//remove stream monitor events
    		removeMessages(MSG_STREAM_MONITOR);
    		
    		/* stop and destroy download connection */
    		Log.v(TAG, "stopPlayback() -> DOWNLOAD MNGR: STOPPING");
    		downloader.stop();
    		Log.v(TAG, "stopPlayback() -> DOWNLOAD MNGR: STOPPED");
    		
    		/* clear cache */
    		Log.v(TAG, "stopPlayback() -> CACHE RESET: START");
    		cache.clearCache();
    		Log.v(TAG, "sstopPlayback() -> CACHE RESET: DONE");
        
    		Log.v(TAG, "stopPlayback() -> MEDIAPLAYER: STOPPING");
    		// Player failures here are swallowed so teardown always reaches reset and the final
    		// progress reports.
    		try {
    			mp.stop();
			} catch (IllegalStateException e) {
			} catch (NullPointerException e) {
			} catch (Exception e) {
			}
        
    		try {
    			mp.reset();
			} catch (IllegalStateException e) {
			} catch (NullPointerException e) {
			} catch (Exception e) {
			}
        
    		Log.v(TAG, "stopPlayback() -> MEDIAPLAYER: STOPPED");        
        
    		notifyProgress(STATUS_TRACK_ENDED, context.stats.totalBytes);
    		// cueSequence is in ms and is reported as whole seconds, e.g. 83500 becomes 83.
    		notifyProgress(STATUS_PROGRESS_UPDATE, (long) (cueSequence / 1000));
    	}

	}

	@SuppressLint("DefaultLocale")
	public static int checkStreamSupport(String src, String mimeType) {
		int checkValue = 0;
		
		final String lCaseSrc = src.toLowerCase();
		
		if (lCaseSrc != null
				&& (lCaseSrc.startsWith("http://")
						|| lCaseSrc.startsWith("icyx://") || lCaseSrc.startsWith("icy://"))) {
			if (mimeType == null) {
				checkValue = 1;
			} else {
				if (TextUtils.equals("audio/mpeg", mimeType) 
						|| TextUtils.equals("audio/mp3", mimeType)
						|| TextUtils.equals("audio/x-mp3", mimeType) 
						|| TextUtils.equals("audio/mp4", mimeType)
						|| TextUtils.equals("audio/mp4a-latm", mimeType)) {
					checkValue = 100;
				}
			}
		}
		
		return checkValue;
	}

	/**
	 * Must succeed before start(), since MSG_DOWNLOAD_STARTED builds the player URL from the
	 * server socket's local port. A socket or I/O failure returns RESULT_PREPARE_ERROR.
	 */
	@Override
	public final int prepare() {
		int prepareResult = RESULT_PREPARE_OK;		
		try {
	        proxyServer.start();
		} catch (SocketException e) {
			Log.e(TAG, "prepare()", e);
			prepareResult = RESULT_PREPARE_ERROR;
		} catch (IOException e) {
			Log.e(TAG, "prepare()", e);
			prepareResult = RESULT_PREPARE_ERROR;
		}
		
		return prepareResult;
	}

	@Override
	public final void release() {
		// Quitting first discards pending messages, so no handler case runs against the server and
		// player released below. The engine cannot be restarted afterwards.
		looper.quit();
		
		Log.v(TAG, "release: SERVER: START");
		proxyServer.stop();
		Log.v(TAG, "release: SERVER: DONE");
		
		Log.v(TAG, "release: MP: START");
		try {
			mp.release();
		} catch (NullPointerException e) {
			Log.w(TAG, "release()", e);
		}
		Log.v(TAG, "release: MP: DONE");
		
		Log.v(TAG, "release: CACHE: START");
        cache.clearCache();     
        Log.v(TAG, "release: CACHE: DONE");
        		
		Log.v(TAG, "release: DWNL: START");
		downloader.stop();
		Log.v(TAG, "release: DWNL: DONE");
	}

	@Override
	public final void setNetworkAccessValid(boolean valid) {
		downloader.onNetworkAccessChanged(valid);
	}

	@Override
	public final void start() {
		// Asynchronous: it returns before the state changes, and a start in any non-idle state is
		// ignored on the handler thread.
		handler.sendEmptyMessage(PlaybackHandler.MSG_PLAYBACK_START);
	}

	/**
	 * Synchronous, unlike the other controls. Teardown runs on the caller's thread, and unlike
	 * handler-driven stops no STATUS_STOPPED_EXT is sent.
	 */
	@Override
	public final void stop() {
		Log.v(TAG, "stop() -> START");
		
    	synchronized(stateLock) {
            if(playbackState == STATE_IDLE || STATE_STOPPING == playbackState){
            	Log.v(TAG, "stop() -> END1");
            	return;
            }else{
            	playbackState = STATE_STOPPING;
            }
    	}	
    	
    	handler.stopPlayback("MSG_PLAYBACK_STOP");
    	
    	synchronized(stateLock) {
			playbackState = STATE_IDLE;
    	}	
    	
    	Log.v(TAG, "stop() -> END2");
	}

	@Override
	public final void resume() {
		handler.sendEmptyMessage(PlaybackHandler.MSG_PLAYBACK_RESUME);
	}

	@Override
	public final void pause() {
		handler.sendEmptyMessage(PlaybackHandler.MSG_PLAYBACK_PAUSE);
	}

	@Override
	public final boolean isPlaying() {
		return playbackState != STATE_IDLE;
	}

	@Override
	public final boolean isPaused() {
		return STATE_PAUSED == playbackState;
	}

	@Override
	public final void seekTo(int positionMs) {
		Log.v(TAG, "seekTo() -> position: " + positionMs);
		
		final PlaybackHandler h = handler;
		Message msg = h.obtainMessage();
		msg.what = PlaybackHandler.MSG_PLAYBACK_SEEK;
		msg.arg1 = positionMs;
		h.sendMessage(msg);
	}

	@Override
	public final void setVolume(float v) {
		super.setVolume(v);
    	// While idle, only the base class keeps the value. startMediaPlayer applies the inherited
    	// volume when the next stream starts.
    	if(playbackState != STATE_IDLE) {
			try {
				mp.setVolume(v, v);
			} catch (IllegalStateException e) {
				Log.w(TAG, "setVolume()", e);
			} catch (NullPointerException e) {
				Log.w(TAG, "setVolume()", e);
			}
    	}
	}

	@Override
	public final long getPosition() {
		// Reports how many ms the cache holds, not the player's position. MSG_PLAYBACK_RESUME
		// compares it with getDuration.
		return cache.getAvailableMs();
	}

	@Override
	public final long getDuration() {
		final int v = cache.getBufferLength();
		// Falls back to the requested cache length while the cache reports no length, that is 0
		// or less.
		return v <= 0 ? context.maxIdleMs : v;
	}

	/*
	 * MediaPlayer properties and delegates
	 */
	private void createMediaPlayer() {
		// Called from the constructor and after a media server death. Any previous player is
		// released first. maxBufferBytes, when negative, is filled from the new player's audio
		// session, so later players get the same value.
		final MediaPlayer old = mp;
		final MediaOptions opt = context;
		
		Log.w(TAG, "initMediaPlayer()");
        
		/* release old mediaplayer */
		if(old != null) old.release();
        
		/* create and assign property */
		MediaPlayer player = new MediaPlayer(); 
		
		if(opt.maxBufferBytes>=0){
			setAudioSession(player, opt.maxBufferBytes);
		}else{
			opt.maxBufferBytes = getAudioSession(player);
		}
		  			
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);        
		player.setOnInfoListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		
		mp = player;
	}
	
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		final int MSG_TYPE = PlaybackHandler.MSG_MP_ON_ERROR;
		Log.w(TAG, "MP.onError() -> what: " + what + ", extra: " + extra);
		PlaybackHandler h = handler;
		Message msg = h.obtainMessage();
		msg.what = MSG_TYPE;
		msg.arg1 = what;
		msg.arg2 = extra;
		h.sendMessage(msg);		
						
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		final int MSG_TYPE = PlaybackHandler.MSG_MP_ON_PREPARED;
		Log.v(TAG, "MP.onPrepared()");
		handler.sendEmptyMessage(MSG_TYPE);
	}
	
	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.v(TAG, "MP.onInfo() -> what: " + what + ", extra: " + extra);
		
		int MSG_TYPE = -1;
		// Only MEDIA_INFO_BUFFERING_START is forwarded. Other info codes are logged and consumed.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			MSG_TYPE = PlaybackHandler.MSG_MP_ON_BUFFER_START;
			break;
		}
		
		if(MSG_TYPE!=-1){
			handler.sendEmptyMessage(MSG_TYPE);
		}
		
		return true;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		final int MSG_TYPE = PlaybackHandler.MSG_PLAYBACK_COMPLETE;
		Log.v(TAG, "MP.onCompletion()");
		handler.sendEmptyMessage(MSG_TYPE);
	}

	@Override
	public final void onSeekComplete(MediaPlayer mp) {
		final int MSG_TYPE = PlaybackHandler.MSG_MP_ON_SEEK_COMPLETE;
		Log.v(TAG, "MP.onSeekComplete()");
		handler.sendEmptyMessage(MSG_TYPE);
	}
	
	/**
	 * Expects a player in its idle state, as after creation or stopPlayback's reset. prepareAsync
	 * returns at once, and readiness arrives later through onPrepared. Argument, state or I/O
	 * errors return RESULT_START_MEDIAPLAYER_ERROR.
	 */
	private int startMediaPlayer(String uri) {
		int result = RESULT_START_MEDIAPLAYER_OK;
		try {
	        mp.setVolume(volume, volume);
	        mp.setDataSource(uri);
	        mp.prepareAsync();
	    } catch (IllegalArgumentException e) {
	        Log.e(TAG, "StartMediaPlayer() - ERROR: ", e);
	        result = RESULT_START_MEDIAPLAYER_ERROR;
	    } catch (IllegalStateException e) {
	    	Log.e(TAG, "StartMediaPlayer() - ERROR: ", e);
	    	result = RESULT_START_MEDIAPLAYER_ERROR;
	    } catch (IOException e) {
	    	Log.e(TAG, "StartMediaPlayer() - ERROR: ", e);
	    	result = RESULT_START_MEDIAPLAYER_ERROR;
	    }
		return result;
	}
}
