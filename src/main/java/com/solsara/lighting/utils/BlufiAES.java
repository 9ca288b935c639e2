package com.solsara.lighting.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given transformation, key and IV. A new cipher is made for every call. Any cipher
 * failure (including a missing or wrongly sized key) is thrown as a RuntimeException.
 */
public class BlufiAES {
    private final byte[] mKey;
    private final String mTransformation;
    private final byte[] mIv;

    public BlufiAES(byte[] key, String transformation, byte[] iv) {
        mKey = key;
        mTransformation = transformation;
        mIv = iv;
    }

    private byte[] doFinal(int mode, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance(mTransformation);
            cipher.init(mode, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(mIv));
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] encrypt(byte[] content) {
        return doFinal(Cipher.ENCRYPT_MODE, content);
    }

    public byte[] decrypt(byte[] content) {
        return doFinal(Cipher.DECRYPT_MODE, content);
    }
}
