package com.bravetro.xiialive.util;

import android.util.Base64;

/**
 * Encodes the query parameters of directory result uris; flags as in android.util.Base64.
 */
public final class ByteEncoder {

    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
