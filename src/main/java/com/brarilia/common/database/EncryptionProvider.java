/*
 * Encrypts and decrypts setting values with AES/CBC/PKCS5Padding and returns ciphertext as
 * lowercase hex. The key is the first 16 bytes of a SHA-256 digest over a stored seed plus the
 * device ID, passed through deriveInsecureKey, then built lazily and cached. Each call's IV is the
 * first 16 bytes of a SHA-256 digest of its initKey, so decryption must use the same initKey. The
 * seed is kept in the settings table under SETTINGS_REGISTERED_PATH, so MobileSecurityDatabase
 * must exist before the first key is derived.
 */
package com.brarilia.common.database;

import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.security.InsecureSHA1PRNGKeyDerivator;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manager class for encrypting and decrypting settings via provided unique device ID.
 */
public class EncryptionProvider {

    private static final String TAG = EncryptionProvider.class.getSimpleName();

    /**
     * Set only by init, and getInstance throws until then. Each init call replaces it with a new
     * instance that has no cached key.
     */
    private static EncryptionProvider INSTANCE = null;

    /**
     * Sixteen bytes, the AES-128 key size; used as the seed length, the truncated digest length
     * and the derived key length.
     */
    private static final int KEY_LENGTH = 16;

    private static final int HEX_RADIX = 16;

    /**
     * The cached seed hex string, null until initSeed has run.
     */
    private static String sSecureRandom = null;

    /**
     * Sixteen bytes from SecureRandom.getSeed written as 32 hex characters, computed once when the
     * class loads. It becomes the stored seed only if no seed was stored before.
     */
    public static final String ONE_TIME_SECURE_RANDOM =
            EncryptionProvider.bytesToHex(SecureRandom.getSeed(KEY_LENGTH));

    private final String CHAR_SET = "UTF-8";

    private Cipher mCipher;

    private MessageDigest mMessageDigest;

    private SecretKeySpec mSecretKeySpec;

    /**
     * The first 16 bytes of the seed-and-device digest. getKey computes it once and then returns
     * it for the life of this instance.
     */
    private byte[] mEncryptionBlob = null;

    private String mDeviceId;

    /**
     * A single permit serializes encrypt and decryptByte, which share mCipher and mMessageDigest.
     * Each releases it only once acquire has returned.
     */
    private final Semaphore mSemaphore = new Semaphore(1);

    /**
     * If the provider lacks AES/CBC/PKCS5Padding or SHA-256, mCipher or mMessageDigest stays null
     * and the failure is logged instead of thrown.
     */
    private EncryptionProvider(String deviceId) {

        mDeviceId = deviceId;

        try {
            mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mMessageDigest = MessageDigest.getInstance("SHA-256");

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "NoSuchPaddingException", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Does not load the seed; MobileSecurityDatabase.init calls initSeed after this returns.
     */
    public static EncryptionProvider init(String deviceId) {
        Log.d(TAG, "init");
        INSTANCE = new EncryptionProvider(deviceId);
        return INSTANCE;
    }

    public synchronized static EncryptionProvider getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("encryption provider must be first be initialized by calling 'init'");
        }

        return INSTANCE;
    }

    /**
     * Reads the stored seed through the database singleton, so it throws if MobileSecurityDatabase
     * has no instance yet. When nothing is stored it saves ONE_TIME_SECURE_RANDOM through
     * writeSetting. Because encrypt returns values for SETTINGS_REGISTERED_PATH unchanged, the
     * seed is kept as plain hex, and readSetting reads it back without decrypting.
     */
    public static void initSeed() {
        String secureRandomSeed =
                MobileSecurityDatabase.getInstance().readSetting(Settings.SETTINGS_REGISTERED_PATH, Settings.TABLE_DEFINITION, "");

        if (TextUtils.isEmpty(secureRandomSeed)) {
            Log.d(TAG, "initSeed");
            secureRandomSeed = ONE_TIME_SECURE_RANDOM;
            MobileSecurityDatabase.getInstance().writeSetting(Settings.SETTINGS_REGISTERED_PATH,
                    secureRandomSeed, Settings.TABLE_DEFINITION);
        }

        Log.d(TAG, "initSeed secureRandomSeed set");
        sSecureRandom = secureRandomSeed;
    }

