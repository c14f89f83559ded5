/*
 * Checks what init and initAnalytics set, what release clears, the version reported in the
 * User-Agent, and a call made before init. Each test starts from a fresh SmartLib, because the
 * base class tearDown sets the singleton instance to null.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/** init, initAnalytics, the status flags, the version, and a call made before init. */
public class SmartLibInitTest extends SmartLibTestBase {

    @Test
    public void initSetsBothFlagsAndReleaseClearsThem() {
        SmartLib smartLib = SmartLib.getInstance();
        // Both flags are false on the fresh instance.
        assertFalse(smartLib.isInitialized());
        assertFalse(smartLib.isAnalyticsInitialized());

        // init also initializes analytics, so both flags turn true.
        init("", "");
        assertTrue(smartLib.isInitialized());
        assertTrue(smartLib.isAnalyticsInitialized());

        smartLib.release();
        assertFalse(smartLib.isInitialized());
        assertFalse(smartLib.isAnalyticsInitialized());
    }

    @Test
    public void initAnalyticsInitializesAnalyticsOnly() {
        SmartLib smartLib = SmartLib.getInstance();
        // initAnalytics takes only the app and an analytics address.
        smartLib.initAnalytics(app(), "http://127.0.0.1:1/analytics");

        assertTrue(smartLib.isAnalyticsInitialized());
        assertFalse(smartLib.isInitialized());
    }

    @Test
    public void versionIsTheOneInitPutsInTheUserAgent() throws Exception {
        // One response is queued for the request that getURL sends.
        server.enqueue(new MockResponse());
        SmartLib smartLib = init("", "");

        String version = smartLib.getVersion();
        // With no managed domains, getURL requests this URL from the server, whose request exposes
        // the User-Agent.
        smartLib.getURL(url("/live.m3u8"));

        assertNotEquals("00.00.00", version);
        // The default User-Agent ends with " SmartLib/" followed by getVersion().
        assertTrue(server.takeRequest().getHeader("User-Agent").endsWith(" SmartLib/" + version));
    }

    @Test
    public void callBeforeInitLogsTheErrorAndReturnsItsDefault() {
        LoggerManager.getInstance().setLogRedirectListener(lines::add);

        // Before init, getURL returns an empty string and sends nothing.
        assertEquals("", SmartLib.getInstance().getURL(url("/live.m3u8")));

        assertEquals(0, server.getRequestCount());
        // The error line is tagged BpkSmartLib and logged at level E.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(
                " E/BpkSmartLib: Please call SmartLib.getInstance().init(...) before any calls.")));
    }
}
