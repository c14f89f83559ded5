/*
 * Checks that player events given to a streaming session become the metrics in the report that
 * stopStreamingSession returns. One test drives events through Player's notify methods, with
 * sleeps that set lower bounds on the measured times; another attaches an InterfacePlayer and
 * sends its events through the session's PlayerAdapterHandler listener. A third shows that with
 * precache on, startup time counts from precacheEnded rather than from the start of the session.
 */
package tv.zenmetor.smartlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import tv.zenmetor.smartlib.ServerTestBase;
import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;
import tv.zenmetor.smartlib.plugins.diversity.DiversityOptions;
import tv.zenmetor.smartlib.session.Metrics;
import tv.zenmetor.smartlib.session.SessionReport;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;

public class PlayerMetricsTest extends ServerTestBase {

    /** A player that only implements IGenericPlayerApi: the app sends its events through the session's listener. */
    public static class InterfacePlayer implements IGenericPlayerApi {
        /**
         * These fixed answers are what the reports are checked against; SessionReportTest also
         * expects the 500000 bitrate to come back as the average bitrate.
         */
        @Override public String getPlayerName() { return "InterfacePlayer"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public long getCurrentPosition() { return 0; }
        @Override public long getTotalDuration() { return 0; }
        @Override public int getCurrentBitrate() { return 500_000; }
    }

    @Test
    public void genericPlayerApiEventsBecomeTheReportMetrics() throws InterruptedException {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        Player player = new Player();
        // Doubling the first bitrate gives two known, different values for the minimum, the
        // maximum and the time-per-layer keys.
        int firstBitrate = player.bitrate, secondBitrate = 2 * firstBitrate;
        session.attachPlayer(player);
        session.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));
        // The 100 ms before the first image is what makes startupTime at least 100.
        Thread.sleep(100);
        player.notifyFirstImage();
        // Two stalls follow; the report must count both as stalls but only one as a rebuffering,
        // and since the maximum rebuffering must be at least 100 ms, that one is the second stall,
        // which lasts 100 ms.
        player.notifySeek(0, 60_000);
        player.notifyStallStart();
        player.notifyStallEnd(true);
        // The assignment inside the call updates player.bitrate before the switch is announced, so
        // the player and the event agree on the new bitrate.
        player.notifyLayerSwitch(player.bitrate = secondBitrate);
        player.notifyStallStart();
        Thread.sleep(100);
        player.notifyStallEnd(true);
        player.notifyPause();
        // The 200 ms pause and the 100 ms stall together make the 300 ms that the playback
        // duration must fall short of the session duration.
        Thread.sleep(200);
        player.notifyResume();

        Metrics metrics = session.stopStreamingSession().getMetrics();

        assertTrue(metrics.toString(), metrics.startupTime >= 100);
        assertEquals(2, metrics.stallsNumber);
        assertEquals(1, metrics.rebufferingsNumber);
        assertTrue(metrics.toString(), metrics.maxRebufferingDuration >= 100);
        assertEquals(firstBitrate, metrics.minBitrate);
        assertEquals(secondBitrate, metrics.maxBitrate);
        assertEquals(1, metrics.layerSwitchesNumber);
        // Exactly the two bitrates have time recorded against them, with no key for any other
        // bitrate.
        assertEquals(new HashSet<>(Arrays.asList(firstBitrate, secondBitrate)), metrics.getTimeSpentPerLayer().keySet());
        assertTrue(metrics.toString(), metrics.playbackDuration + 300 <= metrics.sessionDuration);
        // The content duration is the player's total duration.
        assertEquals(player.getTotalDuration(), metrics.contentDuration);
    }

    @Test
    public void interfacePlayerEventsGoThroughTheSessionListener() {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        InterfacePlayer player = new InterfacePlayer();
        session.attachPlayer(player, new Object());
        // Events for an interface-only player enter through this listener, cast to
        // PlayerAdapterHandler to reach its notify and state methods.
        PlayerAdapterHandler listener = (PlayerAdapterHandler) session.getListener();
        session.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        assertFalse(listener.isStarted());
        listener.notifyFirstImage();
        // The first image both starts the session and sets it playing; pause clears playing, and a
        // stall sets buffering until its end.
        assertTrue(listener.isStarted());
        assertTrue(listener.isPlaying());
        listener.notifyPause();
        assertFalse(listener.isPlaying());
        listener.notifyResume();
        listener.notifyStallStart();
        assertTrue(listener.isBuffering());
        listener.notifyStallEnd(true);
        assertFalse(listener.isBuffering());
        session.activateDiversity(new DiversityOptions());
        assertNull(session.getDiversityPlugin());

        SessionReport report = session.stopStreamingSession();
        assertEquals(player.getPlayerName(), report.getPlayerName());
        assertEquals(player.getVersion(), report.getPlayerVersion());
        // The one stall made through the listener is the one counted in the report, under the name
        // and version the player gave.
        assertEquals(1, report.getMetrics().stallsNumber);
    }

    @Test
    public void startupCountsFromThePrecacheEndWhenPrecacheIsOn() throws InterruptedException {
        initSdk("127.0.0.1", "");
        // Precache on means startup is counted from precacheEnded.
        StreamingSession session = SmartLib.getInstance().createStreamingSession(
                StreamingSessionOptions.create().option(StreamingSessionOptions.SESSION_PRECACHE, true));
        Player player = new Player();
        session.attachPlayer(player);
        session.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));
        Thread.sleep(300);
        session.precacheEnded();
        player.notifyFirstImage();

        Metrics metrics = session.stopStreamingSession().getMetrics();

        // 300 ms pass before precacheEnded and the first image follows at once, so startup is near
        // zero and startupTime plus 300 still fits within the session duration.
        assertTrue(metrics.toString(), metrics.startupTime + 300 <= metrics.sessionDuration);
    }
}
