package com.bravetro.xiialive.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences whose values are kept AES-encrypted with a key of this app on this device; keys
 * stay plain. Every value is stored as its encrypted text, so a value that can't be read back
 * gives the default.
 */
public final class EncryptedPreferences {

    private final SharedPreferences prefs;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public EncryptedPreferences(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + deviceId).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(hash, 0, 16, "AES");
        iv = new IvParameterSpec(hash, 16, 16);
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher.doFinal(data);
    }

    public String getString(String name, String defValue) {
        final String value = prefs.getString(name, null);
        if (null == value) {
            return defValue;
        }
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defValue;
        }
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
        return new EncryptedEditor(prefs.edit());
    }

    public final class EncryptedEditor {

        private final SharedPreferences.Editor editor;

        EncryptedEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * A null value removes the key.
         */
        public EncryptedEditor putEncryptedString(String name, String value) {
            if (null == value) {
                editor.remove(name);
            } else {
                try {
                    editor.putString(name, Base64.encodeToString(
                            crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        public EncryptedEditor putEncryptedInt(String name, int value) {
            return putEncryptedString(name, Integer.toString(value));
        }

        public EncryptedEditor putEncryptedLong(String name, long value) {
            return putEncryptedString(name, Long.toString(value));
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
