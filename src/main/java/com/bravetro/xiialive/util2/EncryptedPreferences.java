package com.bravetro.xiialive.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bravetro.xiialive.constants.ByteConstants;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

/**
 * Preferences whose values are kept AES-encrypted with a key of this app on this device, through
 * the same obfuscator the trial and Twitter prefs use; keys stay plain. A value that can't be read
 * back gives the default.
 */
public final class EncryptedPreferences {

    private final PreferenceObfuscator prefs;

    public EncryptedPreferences(Context context, SharedPreferences prefs) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.prefs = new PreferenceObfuscator(prefs,
                new AESObfuscator(ByteConstants.SALT, context.getPackageName(), deviceId));
    }

    public String getString(String name, String defValue) {
        return prefs.getString(name, defValue);
    }

    public int getInt(String name, int defValue) {
        try {
            return Integer.parseInt(getString(name, Integer.toString(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String name, long defValue) {
        try {
            return Long.parseLong(getString(name, Long.toString(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public EncryptedEditor newEditor() {
        return new EncryptedEditor();
    }

    public final class EncryptedEditor {

        /**
         * A null value removes the key.
         */
        public EncryptedEditor putEncryptedString(String name, String value) {
            prefs.putString(name, value);
            return this;
        }

        public EncryptedEditor putEncryptedInt(String name, int value) {
            return putEncryptedString(name, Integer.toString(value));
        }

        public EncryptedEditor putEncryptedLong(String name, long value) {
            return putEncryptedString(name, Long.toString(value));
        }

        public void commit() {
            prefs.commit();
        }
    }
}
