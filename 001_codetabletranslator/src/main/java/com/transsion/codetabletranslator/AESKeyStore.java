/*
 * Keeps an AES key at rest by wrapping it with an RSA key pair held in the Android keystore under
 * one alias, and stores only the RSA-encrypted, Base64-encoded result in private shared
 * preferences. The constructor opens the keystore and creates the pair the first time, recording
 * that in a preference flag so later instances skip generation. saveAesKey encrypts with the
 * certificate's public key and writes the text; getAesKey reads it back and decrypts with the
 * private key. Both hold this instance's lock, and both report failure by return value instead of
 * throwing.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class AESKeyStore {
    public static String TAG = "AESKeyStore";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";//安卓密钥库名字固定
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String KEYSTORE_ALIAS = "KEYSTORE_AES_CODE_TABLE";
    private static final String SHARED_REFS_NAME = "codeTableTranslator";
    private static final String SHARED_REFS_HAS_GEN_RSA_KEY = "hasGenRsaKey";
    private static final String SHARED_REFS_AES_KEY = "encryptedAesKey";

    /**
     * Loaded Android keystore; stays null if getInstance fails in the constructor, which makes
     * later encrypt and decrypt calls throw inside their own catch blocks.
     */
    private KeyStore mKeyStore;
    private Context mContext = null;
    public AESKeyStore(Context ctx) {
        mContext = ctx;
        boolean hasGenRSA = false;
        try {
            mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            mKeyStore.load(null);

            SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
            // The preference flag, not the keystore contents, decides whether to generate; if the
            // keystore entry is gone while the flag survives, no new pair is created here.
            hasGenRSA = prefs.getBoolean(SHARED_REFS_HAS_GEN_RSA_KEY, false);

            if (!hasGenRSA) {
                generateRSAKey_AboveApi23();
            }
        } catch(Exception e) {
            // Any failure, key generation included, is only printed; the object is still built and
            // later calls report failure through their return values.
            e.printStackTrace();
        }
    }

    /**
     * 保存AES对称密钥
     * 重要保存的AES的Key是经过base64编码的
     */
    public boolean saveAesKey(String aesKey) {
        try {
            synchronized (this) {
                // aesKey is treated as Base64 text and decoded before RSA encryption, so the
                // stored blob holds the decoded bytes, not the string's characters.
                String encryptData = encryptAesKeyByRSA(aesKey);

                SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_REFS_AES_KEY, encryptData);
                // apply writes to disk asynchronously, but later reads of the same preferences see
                // the new value at once.
                editor.apply();
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*****************************************************
     * 获取SharedPrefs中保存的AES密钥，使用RSA方式解密
     * 结果经过base64编码，失败时返回空字符串
     *****************************************************/
    public String getAesKey() {
        try {
            synchronized (this) {
                SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
                // A missing entry yields "", which still goes to decryptByRSA; any exception there
                // makes the method return "".
                String encryptData = prefs.getString(SHARED_REFS_AES_KEY, "");

                String aesDecryptKey = decryptByRSA(encryptData);
                return aesDecryptKey;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ======================================================
    /**
     * 				RSA 公钥加密  私钥解密
     *
     * 在AndroidKeyStore中生成RSA密钥对，用途为加密和解密，
     * 摘要为SHA-256/SHA-512，填充方式为PKCS1。
     * 生成后在SharedPrefs中记录，避免重复生成。
     *
     ******************************************************/
    private void generateRSAKey_AboveApi23() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);

        // The pair is authorised only for encrypt and decrypt with PKCS1 padding, which must match
        // RSA_MODE because the keystore rejects a cipher whose padding was not listed at
        // generation.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();

        keyPairGenerator.initialize(keyGenParameterSpec);
        keyPairGenerator.generateKeyPair();

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written only after generateKeyPair returns, so a failed generation is tried
        // again by the next constructor.
        editor.putBoolean(SHARED_REFS_HAS_GEN_RSA_KEY, true);
        editor.apply();
    }

    /*****************************************************************
     *  RSA 加密，结果将经过Base64编码
     *  aesKey为的AES - key为经过Base64Encode编码的字符串
     *****************************************************************/
    private String encryptAesKeyByRSA(String aesKey) throws Exception {
        //使用公钥加密 Key
        byte[] plainText = Base64.decode(aesKey, Base64.DEFAULT);

        // Encryption takes the public key from the certificate stored with the pair, not from the
        // private key entry.
        PublicKey publicKey = mKeyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedByte = cipher.doFinal(plainText);

        // Base64.DEFAULT wraps lines and ends with a newline; decode accepts that form, so the
        // stored text decodes back to the same ciphertext.
        return Base64.encodeToString(encryptedByte, Base64.DEFAULT);
    }

    /*****************************************
     * RSA解密，
     * @param encryptedText  Base64Encode编码后字符串
     * @return Base64Encode编码后解密
     *****************************************/
    private String decryptByRSA(String encryptedText) throws Exception {
        //使用私钥解密Key
        PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        // The result is Base64 of the raw decrypted bytes with the DEFAULT trailing newline, so it
        // can differ from the string given to saveAesKey, e.g. a 32-character input comes back as
        // those 32 characters plus a newline.
        String aesKey = Base64.encodeToString(decryptedBytes, Base64.DEFAULT);

        return aesKey;
    }

}
