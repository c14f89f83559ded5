/*
 * Checks what stopStreamingSession returns and what it posts: the report's fields, their JSON copy
 * posted to the analytics address, nothing posted when reporting is disabled, metrics posted to
 * real-time monitoring, and an analytics-only session reporting when SmartLib is released. Posted
 * bodies are read through posted(path, key), keyed by session id or player name, and posts is
 * printed when an assertion fails.
 */
package tv.zenmetor.smartlib.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.ServerTestBase;
import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;
import tv.zenmetor.smartlib.monitoring.RealTimeMonitoringManager;
import tv.zenmetor.smartlib.player.PlayerMetricsTest;
import tv.zenmetor.smartlib.session.analytics.AnalyticsSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;

public class SessionReportTest extends ServerTestBase {

    @Test
    public void stopReturnsTheReportAndPostsItAsJsonToTheAnalyticsAddress() throws Exception {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        session.setCustomParameter("channel", "news");
        // The getURL goes through one redirect, so the report's redirected URL is the final
        // /live.m3u8 address.
        session.getURL(url("/redirect/live.m3u8"));
        // The out-of-band ad id reappears in the report's ad metrics and in the posted JSON.
        session.requestOutOfBandAds("promo", 5f, true);

        SessionReport report = session.stopStreamingSession();
        JSONObject posted = posted("/analytics", report.getSessionId());

        assertEquals(url("/live.m3u8"), report.getRedirectedURL());
        assertEquals(SmartLib.BPSessionEndsNormally, report.getStatusCode());
        assertEquals("promo", report.getAdMetrics().get(0).getAdId());
        assertNotNull(posts.toString(), posted);
        // In the JSON the redirected URL is an object whose href holds the address.
        assertEquals(report.getRedirectedURL(), posted.getJSONObject("redirectedURL").getString("href"));
        // The session duration in the report must equal the integer in the posted metrics.
        assertEquals(report.getMetrics().sessionDuration, posted.getJSONObject("metrics").getInt("sessionDuration"));
        assertEquals("promo", posted.getJSONArray("adMetrics").getJSONObject(0).getString("adId"));
        assertEquals("news", posted.getJSONObject("customParameters").getString("channel"));
    }

    @Test
    public void disabledReportingPostsNothing() throws Exception {
        initSdk("127.0.0.1", "");
        StreamingSession quiet = SmartLib.getInstance().createStreamingSession(StreamingSessionOptions.create().option(
                StreamingSessionOptions.SESSION_REPORTING_MODE, StreamingSessionOptions.SESSION_REPORTING_MODE_DISABLED));
        quiet.startStreamingSession(url("/a.m3u8"), url("/a.m3u8"));
        // The quiet session runs first and is stopped before the reported one starts.
        String quietId = quiet.stopStreamingSession().getSessionId();
        StreamingSession reported = SmartLib.getInstance().createStreamingSession();
        reported.startStreamingSession(url("/b.m3u8"), url("/b.m3u8"));
        String reportedId = reported.stopStreamingSession().getSessionId();

        // A post from the reported session shows that reporting works in the same run, so the
        // quiet id being absent from all posts comes from the disabled mode.
        assertNotNull(posted("/analytics", reportedId));
        assertFalse(posts.toString(), posts.toString().contains(quietId));
    }

    @Test
    public void realTimeMonitoringReceivesTheSessionMetrics() throws Exception {
        initSdk("127.0.0.1", "");
        // Monitoring gets a path of its own, so its post is told apart from the analytics one.
        RealTimeMonitoringManager.getInstance().init(url("/monitoring"));
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        session.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        SessionReport report = session.stopStreamingSession();
        JSONObject posted = posted("/monitoring", report.getSessionId());

        assertNotNull(posts.toString(), posted);
        assertEquals(report.getMetrics().sessionDuration, posted.getJSONObject("metrics").getInt("sessionDuration"));
    }

    @Test
    public void analyticsSessionAfterInitAnalyticsReportsItsPlayerWithItsOptions() throws Exception {
        // Only initAnalytics is called, which is enough to create an analytics session.
        SmartLib.getInstance().initAnalytics(RuntimeEnvironment.getApplication(), url("/analytics"));
        AnalyticsSession session = SmartLib.getInstance().createAnalyticsSession(StreamingSessionOptions.create().option(
                StreamingSessionOptions.SESSION_REPORTING_MODE, StreamingSessionOptions.SESSION_REPORTING_MODE_KEEPALIVE_TEARDOWN));
        PlayerMetricsTest.InterfacePlayer player = new PlayerMetricsTest.InterfacePlayer();
        session.attachPlayer(player);
        ((PlayerAdapterHandler) session.getListener()).notifyFirstImage();

        // No stop call is made: the report is posted when SmartLib is released, with
        // teardownActivated set as the keep-alive teardown mode requests.
        SmartLib.getInstance().release();
        JSONObject posted = posted("/analytics", player.getPlayerName());

        assertNotNull(posts.toString(), posted);
        assertTrue(posted.getBoolean("teardownActivated"));
        // The average bitrate is the player's fixed 500000, since it never reports another
        // bitrate.
        assertEquals(player.getCurrentBitrate(), posted.getJSONObject("metrics").getInt("averageBitrate"));
    }
}
