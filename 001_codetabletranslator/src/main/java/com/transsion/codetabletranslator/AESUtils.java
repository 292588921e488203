/*
 * Decodes the Base64 reply data, decrypts it with AES/ECB/PKCS5Padding and reads the result as
 * UTF-8. Every failure is logged and turned into null, so callers must check for null instead of
 * catching an exception.
 */
package com.transsion.codetabletranslator;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the code table that the server sends encrypted under the AES key of the request.
 */
public class AESUtils {
    public static final String TAG = "AESUtils";
    private static final String AES_MODE = "AES/ECB/PKCS5Padding";

    /**
     * data is Base64 of AES/ECB/PKCS5Padding under the UTF-8 bytes of key; gives the UTF-8 text,
     * or null when it cannot be decrypted.
     */
    public static String decryptAES(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            // The length of the key in UTF-8 bytes sets the AES size: 16 bytes give AES-128 and 32
            // give AES-256, while other lengths make init throw.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "decryptAES failed: " + e);
            return null;
        }
    }
}
