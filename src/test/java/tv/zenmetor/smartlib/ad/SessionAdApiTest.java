/*
 * Drives the per-session ad API of a StreamingSession with an attached test Player: out-of-band ad
 * breaks and their events, data listeners, timeline answers, trackers, and ad view settings. Most
 * checks read either an EventLog or the log lines AdTestSupport captures. Out-of-band breaks are
 * found by their name through oobaBreak. One test checks that ending a break from the app thread
 * waits until a task already running on the core executor has finished.
 */
package tv.zenmetor.smartlib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreMemory;
import tv.zenmetor.smartlib.session.AdMetrics;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;

@RunWith(RobolectricTestRunner.class)
public class SessionAdApiTest extends AdTestSupport {
    /**
     * Its position of 5_000 and duration of 60_000 are the values the timeline and break
     * assertions expect.
     */
    private final Player player = new Player();
    private StreamingSession session;

    /**
     * Runs after AdTestSupport's initSdk, since JUnit runs superclass befores first.
     */
    @Before
    public void createSession() {
        session = SmartLib.getInstance().createStreamingSession();
        session.attachPlayer(player);
    }

    private AdBreakData oobaBreak(String name) {
        // get() throws if no break has that name, which fails the test.
        return session.getAdList().stream().filter(b -> b.getOoba().getName().equals(name)).findFirst().get();
    }

    @Test
    public void adEventsListenerHearsTheBreakAndItsAdInOrder() {
        EventLog log = new EventLog();
        session.setAdEventsListener(log);

        session.requestOutOfBandAds("promo", 12.5f);
        String id = oobaBreak("promo").getId();
        session.endOutOfBandAdBreak(id);

        // The session listener also receives the prepare events, in the order prepare break, begin
        // break, prepare ad, begin ad, end ad, end break.
        assertEquals(Arrays.asList("onPrepareAdBreak " + id, "onAdBreakBegin " + id, "onPrepareAd promo " + id,
                "onAdBegin promo " + id, "onAdEnd promo " + id, "onAdBreakEnd " + id), log.events);
        // The break starts at the player's position of 5_000 ms.
        assertEquals(player.position, log.adBreak.getStartPosition());
        // 12.5 s × 1000 gives 12_500 ms, which the single ad shares.
        assertEquals((long) (12.5f * 1000), log.adBreak.getDuration());
        assertEquals(log.adBreak.getDuration(), log.ad.getDuration());
        assertEquals(AdType.LINEAR, log.ad.getAdType());
    }

    @Test
    public void adDataListenerGetsOnlyTheCallbacksItsClassDeclares() {
        List<String> heard = new ArrayList<>();
        class Both implements AdManager.AdDataListener {
            @Override public void onAdData(ArrayList<AdBreakData> list) { heard.add("adData " + list.size()); }
            @Override public void onOutOfBandAdData(ArrayList<AdBreakData> list) { heard.add("ooba " + list.get(0).getOoba().getName()); }
        }
        session.setAdDataListener(new Both());
        session.requestOutOfBandAds("first", null, false);
        session.setAdDataListener(new Both() {
            @Override public void onOutOfBandAdData(ArrayList<AdBreakData> list) { heard.add("sub " + list.get(0).getOoba().getName()); }
        });
        session.requestOutOfBandAds("second", null, false);

        assertEquals(Arrays.asList("adData 1", "ooba first", "sub second"), heard);
    }

    @Test
    public void requestOutOfBandAdsKeepsItsArgumentsInTheBreak() {
        // A mutable copy, compared below against a separate copy.
        Map<String, String> params = new HashMap<>(Collections.singletonMap("campaign", "spring"));
        session.requestOutOfBandAds("promo", 7.5f, false, params);
        session.requestOutOfBandAds("bumper");

        assertEquals(new OOBA("promo", 7.5f, false, new HashMap<>(params)), oobaBreak("promo").getOoba());
        // Defaults for a name-only request: null duration, true, and an empty map.
        assertEquals(new OOBA("bumper", null, true, new HashMap<>()), oobaBreak("bumper").getOoba());
        // The break requested with the default true becomes current at once.
        assertEquals(oobaBreak("bumper").getId(), session.getCurrentAdBreak().getId());
    }

    @Test
    public void beginAndEndOutOfBandAdBreakSetTheCurrentAdAndBreak() {
        session.requestOutOfBandAds("promo", 10f, false);
        String id = oobaBreak("promo").getId();
        // Requested with false, the break is not current until beginOutOfBandAdBreak.
        assertNull(session.getCurrentAdBreak());

        session.beginOutOfBandAdBreak(id);
        assertEquals(id, session.getCurrentAdBreak().getId());
        assertEquals("promo", session.getCurrentAd().getAdId());

        session.endOutOfBandAdBreak(id);
        assertNull(session.getCurrentAd());
        assertNull(session.getCurrentAdBreak());
    }

