package com.bravetro.xiialive.db.type;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ValidationException;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.constants.ByteConstants;

import java.util.StringTokenizer;

public final class LicenseToken {

    public String keyPart;
    public String valuePart;

    private LicenseToken(String key, String value) {
        keyPart = key;
        valuePart = value;
    }

    /**
     * A null key yields "", which decodeToken turns into null. A null value encrypts the key
     * alone, which later decodes with the value "".
     */
    public static String encodeToken(String key, String value) {
        if (key == null)
            return "";

        if (value == null)
            return encryptValue(key);

        return encryptValue(key + ":" + value);
    }

    public static LicenseToken decodeToken(String token) {
        LicenseToken ret = null;
        final String decoded = decryptValue(token);

        if (decoded != null) {
            // StringTokenizer skips empty fields and only the first token after the key is used.
            // So "k:a:b" gives the value "a", and ":v" gives the key "v" with the value "".
            final StringTokenizer st = new StringTokenizer(decoded, ":");
            final String key = st.hasMoreTokens() ? st.nextToken() : "";
            final String value = st.hasMoreTokens() ? st.nextToken() : "";
            ret = new LicenseToken(key, value);
        }

        return ret;
    }

    private static String encryptValue(String src) {
        final Context ctx = AppConfig.getAppContext();
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String xtra = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                + tm.getDeviceId();
        final AESObfuscator obfuscator = new AESObfuscator(ByteConstants.SALT,
                ctx.getPackageName(), xtra);
        return obfuscator.obfuscate(src, "");
    }

    private static String decryptValue(String src) {
        String ret = null;

        if (src != null && src.length() > 0) {
            final Context ctx = AppConfig.getAppContext();
            final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String xtra = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + tm.getDeviceId();
            final AESObfuscator obfuscator = new AESObfuscator(ByteConstants.SALT,
                    ctx.getPackageName(), xtra);

            try {
                ret = obfuscator.unobfuscate(src, "");
            } catch (ValidationException e) {}

            if (ret == null)
                ret = null;
        }

        return ret;
    }

}
