/*
 * Keeps a map from code strings to display values, downloaded from a server as an encrypted,
 * compressed JSON table and cached in a private file. Both init() and getCodeValue() compare the
 * stored last-update time with the update interval. When an update is due, a fresh 16-character
 * key is RSA-encrypted with the embedded public key and posted along with the stored table
 * version. On a "success" reply, the version, encrypted table, update time and key are stored, and
 * the table is then decrypted with that key, uncompressed and parsed into the map. Otherwise
 * init() rebuilds the map from the cached file using the stored key.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeTable {
    public final static String TAG = "CodeTable";

    // --------------------------------------------
    // server site params
    //
    public final static String CODE_TABLE_TEST_SERVER = "https://codetable-test.example/OSCode/queryByVersion";
    public final static String CODE_TABLE_DEV_SERVER = "https://codetable.example/OSCode/queryByVersion";

    // --------------------------------------------
    // shared preferences params
    //
    private static final String SHARED_REFS_CODE_TABLE_PARAM = "codeTableParams";
    private static final String SHARED_REFS_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String SHARED_REFS_TABLE_VERSION = "tableVersion";

    // --------------------------------------------
    // local file access
    //
    private final static String CODE_TABLE_FILE_NAME = "encryptcodetable";

    /**
     * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private final static long UPDATE_TABLE_INTERVAL = 12 * 60 * 60 * 1000;
    /**
     * Read only in debug mode, and parsed as milliseconds because it is compared against a
     * difference of currentTimeMillis values.
     */
    private final static String UPDATE_INTERVAL_PROPERTY = "debug.codetable.update_interval";

    private String mCodeTableServer;
    private String mPublicRsaKey;
    private long mUpdateInterval = 0;
    private boolean mIsDebug = false;

    private static final String RSA_PUBLIC_KEY_TEST = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCKt6BtdKUWQwNxKc6cazafELq1kSdQXwS5LUBOJHAhSF+01lzSjWIeT5KBcq0oEvYvUAUdEbIfUfQzIDRyywgsESDY5rf9Q3qP8Jm4LwkzmBlR25Cerfvd40ilEsOIVyveNTnRpE3zhllhFTwcYqlEWZf7s0tN4qwWuNm3wX0ExQIDAQAB";
    private static final String RSA_PUBLIC_KEY_DEV = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChroYxmXL6AVgTcT6JD6OYLSZHsUaoHaf8bzNnLE60qVHfLsdq64S758hgYSkuYlk7ul7Tyaf6vUi3EhEcIXa1WnkjORCPKHe0/yR46f6+h2SbyOSdVSXJO+zIKzmCmb01rtZRjytS9h2dS52Nna8AiO1laKA9Z9ir2cq+6jmDLQIDAQAB";

    /**
     * getAESKey returns 32 hex characters (16 bytes), and only the first 16 characters serve as
     * the key string, both when sending and when reloading from the file.
     */
    private static final int AES_KEY_LENGTH = 16;

    /**
     * Cleared and refilled under the object lock in invertJsonStrToMap, and read under the same
     * lock in getCodeValue.
     */
    HashMap<String, String> mCodeTableMap = new HashMap<String, String>();

    Context mContext;

    AESKeyStore mAesKeyStore = null;

    /**
     * Debug mode selects the test server and test public key. Both modes use the same 12-hour
     * default interval.
     */
    public CodeTable(Context ctx, boolean isDebug) {
        mContext = ctx;
        mAesKeyStore = new AESKeyStore(ctx);

        if (isDebug) {
            mIsDebug = true;
            mCodeTableServer = CODE_TABLE_TEST_SERVER;
            mUpdateInterval = UPDATE_TABLE_INTERVAL;
            mPublicRsaKey = RSA_PUBLIC_KEY_TEST;
        } else {
            mIsDebug = false;
            mCodeTableServer = CODE_TABLE_DEV_SERVER;
            mUpdateInterval = UPDATE_TABLE_INTERVAL;
            mPublicRsaKey = RSA_PUBLIC_KEY_DEV;
        }

    }

    /**
     * If an update is not due, or it fails, the map is filled from the cached file, which holds
     * the last table downloaded with a "success" reply.
     */
    public void init() {
        if (isNeedUpdate()) {
            if (!updateCodeTableByHttp()) {
                loadCodeTableFromFile();
            }
        } else {
            loadCodeTableFromFile();
        }
    }

    /**
     * The stored time defaults to 0, so the first run always counts as due. Example: last update
     * at 10:00 with a 12-hour interval is not due at 21:59 and is due just after 22:00, because
     * the comparison is strictly greater.
     */
    private boolean isNeedUpdate() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        long lastUpdateTime = prefs.getLong(SHARED_REFS_LAST_UPDATE_TIME, 0);

        long intervalTime = getUpdateTableInterval(mIsDebug);
        if (currentTime - lastUpdateTime > intervalTime) {
            return true;
        }

        return false;
    }

    /**
     * This may run a network request while holding the lock. If the update fails, the old map
     * stays in place. An unknown code comes back unchanged, so "E01" with no entry returns "E01".
     */
    public String getCodeValue(String code) {
        synchronized (this) {
            if (isNeedUpdate()) {
                updateCodeTableByHttp();
            }

            if (mCodeTableMap.containsKey(code)) {
                return mCodeTableMap.get(code);
            }
        }


        return code;
    }

    public boolean updateCodeTableByHttp() {
        boolean ret = false;
        try {
            // A new key is made for every request. The same 16 characters are sent RSA-encrypted
            // and are later used to decrypt the reply's data.
            String aesKey = getAESKey().substring(0, AES_KEY_LENGTH);
            String encryptAESStr = RSAUtils.publicEncrypt(aesKey, RSAUtils.getPublicKey(mPublicRsaKey));
            JSONObject postJson = new JSONObject();

            // Falls back to "default" until a successful reply has stored a version.
            postJson.put("version", getCodeTableVersion());
            postJson.put("password", encryptAESStr);
            HttpUtils httpConnect = new HttpUtils(mCodeTableServer);
            String response = httpConnect.httpPost(postJson, "UTF-8");
            if (response != null && !response.equals("")) {
                JSONObject responseJson = new JSONObject(response);
                String msg = responseJson.get("message").toString();
                // Version, encrypted file, time and key are all saved before the map is built, so
                // a later file reload pairs the cached table with the key that came with it.
                if (msg.equals("success")) {
                    saveVersion(responseJson.get("version").toString());
                    String encryptedCodeTableStr = responseJson.get("data").toString();
                    saveCodeTableToFile(encryptedCodeTableStr);
                    saveUpdateTime();
                    mAesKeyStore.saveAesKey(aesKey);
                    updateCodeTableMap(encryptedCodeTableStr, aesKey);
                    ret = true;
                } else {
                    // A non-success message still records the update time, so the next attempt
                    // waits a full interval. Returning false makes init fall back to the file.
                    saveUpdateTime();
                    ret = false;
                    Log.w(TAG, "get code table " + msg);
                }

            } else {
                // An empty reply leaves the update time alone, so the next call tries again.
                Log.w(TAG, "get code table fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "updateCodeTableByHttp Exception");
            ret = false;
        }

        return ret;
    }

    private String getCodeTableVersion() {
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        String version = prefs.getString(SHARED_REFS_TABLE_VERSION, "default");

        return version;
    }

    private void saveVersion(String version) {
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_REFS_TABLE_VERSION, version);
        editor.apply();
    }

    /**
     * Outside debug mode this always returns the 12-hour default. In debug mode it reads the
     * property through reflection on SystemProperties. An empty value, a non-numeric value
     * (NumberFormatException) or a reflection failure all fall back to the default.
     */
    private long getUpdateTableInterval(boolean isDebug) {
        try {
            if (!isDebug) {
                return UPDATE_TABLE_INTERVAL;
            }

            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class);
            String intervalStr = (String)get.invoke(null, UPDATE_INTERVAL_PROPERTY);
            if (intervalStr != null && !intervalStr.equals("")) {
                return Long.parseLong(intervalStr);
            } else {
                return UPDATE_TABLE_INTERVAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UPDATE_TABLE_INTERVAL;
        }
    }

    private void saveUpdateTime() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SHARED_REFS_LAST_UPDATE_TIME, currentTime);
        editor.apply();
    }

    /**
     * Produces a random 128-bit AES key and returns it as 32 uppercase hex characters.
     */
    public String getAESKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] keyBytes = secretKey.getEncoded();

        return parseByte2HexStr(keyBytes);
    }

    /**
     * Masking with 0xFF turns negative bytes into 0 to 255 before conversion, and single digits
     * get a leading zero. Example: byte -1 gives "FF", and byte 10 gives "a", which becomes "0A".
     */
    public String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Replaces the whole file each time. Closing the writer flushes it and closes the underlying
     * stream. Write errors are only logged.
     */
    private void saveCodeTableToFile(String data) {
        FileOutputStream out = null;
        BufferedWriter writer = null;
        try {
            out = mContext.openFileOutput(CODE_TABLE_FILE_NAME, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines are joined without separators, which rebuilds the single-line string written by
     * saveCodeTableToFile. A missing file or key raises an exception that is caught, leaving the
     * map as it was.
     */
    private String loadCodeTableFromFile() {
        FileInputStream input = null;
        BufferedReader reader = null;
        StringBuffer content = new StringBuffer();

        try {
            input = mContext.openFileInput(CODE_TABLE_FILE_NAME);
            reader = new BufferedReader(new InputStreamReader(input));
            String line = "";
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            String encryptedStr = content.toString();
            String key = mAesKeyStore.getAesKey();
            updateCodeTableMap(encryptedStr, key.substring(0, AES_KEY_LENGTH));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return content.toString();
    }

    /**
     * Decrypts first and then uncompresses. An empty or null result leaves the current map
     * untouched.
     */
    private void updateCodeTableMap(String encryptedCodeTableStr, String aesKey) {
        try {
            String decryptedTable = AESUtils.decryptAES(aesKey, encryptedCodeTableStr);
            String unzipStr = ZipUtils.uncompress(decryptedTable);

            if (unzipStr != null && !unzipStr.equals("")) {
                invertJsonStrToMap(unzipStr);
            }
        } catch (Exception e) {
            Log.w(TAG, "updateCodeTableMap exception");
            e.printStackTrace();
        }
    }

    /**
     * Expects an array of JSON objects and adds every key/value pair of each object. If a key
     * appears again later, the later value wins.
     */
    private void invertJsonStrToMap(String jsonStr) {
        try {
            synchronized (this) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                // The map is cleared only when the array has entries, so an empty table keeps the
                // previous values.
                if (jsonArray.length() > 0) {
                    mCodeTableMap.clear();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    Iterator<String> iterator = item.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = item.getString(key);
                        mCodeTableMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
