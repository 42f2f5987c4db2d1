/*
 * Queues playback commands from any caller thread onto a dedicated looper thread, where a single
 * handler runs them one at a time against a playlist manager and a streaming engine controller.
 * Public calls such as start, stop, seek and playlist navigation only post numbered messages. The
 * playlist manager and the engine report back through listeners that post further messages to the
 * same handler, so load results, status changes and track info are processed in the same serial
 * order as commands. An int state moves between idle, loading playlist and playing, and each
 * handler case checks it before acting. Errors return the player to idle and reach the registered
 * listener as event 8 carrying the error code.
 */
package com.bravetro.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.legacy.MediaOptions;
import com.bravetro.media.legacy.MimeTypeChecker;
import com.bravetro.media.legacy.connect.ConnectHelper;
import com.bravetro.media.legacy.connect.StreamController;
import com.bravetro.media.legacy.connect.MediaPlayerStreamer;
import com.bravetro.media.legacy.listeners.TrackInfoListener;
import com.bravetro.media.legacy.playlist.PlaylistManager;
import com.bravetro.media.legacy.playlist.PlaylistState;
import com.bravetro.media.text.CharsetDetector;

import java.util.ArrayList;

/**
 * Media player that drives the legacy streaming engine from a command handler thread.
 */
public final class StreamMediaPlayer extends PlayerConstants implements PlayerControl {

    /**
     * Assigned in the constructor after the looper thread starts; every command and every engine
     * or playlist callback is posted through it.
     */
    volatile CommandHandler handler;
    MediaPlayer.PlayerListener listener;

    // 0 = idle, 1 = loading playlist, 2 = playing
    int state = 0;
    
    /**
     * When true, a start request that arrives while busy leaves an already playing engine running
     * instead of stopping it first.
     */
    boolean preloadEnabled = false;
    
    /**
     * Set by notifyNetworkState when data guard trips on a mobile network. While it is set, start,
     * resume and playlist navigation fail with -51 instead of opening an item.
     */
    boolean networkBlocked = false;
    private boolean dataGuardEnabled = false;
    
    /**
     * Credentials from the latest start or restore; startCurrentItem hands them to the engine
     * options as the source for each item it opens.
     */
    Credentials callback;
    
    private MediaOptions config;
    StreamController engine;

    /**
     * Holds the item list, the current position, the repeat counter (status) and the repeat limit
     * (maxRetries) that the navigation commands read and update.
     */
    PlaylistManager playlist;
    /**
     * Requested and resolved media details pushed to the listener through dispatchMediaInfo;
     * rewritten by start requests, restore, item starts and track info.
     */
    MediaInfo mediaInfo = new MediaInfo();

    /**
     * The playlist and engine listeners are field initializers, so they exist before this body
     * runs; both post to handler, which is assigned only at the end of this constructor.
     */
    public StreamMediaPlayer() {
        playlist = new PlaylistManager();
        playlist.listener = playlistListener;

        config = new MediaOptions();
        // Stays -1 until setAndroidAudioSessionId stores a session id in this same field.
        config.maxBufferBytes = -1;
        engine = new StreamController(config);
        engine.listener = engineListener;

        // A non-daemon thread keeps running until release quits its looper; getLooper waits until
        // the started thread has prepared its looper.
        HandlerThread t = new HandlerThread("StreamMediaPlayer", 0);
        t.setDaemon(false);
        t.start();
        
        handler = new CommandHandler(t.getLooper());
        
    }

    /**
     * These setters write into config directly on the calling thread, narrowing each long to int,
     * so a value above Integer.MAX_VALUE keeps only its low 32 bits.
     */
    @Override
    public void setPrebufferLength(long ms) {
        config.readTimeoutMs = (int) ms;
    }

    @Override
    public void setRebufferLength(long ms) {
        config.writeTimeoutMs = (int) ms;
    }

    @Override
    public void setConnectTimeout(long ms) {
        config.socketTimeoutMs = (int) ms;
    }

    @Override
    public void setReadTimeout(long ms) {
        config.retryDelayMs = (int) ms;
    }

    @Override
    public void setCacheLength(long ms) {
        config.maxIdleMs = (int) ms;
    }

