/*
 * Checks that each SmartLib setting shows up in what the SDK produces: the getQuery() string, the
 * SessionReport of a running session, or the requests the local server receives. Settings are
 * applied after init. runningReport starts a legacy streaming session on a local URL and returns
 * its report.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.session.SessionReport;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;

/** The settings, each seen in what the SDK answers: getQuery(), the report, the requests it sends. */
public class SmartLibSettingsTest extends SmartLibTestBase {

    private SessionReport runningReport(SmartLib smartLib) {
        String url = url("/live.m3u8");
        // The same URL is passed for both arguments.
        smartLib.startStreamingSession(url, url);
        return smartLib.getSessionReport();
    }

    @Test
    public void uuidIsStoredInTheCacheAndReadBackAfterARestart() {
        SmartLib smartLib = init("", "");
        // The value is written to the "uuid" key of the "smartlib-cache-handler" shared
        // preferences.
        smartLib.setUUID("uuid-from-app");
        assertEquals("uuid-from-app", app().getSharedPreferences("smartlib-cache-handler",
                Context.MODE_PRIVATE).getString("uuid", null));

        // Both singletons are released and init runs again without setUUID, so the uuid below can
        // come only from the cache.
        smartLib.release();
        CoreEngine.getInstance().release();
        init("", "");

        assertTrue(smartLib.getQuery(), smartLib.getQuery().contains("uuid=uuid-from-app"));
        assertEquals("uuid-from-app", runningReport(smartLib).smartLibParameters.get("uuid"));
    }

    @Test
    public void userAgentIsSentOnTheRequests() throws Exception {
        // One response is queued for the request made by getURL.
        server.enqueue(new MockResponse());
        SmartLib smartLib = init("", "");
        smartLib.setUserAgent("MyPlayerApp/2.1");

        smartLib.getURL(url("/live.m3u8"));

        // The app's value replaces the whole header; no SmartLib suffix is added.
        assertEquals("MyPlayerApp/2.1", server.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void deviceTypeShowsInQueryAndReport() {
        SmartLib smartLib = init("", "");
        smartLib.setDeviceType("set-top box");

        // The space is encoded as %20 in the query, while the report keeps it raw.
        assertTrue(smartLib.getQuery(), smartLib.getQuery().contains("deviceType=set-top%20box"));
        SessionReport report = runningReport(smartLib);
        assertEquals("set-top box", report.deviceType);
        assertEquals("set-top box", report.smartLibParameters.get("deviceType"));
    }

    @Test
    public void customParametersGoIntoTheQueryUntilReset() throws Exception {
        server.enqueue(new MockResponse());
        SmartLib smartLib = init("", "127.0.0.1");
        smartLib.setOption(StreamingSessionOptions.REQUEST_NANO_CDN, StreamingSessionOptions.SESSION_DISABLED);
        smartLib.setCustomParameter("channel", "news");

        assertTrue(smartLib.getQuery(), smartLib.getQuery().contains("channel=news"));
        smartLib.getURL(url("/live.m3u8"));
        // The parameter travels in the query of the request itself.
        assertEquals("news", server.takeRequest().getRequestUrl().queryParameter("channel"));

        smartLib.resetCustomParameters();
        assertFalse(smartLib.getQuery(), smartLib.getQuery().contains("channel="));
    }

    @Test
    public void forceTeardownShowsInTheReport() {
        SmartLib smartLib = init("", "");
        // The constant goes into the report parameters unchanged, and it turns teardown on.
        smartLib.setForceTeardown(SmartLib.FORCE_TEARDOWN_ENABLED);

        SessionReport report = runningReport(smartLib);
        assertEquals(SmartLib.FORCE_TEARDOWN_ENABLED, report.smartLibParameters.get("forceTeardown"));
        assertTrue(report.teardownActivated);
    }

    @Test
    public void intOptionDecidesWhetherAManagedUrlGoesToTheNanoCdn() {
        SmartLib smartLib = init("", "127.0.0.1");
        String url = url("/live.m3u8");
        assertTrue(smartLib.getURL(url), smartLib.getURL(url).startsWith("http://127.0.0.1/live.m3u8?"));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse());
        smartLib.setOption(StreamingSessionOptions.REQUEST_NANO_CDN, StreamingSessionOptions.SESSION_DISABLED);
        // Disabled: the original URL with a query appended, fetched once from the server.
        assertTrue(smartLib.getURL(url).startsWith(url + "?"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void stringOptionDecidesTheTeardown() {
        SmartLib smartLib = init("", "");
        // Teardown is off by default.
        assertFalse(runningReport(smartLib).teardownActivated);

        // The string form of the int value is accepted for this option.
        smartLib.setOption(StreamingSessionOptions.SESSION_TEARDOWN,
                String.valueOf(StreamingSessionOptions.SESSION_ENABLED));
        assertTrue(runningReport(smartLib).teardownActivated);
    }
}
