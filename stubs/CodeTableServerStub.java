/*
 * Stand-in for the code-table server, which can't be had here: an HTTPS server on 127.0.0.1:443
 * (stubs/hosts points both servers' names here, and stubs/codetable.p12 holds the certificate of
 * both). It answers POST /OSCode/queryAesCodeByVersion (v1: data is the AES-encrypted table) and
 * /OSCode/queryByVersion (v2: data is the AES-encrypted Base64 of the GZIP of the table) with
 * {"message","version","data"}, built from the table and version it is given. The real server
 * unwraps the AES key from "password" with a private RSA key that can't be had, so this one is
 * handed the AES key instead.
 */
package stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CodeTableServerStub {
    private static final String V2_PATH = "/OSCode/queryByVersion";

    /** The key that the CodeTable under test uses. */
    public String mAesKey;
    /** The table as the client decrypts it: a JSON array. */
    public String mTable;
    public String mVersion;
    public String mMessage = "success";
    public int mStatus = 200;
    /** One entry a request: host, path and the version posted, as "host/path version". */
    public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private HttpsServer mServer;

    public CodeTableServerStub(String aesKey, String table, String version) {
        mAesKey = aesKey;
        mTable = table;
        mVersion = version;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/OSCode/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            mRequests.add(exchange.getRequestHeaders().getFirst("Host") + path + " " + request.getString("version"));

            String table = path.equals(V2_PATH) ? gzip(mTable) : mTable;
            JSONObject reply = new JSONObject()
                    .put("message", mMessage)
                    .put("version", mVersion)
                    .put("data", encryptAES(table));
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private String encryptAES(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mAesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static String gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
