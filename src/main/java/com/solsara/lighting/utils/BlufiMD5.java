/*
 * Computes the MD5 digest of a byte array, and returns null when the input is null or the
 * algorithm is unavailable.
 */
package com.solsara.lighting.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BlufiMD5 {
    public static byte[] getMD5Bytes(byte[] in) {
        try {
            // JCA matches algorithm names case-insensitively, so "md5" resolves to MD5.
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            messageDigest.update(in);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
