/*
 * Classifies MIME type strings into playlist families and guesses a MIME type from a URL's
 * extension. Each is* check is a whole-string, case-insensitive comparison and returns false for
 * null. isPlaylistMime combines the m3u, pls, asf and darfm checks. guessMimeType works on its
 * own: it returns the given type unchanged unless the URL matches an extension. The only shared
 * state is the set of static patterns, which never change.
 */
package com.bravetro.media.legacy;

import java.util.regex.Pattern;

public final class MimeTypeChecker {
    private static final Pattern plsExtension = Pattern.compile("\\.pls\\b");
    private static final Pattern m3uExtension = Pattern.compile("\\.m3u\\b");
    private static final Pattern asfExtension = Pattern.compile("\\.asf\\b");
    private static final Pattern asxExtension = Pattern.compile("\\.asx\\b");
    private static final Pattern wmaExtension = Pattern.compile("\\.wma\\b");
    private static final Pattern xlExtension = Pattern.compile("\\.xl\\b");

    /**
     * The result is true when any of the four checks matches. application/flat-playlist and the
     * other flat types are tested only by isFlatPlaylistMime.
     */
    public static boolean isPlaylistMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = isM3uMime(mimeType) || isPlsMime(mimeType) || isAsfMime(mimeType)
                    || isDarfmMime(mimeType);
        }

        return bReturnValue;
    }

    @Deprecated
    public static boolean isFlatPlaylistMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = (mimeType.equalsIgnoreCase("application/flat-playlist"))
                    || (mimeType.equalsIgnoreCase("xiialive-db-id"));
        }

        return bReturnValue;
    }

    /**
     * The whole string is compared, so a value with parameters, such as "audio/x-mpegurl;
     * charset=utf-8", gives false.
     */
    public static boolean isM3uMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = (mimeType.equalsIgnoreCase("audio/mpegurl"))
                    || (mimeType.equalsIgnoreCase("audio/x-mpegurl"))
                    || (mimeType.equalsIgnoreCase("audio/playlist"))
                    || (mimeType.equalsIgnoreCase("audio/m3u"));
        }

        return bReturnValue;
    }

    public static boolean isPlsMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = (mimeType.equalsIgnoreCase("application/pls-id"))
                    || (mimeType.equalsIgnoreCase("x-winamp-playlist"))
                    || (mimeType.equalsIgnoreCase("audio/x-scpls"));
        }

        return bReturnValue;
    }

    public static boolean isAsfMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = (mimeType.equalsIgnoreCase("video/x-ms-asf"))
                    || (mimeType.equalsIgnoreCase("video/x-ms-asf"));
        }

        return bReturnValue;
    }

    public static boolean isDarfmMime(String mimeType) {
        boolean bReturnValue = false;

        if (mimeType != null) {
            bReturnValue = (mimeType.equalsIgnoreCase("application/darfm-station-id"))
                    || (mimeType.equalsIgnoreCase("application/darfm-id"))
                    || (mimeType.equalsIgnoreCase("application/darfm"));
        }

        return bReturnValue;
    }

    public static String guessMimeType(String url, String mimeType) {
        String sReturnValue = mimeType;

        // A null url returns mimeType as passed, and mimeType may itself be null.
        if (url != null) {
            if (plsExtension.matcher(url).find()) {
                sReturnValue = "audio/x-scpls";
            } else if (m3uExtension.matcher(url).find()) {
                sReturnValue = "audio/m3u";
            } else if (url.endsWith(".mp3")) {
                sReturnValue = "audio/mp3";
            } else if (url.endsWith(".mpeg")) {
                sReturnValue = "audio/mpeg";
            } else if ((url.endsWith(".mp4")) || (url.endsWith(".m4a"))) {
                sReturnValue = "audio/mp4";
            } else if (asfExtension.matcher(url).find()) {
                sReturnValue = "audio/asf";
            } else if (asxExtension.matcher(url).find()) {
                sReturnValue = "video/x-ms-asf";
            } else if (wmaExtension.matcher(url).find()) {
                sReturnValue = "audio/x-ms-wma";
            } else if (url.endsWith(".ogg")) {
                sReturnValue = "audio/ogg";
            }
        }

        return sReturnValue;
    }
}
