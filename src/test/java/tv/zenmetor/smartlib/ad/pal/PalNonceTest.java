/*
 * Checks that PAL settings given to the AdManager singleton reach the nonce request, that session
 * playback events reach the nonce manager in order, that a callback removing itself during
 * dispatch does not cost the other callbacks their nonce or failure, and that getURL waits for the
 * nonce and sends it as the "paln" query parameter. Each test reads the static
 * NonceLoader.requests and NonceManager.calls lists only after waiting on a log line, a looper
 * condition or a finished task, so the asynchronous nonce work has run.
 */
package tv.zenmetor.smartlib.ad.pal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.ad.AdInteractionType;
import tv.zenmetor.smartlib.ad.AdManager;
import tv.zenmetor.smartlib.ad.AdTestSupport;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

@RunWith(RobolectricTestRunner.class)
public class PalNonceTest extends AdTestSupport {
    private StreamingSession session;

    /**
     * Runs before each test, so every test starts with default-built consent settings on the
     * AdManager singleton and a streaming session of its own.
     */
    @Before
    public void consent() {
        AdManager.getInstance().setConsentSettings(ConsentSettings.builder().build());
        session = SmartLib.getInstance().createStreamingSession();
    }

    @Test
    public void palParametersReachTheNonceRequest() throws InterruptedException {
        // A set is used because the expected map holds the same set, and set equality ignores the
        // order of the framework values.
        Set<Integer> frameworks = new HashSet<>(Arrays.asList(7, 2));
        // The arguments line up in order with the keys of the expected map below, except the
        // fourth, 1.5, which is the one value absent from that map.
        AdManager.getInstance().setPalParameters("http://127.0.0.1/page", "partner", "2.1", "1.5", "exo", "3.0",
                "ppid-9", 720, 1280, true, false, frameworks, "session-4", true, false);
        session.activateAdvertising();
        // Activation starts nonce generation; waiting for this log line makes sure the first
        // request has been recorded before it is read.
        awaitLog("PAL session received");

        // The 22.1.0 manager takes the omidVersion in setOmidVersion but puts no such value in a request.
        Map<String, Object> expected = new HashMap<>();
        // Values are checked with Map.equals, so an extra key, a missing key or a number boxed as
        // another type than the one put here fails the test.
        expected.put("descriptionURL", "http://127.0.0.1/page");
        expected.put("omidPartnerName", "partner");
        expected.put("omidPartnerVersion", "2.1");
        expected.put("playerType", "exo");
        expected.put("playerVersion", "3.0");
        expected.put("ppid", "ppid-9");
        expected.put("videoPlayerHeight", 720);
        expected.put("videoPlayerWidth", 1280);
        expected.put("willAdAutoPlay", true);
        expected.put("willAdPlayMuted", false);
        expected.put("supportedApiFrameworks", frameworks);
        expected.put("sessionId", "session-4");
        expected.put("continuousPlayback", true);
        expected.put("iconsSupported", false);
        // Only the first recorded request is compared, the one made by activateAdvertising.
        assertEquals(expected, NonceLoader.requests.get(0).values());
    }

    @Test
    public void palSessionCarriesPlaybackClickAndTouchToPal() throws InterruptedException {
        // The player is attached before activation so that its first-image event is routed to the
        // PAL session as playback start.
        Player player = new Player();
        session.attachPlayer(player);
        session.activateAdvertising();
        awaitLog("PAL session received");

        player.notifyFirstImage();
        session.adUserInteraction(AdInteractionType.CLICK);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so the
        // touch is at 12 by 34; the expected call text shows these as floats.
        session.adTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        session.requestOutOfBandAds("promo"); // its impression: the 22.1.0 manager forwards none
        session.stopStreamingSession();

        // List equality makes order and count matter: five calls only, with the out-of-band ad
        // adding nothing between the click and the end.
        assertEquals(Arrays.asList("getNonce", "sendPlaybackStart", "sendAdClick", "sendAdTouch 12.0,34.0",
                "sendPlaybackEnd"), NonceManager.calls);
    }