    @Test
    public void endOutOfBandAdBreakFromTheAppThreadWaitsForTheCoreTaskRunning() throws InterruptedException {
        session.requestOutOfBandAds("promo", 10f);
        String id = oobaBreak("promo").getId();
        CountDownLatch running = new CountDownLatch(1);
        AtomicReference<AdBreakData> seen = new AtomicReference<>();
        // Another thread puts a task on the core executor that sleeps for 300 ms and then reads
        // the current break.
        Thread other = new Thread(() -> CoreEngine.getInstance().getCoreExecutor().execute(() -> {
            running.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            seen.set(session.getCurrentAdBreak());
        }));
        other.start();
        // Makes sure the task is running before the end call is made.
        running.await();
        session.endOutOfBandAdBreak(id);
        other.join();

        // The task still saw the break, so the end took effect only after the task had finished.
        assertEquals(id, seen.get().getId());
        assertNull(session.getCurrentAdBreak());
    }

    @Test
    public void timelineAnswersLeaveOutOfBandBreaksOut() {
        // An out-of-band break is not placed on the timeline, so each answer below stays the plain
        // value.
        session.requestOutOfBandAds("promo", 10f);

        assertEquals(player.duration, session.getDurationWithoutAds());
        assertEquals(player.position, session.getPositionForBookmark());
        // 42_000 in gives 42_000 out, with or without the flag.
        assertEquals(42_000, session.getPositionForBookmark(42_000L));
        assertEquals(42_000, session.getPositionForPlayback(42_000));
        assertEquals(42_000, session.getPositionForPlayback(42_000, true));
    }

    @Test
    public void sendTrackerShowsInTheReportAdMetrics() {
        // Two trackers for the same ad and creative produce one metrics entry.
        session.sendTracker("firstQuartile", "ad-7", "creative-7");
        session.sendTracker("midpoint", "ad-7", "creative-7", Collections.singletonMap("k", "v"));

        // The report comes back from stopStreamingSession.
        List<AdMetrics> metrics = session.stopStreamingSession().getAdMetrics();
        assertEquals(1, metrics.size());
        assertEquals("ad-7", metrics.get(0).getAdId());
        assertEquals("creative-7", metrics.get(0).getCreativeId());
        // After midpoint the progress is 50.
        assertEquals(50, metrics.get(0).getAdProgress());
    }

    @Test
    public void setEventCallbackEnabledSilencesTheListenerUntilEnabledAgain() {
        EventLog log = new EventLog();
        session.setAdEventsListener(log);
        session.setEventCallbackEnabled(false);
        // Requested while silenced, so its begin events are lost.
        session.requestOutOfBandAds("quiet");
        session.setEventCallbackEnabled(true);
        String id = oobaBreak("quiet").getId();
        session.endOutOfBandAdBreak(id);

        // Only the events after re-enabling are heard.
        assertEquals(Arrays.asList("onAdEnd quiet " + id, "onAdBreakEnd " + id), log.events);
    }

    @Test
    public void adViewSettingsReachTheCore() {
        View view = new View(RuntimeEnvironment.getApplication());
        session.setAdView(view);
        session.setAdViewState(AdViewState.FULLSCREEN);
        session.setAdCustomReference("ref-1");
        session.setAdParameter("genre", "news");
        session.registerAdVerificationData("<Verification/>");
        session.registerAdVerificationData("http://127.0.0.1/v.js", "vendor-1", "p=1");

        // Registering the same view again is expected to give the id the session logged.
        assertEquals(true, logged("Ad view " + CoreMemory.getInstance().register(view)));
        assertEquals(true, logged("Ad view state " + AdViewState.FULLSCREEN));
        assertEquals(true, logged("Ad custom reference ref-1"));
        assertEquals(true, logged("Ad parameter genre=news"));
        // Without a vendor or parameters, the quotes and parentheses stay empty.
        assertEquals(true, logged("Ad verification data from '' (): <Verification/>"));
        assertEquals(true, logged("Ad verification data from 'vendor-1' (p=1): http://127.0.0.1/v.js"));
    }

    @Test
    public void friendlyObstructionsAreRegisteredAndUnregisteredByView() {
        View close = new View(RuntimeEnvironment.getApplication());
        View controls = new View(RuntimeEnvironment.getApplication());
        session.registerAdFriendlyObstructionView(close, AdFriendlyObstructionPurpose.CLOSE_AD, "close");
        session.registerAdFriendlyObstructionView(controls, AdFriendlyObstructionPurpose.VIDEO_CONTROLS, "controls");
        session.unregisterFriendlyObstruction(close);
        session.registerAdFriendlyObstructionView(close, AdFriendlyObstructionPurpose.OTHER, "again");
        session.unregisterAllFriendlyObstructions();

        // Each entry reads name(ordinal of purpose).
        String c = "close(" + AdFriendlyObstructionPurpose.CLOSE_AD.ordinal() + ")";
        String v = "controls(" + AdFriendlyObstructionPurpose.VIDEO_CONTROLS.ordinal() + ")";
        String a = "again(" + AdFriendlyObstructionPurpose.OTHER.ordinal() + ")";
        // After each change the log lists the current obstructions: close is removed by view,
        // comes back after controls with its new purpose, and the final unregisterAll leaves [].
        assertEquals(Arrays.asList("[" + c + "]", "[" + c + ", " + v + "]", "[" + v + "]", "[" + v + ", " + a + "]", "[]"),
                logs.stream().filter(l -> l.contains("Friendly obstructions: "))
                        .map(l -> l.substring(l.indexOf(": [") + 2)).collect(java.util.stream.Collectors.toList()));
    }
}
