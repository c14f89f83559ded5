/*
 * Exercises NanoCDN host handling through SmartLib: a host given at init, hosts found and lost
 * over mDNS with JmDNS, the resolving restart and retry delay, and restarting discovery on one
 * InternalMdnsManager. The receiver turns each callback into one string in heard. Discovery
 * progress is read from log lines in lines. Callbacks and log lines can arrive on other threads
 * while waitFor polls from the test thread, so both lists are concurrent lists. Assertions rely on
 * the order of entries in heard, so index 0 is always the first callback.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.engine.system.MdnsDiscoveryListener;
import tv.zenmetor.smartlib.network.NanoCDNDescr;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

/** NanoCDN hosts, the receiver and mDNS discovery. The test JVM runs in a network namespace of its own. */
public class NanoCDNTest extends SmartLibTestBase {
    /**
     * The only managed domain in the first test; URLs on it are rewritten to the NanoCDN host.
     */
    private static final String DOMAIN = "server.zenmetor.test";
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each callback records one line, such as "found <in> -> <out>", so tests can compare both
     * order and URLs.
     */
    private final SmartLib.NanoCDNReceiver receiver = new SmartLib.NanoCDNReceiver() {
        @Override
        public void onNanoCDNFound(String urlIn, String urlOut) {
            heard.add("found " + urlIn + " -> " + urlOut);
        }

        @Override
        public void onNanoCDNNotFound(String urlIn) {
            heard.add("notFound " + urlIn);
        }

        @Override
        public void onNanoCDNLost(String urlIn) {
            heard.add("lost " + urlIn);
        }
    };

    @Before
    public void listen() {
        // JUnit runs this after the base class's @Before, which has already started the server,
        // and before each test's init, so discovery log lines are caught.
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
    }

    @Test
    public void configuredHostServesManagedDomainsOnly() {
        // The host carries the mock server's port, so the NanoCDN host here is the local server
        // itself.
        String host = "127.0.0.1:" + server.getPort();
        SmartLib smartLib = SmartLib.getInstance();
        smartLib.init(RuntimeEnvironment.getApplication(), "", host, DOMAIN);
        smartLib.registerNanoCDNReceiver(receiver);
        StreamingSession session = smartLib.createStreamingSession();

        // The URL is on DOMAIN, so it is rewritten to the host with its path kept; startsWith
        // allows for an appended query.
        StreamingSessionResult managed = session.getURL("http://" + DOMAIN + "/live/a.m3u8");
        assertTrue(managed.isNanoCDNUsed());
        assertTrue(managed.getURL(), managed.getURL().startsWith("http://" + host + "/live/a.m3u8"));
        // The found event carries the exact rewritten URL that the session returned.
        assertEquals("found http://" + DOMAIN + "/live/a.m3u8 -> " + managed.getURL(), heard.get(0));
        NanoCDNDescr current = smartLib.getNanoCDNHostManager().getCurrentNanoCDNDescr();
        assertEquals(host, current.getHostIP());
        // Counts the session created above on the current host.
        assertEquals(1, current.getNbSessions());

        // An unmanaged URL is requested from the server, so a playlist body is queued for it.
        server.enqueue(new MockResponse().setBody("#EXTM3U"));
        String other = server.url("/vod/b.m3u8").toString();
        StreamingSessionResult unmanaged = smartLib.createStreamingSession().getURL(other);
        assertFalse(unmanaged.isNanoCDNUsed());
        // Outside the managed domains the URL comes back exactly as given.
        assertEquals(other, unmanaged.getURL());

        // https: strict forces it, otherwise the requested scheme is kept
        smartLib.setNanoCDNHttpsEnabled(true);
        // With the single flag, an http request keeps http.
        assertTrue(smartLib.createStreamingSession().getURL("http://" + DOMAIN + "/a").getURL().startsWith("http://" + host));
        smartLib.setNanoCDNHttpsEnabled(true, true);
        assertTrue(smartLib.createStreamingSession().getURL("http://" + DOMAIN + "/a").getURL().startsWith("https://" + host));
    }

