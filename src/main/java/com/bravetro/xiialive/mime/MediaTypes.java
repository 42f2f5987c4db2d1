/*
 * Classifies MIME types and URLs for stream and playlist handling. The predicates compare a MIME
 * string, ignoring case, against fixed lists, and formatName maps a MIME type to a short format
 * label. guessMimeType derives a MIME type from a URL's extension. All members are static and
 * share the precompiled patterns. As an example of how the methods fit together, a ".pls" URL
 * guesses to "audio/x-scpls", which isPlaylistMime accepts and formatName labels "PLS".
 */
package com.bravetro.xiialive.mime;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

public final class MediaTypes {

    /**
     * Each pattern finds its extension anywhere in the string when a word boundary follows it.
     * "/list.pls?id=3" matches, but "/list.plsx" does not, and "a.m3u8" does not match the m3u
     * pattern.
     */
    private static final Pattern plsPattern = Pattern.compile("\\.pls\\b");
    private static final Pattern m3uPattern = Pattern.compile("\\.m3u\\b");
    private static final Pattern asfPattern = Pattern.compile("\\.asf\\b");
    private static final Pattern asxPattern = Pattern.compile("\\.asx\\b");
    private static final Pattern wmaPattern = Pattern.compile("\\.wma\\b");
    private static final Pattern xlPattern = Pattern.compile("\\.xl\\b");

    /**
     * Null gives false. Otherwise the result is true for the listed M3U, PLS and ASX types, or for
     * any type that isDarfmMime accepts.
     */
    public static boolean isPlaylistMime(final String mimeType) {
        return mimeType != null
                // M3U
                && ((mimeType.equalsIgnoreCase("audio/mpegurl")
                || mimeType.equalsIgnoreCase("audio/x-mpegurl")
                || mimeType.equalsIgnoreCase("audio/playlist")
                || mimeType.equalsIgnoreCase("audio/m3u"))
                // PLS
                || (mimeType.equalsIgnoreCase("application/pls-id")
                || mimeType.equalsIgnoreCase("x-winamp-playlist")
                || mimeType.equalsIgnoreCase("audio/x-scpls"))
                // ASX
                || (mimeType.equalsIgnoreCase("video/x-ms-asf")
                || mimeType.equalsIgnoreCase("video/x-ms-asf"))
                || isDarfmMime(mimeType));
    }

    /**
     * True only for the two fixed strings below, ignoring case. Null gives false.
     */
    @Deprecated
    public static boolean isFlatPlaylistMime(final String mimeType) {
        if (mimeType != null
                && (mimeType.equalsIgnoreCase("application/flat-playlist")
                || mimeType.equalsIgnoreCase("xiialive-db-id"))) {
            return true;
        }

        return false;
    }

    /**
     * Only "application/pls-id" counts here, so a type such as "audio/x-scpls", which
     * isPlaylistMime accepts, gives false.
     */
    public static boolean isPlsMime(final String mimeType) {
        if (mimeType != null) {
            return mimeType.equalsIgnoreCase("application/pls-id");
        }

        return false;
    }

    public static boolean isDbFavMime(String mimeType) {
        if (mimeType == null)
            return false;

        if (mimeType.equalsIgnoreCase("application/db-fav"))
            return true;

        return false;
    }

    /**
     * These three types also make isPlaylistMime return true and make formatName return an empty
     * string.
     */
    public static boolean isDarfmMime(String mimeType) {
        if (mimeType != null) {
            if (mimeType.equalsIgnoreCase("application/darfm-station-id")
                    || mimeType.equalsIgnoreCase("application/darfm-id")
                    || mimeType.equalsIgnoreCase("application/darfm"))
                return true;
        }

        return false;
    }

