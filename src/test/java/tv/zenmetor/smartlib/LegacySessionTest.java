/*
 * Covers the older SmartLib entry points against a mock HTTP server. getURL resolves redirects or
 * falls back to the requested URL. Sessions are started and stopped on the singleton, and each
 * stop returns the report. A player can be attached and detached, a boolean option changes how
 * startup time is counted, and release tears everything down. The deprecated analytics SmartLib
 * keeps its own singleton.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.player.GenericPlayerAdapter;
import tv.zenmetor.smartlib.session.SessionReport;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;

/** The legacy API: getURL, the session started and stopped on the singleton, the attached player. */
public class LegacySessionTest extends SmartLibTestBase {

    @Test
    public void getUrlAnswersTheUrlAfterItsRedirects() throws Exception {
        // Two responses are queued, a 302 with a relative Location header and then a playlist
        // body. The two takeRequest calls below confirm that both requests were really sent, in
        // that order.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/cdn/live.m3u8"));
        server.enqueue(new MockResponse().setBody("#EXTM3U"));
        SmartLib smartLib = init("", "");

        assertEquals(url("/cdn/live.m3u8"), smartLib.getURL(url("/live.m3u8")));
        assertEquals("/live.m3u8", server.takeRequest().getPath());
        assertEquals("/cdn/live.m3u8", server.takeRequest().getPath());
    }

    @Test
    public void getUrlOfAStreamTheCdnDoesNotHaveAnswersTheRequestedUrl() {
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        // With a 404, getURL hands back the requested URL unchanged, and the core logs a warning
        // with code 3102.
        server.enqueue(new MockResponse().setResponseCode(404));
        SmartLib smartLib = init("", "");

        assertEquals(url("/gone.m3u8"), smartLib.getURL(url("/gone.m3u8")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(" W/CoreSmartLib: getURL: 3102 ")));
    }

    @Test
    public void stopReturnsTheReportOfTheRunningSession() {
        SmartLib smartLib = init("", "");
        smartLib.startStreamingSession(url("/live.m3u8"), url("/cdn/live.m3u8"));

        SessionReport running = smartLib.getSessionReport();
        // The report taken while the session runs and the report returned by stop must share one
        // session id. This shows the stop report belongs to the same session, now marked as not
        // running.
        assertTrue(running.sessionRunning);
        SessionReport stopped = smartLib.stopStreamingSession();

        assertFalse(stopped.sessionRunning);
        assertEquals(running.sessionId, stopped.sessionId);
        assertEquals(url("/live.m3u8"), stopped.requestedURL);
        assertEquals(url("/cdn/live.m3u8"), stopped.redirectedURL);
        // When stop is called without a code, the report carries BPSessionEndsNormally.
        assertEquals(SmartLib.BPSessionEndsNormally, stopped.statusCode);
    }

    @Test
    public void stopWithAStatusCodePutsItInTheReport() {
        SmartLib smartLib = init("", "");
        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        // The code passed to stop is the one the report carries.
        assertEquals(SmartLib.BPNetworkingError, smartLib.stopStreamingSession(SmartLib.BPNetworkingError).statusCode);
    }

    @Test
    public void attachedPlayerNamesTheReportUntilDetached() {
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        SmartLib smartLib = init("", "");
        Player player = new Player();
        // Attaching a player with a null second argument sets a GenericPlayerAdapter as the
        // listener.
        smartLib.attachPlayer(player, null);
        assertTrue(smartLib.getListener() instanceof GenericPlayerAdapter);

        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));
        SessionReport report = smartLib.getSessionReport();
        assertEquals(player.getPlayerName(), report.playerName);
        assertEquals(player.getVersion(), report.playerVersion);

        // After detach the listener is null, and a later player notification is logged as an
        // implementation error by the generic player API.
        smartLib.detachPlayer();
        assertNull(smartLib.getListener());
        player.notifyPause();
        assertTrue(lines.stream().anyMatch(l -> l.contains("E/BpkGenericPlayerApi: Implementation error")));
    }

    @Test
    public void booleanOptionMakesStartupCountFromTheEndOfPrecache() throws Exception {
        SmartLib smartLib = init("", "");
        // The precache option is set before the session starts, so it applies to that session.
        smartLib.setOption(StreamingSessionOptions.SESSION_PRECACHE, true);
        Player player = new Player();
        smartLib.attachPlayer(player);
        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        // The 100 ms sleep separates session start from the end of precache. Example: if precache
        // ends at t=1000 and the first image comes at t=1002, the bound is 2 ms. Counting from
        // session start would give at least 100 ms and fail.
        Thread.sleep(100);
        // The first timestamp is taken before notifyPrecacheEnded and the second after
        // notifyFirstImage, so the bound is at least as long as the real interval.
        long precache = System.currentTimeMillis();
        player.notifyPrecacheEnded();
        player.notifyFirstImage();
        long firstImage = System.currentTimeMillis();

        assertTrue(smartLib.stopStreamingSession().metrics.startupTime <= firstImage - precache);
    }

    @Test
    public void releaseStopsTheSessionAndDropsThePlayer() {
        SmartLib smartLib = init("", "");
        smartLib.attachPlayer(new Player());
        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        // release alone both stops the running session and drops the attached player.
        smartLib.release();

        assertNull(smartLib.getListener());
        assertFalse(smartLib.getSessionReport().sessionRunning);
    }

    @Test
    public void deprecatedSmartLibHasItsOwnInstanceAndStopsWithoutTheCode() {
        // The deprecated class returns the same instance on every call, and that instance is not
        // the current SmartLib singleton.
        tv.zenmetor.analytics.SmartLib legacy = tv.zenmetor.analytics.SmartLib.getInstance();
        assertSame(legacy, tv.zenmetor.analytics.SmartLib.getInstance());
        assertNotSame(SmartLib.getInstance(), legacy);

        legacy.init(app(), "", "127.0.0.1", "");
        legacy.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));
        // ERROR is passed to the legacy stop, yet the report still shows BPSessionEndsNormally, so
        // the legacy stop does not forward its code.
        legacy.stopStreamingSession(Metric.BPStatusCode.ERROR);

        SessionReport report = legacy.getSessionReport();
        assertNotNull(report);
        assertFalse(report.sessionRunning);
        assertEquals(SmartLib.BPSessionEndsNormally, report.statusCode);
    }
}
