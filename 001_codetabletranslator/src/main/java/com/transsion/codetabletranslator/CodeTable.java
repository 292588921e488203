/*
 * Maintains an in-memory map from pack names to codes, filled from an AES-encrypted JSON table
 * fetched from a server and cached in a private file. A fetch creates a fresh AES key and sends it
 * RSA-encrypted with the embedded public key, along with the cached table version. On a success
 * reply it saves the version, the encrypted table, the time and the AES key through AESKeyStore,
 * then decrypts the table into the map. init and getCodeValue fetch again once more than twelve
 * hours have passed since the last success; otherwise, or when the fetch in init fails, the cached
 * file is decrypted with the stored key.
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
import java.util.HashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeTable {

    private static final String CODE_TABLE_FILE_NAME = "encryptcodetable";
    private static final String SHARED_REFS_CODE_TABLE_PARAM = "codeTableParams";
    private static final String SHARED_REFS_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String SHARED_REFS_TABLE_VERSION = "tableVersion";
    private static final String SHARED_REFS_TABLE_CONTENT = "encryptTable";

    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms; the product fits in int before widening to
     * long.
     */
    private static final long UPDATE_TABLE_INTERVAL = 12 * 60 * 60 * 1000;
    private static final String RSA_PUBLIC_KEY =
    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCKt6BtdKUWQwNxKc6cazafELq1kSdQXwS5LUBOJHAhSF+01lzSjWIeT5KBcq0oEvYvUAUdEbIfUfQzIDRyywgsESDY5rf9Q3qP8Jm4LwkzmBlR25Cerfvd40ilEsOIVyveNTnRpE3zhllhFTwcYqlEWZf7s0tN4qwWuNm3wX0ExQIDAQAB";
    public static final String CODE_TABLE_SERVER = "https://codetable.example/OSCode/queryAesCodeByVersion";
    public static final String TAG = "CodeTable";

    /**
     * Shared by lookup and refresh; it is replaced only when a decrypted table parses to a
     * non-empty array, so a failed or empty refresh keeps the previous entries.
     */
    HashMap<String, String> mCodeTableMap = new HashMap<String, String>();

    Context mContext = null;
    AESKeyStore mAesKeyStore = null;
    public CodeTable(Context ctx) {
        mContext = ctx;
        // Building the AESKeyStore may generate the RSA pair on first use, so construction can
        // already touch the keystore.
        mAesKeyStore = new AESKeyStore(ctx);
    }

    /**
     * Must run before lookups to fill the map from cache; without it, the first getCodeValue fills
     * the map only if the update interval has elapsed.
     */
    public void init() {
        if (this.isNeedUpdate()) {
           boolean ret =  this.updateCodeTableByHttp();
           if (!ret) {
               this.loadCodeTableFromFile();
           }
        } else {
            this.loadCodeTableFromFile();
        }
    }

    /**
     * 距上次更新超过更新间隔时需要重新从服务器获取编码表
     */
    public boolean isNeedUpdate() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        // A missing timestamp defaults to 0, so a fresh install always needs an update; a clock
        // set backwards gives a negative difference and no update until the interval passes again.
        long lastUpdateTime = prefs.getLong(SHARED_REFS_LAST_UPDATE_TIME, 0);
        if (currentTime - lastUpdateTime > UPDATE_TABLE_INTERVAL) {
            return true;
        }

        return false;
    }

    public String getCodeValue(String code) {
        synchronized (this) {
            // The network fetch runs while holding this object's lock, so other lookups wait for
            // it; a failed fetch leaves both the map and the timestamp unchanged, so the next
            // lookup tries again.
            if (isNeedUpdate()) {
                this.updateCodeTableByHttp();
            }
            if (mCodeTableMap.containsKey(code)) {
                return mCodeTableMap.get(code);
            }
        }

        // Codes without an entry are returned unchanged.
        return code;
    }

    public String testAesKey;
    public String testString;
    public boolean updateCodeTableByHttp() {
        boolean ret = true;
        try {
            //1. 创建明文AES KEY
            String aesKey = getAESKey();
            Log.i(TAG, "AES key get bytes:" + aesKey.getBytes());

            //2. AES KEY使用RSA-PublicKey加密
            String encryptAESStr = RSAUtils.publicEncrypt(aesKey, RSAUtils.getPublicKey(RSA_PUBLIC_KEY));

            //3. Json POST 传输加密后的AES KEY & Table version
            JSONObject postJson = new JSONObject();
            // Sends "default" until a successful reply has stored a version.
            postJson.put("version", this.getCodeTableVersion());
            postJson.put("password", encryptAESStr);

            HttpUtils httpConnect = new HttpUtils(CODE_TABLE_SERVER);
            String response = httpConnect.httpPost(postJson, "UTF-8");
            JSONObject responseJson = new JSONObject(response);
            String msg = responseJson.get("message").toString();

            // Any other message returns false; a reply lacking message, version or data makes get
            // throw JSONException, which reaches the catch and also returns false.
            if (msg.equals("success")) {
                String version = responseJson.get("version").toString();
                // Version, file, timestamp and key are all stored before the map is rebuilt, so a
                // decrypt or parse failure afterwards still returns true and no refetch happens
                // for twelve hours.
                this.saveVersion(version);
                String encryptedCodeTableStr = responseJson.get("data").toString();

                //保存加密之后的编码表到本地文件
                saveCodeTableToFile(encryptedCodeTableStr);
                Log.i(TAG, "http dwon encrypted data:" + encryptedCodeTableStr);

                this.saveUpdateTime();

                // 保存AES_KEY到KeyStore,Base64编码保存
                mAesKeyStore.saveAesKey(aesKey);

                this.updateCodeTableMap(encryptedCodeTableStr, aesKey);
            } else {
                //异常处理
                ret = false;
                Log.w(TAG, "get code table " + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "updateCodeTableByHttp Exception");
            ret = false;
        }
        return ret;
    }

    private  String getCodeTableVersion() {
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        String version = prefs.getString(SHARED_REFS_TABLE_VERSION, "default");
        return  version;
    }

    private void saveVersion(String version) {
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_REFS_TABLE_VERSION, version);
        editor.apply();
    }

    private void saveUpdateTime() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_REFS_CODE_TABLE_PARAM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SHARED_REFS_LAST_UPDATE_TIME, currentTime);
        editor.apply();
    }

    /**
     * 生成AES加密编码端的明文Key，以16进制字符串返回
     */
    public String getAESKey() throws Exception {
        // 实例化AES密钥生成器
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // 初始化密钥生成器，AES要求密钥长度为128,192,256位
        kg.init(128);
        //生成密钥
        SecretKey sk = kg.generateKey();
        //获取密钥二进制编码形式
        byte[] b = sk.getEncoded();
        // A 128-bit key is 16 bytes, giving 32 uppercase hex characters.
        return parseByte2HexStr(b);
    }

    /**
     * 将二进制转换成16进制
     */
    public String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0–255, e.g. (byte)-1 gives "ff" rather
            // than "ffffffff"; a single digit gets a leading zero so each byte takes exactly two
            // characters.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    private void saveCodeTableToFile(String data) {
        FileOutputStream out = null;
        BufferedWriter writer = null;

        try {
            // MODE_PRIVATE replaces any earlier file instead of appending to it.
            out = mContext.openFileOutput(CODE_TABLE_FILE_NAME, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    // Closing the writer flushes its buffer and closes the stream beneath; if
                    // openFileOutput throws, writer is still null and nothing is closed.
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String loadCodeTableFromFile() {
        FileInputStream input = null;
        BufferedReader reader = null;
        StringBuffer content = new StringBuffer();
        try {
            input = mContext.openFileInput(CODE_TABLE_FILE_NAME);
            reader = new BufferedReader(new InputStreamReader(input));
            String line = "";
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // decryption.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            //使用本地的AES Key Base64编码密码来解密
            String key = mAesKeyStore.getAesKey();
            // Only the first 32 characters of the stored key are used. A shorter key, such as ""
            // on failure, throws StringIndexOutOfBoundsException, which is caught below and
            // leaves the map as it was.
            updateCodeTableMap(content.toString(), key.substring(0,32));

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
        // Returns the text read even when decryption failed; init ignores the result.
        return content.toString();
    }

    private void updateCodeTableMap(String encryptedCodeTableStr, String aesKey) {
        try {
            //使用AES KEY解密表格内容
            String decryptedTable = AESUtils.decryptAES(aesKey, encryptedCodeTableStr);
            Log.i(TAG, "decrypt AES data length:" + (decryptedTable == null ? 0 : decryptedTable.length()));
            // A null or empty result leaves the map untouched.
            if ((decryptedTable != null) && (!decryptedTable.equals(""))) {
                invertJsonStrToMap(decryptedTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invertJsonStrToMap(String jsonStr) {
        try {
            Log.i(TAG, "change json to map");
            // Takes the same lock as getCodeValue, so a lookup never sees a half-filled map when a
            // refresh runs from init.
            synchronized(this) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                //解析成功就清空原有缓存的数据
                if (jsonArray.length() > 0) {
                    mCodeTableMap.clear();
                }

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String codeKey = item.getString("pack");
                    String codeValue = item.getString("code");
                    // A repeated pack name keeps the code of its last item.
                    mCodeTableMap.put(codeKey, codeValue);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
