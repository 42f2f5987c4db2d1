/*
 * Splits a track string into an artist part and a title part at the first " - ", after turning
 * underscores into spaces.
 */
package com.bravetro.xiialive.util;

public final class TitleSplitter {

    /**
     * Returns null for null or empty input. Without " - ", element 0 holds the whole trimmed text
     * and element 1 is null. For example, "A_-_B - C" becomes "A - B - C" and splits into ["A", "B
     * - C"].
     */
    public static String[] splitArtistTitle(String src) {
        String[] ret = null;

        if (!CsvUtil.isNullOrEmpty(src)) {
            // replace underscore with space
            src = src.replaceAll("_", " ");

            final int firstSplitter = src.indexOf(" - ");
            if (firstSplitter == -1) {
                ret = new String[2];
                ret[0] = src.trim();
                ret[1] = null;

            } else {
                ret = new String[2];
                ret[0] = src.substring(0, firstSplitter).trim();
                ret[1] = src.substring(firstSplitter + 3).trim();
            }
        }

        return ret;
    }

}
