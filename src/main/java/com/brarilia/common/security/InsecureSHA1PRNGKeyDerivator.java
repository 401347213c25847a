package com.brarilia.common.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives key bytes from a seed the way a freshly seeded "SHA1PRNG" generator produced them, so
 * that data encrypted with such keys can still be read: the output is the concatenation of
 * SHA-1(seed || counter) for counter = 0, 1, 2 ... (counter as 8 big-endian bytes), cut to the
 * requested length.
 * <p>
 * Use it only to read data written by older versions.
 */
public class InsecureSHA1PRNGKeyDerivator {

    private static final int DIGEST_LENGTH = 20;

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
        byte[] key = new byte[keySizeInBytes];
        long counter = 0;
        for (int offset = 0; offset < keySizeInBytes; offset += DIGEST_LENGTH, counter++) {
            sha1.reset();
            sha1.update(seed);
            for (int shift = 56; shift >= 0; shift -= 8) {
                sha1.update((byte) (counter >>> shift));
            }
            byte[] block = sha1.digest();
            System.arraycopy(block, 0, key, offset, Math.min(DIGEST_LENGTH, keySizeInBytes - offset));
        }
        return key;
    }
}
