package com.bravetro.xiialive.util;

public final class NumberParser {

    public static int parseIntOrDefault(final String src, final int def) {
        int ret = def;

        if (src != null) {
            try {
                // parseInt allows a sign but no whitespace, so " 5" and values outside the int
                // range yield def.
                ret = Integer.parseInt(src);

            } catch (NumberFormatException e) {
                // invalid input keeps def
            }
        }

        return ret;
    }

    public static long parseLongOrDefault(final String src, final long def) {
        long ret = def;

        if (src != null) {
            try {
                // The same rules apply for long: " 5" or an out-of-range value yields def.
                ret = Long.parseLong(src);

            } catch (NumberFormatException e) {
                // invalid input keeps def
            }
        }

        return ret;
    }

}