    @Override
    public void setIcyEnabled(boolean v) {
        config.bufferingEnabled = v;
    }

    @Override
    public void setSmartRecoverRetries(int i) {
        // Only whether the count is positive is kept; the count itself is not stored anywhere.
        config.keepAlive = (i > 0);
    }

    @Override
    public void setRepeatCount(int i) {
        // Read by the next-item command: once wrapping past the last item has been counted more
        // than this many times, playback stops with -29; zero or less disables the limit.
        playlist.maxRetries = i;
    }

    /**
     * Besides the engine option, this flag decides in notifyNetworkState whether a mobile network
     * (type 1) stops playback.
     */
    @Override
    public void setDataGuardEnabled(boolean v) {
        dataGuardEnabled = v;
        config.retryEnabled = v;
    }

    @Override
    public void setPlaylistPreloadEnabled(boolean v) {
        preloadEnabled = v;
    }

    @Override
    public void setAndroidAudioSessionId(int audioSessionId) {
        config.maxBufferBytes = audioSessionId;
    }

    @Override
    public void setUserAgent(String userAgent) {
        // Note:: not used!
    }

    @Override
    public void release() {
        if (null != handler) {
            // Quitting the looper discards commands still queued; the one running is waited for,
            // so engine cleanup then runs on the calling thread alone.
            handler.getLooper().quit();
            try {
                handler.getLooper().getThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Runs after the looper thread has finished, so engine teardown does not race a command;
        // messages posted after this are not processed because the looper has quit.
        engine.stop();
        if (null != engine.engine) {
            engine.engine.release();
            engine.engine = null;
        }
        engine.engineType = 0;
    }

    /**
     * Rebuilds mediaInfo, credentials and the playlist directly on the calling thread without
     * posting a command, so state is left as it was. Each URI becomes an item whose first
     * constructor argument is null.
     */
    @Override
    public void restore(MediaInfo restoreState, String charset, ArrayList<String> playlistUris, Credentials c) {
        CharsetDetector.setOverrideCharsetName(charset);

        mediaInfo.copyFrom(restoreState);
        callback = c;

        ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
        for (String uri : playlistUris) {
            items.add(new PlaylistItem(null, uri));
        }

        playlist.url = restoreState.reqUri;
        playlist.mime = restoreState.reqMime;
        playlist.playlist.title = restoreState.playlistUri;
        playlist.playlist.url = restoreState.playlistMime;
        playlist.playlist.items.clear();
        playlist.playlist.items.addAll(items);
        // Called last, once url, mime, playlist fields and items are all in place.
        playlist.finishRestore();

    }
    
    /**
     * The charset override takes effect at once on the calling thread; the remaining arguments are
     * packed into a Bundle and handled later as command 1.
     */
    @Override
    public void start(String name, String uri, String mime, String charset, String[] playlist, Credentials c) {
        CharsetDetector.setOverrideCharsetName(charset);
        
        StartRequest request = new StartRequest();
        request.extras = new Bundle();
        request.extras.putString("title", name);
        request.extras.putString("uri", uri);
        request.extras.putString("mime", mime);
        request.extras.putStringArray("playlist", playlist);
        request.callback = c;
        Message m = handler.obtainMessage(1);
        m.obj = request;
        handler.sendMessage(m);
    }

    /**
     * Command 3 with arg1 0, so the stop is reported as event 8 with no error.
     */
    @Override
    public void stop() {
        handler.sendEmptyMessage(3);
    }
    
    @Override
    public void resume() {
        handler.sendEmptyMessage(4);
    }

    @Override
    public void pause() {
        handler.sendEmptyMessage(5);
    }

    /**
     * The position travels boxed as a Long and is narrowed to int by the seek command.
     */
    @Override
    public void seek(long l) {
        Message m = handler.obtainMessage(6);
        m.obj = Long.valueOf(l);
        handler.sendMessage(m);
    }

    /**
     * True while a playlist is loading (state 1) as well as while playing (state 2).
     */
    @Override
    public boolean isPlaying() {
        return 0 != state;
    }
    
            
    @Override
    public boolean isPaused() {
        return engine.isPaused();
    }

    @Override
    public void setVolume(float v) {
        engine.setVolume(v);
    }

    /**
     * This getter and the two below return 0 while no engine instance exists.
     */
    @Override
    public long getPlaybackPosition() {
        long pos = 0;
        if (null != engine.engine) {
            pos = engine.engine.getLastCueId();
        }
        return pos;
    }
    
    @Override
    public long getCacheDuration() {
        long ms = 0;
        if (null != engine.engine) {
            ms = engine.engine.getDuration();
        }
        return ms;
    }

    @Override
    public long getBufferPosition() {
        long ms = 0;
        if (null != engine.engine) {
            ms = engine.engine.getPosition();
        }
        return ms;
    }

    private PlaylistManager.ManagerListener playlistListener = new PlaylistManager.ManagerListener() {

        @Override
        public void onChanged() {
            handler.sendEmptyMessage(12);
        }

        // The playlist title and url fields are copied into mediaInfo on the manager's calling
        // thread; the load result is then posted as command 2 with the error code in arg1.
        @Override
        public void onLoaded(int errorCode) {
            mediaInfo.playlistUri = playlist.playlist.title;
            mediaInfo.playlistMime = playlist.playlist.url;

            Message m = handler.obtainMessage(
                    2,
                    errorCode,
                    0);

            handler.sendMessage(m);
        }
    };

    /**
     * The index travels in arg1; command 7 rejects it with -26 unless it is below the item count.
     */
    @Override
    public void startPlaylistItem(int position) {
        Message m = handler.obtainMessage(
                7,
                position,
                0);

        handler.sendMessage(m);
    }

    @Override
    public void prevPlaylistItem() {
        handler.sendEmptyMessage(9);
    }

    /**
     * Sent with arg1 0, so wrapping past the last item counts a repeat instead of resetting the
     * counter.
     */
    @Override
    public void nextPlaylistItem() {
        handler.sendEmptyMessage(8);
    }

    @Override
    public void setOnMediaPlayerListener(MediaPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Types 3 and 4 mark network access invalid for the engine; any other type marks it valid.
     * With data guard on, type 1 posts a stop carrying -51, which the stop command reports as
     * event 8 with that code; any other type clears the block.
     */
    @Override
    public void notifyNetworkState(int type) {
        final boolean isNetworkValid = (4 != type) && (3 != type);
        engine.networkAccessValid = isNetworkValid;

        if (null != engine.engine) {
            engine.engine.setNetworkAccessValid(isNetworkValid);
        }
        
        // With data guard enabled, playback is stopped on a mobile network
        if (dataGuardEnabled && (1 == type)) {
            networkBlocked = true;
            Message m = handler.obtainMessage(3, -51, 0);
            handler.sendMessage(m);

        } else {
            networkBlocked = false;
        }
    }

    @Override
    public void notifyPhoneInUse(boolean isInCall) {
    }

    /**
     * Runs on the calling thread. A null value stops the engine and reports property 8 with -36
     * through the engine listener; the status command then sees 8/-36, skips the retry and drops
     * to idle.
     */
    @Override
    public void notifyCredentials(Credentials c) {
        if (null == c) {
            engine.stop();
            if (null != engine.listener) {
                engine.listener.setIntValue(8, -36);
            }
        } else if (null != engine.source) {
            engine.source.setCredentials(c);
        }
    }
    
    /**
     * Returns the manager's own list rather than a new one, so callers share it with the handler
     * thread and see later changes.
     */
    @Override
    public ArrayList<PlaylistItem> getPlaylistItems() {
        return playlist.playlist.items;
    }

    @Override
    public CuePoint getCuePoint(int i) {
        CuePoint data = null;
        if (null != engine.engine) {
            data = engine.engine.getCuePoint(i);
        }
        return data;
    }

    /**
     * When no engine exists an empty list is returned instead of null.
     */
    @Override
    public ArrayList<CuePoint> getCuePoints() {
        ArrayList<CuePoint> data = null;
        if (null != engine.engine) {
            data = engine.engine.getCuePoints();
        } else {
            data = new ArrayList<CuePoint>();
        }
        return data;
    }

    /**
     * Opens the current playlist item in the engine; returns 0 or an error code.
     */
    private int startCurrentItem() {
        // Validation comes first: an empty list gives -28 and a position at or past the end gives
        // -26, e.g. three items with position 3 gives -26.
        PlaylistState current = playlist.playlist;
        int err;
        if (current.items.isEmpty()) {
            err = -28;
        } else if (current.items.size() <= current.position) {
            err = -26;
        } else {
            err = 0;
        }

        if (0 == err) {
            current = playlist.playlist;
            PlaylistItem item;
            if (current.items.isEmpty()) {
                item = null;
            } else {
                item = current.items.get(current.position);
            }

            // Clears the item info and statistics left from the previous item before filling in
            // this item's uri, mime, title and credentials.
            MediaOptions options = engine.context;
            if (null != options.info) {
                MediaInfo.MediaItemInfo info = options.info;
                info.type = 0;
                info.uri = null;
                info.mime = null;
                info.title = null;
                info.genre = null;
                info.album = null;
                info.duration = 0L;
                info.bitrate = 0;
                info.sampleRate = 0;
                info.channels = 0;
            }
            if (null != options.stats) {
                options.stats.reset();
            }
            options.info.uri = item.url;
            options.info.mime = item.mime;
            options.source = callback;
            engine.context.info.title = item.title;

            // mediaItemInfo stays null until track info arrives as command 11. The requested title
            // wins over the item title, and if both are empty the previous resolved title stays;
            // e.g. reqTitle "" and item title "News" gives "News".
            mediaInfo.mediaItemInfo = null;
            mediaInfo.playlistPosition = playlist.playlist.position;
            if (!TextUtils.isEmpty(mediaInfo.reqTitle)) {
                mediaInfo.resolvedMediaTitle = mediaInfo.reqTitle;
            } else if (!TextUtils.isEmpty(item.title)) {
                mediaInfo.resolvedMediaTitle = item.title;
            }
            dispatchMediaInfo();

            options = engine.context;
            // An item without a uri fails with -32 after the media info has already been
            // dispatched.
            if (TextUtils.isEmpty(options.info.uri)) {
                err = -32;
            } else {
                if (null != engine.listener) {
                    // Properties 41 and 1 go through engineListener, so they reach the player's
                    // listener via the status command, which forwards them only while state is 2.
                    engine.listener.setIntValue(41, 0);
                }
                // A rateSupport result of 100 prepares engine type 4 and starts it at once,
                // returning its error. Any other result opens a ConnectHelper wired to the
                // engine's statusListener, and this method returns 0 while the connection
                // proceeds.
                if (100 == MediaPlayerStreamer.rateSupport(options.info.uri)) {
                    err = engine.prepareEngine(4);
                    if (0 == err) {
                        engine.engine.start();
                    }
                } else {
                    engine.source = new ConnectHelper();
                    engine.source.listener = engine.statusListener;
                    if (null != engine.listener) {
                        engine.listener.setIntValue(1, 0);
                    }
                    engine.source.connect(options);
                    err = 0;
                }
            }
        }
        return err;
    }

    /**
     * Runs commands one at a time on the looper thread; state is only ever written here.
     */
    private final class CommandHandler extends Handler {

        public CommandHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // Default error for paths that do not assign their own; each path that reports an
            // error sets its code first.
            int err = -51;

            switch (msg.what) {
                case 3: // stop playback
                    // Ignored when already idle. Pending load-complete (2) and next-item (8)
                    // messages are removed so that a late playlist result or a delayed retry
                    // cannot restart playback after the stop.
                    if (0 != state) {

                        dispatchEvent(7, 0);

                        playlist.stopPrepare();

                        engine.stop();

                        removeMessages(2);
                        removeMessages(8);

                        state = 0;
                        // Only negative codes are passed on; stop() sends 0 and data guard sends
                        // -51.
                        if (msg.arg1 < 0) {
                            dispatchEvent(8, msg.arg1);
                        } else {
                            dispatchEvent(8, 0);
                        }
                    }
                    break;

                case 4: // resume playback
                    // From idle, playback restarts at the current playlist position with the
                    // repeat counter reset; while playing, only a paused engine is resumed. Any
                    // other case, including loading, is logged and treated as success.
                    if ((0 == state)
                            && networkBlocked) {
                        err = -51;

                    } else if (0 == state) {
                        state = 2;
                        playlist.status = 0;  // Reset repeat counter

                        err = startCurrentItem();
                        
                    } else if ((2 == state)
                            && engine.isPaused()) {
                        
                        if (null != engine.engine) {
                            engine.engine.resume();
                        }
                        err = 0;
                                               
                    } else {
                        Log.w("MediaPlayerLegacy", "CMD_RESUME_PLAYBACK -> Invalid state=" + state);
                        err = 0;
                    }
                    
                    if (0 != err) {
                        state = 0;
                        dispatchEvent(8, err);
                    }

                    break;

                case 5: // pause playback
                    // Pause acts only in the playing state; while loading or idle it is dropped.
                    if (2 == state) {

                        if (null != engine.engine) {
                            engine.engine.pause();
                        }
                        
                    }
                    break;

                case 1: // start playback
                    StartRequest request = (StartRequest) msg.obj;
                    
                    // A request while busy first cancels pending playlist preparation and any
                    // queued load and next-item messages, much as the stop command does.
                    if (0 != state) {
                        dispatchEvent(7, 0);

                        playlist.stopPrepare();

                        if (!preloadEnabled) {
                            if (engine.isPlaying()) {
                                engine.stop();
                            }
                        }
                        
                        removeMessages(2);
                        removeMessages(8);
                    }
                    
                    // A blocked network fails the request with -51 and goes idle without touching
                    // mediaInfo.
                    if (networkBlocked) {
                        err = -51;
                    } else {

                        // This a new streaming request... load playlist!
                        state = 1;

                        // The player is now in the loading state; the playlist result comes back
                        // asynchronously through onLoaded as command 2.
                        dispatchEvent(11, 0);
                        
                        mediaInfo.clear();
                        mediaInfo.reqUri = request.extras.getString("uri");
                        mediaInfo.reqMime = request.extras.getString("mime");
                        mediaInfo.reqTitle = request.extras.getString("title");
                        mediaInfo.resolvedMediaTitle = request.extras.getString("title");

                        // guessMimeType receives the uri and the supplied mime, and its result
                        // replaces reqMime before the info is dispatched and the playlist loaded.
                        mediaInfo.reqMime = MimeTypeChecker.guessMimeType(mediaInfo.reqUri, mediaInfo.reqMime);

                        dispatchMediaInfo();

                        callback = request.callback;
                        // A nonzero return means the load could not begin; the block below then
                        // stops the engine and reports the error.
                        err = playlist.load2(
                                mediaInfo.reqUri,
                                mediaInfo.reqMime,
                                null /*rsvUri*/,
                                null /*rsvMimes*/,
                                request.extras.getStringArray("playlist"));
                    }
                    
                    if (0 != err) {
                        // STOP immediately
                        if (engine.isPlaying()) {
                            engine.stop();
                        }

                        Log.w("MediaPlayerLegacy", "CMD_START_PLAYBACK -> error=" + err);

                        state = 0;
                        dispatchEvent(8, err);
                    }

                    break;

                case 2: { // playlist load complete

                    int loadError = msg.arg1;

                    // Only a load awaited in state 1 is acted on; any other state logs and drops
                    // the result. On success the current item is opened, and its error, if any, is
                    // reported in place of the load error.
                    if (1 == state) {
                        if (engine.isPlaying()) {
                            engine.stop();
                        }
                        
                        if (0 == loadError) {
                            state = 2;
                            err = startCurrentItem();
                            loadError = err;
                        } 

                        if (0 != loadError) {
                            state = 0;
                            dispatchEvent(8, loadError);
                        }

                    } else {
                        Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_LOAD_COMPLETE :: Invalid state=" + state);
                    }

                } break;

                case 9: // previous playlist item
                    if (1 == state) {
                        Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_PREV :: Invalid player state for this request!");

                    } else {

                        if (2 == state) {
                            dispatchEvent(7, 0);

                            engine.stop();
                        }
                        
                        // Moving back from the first item wraps to the last, e.g. three items at
                        // position 0 go to position 2, and the repeat counter is reset. This also
                        // works from idle and starts playback.
                        PlaylistState current = playlist.playlist;
                        if (current.items.isEmpty()) {
                            err = -28;
                        } else {
                            current.position--;
                            if (current.position < 0) {
                                current.position = current.items.size() - 1;
                            }
                            playlist.status = 0;
                            err = 0;
                        }
                        
                        if (0 == err) {
                            if (!networkBlocked) {
                                state = 2;
                                err = startCurrentItem();

                            } else {
                                err = -51;
                            }
                        }

                        if (0 != err) {
                            state = 0;
                            dispatchEvent(8, err);
                        }
                    }

                    break;

                case 8: { // next playlist item
                    // arg1 1 comes from the status command after property 8 with value 0 or -8 and
                    // resets the counter; nextPlaylistItem sends 0.
                    final boolean resetCurrentRepeat = (1 == msg.arg1);
                    Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_PLAY_NEXT -> resetRepeats=" + resetCurrentRepeat);

                    if (1 == state) {
                        Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_NEXT :: Invalid player state for this request!");

                    } else {
                        
                        // Unlike previous and play-item, event 7 and the engine stop happen here
                        // only if the engine is still playing.
                        if (2 == state) {
                            if (engine.isPlaying()) {
                                dispatchEvent(7, 0);

                                engine.stop();
                            }
                        }

                        PlaylistState current = playlist.playlist;
                        if (current.items.isEmpty()) {
                            err = -28;
                        } else {
                            current.position++;
                            err = 0;
                            // Example with three items and maxRetries 2: each wrap from position 2
                            // to 0 adds one to status, and the third wrap makes status 3, above 2,
                            // so -29 ends playback. With resetCurrentRepeat the counter drops to 0
                            // instead.
                            if (current.items.size() <= current.position) {
                                // Wrapped around: count a repeat of the whole playlist
                                current.position = 0;
                                if (playlist.maxRetries > 0) {
                                    if (resetCurrentRepeat) {
                                        playlist.status = 0;
                                    } else {
                                        playlist.status++;
                                    }
                                    if (playlist.status > playlist.maxRetries) {
                                        Log.w("PlaylistManager", "getNextItem() - Max retries reached!");
                                        err = -29;
                                    }
                                }
                            }
                        }

                        if (0 == err) {
                            if (!networkBlocked) {
                                state = 2;
                                err = startCurrentItem();

                            } else {
                                err = -51;
                            }
                        }

                        if (0 != err) {
                            state = 0;
                            dispatchEvent(8, err);
                        }
                    }
                } break;

                case 7: { // play playlist item
                    final int startAt = msg.arg1;
                    Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_PLAY_ITEM -> itemPosition=" + startAt);

                    if (1 == state) {
                        Log.w("MediaPlayerLegacy", "CMD_PLAYLIST_PLAY_ITEM :: Invalid player state for this request!");

                    } else {
                        if (2 == state) {
                            dispatchEvent(7, 0);

                            engine.stop();
                        }

                        // startAt is checked only against the list size; when in range it becomes
                        // the current position.
                        PlaylistState current = playlist.playlist;
                        if (current.items.isEmpty()) {
                            err = -28;
                        } else if (current.items.size() <= startAt) {
                            err = -26;
                        } else {
                            current.position = startAt;
                            err = 0;
                        }
                        if (0 == err) {
                            if (!networkBlocked) {
                                state = 2;
                                err = startCurrentItem();

                            } else {
                                err = -51;
                            }
                        }

                        if (0 != err) {
                            state = 0;
                            dispatchEvent(8, err);
                        }
                    }
                } break;

                case 6: // seek
                    if (2 == state) {
                        // The boxed Long is narrowed to int before seeking; the command is ignored
                        // unless playing.
                        final int seekTo = (int) ((Long) msg.obj).longValue();
                    
                        if (null != engine.engine) {
                            engine.engine.seekTo(seekTo);
                        }
                    }
                    break;

                case 10: // source status changed
                    final int dataIn = msg.arg1;
                    final int dataExt = msg.arg2;
                    
                    // Engine status reaches the listener only while playing and is dropped in any
                    // other state. Property 10 resets the repeat counter.
                    if (2 == state) {
                        if (10 == dataIn) {
                            playlist.status = 0; // Reset repeat counter
                        
                        } else if (8 == dataIn) {
                            
                            boolean isRetry = true;
                            boolean isLongRetry = false;
                            boolean resetRepeats = false;
                            
                            // For property 8 the value decides what follows: 0 or -8 plays the
                            // next item at once with the counter reset, -36 gives up and goes
                            // idle, and any other value retries the next item after 1500 ms,
                            // counting toward the repeat limit.
                            if ((0 == dataExt) || (-8 == dataExt)) {

                                resetRepeats = true;

                            } else if (-36 == dataExt) {

                                isRetry = false;

                            } else {

                                isLongRetry = true;
                            }

                            if(isRetry) {

                                Message m = obtainMessage(8,
                                        (resetRepeats) ? 1 : 0, 0);

                                if (isLongRetry) {
                                    sendMessageDelayed(m, 1500);
                                } else {
                                    sendMessage(m);
                                }

                            } else {
                                state = 0;
                                
                            }
                        }

                        // Still forwarded after the -36 branch has set the state to idle, because
                        // the state check was made before.
                        dispatchEvent(dataIn, dataExt);
                    }
                    break;
                    
                case 11: // item info received
                    final MediaInfo.MediaItemInfo listenerInfo = (MediaInfo.MediaItemInfo) msg.obj;
                    // Item info is applied only while playing. A non-empty title replaces the
                    // current item's title, notifies the playlist listener, which posts command
                    // 12, and becomes the resolved media title.
                    if (2 == state) {

                        mediaInfo.mediaItemInfo = listenerInfo;

                        if (!TextUtils.isEmpty(mediaInfo.mediaItemInfo.title)) {
                            final String title = mediaInfo.mediaItemInfo.title;
                            PlaylistState current = playlist.playlist;
                            if (current.items.size() > current.position) {
                                String previousTitle = current.items.get(current.position).title;
                                if (null != previousTitle) {
                                    previousTitle.length();
                                }
                                current.items.get(current.position).title = title;
                                if (null != playlist.listener) {
                                    playlist.listener.onChanged();
                                }
                            } else {
                                Log.w("PlaylistManager", "setCurrentItemTitle() -> Invalid position " + current.position + "!");
                            }
                            mediaInfo.resolvedMediaTitle = mediaInfo.mediaItemInfo.title;
                        }

                        dispatchMediaInfo();
                    }
                    break;
                    
                case 12: // playlist changed
                    // Event 42 tells the listener that the item list changed.
                    dispatchEvent(42, 0);

                    break;


            }
        }
    }

    /**
     * Carries the start arguments from the calling thread to the handler as a message object.
     */
    static final class StartRequest {
        Bundle extras;
        Credentials callback;
    }

    final void dispatchMediaInfo() {
        if (null != listener) {
            listener.onMediaInfo(mediaInfo);
        }
    }

    /**
     * Both dispatchers do nothing while no listener is set.
     */
    final void dispatchEvent(int what, int error) {

        if (null != listener) {
            listener.onStateEvent(what, error);
        }
    }

    /**
     * Integer status and item info from the engine are posted to the handler, so they are handled
     * in command order; long values bypass the handler.
     */
    private TrackInfoListener engineListener = new TrackInfoListener() {

        @Override
        public void setIntValue(int property, int value) {
            Message msg = handler.obtainMessage(
                    10,
                    property,
                    value);
            
            handler.sendMessage(msg);
        }

        @Override
        public void setListener(MediaInfo.MediaItemInfo mediaItemInfo) {
            Message msg = handler.obtainMessage(
                    11);
            
            // The info is wrapped in a new MediaItemInfo built from the callback's argument before
            // it is queued.
            msg.obj = new MediaInfo.MediaItemInfo(mediaItemInfo);
            handler.sendMessage(msg);
        }

        // Calls the listener right away on the engine's calling thread, with no state check.
        @Override
        public void setLongValue(int property, long value) {
            // Sendout immediately!
            if (null != listener) {
                listener.onStatsEvent(property, value);
            }
        }
    };
}