    /**
     * The first call with no cached seed goes to the database through initSeed; later calls return
     * the cached string.
     */
    public static String getSecureRandomSeed() {
        if (TextUtils.isEmpty(sSecureRandom)) {
            initSeed();
        }

        Log.d(TAG, "getSecureRandomSeed");
        return sSecureRandom;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The masks undo sign
     * extension from widening the byte to an int: byte 0xAB becomes int -85, (v & 0xF0) >>> 4
     * gives 10 and v & 0x0F gives 11, producing "ab". An empty array gives "".
     */
    public static String bytesToHex(byte[] seed) {
        if (seed == null) {
            return null;
        }

        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[seed.length * 2];

        int j = 0;
        for (byte aSeed : seed) {
            int v = aSeed;
            hexChars[j++] = hexArray[(v & 0xF0) >>> 4];
            hexChars[j++] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static byte[] hexToBytes(String seed) {

        // Null or fewer than two characters yields null, so an empty string decodes to null rather
        // than to an empty array.
        if (seed == null || seed.length() < 2) {
            return null;
        }

        int len = seed.length();
        byte[] data = new byte[len / 2];

        // Each pair of characters becomes one byte: "0a1f" gives data[0] = (0 << 4) + 10 = 10 and
        // data[1] = (1 << 4) + 15 = 31.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(seed.charAt(i), HEX_RADIX) << 4)
                    + Character.digit(seed.charAt(i + 1), HEX_RADIX));
        }

        return data;
    }

    /**
     * Hashes the seed followed by the device ID with SHA-256 and keeps the first KEY_LENGTH bytes.
     * digest resets mMessageDigest, so the next update starts a fresh hash.
     */
    private byte[] getKey() {
        if (null != mEncryptionBlob) {
            return mEncryptionBlob;
        }

        String secureRandom = getSecureRandomSeed();

        try {
            mMessageDigest.update((secureRandom + mDeviceId).getBytes(CHAR_SET));
            mEncryptionBlob = new byte[KEY_LENGTH];

            byte[] keyDigest = mMessageDigest.digest();
            System.arraycopy(keyDigest, 0, mEncryptionBlob, 0, mEncryptionBlob.length);
            return mEncryptionBlob;

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
            return null;
        }
    }

    /**
     * Feeds the 16-byte digest key to deriveInsecureKey with length KEY_LENGTH and returns the
     * encoded bytes of the resulting spec. Any failure propagates to the caller as an Exception.
     */
    private byte[] getRawKey() throws Exception {
        byte[] key = getKey();
        SecretKeySpec secretKeySpec =
                new SecretKeySpec(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(key, KEY_LENGTH), "AES");
        return secretKeySpec.getEncoded();
    }

    /**
     * Applies the same digest-and-truncate step as getKey to any string. maxKeyLength must not
     * exceed the 32-byte SHA-256 output or arraycopy throws. Callers pass 16, one AES block, so a
     * given initKey always maps to the same IV.
     */
    private byte[] padKey(String key, int maxKeyLength) {

        byte[] keyBytes = null;

        try {
            mMessageDigest.update(key.getBytes(CHAR_SET));
            keyBytes = new byte[maxKeyLength];
            byte[] keyDigest = mMessageDigest.digest();
            System.arraycopy(keyDigest, 0, keyBytes, 0, keyBytes.length);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }

        return keyBytes;
    }

    /**
     * Encrypts the input.
     *
     * @return Returns hex-encoded result of the encryption.
     */
    public String encrypt(byte[] data, String initKey) {

        byte[] encodedBytes;

        // Null input is treated as empty. PKCS5 padding still adds a full block, so the result is
        // 16 cipher bytes, or 32 hex characters.
        if (data == null) {
            data = "".getBytes();
        }

        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;

            // IV and key are both prepared while the permit is held, because padKey and getKey use
            // the shared mMessageDigest.
            byte[] iv = padKey(initKey, 16);
            mCipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(), new IvParameterSpec(iv));
            // Padding rounds up to the next whole block: 5 input bytes give 16 cipher bytes, and
            // 16 input bytes give 32. Hex encoding then doubles the length.
            encodedBytes = mCipher.doFinal(data);

        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "IllegalBlockSizeException", e);
            encodedBytes = null;

        } catch (BadPaddingException e) {
            Log.e(TAG, "BadPaddingException", e);
            encodedBytes = null;

        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException", e);
            encodedBytes = null;

        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            encodedBytes = null;

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            encodedBytes = null;

        } finally {
            if (acquired) {
                mSemaphore.release();
            }
        }

        // Every failure path leaves encodedBytes null, and bytesToHex passes that null through.
        return bytesToHex(encodedBytes);
    }

    public String encrypt(String data, String initKey) {

        String encrypted;

        // There is no need to encrypt unique path
        if (Settings.SETTINGS_REGISTERED_PATH.equals(initKey)) {
            Log.i(TAG, "Secure Random equals " + initKey);
            // Returned as-is, even when null, which matches readSetting skipping decryption for
            // this key.
            return data;

        } else if (data == null) {
            // A null value is stored as the encryption of the empty string, so it decrypts to ""
            // rather than to null.
            data = "";
        }

        try {
            encrypted = encrypt(data.getBytes(CHAR_SET), initKey);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * Built on first use and cached. If getRawKey throws, the field stays null and the next call
     * tries again.
     */
    private SecretKeySpec getSecretKeySpec() {
        if (mSecretKeySpec == null) {
            try {
                mSecretKeySpec = new SecretKeySpec(getRawKey(), "AES");

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        return mSecretKeySpec;
    }

    /**
     * Rebuilds the spec on every call, unlike the lazy getter. getKey still returns
     * mEncryptionBlob once that is set, so the digest is not recomputed.
     */
    public void updateSecretKeySpec() {
        try {
            mSecretKeySpec = new SecretKeySpec(getRawKey(), "AES");

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Decrypt the input.
     *
     * @param encoded hex-encoded string to be decrypted
     * @return Returns original data.
     */
    public byte[] decryptByte(String encoded, String initKey) {
        // Null input returns before the permit is taken. The String-returning decrypt already
        // turns empty input and empty keys into null before calling here.
        if (encoded == null) {
            return null;
        }

        boolean acquired = false;
        try {
            mSemaphore.acquire();
            acquired = true;

            byte[] iv = padKey(initKey, 16);
            mCipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(), new IvParameterSpec(iv));

            // Ciphertext that is not a whole number of blocks fails in doFinal with
            // IllegalBlockSizeException. A wrong key or IV usually surfaces as
            // BadPaddingException. Both cases return null.
            byte[] encodedBytes = hexToBytes(encoded);
            if (encodedBytes == null) {
                return null;

            } else {
                return mCipher.doFinal(encodedBytes);
            }

        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException", e);
            return null;

        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "IllegalBlockSizeException", e);
            return null;

        } catch (BadPaddingException e) {
            Log.e(TAG, "BadPaddingException", e);
            return null;

        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "InvalidAlgorithmParameterException", e);
            return null;

        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            return null;

        } finally {
            // Exceptions not caught above, such as runtime errors, still release the permit here
            // before they propagate.
            if (acquired) {
                mSemaphore.release();
            }
        }
    }

    public String decrypt(String encoded, String initKey) {
        // Returns null at once for empty or null input. MobileSecurityDatabase.getDecryptedValue
        // treats that null the same as a decryption failure.
        if (initKey == null || encoded == null || encoded.length() == 0 || initKey.length() == 0) {
            return null;
        }

        String decrypted;
        byte[] decryptedBytes = decryptByte(encoded, initKey);
        if (decryptedBytes == null) {
            decrypted = null;

        } else {
            try {
                // Decodes with the same UTF-8 charset that encrypt used to turn the string into
                // bytes.
                decrypted = new String(decryptedBytes, CHAR_SET);

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException", e);
                decrypted = null;
            }
        }

        return decrypted;
    }
}
