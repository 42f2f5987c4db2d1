/*
 * Resolves a media target, following playlists down to the actual stream, and exposes the outcome
 * as a MediaInfo and a list of PlaylistItem. When the native libraries loaded, probe hands the
 * work to native code, which reports back through native_callback_add_media_info and
 * native_callback_add_playlist_item. Those fill mMediaInfo and mPlaylistItems, and getMediaInfo
 * and getPlaylistItems ask the native side to replay its results into them. Without the libraries,
 * probeHttp does the work in Java and stores into mHttpInfo and mPlaylistItems. Expected order is
 * probe, then the getters, then release; every native call passes mNativeInstance.
 */
package com.bravetro.media;

import android.util.Base64;

import com.bravetro.media.legacy.MimeTypeChecker;
import com.bravetro.media.legacy.playlist.M3uPlaylistParser;
import com.bravetro.media.legacy.playlist.PlaylistParser;
import com.bravetro.media.legacy.playlist.PlsPlaylistParser;
import com.bravetro.media.legacy.playlist.RefPlaylistParser;
import com.bravetro.media.legacy.playlist.XmlPlaylistParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

/* Java helper class around MediaProbe api */
public class MediaProbe {
    static {
        // Runs on class load, so the native libraries are in place before native_init or any other
        // native method here is called. Without them the probe runs in Java (probeHttp).
        try {
            // An UnsatisfiedLinkError is swallowed and leaves NativeLibLoader.loaded false, which
            // every method below checks to pick the native or the Java path.
            NativeLibLoader.loadLibraries();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Handle from native_init, passed to every native call; stays 0 when the libraries are absent
     * and is set back to 0 by release.
     */
    private long mNativeInstance;

    /* Detects the string charset */
    private CharsetDetector mCharDetector = new CharsetDetector();

    /* MediaInfo stores probe results. Every time MediaProbe.probe() is call we need to reset the old values */
    private MediaInfo mMediaInfo = new MediaInfo();
    /**
     * Cleared by each probe, filled by the native playlist callback or by probeHttp, and returned
     * directly by getPlaylistItems.
     */
    private ArrayList<PlaylistItem> mPlaylistItems = new ArrayList<PlaylistItem>();

    /** What probeHttp found, handed out by getMediaInfo as the native side's would be. */
    private final MediaInfo mHttpInfo = new MediaInfo();
    /**
     * Kept here as well as sent to native code so that probeHttp can send it too.
     */
    private String mUserAgent;

    public MediaProbe() {
        if (NativeLibLoader.loaded) {
            mNativeInstance = native_init();
        }
    }

    /**
     * Cancels any running probe before the native instance is freed, so nothing is still working
     * on a handle that is about to go away.
     */
    public void release() {
        if (!NativeLibLoader.loaded) {
            return;
        }
        cancel();
        native_release(mNativeInstance);
        mNativeInstance = 0;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        if (NativeLibLoader.loaded) native_set_config(mNativeInstance, "user_agent", userAgent);
    }

    public int probe(String target, String contentType) {
        return probe(target, contentType, null);
    }

    /**
     * Both result holders are cleared first, so values from an earlier target cannot leak into
     * this one. The Java path returns 0 or one of the negative codes listed on probeHttp.
     */
    public int probe(String target, String contentType, Credentials credentials) {
        mMediaInfo.clear();
        mPlaylistItems.clear();
        if (!NativeLibLoader.loaded) {
            return probeHttp(target, contentType, credentials);
        }
        // Without credentials, both username and password go to native code as null.
        return (credentials == null) ? native_probe(mNativeInstance, target, contentType, null, null) : native_probe(mNativeInstance, target, contentType, credentials.username, credentials.password);
    }

    public int cancel() {
        return NativeLibLoader.loaded ? native_cancel(mNativeInstance) : 0;
    }

    public MediaInfo getMediaInfo() {
        // The same mMediaInfo object is cleared and returned each time, so a reference kept from
        // an earlier call changes when this runs again.
        mMediaInfo.clear();

        /* Retrieve media info from native code */
        if (NativeLibLoader.loaded) native_update_media_info(this, mNativeInstance);
        else mMediaInfo.copyFrom(mHttpInfo);

        return mMediaInfo;
    }

    public ArrayList<PlaylistItem> getPlaylistItems() {
        /* Retrieve playlist items from native code */
        if (NativeLibLoader.loaded) native_update_playlist_items(this, mNativeInstance);

        return mPlaylistItems;
    }

    /**
     * The probe without the native library: follows the target over HTTP through its playlists (up
     * to four levels) to the stream, whose ICY headers give the title, genre and bitrate. Codes as
     * the native probe's: -46 credentials wanted, -6 no connection, -10 bad url, -28 empty playlist,
     * -219 unsupported playlist.
     */
    private int probeHttp(String target, String contentType, Credentials credentials) {
        // mHttpInfo starts empty on each probe; the requested uri and mime are recorded even when
        // the probe then fails.
        mHttpInfo.clear();
        mHttpInfo.reqUri = target;
        mHttpInfo.reqMime = contentType;
        String url = target;
        // The first mime comes from the target and the caller's content type. A server
        // Content-Type overrides it on each hop below.
        String mime = MimeTypeChecker.guessMimeType(target, contentType);
        try {
            // Each pass is one HTTP request. A stream ends the loop with 0, and a playlist moves
            // url to its first entry. After four playlists in a row the loop exits and -28 is
            // returned.
            for (int level = 0; level < 4; level++) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Requests ICY metadata, which is where the icy-name, icy-genre and icy-br
                    // headers read below come from.
                    connection.setRequestProperty("Icy-MetaData", "1");
                    if (mUserAgent != null) {
                        connection.setRequestProperty("User-Agent", mUserAgent);
                    }
                    // Basic auth is sent only when this hop's host equals the original target's
                    // host, compared case-insensitively; a playlist entry on another host gets no
                    // Authorization header.
                    if (credentials != null && connection.getURL().getHost().equalsIgnoreCase(new URL(target).getHost())) {
                        final String user = credentials.username + ":" + credentials.password;
                        connection.setRequestProperty("Authorization", "Basic "
                                + Base64.encodeToString(user.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
                    }
                    // A 401 maps to -46 and any other status of 400 or above maps to -6; anything
                    // below 400 carries on.
                    final int code = connection.getResponseCode();
                    if (401 == code) {
                        return -46;
                    } else if (code >= 400) {
                        return -6;
                    }
                    final String type = connection.getContentType();
                    // Parameters are dropped, so 'audio/mpeg; charset=x' becomes 'audio/mpeg'.
                    // With no Content-Type the previous guess is kept.
                    mime = MimeTypeChecker.guessMimeType(url, type == null ? mime : type.split(";")[0].trim());
                    if (!MimeTypeChecker.isPlaylistMime(mime)) {
                        final MediaInfo.MediaItemInfo item = new MediaInfo.MediaItemInfo();
                        item.uri = url;
                        item.mime = mime;
                        item.genre = connection.getHeaderField("icy-genre");
                        final String bitrate = connection.getHeaderField("icy-br");
                        try {
                            // Only the first comma-separated value counts: 'icy-br: 128,128' gives
                            // 128, and a missing or non-numeric value gives 0.
                            item.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate.split(",")[0].trim());
                        } catch (NumberFormatException e) {
                            item.bitrate = 0;
                        }
                        final String name = connection.getHeaderField("icy-name");
                        // When the server sends no icy-name, the title falls back to the first
                        // entry of the last parsed playlist.
                        mHttpInfo.resolvedMediaTitle = name != null ? name
                                : (mPlaylistItems.isEmpty() ? null : mPlaylistItems.get(0).title);
                        mHttpInfo.mediaItemInfo = item;
                        // A direct stream with no playlist in front still yields one PlaylistItem,
                        // whose title may be null.
                        if (mPlaylistItems.isEmpty()) {
                            mPlaylistItems.add(new PlaylistItem(name, url, mime));
                        }
                        return 0;
                    }
                    // The parser is chosen by mime, trying PLS, M3U, ASF reference, then the XML
                    // format; anything else returns -219.
                    final PlaylistParser parser = MimeTypeChecker.isPlsMime(mime) ? new PlsPlaylistParser()
                            : MimeTypeChecker.isM3uMime(mime) ? new M3uPlaylistParser()
                            : MimeTypeChecker.isAsfMime(mime) ? new RefPlaylistParser()
                            : MimeTypeChecker.isDarfmMime(mime) ? new XmlPlaylistParser() : null;
                    if (parser == null) {
                        return -219;
                    }
                    // Cleared at each level, so the list holds only the entries of the deepest
                    // playlist reached.
                    mPlaylistItems.clear();
                    parser.parse(connection.getInputStream(), mPlaylistItems);
                    if (mPlaylistItems.isEmpty()) {
                        return -28;
                    }
                    // playlistUri and playlistMime end up describing the last playlist followed.
                    mHttpInfo.playlistUri = url;
                    mHttpInfo.playlistMime = mime;
                    // Only the first entry is followed. Its mime is guessed from the URL alone
                    // because no response for it has been seen yet.
                    url = mPlaylistItems.get(0).url;
                    mime = MimeTypeChecker.guessMimeType(url, null);
                } finally {
                    // Also runs on every return inside the loop, so each connection is closed.
                    connection.disconnect();
                }
            }
            return -28;
        } catch (MalformedURLException e) {
            // A malformed URL gives -10. Other I/O and runtime failures give -6, for example a
            // non-HTTP URL failing the HttpURLConnection cast.
            return -10;
        } catch (IOException | RuntimeException e) {
            return -6;
        }
    }

    /* Jni native BEGIN */
    private static native long native_init();

    private static native void native_release(long nativeInstance);

    private static native void native_set_config(long nativeInstance, String key, String value);

    private static native int native_probe(long nativeInstance, String target, String contentType, String username, String password);

    private static native int native_cancel(long nativeInstance);

    private static native void native_update_media_info(Object probeObject, long nativeInstance);

    private static native void native_update_playlist_items(Object probeObject, long nativeInstance);

    @SuppressWarnings("unused")
    private void native_callback_add_media_info(String key, byte[] data) {
        String value = null;
        if (data != null) {
            /* make sure media or resolved title is properly encoded
             * chineese chars, etc.
             */
            if ("resolved_media_title".equals(key) || "media_title".equals(key)) {
                try {
                    Charset charset = mCharDetector.detectCharset(data, true);
                    if (charset == null) {
                        charset = Charset.defaultCharset();
                    }

                    // Takes the charset name, so a failing lookup raises
                    // UnsupportedEncodingException, which falls back to the default charset.
                    value = new String(data, charset.name());
                } catch (java.io.UnsupportedEncodingException e) {
                    value = new String(data);
                }
            } else {
                value = new String(data);
            }
        }

        /* Intercept media info and update structure */
        updateMediaInfo(key, value);
    }

    @SuppressWarnings("unused")
    private void native_callback_add_playlist_item(byte[] data, String url, String mime) {
        String title = null;
        if (data != null) {
            try {
                Charset charset = mCharDetector.detectCharset(data, true);
                if (charset == null) {
                    charset = Charset.defaultCharset();
                }

                title = new String(data, charset.name());
            } catch (java.io.UnsupportedEncodingException e) {
                title = new String(data);
            }
        }

        mPlaylistItems.add(new PlaylistItem(title, url, mime));
    }

    /* Jni native END */

    /* Helper private methods BEGIN */

    private void updateMediaInfo(String confName, String confValue) {
        if ("req_uri".equals(confName)) {
            mMediaInfo.reqUri = confValue;
        } else if ("req_mime".equals(confName)) {
            mMediaInfo.reqMime = confValue;
        } else if ("playlist_uri".equals(confName)) {
            mMediaInfo.playlistUri = confValue;
        } else if ("playlist_mime".equals(confName)) {
            mMediaInfo.playlistMime = confValue;
        } else if ("resolved_media_title".equals(confName)) {
            mMediaInfo.resolvedMediaTitle = confValue;
        } else if ("playlist_position".equals(confName)) {
            try {
                // A null or non-numeric value throws NumberFormatException and the field becomes
                // 0; for example, '12a' gives 0.
                mMediaInfo.playlistPosition = Integer.parseInt(confValue);
            } catch (java.lang.NumberFormatException e) {
                mMediaInfo.playlistPosition = 0;
            }
        } else if ("media_type".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.type = Integer.parseInt(confValue);
            } catch (java.lang.NumberFormatException e) {
                e.printStackTrace();
                mMediaInfo.mediaItemInfo.type = 0;
            }
        } else if ("media_uri".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.uri = confValue;
        } else if ("media_mime".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.mime = confValue;
        } else if ("media_title".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.title = confValue;
        } else if ("media_album".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.album = confValue;
        } else if ("media_genre".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            mMediaInfo.mediaItemInfo.genre = confValue;
        } else if ("media_duration".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.duration = Long.parseLong(confValue);
            } catch (java.lang.NumberFormatException e) {
                e.printStackTrace();
                mMediaInfo.mediaItemInfo.duration = 0;
            }
        } else if ("media_bitrate".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.bitrate = Integer.parseInt(confValue);
            } catch (java.lang.NumberFormatException e) {
                mMediaInfo.mediaItemInfo.bitrate = 0;
            }
        } else if ("media_sample_rate".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.sampleRate = Integer.parseInt(confValue);
            } catch (java.lang.NumberFormatException e) {
                mMediaInfo.mediaItemInfo.sampleRate = 0;
            }
        } else if ("media_channels".equals(confName)) {
            if (mMediaInfo.mediaItemInfo == null) {
                mMediaInfo.mediaItemInfo = new MediaInfo.MediaItemInfo();
            }
            try {
                mMediaInfo.mediaItemInfo.channels = Integer.parseInt(confValue);
            } catch (java.lang.NumberFormatException e) {
                mMediaInfo.mediaItemInfo.channels = 0;
            }
        }
    }

    /* Helper private ends */
}
