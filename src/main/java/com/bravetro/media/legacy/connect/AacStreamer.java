/*
 * Plays AAC/AACP internet radio by downloading the stream into a StreamCache, serving that cache
 * through a local RtspServer, and pointing Android's MediaPlayer at the server's URL. Public calls
 * such as start, pause and resume, along with MediaPlayer and download callbacks, become messages
 * for a PlaybackHandler on a dedicated HandlerThread, which changes the shared int state under
 * stateLock. A session runs: message 0 starts the download (state 7), prebuffer completion starts
 * the player on the RTSP URL, onPrepared starts playback (state 2) and a once-per-second monitor
 * tick. Stopping paths set state 3 under the lock, call stopPlayback outside it, then set 0 and
 * usually send event 8 with a result code. prepare must run before playback so the RTSP server is
 * listening, and release ends the whole engine.
 */
package com.bravetro.media.legacy.connect;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import com.bravetro.media.legacy.rtp.RtspServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * Implements the five MediaPlayer listener interfaces itself; each callback only logs and, except
 * onInfo, posts a message, so the player's threads never change state directly.
 */
public final class AacStreamer extends StreamerBase
                               implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
                                          MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
                                          MediaPlayer.OnPreparedListener {

    
    /**
     * Tracks player progress between monitor ticks; monitor() is called from handler case 4 while
     * stateLock is held, and case 0 clears lastPosition and stallStart before each new session.
     */
    private final class StreamMonitor {
        /**
         * Last player position seen, in ms; stopPlayback also adds it to stats.playedMs.
         */
        long lastPosition;
        /**
         * Wall-clock ms when a stall without RTSP sessions was first seen; 0 means no stall is
         * being timed.
         */
        long stallStart;
        /**
         * Alternates between 1 and 0 so the position is reported to the listener only on every
         * other moving run.
         */
        private int retryCount;
    
        /**
         * Writes the player position into the shared positionMs only while the player is playing,
         * and reports whether it differs from lastPosition; a null player or an illegal player
         * state counts as no change.
         */
        private boolean isTimeChanged() {
            boolean bResult = false;
            try {
                if (player.isPlaying() == true) {
                    positionMs = player.getCurrentPosition();
                    if (positionMs != lastPosition) {
                        bResult = true;
                        lastPosition = positionMs;
                    }
                    new StringBuilder("isTimeChanged() -> pos=").append(AacStreamer.this.positionMs);
                } else {
                    Log.w("Streamer", "isTimeChanged() -> mMp.isPlaying() FALSE!");
                }
            } catch (NullPointerException e) {
            } catch (IllegalStateException e) {
            }
            return bResult;
        }
    
        // Returns 0 to keep monitoring, any other value stops the playback.
        public final int monitor() {
            // Stays -19 when the position did not move and either the download engine is inactive
            // or a stall with no RTSP session has lasted over 3000 ms; case 4 then stops playback
            // and sends this value with event 8.
            int iResult = -19;
            
            // Returning before reading the position keeps a pause from being timed as a stall.
            if(6 == state) {
                // Paused
                stallStart = 0;
                return 0;
            }
            
            boolean bTimeChanged = this.isTimeChanged();
            new StringBuilder("monitor() -> state=").append(state).append(" bTimeChanged=").append(bTimeChanged);
            
            if(false == bTimeChanged) {
                // State 7 is left out of stall timing because the player has not started yet.
                // Example: downloads active, no RTSP session, state 2; the first unchanged run at
                // T sets stallStart, runs up to T+3000 return 0, and the first run after T+3000
                // keeps -19.
                if(downloadManager.isActive()) {
                    // Download Engine active.
                    if(false == RtspServer.hasActiveSessions()
                       && 7 != state) {
                        // No active RTSP Server sessions
                        if(0 == stallStart) {
                            stallStart = System.currentTimeMillis();
                            iResult = 0;
                        } else if(System.currentTimeMillis() - stallStart > 3000) {
                            Log.w("Streamer", "monitor() -> Server seems to be inactive for a while. MediaPlayer could be down... shutting down");
                        } else {
                            iResult = 0;
                        }
                    } else {
                        iResult = 0;
                    }
                }
            } else {
                // Any movement clears the stall timer, so only an unbroken stall over 3000 ms
                // stops playback.
                stallStart = 0;
                iResult = 0;
            }
            
            // Events are raised only for runs that keep monitoring.
            if(0 == iResult) {
                switch(state) {
                case 2: // playing
                    // With retryCount starting at 0, moving runs alternate between reporting (and
                    // setting 1) and decrementing back to 0, so onPositionChanged fires every
                    // second moving run while event 10 goes out on each one.
                    if(bTimeChanged) {
                        // Report the position on every other run
                        if(0 >= retryCount) {
                            listener.onPositionChanged(positionMs);
                            retryCount = 1;
                        } else {
                            retryCount--;
                        }
                        
                        sendEvent(10, 0);
                    }
                    break;
                    
                case 7: // prebuffering
                case 8: // buffering
                    // Do nothing.
                    break;
                    
                default:
                    Log.w("Streamer", "monitor() -> playback state not handled: " + state);
                } // switch(state)
            }
            
            return iResult;
        }
    } // class StreamMonitor
    
    
    // Playback state: 0 stopped, 2 playing, 3 stopping, 6 paused, 7 prebuffering, 8 buffering
    private int state;

    /**
     * Looper of the HandlerThread created in the constructor; release quits it, ending message
     * processing.
     */
    private volatile Looper looper;
    /**
     * Assigned last in the constructor; public methods and download callbacks read it from other
     * threads, hence volatile.
     */
    private volatile PlaybackHandler handler;

    /**
     * Guards state transitions; handler paths hold it only around state checks and assignments and
     * run stopPlayback outside it.
     */
    private Object stateLock = new Object();
    private StreamMonitor monitor;

    /**
     * Shared store: the download engine fills it, the RTSP server reads from it, and
     * getPosition/getDuration read its figures.
     */
    private StreamCache cache;
    private DownloadHandler downloadManager;
    private MediaPlayer player;

    private RtspServer rtspServer;

    /**
     * Download engine callbacks; apart from onContextUpdated, which updates the info on the
     * calling thread, each one only turns its arguments into a handler message.
     */
    private DownloadHandler.DownloadListener downloadListener = new DownloadHandler.DownloadListener() {
        @Override
        public void onContextUpdated() {
            Log.v("Streamer", "OnDownloadListener.onContextUpdated()");
            // Duration is the cache buffer length, or maxIdleMs while the cache reports none.
            options.info.duration = getDuration();
            updateInfo(options.info);
        }
        @Override
        public void onMetadata(int position, String title, String artist) {
            Log.v("Streamer", "OnDownloadListener.onMetadata()");
            
            // arg1 carries the position and obj a two-string array that case 16 unpacks.
            final Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.arg1 = position;
            msg.obj = new String[] { title, artist };
            handler.sendMessage(msg);
        }
        @Override
        public void onPrebufferComplete() {
            Log.v("Streamer", "OnDownloadListener.onPrebufferComplete()");
            // Message 12 makes the handler start the MediaPlayer on the RTSP URL.
            handler.sendEmptyMessage(12);
        }
        @Override
        public void onDownloadProgress(int percent) {
            // Cache progress, reported as buffering with cache source (arg2 = 1)
            final PlaybackHandler h = handler;
            final Message msg = h.obtainMessage();
            msg.what = 3;
            // Scales cache progress into the first 90 percent so case 10 can fill the last 10 from
            // the player's buffering; e.g. 50 gives 45 and 100 gives 90, and the cap of 99 only
            // matters above 110.
            msg.arg1 = Math.min((int) (percent * 0.9D), 99);
            // arg2 = 1 tells case 3 to send event 2 (cache) rather than event 3 (player).
            msg.arg2 = 1;
            h.sendMessage(msg);
        }
        @Override
        public void onDownloadStarted(boolean first) {
            Log.v("Streamer", "OnDownloadListener.onDownloadStarted() -> firstTime: " + first);
            if(first) {
                handler.sendEmptyMessage(5);
            }
        }
        @Override
        public void onDownloadEnded(int position, int code, boolean fatal) {
            Log.v("Streamer", "OnDownloadListener.onDownloadEnded()");
            final PlaybackHandler h = handler;
            // Bundle keys msec, error and fatal are read back by case 6.
            final Bundle bundle = new Bundle();
            bundle.putInt("msec", position);
            bundle.putInt("error", code);
            bundle.putBoolean("fatal", fatal);
            final Message msg = h.obtainMessage();
            msg.what = 6;
            msg.setData(bundle);
            h.sendMessage(msg);
        }
    };
    
    /*
     *  StreamEngine methods
     */
    @SuppressLint("DefaultLocale")
    public static int canStreamSource(String sUrl, String sMimeType) {
        // Only the URL is lowercased for the scheme test; the MIME type is compared exactly as
        // given.
        final String url = sUrl.toLowerCase();
        int score = 0;
        
        if(url != null
           && (url.startsWith("http://")
               || url.startsWith("icyx://")
               || url.startsWith("icy://"))) {
            
            if(null == sMimeType) {
                // Ok to use only if url looks promising and mime type was not given.
                score = 1;
            } else if(TextUtils.equals("audio/aac", sMimeType)
                || TextUtils.equals("audio/aacp", sMimeType)) {
                
                // Handles ONLY audio/aac...
                score = 100;
            }
        }
        
        return score;
    }

    /**
     * Order matters: the looper exists before the handler, the cache before the server and
     * download engine that share it, and initMediaPlayer uses options set by super and registers
     * this as listener.
     */
    public AacStreamer(MediaOptions o) {
    	super(o);
    	
        // Case 0 resets this stats object at each start; stopPlayback adds played time and reports
        // its byte total.
        o.stats = new MediaStats ();
        
        // Playback states
        state = 0;

        // Create handler thread.
        final HandlerThread thread = new HandlerThread("AacStreamer", Process.THREAD_PRIORITY_DEFAULT);
        // Non-daemon, so the thread lives until release quits its looper.
        thread.setDaemon(false);
        thread.start();
        this.looper = thread.getLooper();
        
        cache = new StreamCache();
        rtspServer = new RtspServer(cache);
        
        downloadManager = new DownloadHandler(o, cache);
        downloadManager.reconnectStep = 500;
        downloadManager.maxRetries = 10;
        downloadManager.listener = downloadListener;
        monitor = new StreamMonitor();
        
        initMediaPlayer();
        handler = new PlaybackHandler(this.looper);
    }
    
    /**
     * Starts the RTSP server once; the serving flag makes repeated calls a no-op. Returns 0, or
     * -212 when the socket cannot be opened, with do/while(false) letting break skip to the
     * return.
     */
    @Override
    public final int prepare() {
        int iResult = 0;
        
        do {
            try {
                // Start RTSP Server
                final RtspServer server = rtspServer;
                if(!server.serving) {
                    // Port 0 lets the system choose a free port for the server.
                    server.serverSocket = new ServerSocket(0);
                    server.serving = true;
                    final Thread thread = new Thread(server);
                    thread.setDaemon(false);
                    thread.setName("RTSP Server");
                    thread.start();
                }
            } catch (SocketException e) {
                Log.e("Streamer", "prepare()", e);
                iResult = -212;
                break;
            } catch (IOException e) {
                Log.e("Streamer", "prepare()", e);
                iResult = -212;
                break;
            }
        } while(false);
        
        return iResult;
    }
    
    @Override
    public final void release() {
        // Quitting first stops the handler from taking further messages before the server, player,
        // cache and download engine are torn down; the player is released, so the engine cannot be
        // restarted after this.
        looper.quit();
        
        Log.v("Streamer", "release: SERVER: START");
        final RtspServer server = rtspServer;
        try {
            if(server.serverSocket != null) {
                server.serverSocket.close();
            }
        } catch (IOException | NullPointerException e) {
            // Ignored, the socket is dropped anyway.
        } finally {
            // The socket is dropped even if close threw.
            server.serverSocket = null;
        }
        Log.v("Streamer", "release: SERVER: DONE");
        
        Log.v("Streamer", "release: MP: START");
        try {
        	player.release();
        } catch(NullPointerException e) {
            Log.w("Streamer", "release()", e);
        }
        Log.v("Streamer", "release: MP: DONE");
        
        Log.v("Streamer", "release: CACHE: START");
        cache.clearCache();
        Log.v("Streamer", "release: CACHE: DONE");
        
        Log.v("Streamer", "release: DWNL: START");
        downloadManager.stop();
        Log.v("Streamer", "release: DWNL: DONE");
    }
    
    @Override
    public final void setNetworkAccessValid(boolean accessValid) {
    	downloadManager.onNetworkAccessChanged(accessValid);
    }

    @Override
    public final void start() {
        // Message 0 is acted on only when the state is stopped.
        handler.sendEmptyMessage(0);
    }

    /**
     * Runs stopPlayback on the calling thread rather than through the queue; setting 3 first makes
     * handler cases that check the state return early meanwhile, and a call while already stopped
     * or stopping returns at once.
     */
    @Override
    public final void stop() {
        Log.v("Streamer", "stop() -> START");
        
        synchronized (stateLock) {
            if(0 == state || 3 == state) {
                // Nothing to do... return immediately.
                return;
            }
            // Set state
            state = 3;
        }
        handler.stopPlayback("MSG_PLAYBACK_STOP");
        
        // Set new playback state
        synchronized (stateLock) {
            state = 0;
        }
        
        Log.v("Streamer", "stop() -> END");
    }

    @Override
    public final void resume() {
        handler.sendEmptyMessage(13);
    }

    @Override
    public final void pause() {
        handler.sendEmptyMessage(14);
    }

    @Override
    public final boolean isPlaying() {
        // True for every non-stopped state, including stopping, paused, prebuffering and
        // buffering.
        return 0 != state;
    }

    @Override
    public final boolean isPaused() {
        return 6 == state;
    }

    @Override
    public final void seekTo(int position) {

    }

    /**
     * The stored volume is applied again by startMediaPlayer at each start, so it only needs
     * pushing to the player while a session is active.
     */
    @Override
    public final void setVolume(float volume) {
    	super.setVolume(volume);
         
    	if(state != 0) {
    		try {
                player.setVolume(volume,volume);
            } catch (IllegalStateException e) {
                Log.w("Streamer", "setVolume()", e);
            } catch (NullPointerException e) {
                Log.w("Streamer", "setVolume()", e);
            }
    	}
    }

    @Override
    public final long getPosition() {
        // Reports how much audio the cache holds rather than the player position; case 13 compares
        // the player position against this.
        return this.cache.getAvailableMs();
    }
    
    
    @Override
    public final long getDuration() {
    	final int bufferLength = this.cache.getBufferLength();
    	
    	// Falls back to the requested cache length while the cache reports no buffer length (0 or
    	// less).
    	return bufferLength <= 0 ? options.maxIdleMs : bufferLength;  
    }

    
    /*
     *  OnCompletionListener methods
     */
    
    @Override
    public final void onCompletion(MediaPlayer mp) {
        Log.v("Streamer", "MediaPlayer.onCompletion()");
        handler.sendEmptyMessage(2);
    }
    

	@Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.v("Streamer", "MP.onInfo() -> what: " + what + ", extra: " + extra);
               
        // Returning true marks every info event handled without acting on it.
        return true;
    }

   
    /**
     * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion;
     * case 7 stops the session.
     */
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("Streamer", "MediaPlayer.onError() -> what: " + what + ", extra: " + extra);
        
        final PlaybackHandler h = handler;
        final Message msg = h.obtainMessage();
        msg.what = 7;
        msg.arg1 = what;
        msg.arg2 = extra;
        h.sendMessage(msg);
        return true;
    }    
    
    @Override
    public final void onPrepared(MediaPlayer mp) {
        Log.v("Streamer", "MediaPlayer.onPrepared()");
        // Case 8 starts the player and the monitor.
        handler.sendEmptyMessage(8);
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v("Streamer", "MediaPlayer.onBufferingUpdate() -> percent: " + percent);
        
        final PlaybackHandler h = handler;
        final Message msg = h.obtainMessage();
        // Player buffering goes to case 10, which maps it by state, not to case 3.
        msg.what = 10;
        msg.arg1 = percent;
        h.sendMessage(msg);
    }

     

    /*
     * Private
     */
    
    @SuppressLint("HandlerLeak")
    public final class PlaybackHandler extends Handler {
        
        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        /**
         * Codes: 0 start, 2 completion, 3 download progress, 4 monitor tick, 6 download ended, 7
         * player error, 8 prepared, 10 player buffering, 12 prebuffer complete, 13 resume, 14
         * pause, 15 seek, 16 metadata; other codes fall to default. Most cases first check the
         * state under stateLock and return or skip when stopped or stopping.
         */
        @Override
        public final void handleMessage(Message msg) {
            // Read for every message, though only case 6 uses the bundle.
            final Bundle data = msg.getData();
            
            switch(msg.what) {
                // Starts only from stopped: resets stats and the monitor, sets prebuffering and
                // starts the download while holding the lock.
                case 0: {
                    // Start playback
                    boolean bContinue = false;
                    synchronized (stateLock) {
                        if(state != 0) {
                            Log.w("Streamer", "startPlayback() -> StreamEngine must be stopped before calling startPlayback!" + " mPlaybackState: " + state);
                            // State is not STOPPED... must be called only when STOPPED!
                            bContinue = false;
                        } else {
                            bContinue = true;
                            options.stats.reset();
                            
                            // Init
                            resetState();
                            
                            monitor.lastPosition = 0;
                            monitor.stallStart = 0;
                            
                            // Set state to "prebuffer"
                            state = 7;
                            
                            // Start download manager
                            downloadManager.startDownload();
                        }
                    }  // synchronized
                    
                    // Event 2 at 0 reports cache buffering from zero.
                    if(bContinue) {
                        // Report cache buffering at 0%
                        sendEvent(2, 0);
                    }
                } break;
                
                // A player completion ends the session and sends event 8 with -8.
                case 2: {
                    // Playback completed
                    boolean bStopNow = false;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do... we have already stopped.
                            bStopNow = false;
                        } else {
                            // Must stop playback
                            bStopNow = true;
                            
                            // Set state
                            state = 3;
                        }
                    }
                    if(bStopNow) {
                        stopPlayback("MSG_PLAYBACK_COMPLETE");
                        
                        // Set new playback state
                        synchronized (stateLock) {
                            state = 0;
                        }
                        
                        sendEvent(8, -8);
                    }
                } break;
                
                // Download progress, ignored while stopped or stopping.
                case 3: {
                    boolean bSendEvent = false;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            bSendEvent = false;
                        } else {
                            bSendEvent = true;
                        }
                    }
                    
                    if(bSendEvent) {
                        if(msg.arg2 == 1) {
                            // Cache specific notification
                            sendEvent(2, msg.arg1);
                        } else {
                            // Mediaplayer buffering
                            sendEvent(3, msg.arg1);
                        }
                    }
                    
                } break;
                
                // The tick reschedules itself 1000 ms later only while monitor() returns 0; case 8
                // starts the chain and stopPlayback removes pending ticks, so a nonzero result
                // ends it and sends that code with event 8.
                case 4: {
                    // Stream monitor
                    int iMonitorResult = 0;
                    boolean bRunMonitor = false;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do... keep monitoring until stopped or stopping.
                        } else {
                            bRunMonitor = true;
                            iMonitorResult = monitor.monitor();
                            if(0 == iMonitorResult) {
                                /// Run monitoring on every one second.
                                    sendEmptyMessageDelayed(4, 1000);
                            } else {
                                state = 3;
                            }
                        }
                    }
                     
                    if(bRunMonitor && (0 != iMonitorResult)) {
                        stopPlayback("MSG_STREAM_MONITOR");
                        synchronized (stateLock) {
                            state = 0;
                        }
                        sendEvent(8, iMonitorResult);
                    }
                } break;
                
                // A fatal download end stops the session unless the state is playing; e.g. fatal
                // in state 7 gives event 8 with the error, while fatal in state 2 gives only
                // onDownloadError and event 20 and leaves the stall check in the monitor to end
                // playback.
                case 6: {
                    // Download ended
                    final int pos = data.getInt("msec");
                    final int err = data.getInt("error");
                    final boolean bFatal = data.getBoolean("fatal");
                    
                    boolean bSendEvent = false;
                    boolean bStopNow = false;
                    synchronized (stateLock) {
                        Log.v("Streamer", "MSG_DOWNLOAD_ERROR :: state=" + state + " error=" + err + " fatal=" + bFatal);
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            bSendEvent = false;
                            bStopNow = false;
                        } else {
                            bSendEvent = true;
                            
                            if(bFatal && 2 != state) {
                                // Must stop playback
                                bStopNow = true;
                                
                                // Set state
                                state = 3;
                            }
                        }
                    }
                    if(bStopNow) {
                        stopPlayback("MSG_DOWNLOAD_STATUS");
                    }
                    synchronized (stateLock) {
                        if(bStopNow) {
                            state = 0;
                        }
                    }
                    if(bSendEvent && bStopNow) {
                        // Send stop (for fatal download errors)
                        sendEvent(8, err);
                        // Returning skips the onDownloadError/event 20 report for a fatal stop.
                        return;  // Stop here.
                    }
                    if(bSendEvent) {
                        listener.onDownloadError(pos, err);
                        sendEvent(20, err);
                    }
                } break;
                
                // Every player error in an active state stops the session; the code sent is -209,
                // or -215 when the media server died.
                case 7: {
                    // Mediaplayer error
                    final int errorType = msg.arg1;
                    int errorCode = -209;
                    
                    boolean bSendEvent = false;
                    boolean bStopNow = false;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            bSendEvent = false;
                            bStopNow = false;
                        } else {
                            bSendEvent = true;
                            bStopNow = true;
                            
                            // Set state
                            state = 3;
                        }
                    }
                    if(bStopNow) {
                        stopPlayback("MSG_MP_ON_ERROR");
                    }
                    synchronized (stateLock) {
                        if(bStopNow) {
                            state = 0;
                        }
                    }
                    if(bSendEvent) {
                        if(MediaPlayer.MEDIA_ERROR_SERVER_DIED == errorType) {
                            // Media server died. Reinit mediaplayer to clean things up!
                            initMediaPlayer();
                            errorCode = -215;
                        }
                        sendEvent(8, errorCode);
                    }
                } break;
                
                // Starts the prepared player; on success state 2 and an immediate first monitor
                // tick, on IllegalStateException a stop with -214.
                case 8: {
                    // Mediaplayer prepared
                    boolean bStopNow = false;
                    int iResult = 0;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            iResult = 0;
                            bStopNow = false;
                        } else {
                            new StringBuilder("MSG_MP_ON_PREPARE :: state=").append(state);
                            iResult = 0;
                            try {
                                player.start(); 
                            } catch (IllegalStateException e) {
                                Log.e("Streamer", "MSG_MP_ON_PREPARE :: mp.start() failed!", e);
                                iResult = -214;
                            }
                            if(0 == iResult) {
                                state = 2;
                                sendEmptyMessage(4);
                            } else {
                                bStopNow = true;
                                state = 3;
                            }
                        }
                    }
                    if(bStopNow) {
                        stopPlayback("MSG_MP_ON_PREPARE");
                    }
                    synchronized (stateLock) {
                        if(bStopNow) {
                            state = 0;
                        }
                    }
                    if(0 != iResult) {
                        // Error occurred
                        sendEvent(8, iResult);
                    }
                } break;
                
                // Example in prebuffering: 50 percent becomes 95 and is sent as event 2,
                // continuing the cache scale from 90. When playing or buffering, below 100 sets
                // state 8 and sends event 3; 100 returns to state 2 with no event; paused sends
                // nothing.
                case 10: {
                    // Mediaplayer buffering update (percent!)
                    int iPercent = msg.arg1;
                    int iEvent = 3;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            return;
                        }
                        if(7 == state) {
                            // Prebuffering: continue the cache progress from 90%.
                            iEvent = 2;
                            iPercent = (int) ((iPercent * 0.1D) + 90.0D);
                        } else if(6 == state) {
                            // Paused: the player stays paused, so the state is kept.
                            iEvent = 0;
                        } else if(iPercent < 100) {
                            // State Buffering -> mediaplayer keeps sending updates while it buffers.
                            state = 8;
                        } else {
                            // Playing...
                            state = 2;
                            iPercent = 0;
                            iEvent = 0;
                        }
                    }
                    if(iEvent > 0) {
                        sendEvent(iEvent, iPercent);
                    }
                } break;
                
                // Success here only means prepareAsync was issued; playback continues in case 8,
                // and a nonzero result (-213) stops the session.
                case 12: {
                    // Prebuffer complete
                    boolean bStopNow = false;
                    int iResult = 0;
                    synchronized (stateLock) {
                        if(0 == state || 3 == state) {
                            // Nothing to do while engine is stopped or stopping.
                            iResult = 0;
                            bStopNow = false;
                        } else {
                            // Start mediaplayer
                            iResult = startMediaPlayer(rtspServer.getUrl());
                            if(0 == iResult) {
                                // OK
                            } else {
                                bStopNow = true;
                                state = 3;
                            }
                        }
                    }
                    if(bStopNow) {
                        stopPlayback("MSG_ON_PREBUFFER_COMPLETE");
                    }
                    synchronized (stateLock) {
                        if(bStopNow) {
                            state = 0;
                        }
                    }
                    if(0 != iResult) {
                        // Error occurred
                        sendEvent(8, iResult);
                    }
                } break;
                
                // Resumes only from paused. Example: available 60000 ms, duration 30000 ms, player
                // at 25000 ms; 25000 < 30000, so it seeks to 27000 before starting, then sets
                // state 2 and sends event 10.
                case 13: {
                    // Resume playback
                    synchronized (stateLock) {
                        if(6 != state) {
                            // Must be paused in order to resume.
                            return;
                        }
                        // Must NOT allow seek too far... the media server must be live all times.
                        final int iMpPosition = player.getCurrentPosition();
                        if(iMpPosition < getPosition() - getDuration()) {
                            // PB is too far back... seek to a bit further.
                        	player.seekTo(iMpPosition+2000);  // 2 seconds to future
                        }
                        
                        player.start();
                        state = 2;
                    }
                    sendEvent(10, 0);
                } break;
                
                // Prebuffering is not accepted because the player has not started; a pause while
                // already paused pauses again and resends event 6.
                case 14: {
                    // Pause playback
                    synchronized (stateLock) {
                        if(6 != state
                           && 2 != state
                           && 8 != state) {
                            // Must be in PAUSED, BUFFERING or PLAYING state in order to pause.
                            return;
                        }
                        
                        player.pause();
                        state = 6;
                    }
                    sendEvent(6, 0);
                } break;
                
                // Writes the target into positionMs too, so the monitor and the played-seconds
                // statistic see it immediately.
                case 15: {
                    // Seek
                    synchronized (stateLock) {
                        if(6 != state
                           && 2 != state
                           && 8 != state) {
                            // Must be in PAUSED, BUFFERING or PLAYING state in order to seek.
                            return;
                        }
                        
                        player.seekTo(msg.arg1);
                        positionMs = msg.arg1;
                    }
                } break;
                
                // Forwards metadata with no state check, so it is delivered in any state.
                case 16: {
                    // Download metadata
                    final String[] outMeta = (String[]) msg.obj;
                    // The array order matches onMetadata: title first, then artist.
                    listener.onMetadata(msg.arg1, outMeta[0], outMeta[1]);
                    
                } break;
                
                default:
                    break;
                
            } // switch
        }
 
        /**
         * Called by stop() on the caller's thread and by handler cases outside stateLock. Adds
         * played ms, mutes, cancels pending monitor ticks, stops the download, clears the cache,
         * then stops and resets the player, ignoring failures so a player in any state ends up
         * idle and ready for setDataSource next session.
         */
        public final void stopPlayback(String cause) {
            Log.w("Streamer", "stopPlayback() -> caller: " + cause);


            if (options != null) {
                options.stats.playedMs += monitor.lastPosition;
            }

            player.setVolume(0,0);
            // MONITOR
            removeMessages(4);
            
            // Stop our workers.
            Log.v("Streamer", "stopPlayback() -> DOWNLOAD MNGR: STOPPING");
            downloadManager.stop();
            Log.v("Streamer", "stopPlayback() -> DOWNLOAD MNGR: STOPPED");
            
            Log.v("Streamer", "stopPlayback() -> CACHE RESET: START");
            cache.clearCache();
            Log.v("Streamer", "sstopPlayback() -> CACHE RESET: DONE");
            
            // MediaPlayer
            Log.v("Streamer", "stopPlayback() -> MEDIAPLAYER: STOPPING");
            // Reset status
            try {
            	player.stop();
            } catch (IllegalStateException ex) {
            } catch (NullPointerException ex) {
            } catch (Exception ex) {
            }
            
            try {
            	// reset returns the MediaPlayer to its idle state, which setDataSource in
            	// startMediaPlayer needs on the next start.
            	player.reset();
            } catch (IllegalStateException ex) {
            } catch (NullPointerException ex) {
            } catch (Exception ex) {
            }
            Log.v("Streamer", "stopPlayback() -> MEDIAPLAYER: STOPPED");
            // Report received bytes and played seconds
        	sendStatistic(1, options.stats.totalBytes);
        	// Played seconds come from positionMs truncated, e.g. 125400 ms gives 125.
        	sendStatistic(2, (long) (positionMs / 1000));
        }

    } // class PlaybackHandler
    
    

    /*
     * Private
     */
    private void initMediaPlayer() {
    	// Used by the constructor and after a media server death: releases any previous player,
    	// builds and configures a new one, and assigns the field only after the listeners are set.
    	final MediaPlayer mp = player;
        final MediaOptions aso = options;
        
        Log.w("Streamer", "initMediaPlayer()");
        if (mp != null) {
            mp.release();
        }
        
        final MediaPlayer newPlayer = new MediaPlayer();
        
        // Apply the configured buffer size or store the player's own one
        if(aso.maxBufferBytes >= 0) {
        	setBufferSize(newPlayer, aso.maxBufferBytes);
        } else {
            // Once a value is stored, later calls take the first branch and reapply it to each new
            // player.
            aso.maxBufferBytes = getBufferSize(newPlayer);
        }
        
        // Setup MediaPlayer
        newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        newPlayer.setOnInfoListener(this);
        newPlayer.setOnCompletionListener(this);
        newPlayer.setOnBufferingUpdateListener(this);
        newPlayer.setOnErrorListener(this);
        newPlayer.setOnPreparedListener(this);
        player = newPlayer;
    }
    
    /**
     * Expects an idle player, fresh or after reset; any of the three exceptions, including
     * setDataSource on a non-idle player, gives -213. prepareAsync returns at once and onPrepared
     * continues the start.
     */
    private int startMediaPlayer(final String url) {
        int iResult = 0;
        do {
            try {
                player.setVolume(volume, volume);
                player.setDataSource(url);
                player.prepareAsync();
            } catch (IllegalArgumentException e) {
                Log.e("Streamer", "StartMediaPlayer() - ERROR: ", e);
                iResult = -213;
                break;
            } catch (IllegalStateException e) {
                Log.e("Streamer", "StartMediaPlayer() - ERROR: ", e);
                iResult = -213;
                break;
            } catch (IOException e) {
                Log.e("Streamer", "StartMediaPlayer() - ERROR: ", e);
                iResult = -213;
                break;
            }
        } while(false);
        return iResult;
    }
    
    
}