    public static boolean isXlPlaylist(Uri uri, String mime) {
        if (uri == null)
            return false;

        if (TextUtils.equals(mime, "application/xl"))
            return true;

        final String scheme = uri.getScheme();

        if (TextUtils.equals(scheme, "content") && TextUtils.equals("application/octet-stream", mime)) {
            return true;
        } else if (TextUtils.equals(scheme, "file")) {
            if (xlPattern.matcher(uri.toString()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "N/A" for null or empty input, "" for the darfm types, and a short label for the
     * known types. Any other input comes back unchanged, so "audio/flac" stays "audio/flac".
     * Matching ignores case, so "AUDIO/MPEG" becomes "MPEG".
     */
    public static String formatName(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) {
            return "N/A";
        }

        if (mimeType.equalsIgnoreCase("application/darfm-id")
                || mimeType.equalsIgnoreCase("application/darfm-station-id")
                || mimeType.equalsIgnoreCase("application/darfm")) {
            return "";
        }

        if (mimeType.equalsIgnoreCase("audio/mpeg")) {
            mimeType = "MPEG";

        } else if (mimeType.equalsIgnoreCase("audio/aacp")) {
            mimeType = "AAC+";

        } else if (mimeType.equalsIgnoreCase("audio/aac")) {
            mimeType = "AAC";

        } else if (mimeType.equalsIgnoreCase("x-winamp-playlist")
                || mimeType.equalsIgnoreCase("application/pls-id")
                || mimeType.equalsIgnoreCase("audio/x-scpls")) {
            mimeType = "PLS";

        } else if (mimeType.equalsIgnoreCase("audio/mpegurl")
                || mimeType.equalsIgnoreCase("audio/x-mpegurl")
                || mimeType.equalsIgnoreCase("audio/playlist")
                || mimeType.equalsIgnoreCase("audio/m3u")) {
            mimeType = "M3U";

        } else if (mimeType.equalsIgnoreCase("audio/mp3")
                || mimeType.equalsIgnoreCase("audio/x-mp3")) {
            mimeType = "MP3";

        } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
            mimeType = "MP4";

        } else if (mimeType.equalsIgnoreCase("audio/mp4a-latm")) {
            mimeType = "MP4A";

        } else if (mimeType.equalsIgnoreCase("audio/asf")
                || mimeType.equalsIgnoreCase("video/x-ms-asf-plugin")) {
            mimeType = "ASF";

        } else if (mimeType.equalsIgnoreCase("video/x-ms-asf")
                || mimeType.equalsIgnoreCase("video/x-ms-asf")) {
            mimeType = "ASX";

        } else if (mimeType.equalsIgnoreCase("audio/x-ms-wma")) {
            mimeType = "WMA";

        } else if (mimeType.equalsIgnoreCase("audio/ogg")
                || mimeType.equalsIgnoreCase("application/ogg")) {
            mimeType = "OGG";

        } else if (mimeType.equalsIgnoreCase("application/vnd.apple.mpegURL")
                || mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            mimeType = "M3U8";

        } else if (mimeType.equalsIgnoreCase("application/flv")) {
            mimeType = "FLV";
        }

        return mimeType;
    }

    public static String guessMimeType(String url, String ret) {
        if (url != null) {
            if (plsPattern.matcher(url).find()) {
                ret = "audio/x-scpls";

            } else if (m3uPattern.matcher(url).find()) {
                ret = "audio/m3u";

            } else if (url.endsWith(".mp3")) {
                ret = "audio/mp3";

            } else if (url.endsWith(".mpeg")) {
                ret = "audio/mpeg";

            } else if (url.endsWith(".mp4") || url.endsWith(".m4a")) {
                ret = "audio/mp4";

            } else if (asfPattern.matcher(url).find()) {
                ret = "audio/asf";

            } else if (asxPattern.matcher(url).find()) {
                ret = "video/x-ms-asf";

            } else if (wmaPattern.matcher(url).find()) {
                ret = "audio/x-ms-wma";

            } else if (url.endsWith(".ogg")) {
                ret = "audio/ogg";
            }
        }

        return ret;
    }
}
