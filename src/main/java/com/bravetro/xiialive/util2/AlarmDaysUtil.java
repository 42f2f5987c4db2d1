/*
 * Turns a repeat-day mask into per-day flags and a readable list of short weekday names, and
 * formats times of day.
 */
package com.bravetro.xiialive.util2;

import android.content.Context;
import android.text.format.DateFormat;

import com.android.DroidLiveLite.R;

import java.text.DateFormatSymbols;

/**
 * Repeat days of an alarm: a 7-bit mask, Sunday in the highest bit (64) to Saturday (1).
 */
public final class AlarmDaysUtil {

    public static boolean[] toDayFlags(int mask) {
        final boolean[] flags = new boolean[7];
        for (int i = 0; i < 7; ++i) {
            // Index 0 tests bit 64 (Sunday) and index 6 tests bit 1 (Saturday); for example mask
            // 65 gives true at indexes 0 and 6 only.
            flags[i] = 0 != (mask & (64 >> i));
        }
        return flags;
    }

    public static String formatDays(Context context, int mask) {
        // Only the low 7 bits count: none set reads as never, all set as every day.
        if (0 == (mask & 127)) {
            return context.getString(R.string.alarm_repeat_never);
        }
        if (127 == (mask & 127)) {
            return context.getString(R.string.alarm_repeat_every_day);
        }
        final String[] names = new DateFormatSymbols().getShortWeekdays();
        final boolean[] flags = toDayFlags(mask);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; ++i) {
            if (flags[i]) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                // getShortWeekdays() holds Sunday..Saturday at 1..7.
                sb.append(names[i + 1]);
            }
        }
        // For example mask 65 gives the short names for Sunday and Saturday, as Sun, Sat in an
        // English locale.
        return sb.toString();
    }

    /**
     * Time of day in the device's 12/24-hour choice, with seconds when asked.
     */
    public static CharSequence formatTime(Context context, long timeMillis, boolean withSeconds) {
        // The 24-hour setting gives H:mm, or H:mm:ss with seconds; the 12-hour setting adds the
        // AM/PM marker, as in h:mm:ss a.
        final String pattern = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm";
        return DateFormat.format(pattern + (withSeconds ? ":ss" : "")
                + (DateFormat.is24HourFormat(context) ? "" : " a"), timeMillis);
    }
}