    @Test
    public void discoveryFindsAndLosesHosts() throws Exception {
        SmartLib smartLib = SmartLib.getInstance();
        // No host given: the core starts mDNS discovery through MdnsHandler and InternalMdnsManager
        smartLib.init(RuntimeEnvironment.getApplication(), "", "", "localhost");
        smartLib.registerNanoCDNReceiver(receiver);
        // Discovery runs asynchronously; the log line is the only sign that it has started.
        waitFor(() -> lines.stream().anyMatch(l -> l.contains("Service discovery started")));
        // A service with no IPv4 address (IPv6 only) is not handed to the core
        new MdnsDiscoveryListener(CoreEngine.getInstance()).onServiceFound(ServiceInfo.create("_edgecache._tcp.local.", "v6", 80, ""));
        assertTrue(smartLib.getNanoCDNHostManager().getNanoCDNDescrList().isEmpty());

        // Managed, but no host is known yet, so the URL goes direct and the receiver hears
        // notFound.
        String url = "http://localhost:" + server.getPort() + "/live/a.m3u8";
        server.enqueue(new MockResponse().setBody("#EXTM3U"));
        StreamingSessionResult direct = smartLib.createStreamingSession().getURL(url);
        assertFalse(direct.isNanoCDNUsed());
        // notFound is the first and only event so far.
        assertEquals("notFound " + url, heard.get(0));

        // A NanoCDN service announced on this machine (the namespace's 10.77.0.1), then withdrawn:
        // the withdrawal JmDNS delivers carries no address
        JmDNS box = JmDNS.create(InetAddress.getByName("10.77.0.1"), "box");
        try {
            box.registerService(ServiceInfo.create("_edgecache._tcp.local.", "box", 80, ""));
            // Waits for the found event announced by box, which is the second entry.
            waitFor(() -> heard.size() == 2);
            // The service's port 80 does not appear in the rewritten URL.
            assertTrue(heard.get(1), heard.get(1).startsWith("found " + url + " -> http://10.77.0.1/live/a.m3u8"));
            assertEquals("10.77.0.1", smartLib.getNanoCDNHostManager().getCurrentNanoCDNDescr().getHostIP());

            StreamingSession session = smartLib.createStreamingSession();
            StreamingSessionResult viaBox = session.getURL(url);
            assertTrue(viaBox.isNanoCDNUsed());
            assertTrue(viaBox.getURL(), viaBox.getURL().startsWith("http://10.77.0.1/live/a.m3u8?"));
            box.unregisterAllServices();
            // Withdrawal brings two more events; only the last one, the lost event, is checked.
            waitFor(() -> heard.size() == 4);
            assertEquals("lost " + url, heard.get(3));
            // After the loss the session no longer uses the NanoCDN, and the host list is empty
            // again.
            assertFalse(session.isNanoCDNUsed());
            assertTrue(smartLib.getNanoCDNHostManager().getNanoCDNDescrList().isEmpty());
        } finally {
            // In finally, so the JmDNS responder is closed even when an assertion fails.
            box.close();
        }
    }

    @Test
    public void resolvingRestartsOnRequestAndAfterTheRetryDelay() throws Exception {
        SmartLib smartLib = SmartLib.getInstance();
        // No host is given, so discovery starts once at init.
        smartLib.init(RuntimeEnvironment.getApplication(), "", "", "localhost");
        waitFor(() -> started() == 1);

        // 300 ms keeps the retry within waitFor's limit of roughly 10 s.
        smartLib.setNanoCDNResolvingRetryDelay(300);
        smartLib.restartNanoCDNResolving();
        waitFor(() -> started() == 2);
        // no host was found within the delay: discovery starts once more
        waitFor(() -> started() == 3);
    }

    @Test
    public void stoppedDiscoveryStartsAgainOnTheSameManager() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        InternalMdnsManager.DiscoveryListener listener = new InternalMdnsManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int code) { events.add("startFailed"); }
            @Override public void onStopDiscoveryFailed(String type, int code) { events.add("stopFailed"); }
            @Override public void onDiscoveryStarted(String type) { events.add("started"); }
            @Override public void onDiscoveryStopped(String type) { events.add("stopped"); }
            @Override public void onServiceFound(ServiceInfo info) { }
            @Override public void onServiceLost(ServiceInfo info) { }
        };
        // A manager of its own, independent of SmartLib's.
        InternalMdnsManager manager = new InternalMdnsManager(RuntimeEnvironment.getApplication(), "_edgecache._tcp.local.");
        // Two rounds prove the same manager can start again after a stop.
        for (int i = 1; i <= 2; i++) {
            manager.discoverServices(listener);
            // Expected count after each start: round 1 gives 1 and round 2 gives 3; each stop adds
            // one, giving 2 and then 4.
            int started = 2 * i - 1;
            waitFor(() -> events.size() == started);
            manager.stopServiceDiscovery(listener);
            waitFor(() -> events.size() == started + 1);
        }
        // No failure callback fired, and starts and stops alternate.
        assertEquals(Arrays.asList("started", "stopped", "started", "stopped"), events);
    }

    private long started() {
        // Counts discovery starts by their log line, one line per start.
        return lines.stream().filter(l -> l.contains("Service discovery started")).count();
    }

    /**
     * Polls every 50 ms up to 200 times, about 10 s, then checks once more so that a timeout fails
     * on the final state.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
