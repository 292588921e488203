/*
 * Posts a JSON body to the URL fixed at construction and returns the reply as text. Each call
 * opens its own connection, and the finally block always disconnects it, so one instance can serve
 * many posts. Callers see two kinds of failure: an empty string for a status other than 200, and
 * an IOException for connection or read errors.
 */
package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a JSON request to the code-table server.
 */
public class HttpUtils {
    public static final String TAG = "HttpUtils";

    private String mUrl;

    public HttpUtils(String url) {
        mUrl = url;
    }

    /**
     * Posts json in the given charset and gives the body of the reply, or "" on an error status.
     */
    public String httpPost(JSONObject json, String charset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            OutputStream out = connection.getOutputStream();
            // One charset encodes the body, is declared in the Content-Type header and later
            // decodes the reply, so the server has to answer in that charset too.
            out.write(json.toString().getBytes(charset));
            out.close();

            int status = connection.getResponseCode();
            // Other 2xx codes also count as failure here, and the reply body is never read.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "httpPost status " + status);
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString(charset);
        } finally {
            connection.disconnect();
        }
    }
}
