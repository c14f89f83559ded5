/*
 * Checks that multicast status follows the route of getURL: a localhost URL is answered through
 * the nanoCDN host, which is the mock server at its port, and the video, audio and data statuses
 * go from unknown to active, each change reaching the listener. A second session that gets a
 * url(...) address does not use nanoCDN and reports video multicast as inactive.
 */
package tv.zenmetor.smartlib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import tv.zenmetor.smartlib.ServerTestBase;
import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

public class MulticastTest extends ServerTestBase {

    @Test
    public void multicastStatusFollowsWhetherTheSessionGoesThroughANanoCdnHost() {
        // Both hosts lead to the same mock server, so the route is told apart by the host at the
        // start of the returned URL.
        String nanoCDNHost = "127.0.0.1:" + server.getPort();
        initSdk(nanoCDNHost, "localhost");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        List<String> changes = new CopyOnWriteArrayList<>();
        session.setMulticastStatusListener(new MulticastStatusListener() {
            @Override public void onVideoMulticastStatusChange(int status) { changes.add("video " + status); }
            @Override public void onAudioMulticastStatusChange(int status) { changes.add("audio " + status); }
            @Override public void onDataMulticastStatusChange(int status) { changes.add("data " + status); }
        });
        // Read before any getURL, to check the status a new session starts with.
        int before = session.getVideoMulticastStatus();

        StreamingSessionResult managed = session.getURL("http://localhost:" + server.getPort() + "/live/channel.m3u8");
        // A separate session, so the direct request cannot change the statuses of the managed one.
        StreamingSession direct = SmartLib.getInstance().createStreamingSession();
        direct.getURL(url("/vod.m3u8"));

        assertEquals(MULTICAST_UNKNOWN, before);
        assertTrue(managed.getURL(), managed.getURL().startsWith("http://" + nanoCDNHost + "/live/channel.m3u8"));
        assertTrue(managed.isNanoCDNUsed());
        assertTrue(session.isNanoCDNUsed());
        assertEquals(MULTICAST_ACTIVE, session.getVideoMulticastStatus());
        assertEquals(MULTICAST_ACTIVE, session.getAudioMulticastStatus());
        assertEquals(MULTICAST_ACTIVE, session.getDataMulticastStatus());
        // One call per stream kind, in the order video, audio, data; list equality makes both the
        // order and any repeated call count.
        assertEquals(Arrays.asList("video " + MULTICAST_ACTIVE, "audio " + MULTICAST_ACTIVE, "data " + MULTICAST_ACTIVE), changes);
        assertFalse(direct.isNanoCDNUsed());
        assertEquals(MULTICAST_INACTIVE, direct.getVideoMulticastStatus());
    }
}
