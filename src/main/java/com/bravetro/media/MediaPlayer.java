/*
 * Bridges the app to a native playback engine through JNI: control and query calls go straight to
 * static native functions, and each config setter becomes a native_set_config call with a string
 * key and a string value. The constructor hands native_init a WeakReference to this player, and
 * the native side passes it back to the static native_callback_* methods to push playlist items,
 * cue points, state and stats events, and media info key/value pairs. Those callbacks decode byte
 * strings with mCharDetector, fill mPlaylistItems, mCuePoints, mTempCuePoint and mMediaInfo, and
 * forward events to the single PlayerListener. Media info arrives as a run of keys closed by the
 * "end" key, and only then does the listener receive the filled MediaInfo.
 */
package com.bravetro.media;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.libsdl.SDL;

public class MediaPlayer extends PlayerConstants implements PlayerControl {
    private static final String TAG = "MediaPlayer";

    /**
     * Keys of the pairs the native layer reports through native_callback_on_media_info_event.
     * updateMediaInfo matches req_uri, req_mime, media_type and end through these constants and
     * matches its other keys as literals.
     */
    public static final String METADATA_KEY_URI = "uri";
    public static final String METADATA_KEY_MIME = "mime";
    public static final String METADATA_KEY_TITLE = "title";
    public static final String METADATA_KEY_SONG_TITLE = "song_title";
    public static final String METADATA_KEY_SONG_ARTIST = "song_artist";
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_GENRE = "genre";
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_BITRATE = "bitrate";
    public static final String METADATA_KEY_SAMPLERATE = "samplerate";
    public static final String METADATA_KEY_CHANNELS = "channels";
    public static final String METADATA_KEY_MEDIA_TYPE = "media_type";
    public static final String METADATA_KEY_ICY_STREAM_URL = "icy_stream_url";
    public static final String METADATA_KEY_REQ_MIME = "req_mime";
    public static final String METADATA_KEY_REQ_URI = "req_uri";
    public static final String METADATA_KEY_PLAYLIST_POS = "playlist_pos";
    public static final String METADATA_KEY_END = "end";

