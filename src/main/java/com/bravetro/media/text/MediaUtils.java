/*
 * Two stateless helpers: a size estimate from duration and bitrate, and a rewrite of streaming URL
 * schemes to http.
 */
package com.bravetro.media.text;

public final class MediaUtils {
    /**
     * A bitrate of zero or less is replaced by defaultBitrate. For example, bitrate 128 and
     * duration 60 give 128*60*0.128 = 983.04, which is truncated to 983. bitrate*duration is an
     * int product, computed before the double multiply.
     */
    public static int estimateSize(int duration, int bitrate, int defaultBitrate) {
        boolean useDefault = false;
        if (bitrate <= 0) {
            useDefault = true;
        }
        if (useDefault) {
            bitrate = defaultBitrate;
        }
        return (int) (bitrate * duration * 0.128d);
    }

    public static String normalizeStreamUrl(String url) {
        String converted = null;

        if (url != null) {
            converted = url;

            // Only the five listed schemes are rewritten; https and any other scheme are returned
            // as is. replaceAll is case-insensitive and replaces every match in the string,
            // including later ones inside the query.
            if (!converted.toLowerCase().startsWith("http://")) {
                if (converted.toLowerCase().startsWith("icyx://")) {
                    converted = converted.replaceAll("(?i)icyx://", "http://");
                } else if (converted.toLowerCase().startsWith("icy://")) {
                    converted = converted.replaceAll("(?i)icy://", "http://");
                } else if (converted.toLowerCase().startsWith("mms://")) {
                    converted = converted.replaceAll("(?i)mms://", "http://");
                } else if (converted.toLowerCase().startsWith("mmsh://")) {
                    converted = converted.replaceAll("(?i)mmsh://", "http://");
                } else if (converted.toLowerCase().startsWith("mmst://")) {
                    converted = converted.replaceAll("(?i)mmst://", "http://");
                }
            }
        }
        return converted;
    }
}
