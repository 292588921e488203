/*
 * Checks under Robolectric that AESKeyStore writes a saved key to shared preferences only in
 * wrapped form and can read it back. It also checks that reading gives an empty string when
 * nothing is stored or the keystore pair is gone. Each test starts from a freshly installed
 * AndroidKeyStoreStub.
 */
package com.transsion.codetabletranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class AESKeyStoreTest {
    private static final String KEY = "ABEiM0RVZneImaq7zN3u/w==";

    private Context mContext;

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedKeyIsKeptEncryptedAndReadBack() {
        assertTrue(new AESKeyStore(mContext).saveAesKey(KEY));

        String stored = mContext.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE)
                .getString("encryptedAesKey", "");
        // Fails, printing the stored text, if that text is empty or holds the key in plain form.
        assertFalse(stored, stored.isEmpty() || stored.contains(KEY));
        // Reading back is expected to return the key plus a trailing newline, not the exact string
        // that was saved.
        assertEquals(KEY + "\n", new AESKeyStore(mContext).getAesKey());
    }

    @Test
    public void emptyWhenNothingReadableIsStored() {
        assertEquals("", new AESKeyStore(mContext).getAesKey());

        new AESKeyStore(mContext).saveAesKey(KEY);
        // A new device keystore no longer holds the pair that the stored key was wrapped under.
        AndroidKeyStoreStub.install();
        assertEquals("", new AESKeyStore(mContext).getAesKey());
    }
}
