/*
 * Runs the CodeTable that takes a debug flag against CodeTableServerStub's zipped path. It checks
 * that debug and release reach different hosts, that failed replies leave the cached table in use,
 * and that only debug honours the update-interval property. Each array element maps package names
 * to codes, and lookups see the entries of every element. backdateUpdate rewrites lastUpdateTime
 * to fake elapsed time.
 */
package com.transsion.codetabletranslator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.AndroidKeyStoreStub;
import stubs.CodeTableServerStub;

/**
 * CodeTable v2 against the stand-in server; only getAESKey() is overridden, so that the server
 * knows the key (CodeTable uses its first 16 characters).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CodeTableTest {
    private static final String AES_KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String TABLE = "[{\"com.a\":\"1\",\"com.b\":\"2\"},{\"com.c\":\"3\"}]";
    private static final String TEST_REQUEST = "codetable-test.example/OSCode/queryByVersion ";
    private static final String RELEASE_REQUEST = "codetable.example/OSCode/queryByVersion ";
    private static final long HOURS_13 = 13 * 60 * 60 * 1000L;

    private Context mContext;
    private CodeTableServerStub mServer;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        mContext = RuntimeEnvironment.getApplication();
        // The 16-character prefix is 16 UTF-8 bytes, so replies use AES-128, where the full
        // 32-character key would give AES-256.
        mServer = new CodeTableServerStub(AES_KEY.substring(0, 16), TABLE, "v1");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private CodeTable newCodeTable(boolean isDebug) {
        return new CodeTable(mContext, isDebug) {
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
    public void debugInitFetchesTheZippedTableFromTheTestServer() {
        CodeTable codeTable = newCodeTable(true);
        codeTable.init();

        assertEquals("1", codeTable.getCodeValue("com.a"));
        assertEquals("2", codeTable.getCodeValue("com.b"));
        assertEquals("3", codeTable.getCodeValue("com.c"));
        assertEquals("com.unknown", codeTable.getCodeValue("com.unknown"));
        assertEquals(Arrays.asList(TEST_REQUEST + "default"), mServer.mRequests);
    }

    @Test
    public void releaseUsesTheReleaseServer() {
        CodeTable codeTable = newCodeTable(false);
        codeTable.init();

        assertEquals("3", codeTable.getCodeValue("com.c"));
        assertEquals(Arrays.asList(RELEASE_REQUEST + "default"), mServer.mRequests);
    }

    @Test
    public void secondCodeTableWithinTheIntervalLoadsTheCache() {
        newCodeTable(false).init();
        mServer.stop();

        CodeTable cached = new CodeTable(mContext, false);
        cached.init();

        assertEquals("1", cached.getCodeValue("com.a"));
        assertEquals("3", cached.getCodeValue("com.c"));
    }

    @Test
    public void nonSuccessReplyRecordsTheUpdateTimeAndEmptyReplyDoesNot() {
        newCodeTable(false).init();
        backdateUpdate(HOURS_13);

        mServer.mMessage = "fail";
        CodeTable codeTable = newCodeTable(false);
        // As the test name says, a "fail" message still records the update time. init fetches once
        // (request 2), and the getCodeValue below does not fetch again.
        codeTable.init();
        assertEquals("2", codeTable.getCodeValue("com.b"));
        assertEquals(2, mServer.mRequests.size());

        backdateUpdate(HOURS_13);
        mServer.mStatus = 500;
        // A 500 gives an empty reply, which records no time. init fetches (request 3), and
        // getCodeValue, which still sees a stale table, fetches again (request 4).
        codeTable.init();
        assertEquals("2", codeTable.getCodeValue("com.b"));
        assertEquals(4, mServer.mRequests.size());
    }

    @Test
    public void onlyDebugReadsTheUpdateIntervalProperty() {
        // With an interval of "0", a debug table goes stale once any time passes; the one-second
        // backdate ensures that time has passed.
        ShadowSystemProperties.override("debug.codetable.update_interval", "0");
        CodeTable debug = newCodeTable(true);
        debug.init();
        backdateUpdate(1000);
        mServer.mTable = "[{\"com.a\":\"10\"}]";
        // The one-second-old debug table counts as stale, so getCodeValue refetches and picks up
        // the new code 10.
        assertEquals("10", debug.getCodeValue("com.a"));

        CodeTable release = newCodeTable(false);
        backdateUpdate(1000);
        mServer.mTable = TABLE;
        // Release ignores the property, so the one-second-old table counts as fresh and init loads
        // the cache, which still holds 10, without sending a request.
        release.init();
        assertEquals("10", release.getCodeValue("com.a"));
        // Only the two debug fetches happened, and the second one posted v1, the version saved
        // from the first reply.
        assertEquals(Arrays.asList(TEST_REQUEST + "default", TEST_REQUEST + "v1"), mServer.mRequests);
    }
}