    static {
        // The libraries must be loaded before any native method here is called. This block runs
        // once, when the class is first initialized; a missing library must not fail the class, so
        // that every constructor call below can report it again.
        try {
            NativeLibLoader.loadLibraries();
            SDL.nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * The one listener; setOnMediaPlayerListener replaces it, and while it is null, events are
     * dropped. restore nulls it for the length of its native calls.
     */
    private PlayerListener mOnMediaPlayerListener;
    /**
     * A single object that updateMediaInfo fills in place. getMediaInfo and onMediaInfo hand out
     * this same reference, so holders see it change when the next batch arrives.
     */
    private MediaInfo mMediaInfo = new MediaInfo();
    /**
     * Every access locks on the list itself, because native callbacks append to it while
     * getPlaylistItems copies it.
     */
    private final ArrayList<PlaylistItem> mPlaylistItems = new ArrayList<PlaylistItem>();
    private final ArrayList<CuePoint> mCuePoints = new ArrayList<CuePoint>();
    /**
     * Set by native_callback_add_cue_point when is_temp is 1, and read by getCuePoint right after
     * native_get_cue_point returns.
     */
    private CuePoint mTempCuePoint;
    private long mNativeContext;
    /**
     * True from the first key of a media info batch until its "end" key, so updateMediaInfo clears
     * mMediaInfo once per batch and not once per key.
     */
    private boolean mClearedMediaInfo = false;
    /**
     * Decodes the byte strings the native callbacks deliver: playlist file names, cue point values
     * and the two title keys.
     */
    private CharsetDetector mCharDetector = new CharsetDetector();

    public MediaPlayer() {
        // Throws UnsatisfiedLinkError on each call while the libraries are missing, which callers
        // catch to fall back to StreamMediaPlayer.
        NativeLibLoader.loadLibraries();
        // The weak reference lets the native side call back without keeping this player reachable;
        // each callback calls get() and does nothing once it returns null.
        native_init(new WeakReference<MediaPlayer>(this));
    }

    @Override
    public void release() {
        native_release();
    }

    @Override
    public void setAndroidAudioSessionId(int id) {
        SDL.setAndroidAudioSessionId(id);
    }

    @Override
    public void restore(MediaInfo mediaInfo, String extraFallbackCharset, ArrayList<String> playlistUris, Credentials credentials) {
        ArrayList<String> data = new ArrayList<String>();
        // Set before the native calls below, which can lead to the decoding callbacks.
        CharsetDetector.setForcedCharset(extraFallbackCharset);
        if (mediaInfo.reqUri != null && mediaInfo.reqUri.length() > 0) {
            data.add("req_uri" + "=" + mediaInfo.reqUri);
        }
        if (mediaInfo.reqMime != null && mediaInfo.reqMime.length() > 0) {
            data.add("req_mime" + "=" + mediaInfo.reqMime);
        }
        if (mediaInfo.resolvedMediaTitle != null && mediaInfo.resolvedMediaTitle.length() > 0) {
            data.add("resolved_media_title" + "=" + mediaInfo.resolvedMediaTitle);
        }
        // Both entries are added whenever the object is non-null, and the values are concatenated
        // as they are, so a null username becomes the text "null".
        if (credentials != null) {
            data.add("username" + "=" + credentials.username);
            data.add("password" + "=" + credentials.password);
        }
        if (mediaInfo.playlistUri != null && mediaInfo.playlistUri.length() > 0) {
            data.add("playlist_uri" + "=" + mediaInfo.playlistUri);
        }
        if (mediaInfo.playlistMime != null && mediaInfo.playlistMime.length() > 0) {
            data.add("playlist_mime" + "=" + mediaInfo.playlistMime);
        }
        if (mediaInfo.mediaItemInfo != null) {
            if (mediaInfo.mediaItemInfo.uri != null && mediaInfo.mediaItemInfo.uri.length() > 0) {
                data.add("media_uri" + "=" + mediaInfo.mediaItemInfo.uri);
            }
            if (mediaInfo.mediaItemInfo.mime != null && mediaInfo.mediaItemInfo.mime.length() > 0) {
                data.add("media_mime" + "=" + mediaInfo.mediaItemInfo.mime);
            }
            if (mediaInfo.mediaItemInfo.title != null && mediaInfo.mediaItemInfo.title.length() > 0) {
                data.add("media_title" + "=" + mediaInfo.mediaItemInfo.title);
            }
            if (mediaInfo.mediaItemInfo.genre != null && mediaInfo.mediaItemInfo.genre.length() > 0) {
                data.add("media_genre" + "=" + mediaInfo.mediaItemInfo.genre);
            }
            if (mediaInfo.mediaItemInfo.bitrate > 0) {
                data.add("media_bitrate" + "=" + mediaInfo.mediaItemInfo.bitrate);
            }
            if (mediaInfo.mediaItemInfo.sampleRate > 0) {
                data.add("media_sample_rate" + "=" + mediaInfo.mediaItemInfo.sampleRate);
            }
            if (mediaInfo.mediaItemInfo.channels > 0) {
                data.add("media_channels" + "=" + mediaInfo.mediaItemInfo.channels);
            }
        }

        // clear listener
        PlayerListener listener = mOnMediaPlayerListener;
        // With the listener null, the state and media info updates caused by the calls below reach
        // no one; it is put back at the end. If a native call throws, the listener stays null.
        mOnMediaPlayerListener = null;

        // native layer restore
        native_restore(data.toArray(new String[data.size()]), playlistUris != null ? playlistUris.toArray(new String[playlistUris.size()]) : null);
        // get updated media info
        native_update_media_info();
        // Cleared first because native_update_playlist_items appends through
        // native_callback_add_playlist_item; without the clear, the restored playlist would follow
        // the old items.
        synchronized (mPlaylistItems) {
            mPlaylistItems.clear();
        }
        // get updated  playlist
        native_update_playlist_items();

        // reset listener
        mOnMediaPlayerListener = listener;
    }

    @Override
    public void start(String title, String uri, String mime, String extraFallbackCharset, String[] playlistUris, Credentials credentials) {
        CharsetDetector.setForcedCharset(extraFallbackCharset);
        if (credentials == null) {
            native_start(uri, mime, title, playlistUris, null, null);
        }
        else {
            native_start(uri, mime, title, playlistUris, credentials.username, credentials.password);
        }
    }

    @Override
    public void stop() {
        native_stop();
    }

    @Override
    public void resume() {
        native_resume();
    }

    @Override
    public void pause() {
        native_pause();
    }

    @Override
    public void seek(long timeMs) {
        native_seek(timeMs);
    }

    public void startRec(String path, long milliSecA, long milliSecB) {
        // Path and both times go to the native layer unchanged.
        native_start_rec(path, milliSecA,  milliSecB);
    }

    public void stopRec() {
        native_stop_rec();
    }

    @Override
    public boolean isPlaying() {
        return native_is_playing();
    }

    @Override
    public boolean isPaused() {
        return native_is_paused();
    }

    public boolean isRecording() {
        return native_is_recording();
    }

    @Override
    public void setVolume(float volume) {
        SDL.setVolume(volume);
    }

    @Override
    public long getPlaybackPosition() {
        return native_get_playback_position();
    }

    @Override
    public long getCacheDuration() {
        return native_get_cache_duration();
    }

    @Override
    public long getBufferPosition() {
        return native_get_buffer_position();
    }

    @Override
    public void startPlaylistItem(int index) {
        native_start_playlist_item(index);
    }

    @Override
    public void prevPlaylistItem() {
        native_prev_playlist_item();
    }

    @Override
    public void nextPlaylistItem() {
        native_next_playlist_item();
    }

    @Override
    public void setOnMediaPlayerListener(PlayerListener onMediaPlayerListener) {
        mOnMediaPlayerListener = onMediaPlayerListener;
    }

    @Override
    public void notifyNetworkState(int state) {
        // Every config value travels as a string: numbers through "" + value (state 3 becomes
        // "3"), booleans as "1" or "0". The key names must match those the native layer reads.
        native_set_config("cmp_network_state", "" + state);
    }

    @Override
    public void notifyPhoneInUse(boolean inUse) {
        native_set_config("cmp_phone_in_use", inUse ? "1" : "0");
    }

    @Override
    public void notifyCredentials(Credentials credentials) {
        if (credentials == null) {
            native_notify_credentials(null, null);
        }
        else {
            native_notify_credentials(credentials.username, credentials.password);
        }
    }

    @Override
    public void setPrebufferLength(long milliSec) {
        // The length is sent in milliseconds, as the key suffix shows; 2500 becomes "2500".
        native_set_config("cmp_prebuffer_length_ms", "" + milliSec);
    }

    @Override
    public void setRebufferLength(long milliSec) {
        native_set_config("cmp_rebuffer_length_ms", "" + milliSec);
    }

    @Override
    public void setConnectTimeout(long milliSec) {
        native_set_config("cmp_connect_timeout_ms", "" + milliSec);
    }

    @Override
    public void setReadTimeout(long milliSec) {
        native_set_config("cmp_read_timeout_ms", "" + milliSec);
    }

    @Override
    public void setCacheLength(long milliSec) {
        native_set_config("cmp_cache_length_ms", "" + milliSec);
    }

    @Override
    public void setIcyEnabled(boolean enabled) {
        native_set_config("cmp_icy_enabled", enabled ? "1" : "0");
    }

    @Override
    public void setSmartRecoverRetries(int retries) {
        native_set_config("cmp_smart_recover_retries", "" + retries);
    }

    public void setSmartRecoverTimeout(int milliSec) {
        native_set_config("cmp_smart_recover_timeout_ms", "" + milliSec);
    }

    @Override
    public void setRepeatCount(int repeatCount) {
        native_set_config("cmp_repeat_count", "" + repeatCount);
    }

    @Override
    public void setDataGuardEnabled(boolean enabled) {
        native_set_config("cmp_data_guard_enabled", enabled ? "1" : "0");
    }

    @Override
    public void setPlaylistPreloadEnabled(boolean enabled) {
        native_set_config("cmp_playlist_preload_enabled", enabled ? "1" : "0");
    }

    @Override
    public void setUserAgent(String userAgent) {
        // The agent string goes through unchanged, null included.
        native_set_config("user_agent", userAgent);
    }

    public MediaInfo getMediaInfo() {
        // Returns the live object, not a copy, so it changes under the caller with each media info
        // batch; MediaInfo.copyFrom takes a snapshot.
        return mMediaInfo;
    }

    @Override
    public ArrayList<PlaylistItem> getPlaylistItems() {
        synchronized (mPlaylistItems) {
            // The copy is made under the lock, so callers can iterate without locking; the
            // PlaylistItem objects themselves are shared.
            return new ArrayList<PlaylistItem>(mPlaylistItems);
        }
    }

    @Override
    public CuePoint getCuePoint(int index) {
        // A negative result means no cue point at that index. Otherwise the native call is
        // expected to have reported one through native_callback_add_cue_point with is_temp 1, and
        // this returns whatever mTempCuePoint holds, which is the last temporary cue point
        // reported.
        return native_get_cue_point(index) < 0 ? null : mTempCuePoint;
    }

    @Override
    public ArrayList<CuePoint> getCuePoints() {
        synchronized (mCuePoints) {
            // Copied under the lock, like getPlaylistItems; the CuePoint objects are shared, not
            // copied.
            return new ArrayList<CuePoint>(mCuePoints);
        }
    }

    /**
     * All natives are static and take no player, so they act on the state native_init set up; the
     * player object itself reaches the native side only as the weak reference given here.
     */
    private static native void native_init(Object MediaPlayer_this);
    private static native void native_release();
    private static native void native_restore(String data[], String playlistUris[]);
    private static native void native_start(String uri, String mime, String title, String[] playlistUris, String username, String password);
    private static native void native_stop();
    private static native void native_resume();
    private static native void native_pause();
    private static native void native_start_rec(String path, long milliSecA, long milliSecB);
    private static native void native_stop_rec();
    private static native boolean native_is_playing();
    private static native boolean native_is_paused();
    private static native boolean native_is_recording();
    private static native void native_volume(float left, float right);
    private static native long native_get_playback_position();
    private static native long native_get_cache_duration();
    private static native long native_get_buffer_position();
    private static native void native_seek(long timeMs);
    private static native void native_notify_credentials(String username, String password);
    private static native void native_start_playlist_item(int index);
    private static native void native_prev_playlist_item();
    private static native void native_next_playlist_item();
    private static native void native_set_config(String key, String value);
    private static native int  native_get_cue_point(int index);
    private static native void native_update_media_info();
    private static native void native_update_cue_points();
    private static native void native_update_playlist_items();

    private static void native_callback_add_playlist_item(Object media_player_ref, byte filename[], String uri, String mime) {
        // The reference object is the one passed to native_init, so the unchecked cast holds for
        // calls coming back from that context.
        MediaPlayer thiz = ((WeakReference<MediaPlayer>) media_player_ref).get();
        if (thiz != null) {
            String filenameStr = null;

            // A null filename yields a PlaylistItem with a null name. If the detector finds no
            // charset, or the found name is not supported by String, the bytes are decoded with
            // the platform default charset.
            if (filename != null) {
                try {
                    // detect file name encoding
                    Charset detectedCharset = thiz.mCharDetector.detectCharset(filename, false);
                    if (detectedCharset == null) {
                        filenameStr = new String(filename);
                    }
                    else {
                        filenameStr = new String(filename, detectedCharset.name());
                    }
                } catch (UnsupportedEncodingException e) {
                    filenameStr = new String(filename);
                }
            }

            synchronized (thiz.mPlaylistItems) {
                thiz.mPlaylistItems.add(new PlaylistItem(filenameStr, uri, mime));
            }
        }
    }

    /**
     * keys and vals are parallel arrays. The loop runs over keys.length, so vals must be at least
     * as long. When either array is null, data stays null.
     */
    private static void native_callback_add_cue_point(Object media_player_ref, int is_temp, long id, int type, int flags, long pts, long duration, String[] keys, byte[][] vals) {
        MediaPlayer thiz = ((WeakReference<MediaPlayer>) media_player_ref).get();
        if (thiz != null) {
            CuePoint cp;
            CharsetDetector cd = thiz.mCharDetector;

            cp = new CuePoint();

            cp.id = id;
            cp.type = type;
            cp.flags = flags;
            cp.pts = pts;
            cp.duration = duration;

            // bundle attributes on cue point object
            if (keys != null && vals != null) {
                cp.data = new Bundle();

                int n = keys.length;
                for (int i = 0; i < n; ++i) {
                    byte strBuf[] = vals[i];
                    try {
                        Charset detectedCharset = cd.detectCharset(strBuf, false);
                        if (detectedCharset == null) {
                            cp.data.putString(keys[i], new String(strBuf));
                        }
                        else {
                            cp.data.putString(keys[i], new String(strBuf, detectedCharset.name()));
                        }
                    } catch (UnsupportedEncodingException e) {
                        cp.data.putString(keys[i], new String(strBuf));
                    }
                }
            }

            // is_temp 0 appends to the list that getCuePoints copies, 1 replaces the single
            // temporary cue point, and any other value discards the object built above.
            if (0 == is_temp) {
                synchronized (thiz.mCuePoints) {
                    thiz.mCuePoints.add(cp);
                }
            }
            else if (1 == is_temp) {
                // temporary cue point, returned by getCuePoint
                thiz.mTempCuePoint = cp;
            }
        }
    }

    private static void native_callback_on_state_event(Object media_player_ref, int what, int arg1) {
        MediaPlayer thiz = ((WeakReference<MediaPlayer>) media_player_ref).get();
        if (thiz != null) {
            // Forwarded on the caller's thread; updateStateEvent may call back into native code
            // before it notifies the listener.
            thiz.updateStateEvent(what, arg1);
        }
    }

    private static void native_callback_on_stats_event(Object media_player_ref, int what, long pts) {
        MediaPlayer thiz = ((WeakReference<MediaPlayer>) media_player_ref).get();
        if (thiz != null) {
            thiz.updateStatsEvent(what, pts);
        }
    }

    private static void native_callback_on_media_info_event(Object media_player_ref, String key, byte strBuf[]) {
        MediaPlayer thiz = ((WeakReference<MediaPlayer>) media_player_ref).get();
        if (thiz != null) {
            String str = null;
            if (strBuf != null) {
                // Only the two title keys get charset detection. Every other value is decoded with
                // the platform default charset, and a null buffer passes null on to
                // updateMediaInfo.
                if ("resolved_media_title".equals(key) || "media_title".equals(key)) {
                    try {
                        // detect title encoding
                        Charset detectedCharset = thiz.mCharDetector.detectCharset(strBuf, false);
                        if (detectedCharset == null) {
                            str = new String(strBuf);
                        }
                        else {
                            str = new String(strBuf, detectedCharset.name());
                        }
                    } catch (UnsupportedEncodingException e) {
                        str = new String(strBuf);
                    }
                }
                else {
                    str = new String(strBuf);
                }
            }
            thiz.updateMediaInfo(key, str);
        }
    }

    protected void updateStateEvent(int what, int arg1) {
        // When what is 40, the cue point list is emptied and rebuilt through
        // native_update_cue_points; when it is 42, the playlist is rebuilt the same way. The
        // listener is notified after the refresh call returns, so a getCuePoints or
        // getPlaylistItems call in onStateEvent can see the rebuilt list.
        if (40 == what) {
            synchronized(mCuePoints) {
                mCuePoints.clear();
            }
            native_update_cue_points();
        }
        else if (42 == what) {
            synchronized(mPlaylistItems) {
                mPlaylistItems.clear();
            }
            native_update_playlist_items();
        }
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onStateEvent(what, arg1);
        }
    }

    protected void updateStatsEvent(int what, long mediaPlayerStats) {
        if (mOnMediaPlayerListener != null) {
            // Passed through unchanged; nothing is kept on the Java side.
            mOnMediaPlayerListener.onStatsEvent(what, mediaPlayerStats);
        }
    }

    /**
     * Each key stores one field. The first key after an "end" clears mMediaInfo, so a batch of
     * req_uri, media_title and end leaves a MediaInfo whose reqUri and nested item title are set,
     * with every other field null or 0. Unknown keys store nothing but still count as the start of
     * a batch.
     */
    protected void updateMediaInfo(String key, String str) {
        if (!mClearedMediaInfo) {
            mMediaInfo.clear(); // make sure we have a clear media info obj
            mClearedMediaInfo = true;
        }

        if (MediaPlayer.METADATA_KEY_REQ_URI.equals(key)) {
            mMediaInfo.reqUri = str;
        }
        else if (MediaPlayer.METADATA_KEY_REQ_MIME.equals(key)) {
            mMediaInfo.reqMime = str;
        }
        else if ("playlist_uri".equals(key)) {
            mMediaInfo.playlistUri = str;
        }
        else if ("playlist_mime".equals(key)) {
            mMediaInfo.playlistMime = str;
        }
        else if ("resolved_media_title".equals(key)) {
            mMediaInfo.resolvedMediaTitle = str;
        }
        else if ("playlist_position".equals(key)) {
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for bad text,
                // so both cases leave the position at 0.
                mMediaInfo.playlistPosition = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                mMediaInfo.playlistPosition = 0;
            }
        }
        else if (MediaPlayer.METADATA_KEY_MEDIA_TYPE.equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                // The nested item is created lazily on the first media_* key of a batch and
                // survives until the next batch clears mMediaInfo.
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.type = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // media_type and media_duration print the parse failure and store 0, while the
                // other numeric keys store 0 without printing.
                e.printStackTrace();
                mMediaInfo.mediaItemInfo.type = 0;
            }
        }
        else if ("media_uri".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.uri = str;
        }
        else if ("media_mime".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.mime = str;
        }
        else if ("media_title".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.title = str;
        }
        else if ("media_album".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.album = str;
        }
        else if ("media_genre".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.genre = str;
        }
        else if ("media_duration".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.duration = Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mMediaInfo.mediaItemInfo.duration = 0;
            }
        }
        else if ("media_bitrate".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.bitrate = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                mMediaInfo.mediaItemInfo.bitrate = 0;
            }
        }
        else if ("media_sample_rate".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.sampleRate = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                mMediaInfo.mediaItemInfo.sampleRate = 0;
            }
        }
        else if ("media_channels".equals(key)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.channels = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                mMediaInfo.mediaItemInfo.channels = 0;
            }
        }
        else if (MediaPlayer.METADATA_KEY_END.equals(key)) {
            // The reset makes the next key start a fresh batch. The listener receives the live
            // object, which the next batch clears in place, so a listener that needs the values
            // later must copy them.
            mClearedMediaInfo = false; // reset
            if (MediaPlayer.this.mOnMediaPlayerListener != null) {
                MediaPlayer.this.mOnMediaPlayerListener.onMediaInfo(mMediaInfo);
            }
        }
    }

    /**
     * The what codes and values are those the native layer sent, unchanged; state events arrive
     * after any cue point or playlist refresh the code triggers.
     */
    public interface PlayerListener {
        public void onStateEvent(int what, int arg1);
        public void onStatsEvent(int what, long mediaPlayerStats);
        public void onMediaInfo(MediaInfo mediaInfo);
    }
}
