/*
 * Encrypts setting values with AES-256/GCM and encodes them as Base64 text. Each call draws a
 * fresh 12-byte IV and writes it in front of the cipher text and its 16-byte tag; decrypting reads
 * the IV back from that prefix. The key comes from Settings on every call. A missing or
 * wrong-sized key is replaced by a new random one, and values sealed under the old key then
 * decrypt to null. Failures are logged and give null, never an exception.
 */
package com.brarilia.common.security.new_aes;

import android.util.Base64;
import android.util.Log;

import com.brarilia.common.database.Settings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM encryption of setting values. Each value gets its own random IV, stored in front of
 * the cipher text. The key is made at random on first use and kept through
 * {@link Settings#writeKey(byte[])}; it is read back through {@link Settings#readKey()}, so
 * SecureDB must be initialised first.
 */
public class EncryptionProviderAes {

    private static final String TAG = EncryptionProviderAes.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 32 bytes gives AES-256.
     */
    private static final int KEY_LENGTH = 32;
    /**
     * 12 bytes is the IV length GCM handles directly.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The full 128-bit tag is kept, so every value grows by 16 bytes.
     */
    private static final int TAG_BITS = 128;

    private static EncryptionProviderAes INSTANCE;

    private final SecureRandom mRandom = new SecureRandom();

    private EncryptionProviderAes() {
    }

    /**
     * Made lazily under the class lock, so only one instance exists.
     */
    public static synchronized EncryptionProviderAes getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EncryptionProviderAes();
        }
        return INSTANCE;
    }

    /**
     * Synchronized, so two threads finding no key don't each store a different random key.
     */
    private synchronized SecretKeySpec key() {
        byte[] key = Settings.readKey();
        if (key == null || key.length != KEY_LENGTH) {
            key = new byte[KEY_LENGTH];
            mRandom.nextBytes(key);
            Settings.writeKey(key);
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Encrypts the text (null counts as ""); null when encryption fails.
     */
    public byte[] encrypt(String value) {
        // For example, "abc" gives 12 IV + 3 + 16 tag = 31 bytes, which is 44 Base64 characters.
        return encrypt((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each value is needed; reusing one with the same GCM key would expose
            // the data.
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    public String encryptToString(String value) {
        return toText(encrypt(value));
    }

    public String encryptToString(byte[] value) {
        // decrypt always decodes the result as UTF-8, so only bytes that are valid UTF-8 come back
        // unchanged.
        return toText(encrypt(value == null ? new byte[0] : value));
    }

    /**
     * The text, or null when the bytes are not a value encrypted with this key.
     */
    public String decrypt(byte[] encrypted) {
        // Anything of 12 bytes or less cannot hold an IV plus cipher text; a real value has at
        // least 28 bytes.
        if (encrypted == null || encrypted.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
            // A wrong key or changed bytes fail the tag check and end in the catch, giving null.
            return new String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // Text that is not valid Base64 makes decode throw IllegalArgumentException, which
            // gives null.
            return decrypt(Base64.decode(encrypted, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    private static String toText(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