    @Test
    public void aCallbackUnregisteringItselfLeavesTheOthersTheirNonceAndFailure() throws InterruptedException {
        // Both manager implementations must pass the same scenario; the loop runs them one after
        // the other, each with its own list and callbacks.
        for (AdPalManager manager : Arrays.asList(new AdPalManager17_1_0(RuntimeEnvironment.getApplication()),
                new AdPalManager22_1_0(RuntimeEnvironment.getApplication()))) {
            // A copy-on-write list, since the callbacks append to it while the polling condition
            // reads it.
            List<String> heard = new CopyOnWriteArrayList<>();
            // Removes itself from the manager while the manager is dispatching to it, which is the
            // case under test for both success and failure.
            AdPalManager.AdPalManagerCallback oneShot = new AdPalManager.AdPalManagerCallback() {
                @Override public void onPalSessionGeneration(AdPalSession session) { manager.unregisterPalManagerCallback(this); }
                @Override public void onPalSessionGenerationFailure(Exception e) { manager.unregisterPalManagerCallback(this); }
            };
            AdPalManager.AdPalManagerCallback other = new AdPalManager.AdPalManagerCallback() {
                @Override public void onPalSessionGeneration(AdPalSession session) { heard.add("nonce"); }
                @Override public void onPalSessionGenerationFailure(Exception e) { heard.add(e.getMessage()); }
            };
            manager.setConsentSettings(ConsentSettings.builder().build());
            // oneShot is registered first so that it unregisters before the manager reaches the
            // other callback.
            manager.registerPalManagerCallback(oneShot);
            manager.registerPalManagerCallback(other);
            manager.generateAdPalSession();
            // One entry in the list means the other callback got the nonce even though the
            // callback before it changed the list.
            idleUntil(() -> heard.size() == 1);

            manager.release(); // the loader refuses the next request
            // oneShot removed itself in the first round, so it has to be registered again for the
            // failure round to repeat the same case.
            manager.registerPalManagerCallback(oneShot);
            manager.registerPalManagerCallback(other);
            manager.generateAdPalSession();
            idleUntil(() -> heard.size() == 2);
            // The class name is the assertion message, so a failure shows which of the two
            // managers broke.
            assertEquals(manager.getClass().getSimpleName(), Arrays.asList("nonce", "NonceLoader released"), heard);
        }
    }

    @Test
    public void getURLWaitsForTheNonceAndSendsItToTheCdn() throws Exception {
        // The SDK is initialised here with loopback hosts, since getURL needs an initialised SDK.
        SmartLib.getInstance().init(RuntimeEnvironment.getApplication(), "", "127.0.0.1", "127.0.0.1");
        // The one queued response answers the CDN request that getURL makes, and it is that
        // recorded request which is inspected below.
        server.enqueue(new MockResponse());
        // With nanoCDN requests disabled, the request goes to the host of the given URL, the mock
        // server.
        session.setOption(StreamingSessionOptions.REQUEST_NANO_CDN, StreamingSessionOptions.SESSION_DISABLED);
        AdManager.getInstance().setPalParameters("http://127.0.0.1/page", "partner", "2.1", "1.5", "exo", "3.0",
                "ppid-9", 720, 1280, true, false, new HashSet<>(), "session-4", true, false);
        session.activateAdvertising();

        // As an app calls it, off the main thread: the PAL task answers on the main looper.
        FutureTask<StreamingSessionResult> getURL = new FutureTask<>(() -> session.getURL(url("/vod/movie.m3u8")));
        new Thread(getURL).start();
        // The test thread polls isDone while idling instead of calling get, because a blocking get
        // would stop the main looper that the PAL task needs in order to answer.
        idleUntil(getURL::isDone);

        // The expected nonce is the URL-safe, unpadded Base64 of the first request's values as
        // text in UTF-8; the three assertions below hold only if the nonce sent has this form.
        String nonce = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(NonceLoader.requests.get(0).values().toString().getBytes(StandardCharsets.UTF_8));
        // A single request means getURL used the nonce from activateAdvertising and did not start
        // a second one.
        assertEquals(1, NonceLoader.requests.size());
        // The nonce has to appear in the request that reached the CDN, in the returned URL and in
        // the session query alike.
        assertEquals(nonce, server.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("paln"));
        assertTrue(getURL.get(1, TimeUnit.SECONDS).getURL().contains("paln=" + nonce));
        assertTrue(session.getQuery().contains("paln=" + nonce));
    }
}
