/*
 * Checks diversity support when no diversity SDK is loaded. DiversityManager answers from the core
 * before and after init, release and its settings. A streaming session hands its options to the
 * attached player's adapter. DiversityOptions, DiversityManifest and Pathway survive a round trip
 * through JS values. setUp captures log lines before init, so tests can assert on what init
 * logged.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.plugins.diversity.DiversityManifest;
import tv.zenmetor.smartlib.plugins.diversity.DiversityOptions;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;

/** Diversity without the diversity SDK: the manager facade, the session hand-over and the conversions. */
public class DiversityTest extends SmartLibTestBase {

    @Before
    public void setUp() {
        // The listener is set before init. The "plugin not loaded" check in
        // managerAnswersFromTheCore depends on lines logged during init.
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        init("", "");
    }

    @Test
    public void managerAnswersFromTheCore() {
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("D/BpkDiversityPlugin: Diversity plugin not loaded")));
        DiversityManager manager = new DiversityManager();
        // Before init the manager reports inactive, and getStats returns an empty string, not
        // null.
        assertFalse(manager.isActive());
        assertEquals("", manager.getStats("mp1", 1));

        manager.init();
        manager.setNbConnection(3);
        manager.setRcvTimeoutMs(1500);
        assertTrue(manager.isActive());
        assertEquals(3, manager.getNbConnection());
        assertEquals(SmartLib.getInstance().getVersion(), manager.getVersion());
        // With no SDK, rewriteUrl returns the URL unchanged.
        assertEquals("http://cdn.test/a.mpd", manager.rewriteUrl("http://cdn.test/a.mpd"));
        // The job stats string is expected to hold the session id, the job id and the timeout that
        // was set earlier, 1500.
        String stats = manager.getJobStats("mp1", 7);
        assertTrue(stats, stats.contains("\"mpSessionId\":\"mp1\"") && stats.contains("\"jobId\":7")
                && stats.contains("\"rcvTimeoutMs\":1500"));

        manager.release();
        assertFalse(manager.isActive());
    }

    @Test
    public void sessionHandsOptionsToThePlayerAdapter() {
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        session.attachPlayer(new Player());
        // Activating diversity and then stopping the session makes the core call the adapter's
        // end-session report hook, which is checked in the log below.
        session.activateDiversity(new DiversityOptions().setMode(DiversityOptions.MODE_LOAD_BALANCING));
        session.stopStreamingSession();

        // The adapter made no plugin (no SDK), but the core kept the adapter's plugin bridge and called it
        assertNull(session.getDiversityPlugin());
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith("E/BpkPlayerAdapterHandler: onEndSessionReportUpdateRequested")));
    }

    @Test
    public void optionsAndManifestConvertThroughTheCore() {
        DiversityOptions options = new DiversityOptions().setMode(DiversityOptions.MODE_LOAD_BALANCING);
        options.throughput().setUseTtfb(true).setSampleCount(7);
        // The options go out through toJS and come back through fromJS. They are compared by their
        // toString output, which covers the throughput settings as well as the mode.
        DiversityOptions back = DiversityOptions.Companion.fromJS(options.toJS());
        assertEquals(DiversityOptions.MODE_LOAD_BALANCING, back.getMode());
        assertEquals(options.toString(), back.toString());
        // an unknown mode is refused and failover kept
        assertEquals(DiversityOptions.MODE_FAILOVER, new DiversityOptions().setMode(5).getMode());

        // The manifest is built from plain Java maps and a list, and QuickJSUtils.toJS converts it
        // into a JS value in the core's context. The integer priority 2 and the double weight 0.5
        // are expected to print back as 2 and 0.5.
        Map<String, Object> pathway = new LinkedHashMap<>();
        pathway.put("id", "p1");
        pathway.put("baseUri", "https://edge.test/");
        pathway.put("priority", 2);
        pathway.put("businessWeight", 0.5);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("pathways", Arrays.asList(pathway));
        DiversityManifest parsed = DiversityManifest.Companion.fromJS(QuickJSUtils.toJS(CoreEngine.getInstance().getJSContext(), manifest));
        assertEquals("DiversityManifest[[Pathway{id=p1, baseUri=https://edge.test/, priority=2, businessWeight=0.5}]]", parsed.toString());
        // A single pathway sent through toJS and fromJS must print the same as the pathway parsed
        // inside the manifest.
        assertEquals(parsed.getPathways().get(0).toString(), DiversityManifest.Pathway.Companion.fromJS(parsed.getPathways().get(0).toJS()).toString());
    }
}
