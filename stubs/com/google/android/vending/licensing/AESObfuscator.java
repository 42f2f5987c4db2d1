// Stand-in for the Play licensing library's AESObfuscator (the library is not served here).
// It really encrypts: AES-256/CBC with a random IV, keyed by SHA-256 of salt, application id and
// device id; the value's key is sealed in with it, so a value read under another key, device or
// application fails with ValidationException.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SecretKeySpec secret;

    /**
     * One SHA-256 pass makes the key, where the library uses PBKDF2, so neither can read values
     * the other stored.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "\n" + deviceId).getBytes(StandardCharsets.UTF_8));
            secret = new SecretKeySpec(digest.digest(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            // A fresh IV for each call makes two encryptions of the same value differ here, unlike
            // the library, whose fixed IV gives the same output each time.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal((key + "\n" + original).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(obfuscated);
            if (in.length < 32) {
                throw new ValidationException("Too short: " + obfuscated);
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(in, 0, 16));
            String plain = new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
            String prefix = key + "\n";
            if (!plain.startsWith(prefix)) {
                throw new ValidationException("Value was not stored under key " + key);
            }
            return plain.substring(prefix.length());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
