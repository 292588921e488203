/*
 * Reverses the server's packing of the table: it Base64-decodes the text, inflates it as GZIP and
 * reads the result as UTF-8. Bad Base64 throws IllegalArgumentException, and bad GZIP throws
 * IOException.
 */
package com.transsion.codetabletranslator;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the code table, which the server sends as Base64 of GZIP.
 */
public class ZipUtils {

    /**
     * Base64 of GZIP in, the UTF-8 text out.
     */
    public static String uncompress(String data) throws IOException {
        byte[] compressed = Base64.decode(data, Base64.DEFAULT);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The bytes are decoded only after all of them are read, so a multibyte character split
        // across two reads stays whole.
        return out.toString("UTF-8");
    }
}
