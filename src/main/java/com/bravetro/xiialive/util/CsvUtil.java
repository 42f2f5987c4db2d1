/*
 * Static string helpers for null checks and comma-separated text. splitCsv turns a comma-separated
 * string into trimmed entries, and the two join methods build comma-separated strings with no
 * spaces from a set or a list.
 */
package com.bravetro.xiialive.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class CsvUtil {

    public static boolean isNullOrEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null) {
            return (str2 == null);
        }

        return str1.equals(str2);
    }

    /**
     * Returns "" for a null or empty set, and entries follow the set's iteration order. A null
     * element makes toString throw NullPointerException.
     */
    public static String joinSetWithComma(final Set<String> set) {
        String ret = "";

        if (set != null) {
            final Object[] arr = set.toArray();

            for (int i = 0; i < arr.length; i++) {
                ret += arr[i].toString();

                if (i != arr.length - 1) {
                    ret += ",";
                }
            }

        }

        return ret;
    }

    /**
     * Never returns null. StringTokenizer skips empty fields, and blank fields trim to "". So " a,
     * ,b,," gives ["a", "", "b"].
     */
    public static ArrayList<String> splitCsv(final String src) {
        ArrayList<String> ret;

        if (src == null) {
            ret = new ArrayList<>();
        } else {
            ret = new ArrayList<>();
            final StringTokenizer st = new StringTokenizer(src, ",");
            while (st.hasMoreTokens()) {
                final String str = st.nextToken();
                ret.add(str.trim());
            }
        }

        return ret;
    }

    /**
     * list must not be null. An empty leading entry leaves the builder empty, so the next entry
     * gets no comma before it: ["", "a"] gives "a".
     */
    public static String joinWithComma(List<String> list) {
        final StringBuilder sb = new StringBuilder();

        for (String str : list) {
            if (sb.length() == 0) {
                sb.append(str);
            } else {
                sb.append("," + str);
            }
        }

        return sb.toString();
    }

}
