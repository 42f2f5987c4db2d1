/*
 * Static helpers that build display text: joining non-empty parts, rendering a millisecond
 * duration, joining two strings around a separator, and upper-casing the first character.
 */
package com.bravetro.xiialive.util;

import java.util.Locale;

public final class TextFormat {

    /**
     * Skips null and empty entries and puts two spaces between the rest, so {"a", null, "", "b"}
     * gives "a  b". arr must not be null.
     */
    public static String joinNonEmpty(String arr[]) {
        StringBuilder sb = new StringBuilder();

        for (String str : arr) {
            if (!CsvUtil.isNullOrEmpty(str)) {
                if (sb.length() > 0) {
                    sb.append("  ");
                }

                sb.append(str);
            }
        }

        return sb.toString();
    }

    /**
     * time is in milliseconds and is truncated to whole seconds. For example, 90061000 ms is 90061
     * s, which gives "0w 1d 01:01:01". With asMinutes it gives "25:01:01", because the hours are
     * not wrapped at 24 in that mode.
     */
    public static String formatDuration(final long time, final boolean asMinutes) {
        final long durationSecs = (time / 1000);

        final int weeks = (int) (durationSecs / 604800L);
        final int days = (int) (durationSecs % 604800L / 86400L);
        final int hours = (int) (durationSecs % 86400L / 3600L);
        final int minutes = (int) (durationSecs % 3600L / 60);
        final int secs = (int) (durationSecs % 60);

        if (asMinutes) {
            final int totalHours = (int) (durationSecs / 3600L);
            return String.format(Locale.US, "%02d:%02d:%02d", totalHours, minutes, secs);
        }

        return String.format(Locale.US, "%dw %dd %02d:%02d:%02d",
                weeks, days, hours, minutes, secs);
    }

    /**
     * With separator "-", ("a", "b") gives "a - b", while an empty str2 returns str1 alone. A null
     * str1 returns str2, even when str2 is empty, and two nulls return null.
     */
    public static String concatWithSeparator(String str1, String str2, String separator) {
        if (str1 != null) {
            if (str2 != null && str2.length() > 0) {
                str1 = str1 + " " + separator + " " + str2;
            }

        } else {
            if (str2 != null) {
                str1 = str2;
            } else {
                // Both are null
                str1 = null;
            }
        }

        return str1;
    }

    /**
     * Changes only the first character, so "abc" becomes "Abc". Null returns null and "" returns
     * "".
     */
    public static String capitalize(String src) {
        if (src == null)
            return null;

        if (src.length() <= 0)
            return "";

        final char c0 = src.charAt(0);
        return Character.toUpperCase(c0) + src.substring(1);
    }

}
