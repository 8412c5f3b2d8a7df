/*
 * Hashes the UTF-8 bytes of a text with SHA-1 and returns the digest as lowercase hex.
 */
package com.syrotor.lite.threading.hashing;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text, in hex.
 */
public final class StringHasher {
    private StringHasher() {
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number and padded to 40 digits, so a digest that
            // starts with a zero byte still gives 40 characters.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so callers are not made to handle this checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
