/*
 * Turns a string into a lowercase hexadecimal digest: each static helper builds a new instance and
 * passes a fixed algorithm name to getHash, or to getHashWithSalt, which hashes the text with the
 * salt appended. Both methods log the error and return null when the platform lacks the algorithm.
 */
package com.brarilia.common.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtility {

    private static final String TAG = "HashUtility";

    public static String sha1(String text) {
        return new HashUtility().getHash(text, "SHA-1");
    }

    public static String sha256(String text, String salt) {
        return new HashUtility().getHashWithSalt(text, salt, "SHA-256");
    }

    public static String sha512(String text) {
        return new HashUtility().getHash(text, "SHA-512");
    }

    /**
     * getHash the hash of a text as a lowercase hex string
     *
     * @param text to be hashed
     * @param alg  hash algorithm
     * @return hashed text, or null if the algorithm doesn't exist
     */
    String getHash(String text, String alg) {
        String result = null;
        byte[] hash;
        StringBuilder hexString;
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            md.reset();
            // getBytes uses the platform default charset, so non-ASCII text can give different
            // digests on different devices. A null text throws an uncaught NullPointerException.
            md.update(text.getBytes());

            hash = md.digest();
            // Each byte becomes two hex digits, so SHA-256's 32 bytes give 64 characters.
            hexString = new StringBuilder(hash.length << 1);

            for (int i = 0, count = hash.length; i < count; i++) {
                // Masking before shifting removes sign extension from negative bytes. For example,
                // 0xAB (-85) gives 0xA0 >> 4 = 10, written 'a', then 0x0B, written 'b'. Leading
                // zeros survive, so 0x05 gives "05".
                hexString.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit((hash[i] & 0x0f), 16));
            }

            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm '" + alg + "' doesn't exist", e);
        }

        return result;
    }

    String getHashWithSalt(String text, String salt, String algorithm) {
        String result = null;
        byte[] hash;
        StringBuilder hexString;
        try {
            // The salt goes after the text, so sha256("pw", "s1") hashes "pws1". A null salt
            // appends the word "null".
            text += salt;
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            md.update(text.getBytes());

            hash = md.digest();
            hexString = new StringBuilder(hash.length << 1);

            for (int i = 0, count = hash.length; i < count; i++) {
                hexString.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit((hash[i] & 0x0f), 16));
            }

            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm '" + algorithm + "' doesn't exist", e);
        }

        return result;
    }
}
