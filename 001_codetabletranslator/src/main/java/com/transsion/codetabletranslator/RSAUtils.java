/*
 * Turns a Base64, X.509-encoded public key into a PublicKey and encrypts short text under it with
 * RSA/ECB/PKCS1Padding, returning single-line Base64. All failures propagate as exceptions.
 */
package com.transsion.codetabletranslator;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Wraps the AES key for the server under its RSA public key.
 */
public class RSAUtils {
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Base64 of an X.509 encoded RSA public key to the key.
     */
    public static PublicKey getPublicKey(String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    /**
     * Encrypts the UTF-8 bytes of data under the public key and gives them as Base64.
     */
    public static String publicEncrypt(String data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key admits at most 245 bytes of UTF-8
        // data; a 32-character hex string is 32 bytes and fits.
        byte[] encryptedBytes = cipher.doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }
}
