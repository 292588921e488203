/*
 * Runs CodeTable under Robolectric against a local CodeTableServerStub. It covers a first fetch,
 * reuse of the cached table, fallback to the cache after failed updates, refresh of a stale table,
 * and key generation. One CodeTable passes state to the next through the codeTableParams
 * preferences and the keystore; setUp replaces the keystore with an empty AndroidKeyStoreStub.
 * backdateUpdate rewrites lastUpdateTime to fake elapsed time, and the server records each request
 * so that tests can check the version posted.
 */
package com.transsion.codetabletranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.AndroidKeyStoreStub;
import stubs.CodeTableServerStub;

/**
 * CodeTable v1 against the stand-in server; only getAESKey() is overridden, so that the server
 * knows the key.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CodeTableTest {
    private static final String AES_KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String TABLE = "[{\"pack\":\"com.a\",\"code\":\"1\"},{\"pack\":\"com.b\",\"code\":\"2\"}]";
    /**
     * A recorded request is host and path followed by a space, so appending the posted version
     * gives the expected entry, such as "default" on a first fetch.
     */
    private static final String REQUEST = "codetable.example/OSCode/queryAesCodeByVersion ";
    /**
     * Thirteen hours in milliseconds: one hour past the 12 hours named in the cache test.
     */
    private static final long HOURS_13 = 13 * 60 * 60 * 1000L;

    private Context mContext;
    private CodeTableServerStub mServer;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        mContext = RuntimeEnvironment.getApplication();
        mServer = new CodeTableServerStub(AES_KEY, TABLE, "v1");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private CodeTable newCodeTable() {
        return new CodeTable(mContext) {
            @Override
            public String getAESKey() {
                return AES_KEY;
            }
        };
    }

    /** Moves the last update back, as if the table had been saved that long ago. */
    private void backdateUpdate(long ms) {
        mContext.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE).edit()
                .putLong("lastUpdateTime", System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void firstInitFetchesTheTable() {
        CodeTable codeTable = newCodeTable();
        codeTable.init();

        assertEquals("1", codeTable.getCodeValue("com.a"));
        assertEquals("2", codeTable.getCodeValue("com.b"));
        assertEquals("com.unknown", codeTable.getCodeValue("com.unknown"));
        assertEquals(Arrays.asList(REQUEST + "default"), mServer.mRequests);
    }

    @Test
    public void secondCodeTableWithin12HoursLoadsTheCache() {
        newCodeTable().init();
        // The server is stopped, so any network fetch would fail and the values below can only
        // come from the cache.
        mServer.stop();

        CodeTable cached = new CodeTable(mContext);
        assertFalse(cached.isNeedUpdate());
        cached.init();

        assertEquals("1", cached.getCodeValue("com.a"));
        assertEquals("2", cached.getCodeValue("com.b"));

        // The cached file stays, but its key can no longer be read.
        AndroidKeyStoreStub.install();
        CodeTable keyLost = new CodeTable(mContext);
        keyLost.init();
        // Without a readable key, the cache is ignored and names map to themselves.
        assertEquals("com.a", keyLost.getCodeValue("com.a"));
    }

    @Test
    public void failedUpdateFallsBackToTheCache() {
        newCodeTable().init();
        backdateUpdate(HOURS_13);

        // Three failures in turn: a message other than "success", an HTTP 500, and then no server
        // at all. Each must make updateCodeTableByHttp return false.
        mServer.mMessage = "fail";
        CodeTable codeTable = newCodeTable();
        assertFalse(codeTable.updateCodeTableByHttp());
        mServer.mStatus = 500;
        assertFalse(codeTable.updateCodeTableByHttp());
        mServer.stop();
        assertFalse(codeTable.updateCodeTableByHttp());

        codeTable.init();
        assertEquals("1", codeTable.getCodeValue("com.a"));
    }

    @Test
    public void staleTableIsRefreshedWithTheSavedVersion() throws Exception {
        CodeTable codeTable = newCodeTable();
        codeTable.init();
        backdateUpdate(HOURS_13);
        assertTrue(codeTable.isNeedUpdate());

        mServer.mTable = "[{\"pack\":\"com.a\",\"code\":\"10\"}]";
        mServer.mVersion = "v2";
        // getCodeValue on a stale table refetches before answering. com.a gets the new code, and
        // com.b, which is absent from the new table, maps to itself.
        assertEquals("10", codeTable.getCodeValue("com.a"));
        assertEquals("com.b", codeTable.getCodeValue("com.b"));
        // The refresh posts v1, the version saved from the first reply, not the server's new v2.
        assertEquals(Arrays.asList(REQUEST + "default", REQUEST + "v1"), mServer.mRequests);
        assertFalse(codeTable.isNeedUpdate());
    }

    @Test
    public void getAESKeyGivesANewKeyAs32UpperCaseHexCharacters() throws Exception {
        CodeTable codeTable = new CodeTable(mContext);
        String key = codeTable.getAESKey();

        assertTrue(key, key.matches("[0-9A-F]{32}"));
        assertNotEquals(key, codeTable.getAESKey());
        // Each byte becomes two upper-case hex digits: -1 gives FF, 10 gives 0A and 0 gives 00.
        assertEquals("FF0A00", codeTable.parseByte2HexStr(new byte[] {-1, 10, 0}));
    }
}
