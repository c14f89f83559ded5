/*
 * Covers the AdManager singleton: its version, the deprecated AdEventsListener, the global event
 * callback switch, and ad parameters and PAL activation reaching a session started through the
 * legacy startStreamingSession. AdTestSupport inits the SDK and gathers its logs before each test.
 */
package tv.zenmetor.smartlib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.ads.interactivemedia.pal.ConsentSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends AdTestSupport {
    /**
     * A loopback URL, matching the loopback NanoCDN host.
     */
    private static final String URL = "http://127.0.0.1/live.mpd";

    @Test
    public void getVersionIsTheCoreVersion() {
        String version = AdManager.getInstance().getVersion();
        assertTrue(version.length() > 0);
        assertEquals(SmartLib.getInstance().getVersion(), version);
    }

    @Test
    public void deprecatedListenerHearsAdThenBreak() {
        EventLog log = new EventLog();
        AdManager.getInstance().setAdEventsListener(log);
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        // The 4f duration is in seconds: 4 × 1000 gives the 4_000 ms checked below.
        session.requestOutOfBandAds("promo", 4f);
        // Without a third argument the break becomes current at once, so its id can be read here.
        String id = session.getCurrentAdBreak().getId();
        session.endOutOfBandAdBreak(id);

        assertEquals(Arrays.asList("onAdBreakBegin " + id, "onAdBegin promo " + id, "onAdEnd promo " + id,
                "onAdBreakEnd " + id), log.events);
        assertEquals(4_000, log.ad.getDuration());
    }

    @Test
    public void setEventCallbackEnabledSilencesTheDeprecatedListener() {
        EventLog log = new EventLog();
        AdManager.getInstance().setAdEventsListener(log);
        // Disabled during the request, so the begin events are dropped; re-enabled before the end,
        // so only the end events are heard.
        AdManager.getInstance().setEventCallbackEnabled(false);
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        session.requestOutOfBandAds("quiet");
        String id = session.getCurrentAdBreak().getId();
        AdManager.getInstance().setEventCallbackEnabled(true);
        session.endOutOfBandAdBreak(id);

        assertEquals(Arrays.asList("onAdEnd quiet " + id, "onAdBreakEnd " + id), log.events);
    }

    @Test
    public void setAdParameterReachesTheLegacySession() {
        // Set before the legacy session starts, and it appears in that session's log.
        AdManager.getInstance().setAdParameter("genre", "news");
        SmartLib.getInstance().startStreamingSession(URL, URL);

        assertTrue(logs.toString(), logged("Ad parameter genre=news"));
    }

    @Test
    public void activateAdvertisingGetsTheLegacySessionAPalNonce() throws InterruptedException {
        // Consent settings are given before activation.
        AdManager.getInstance().setConsentSettings(ConsentSettings.builder().build());
        AdManager.getInstance().activateAdvertising();
        SmartLib.getInstance().startStreamingSession(URL, URL);

        // The nonce arrives through main-looper work, so awaitLog runs the looper until the line
        // appears.
        awaitLog("PAL session received, nonce ");
    }
}
