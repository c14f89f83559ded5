/*
 * Starts the SDK as an app does before each ad test and keeps its log lines in logs. It also
 * offers looper-driven waiting for work posted to the main looper, and EventLog, a listener that
 * records ad events as strings. JUnit runs initSdk after the base class has started the local
 * server.
 */
package tv.zenmetor.smartlib.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.SmartLibTestBase;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/** Starts the SDK the way an app does (a loopback NanoCDN host: no discovery) and keeps its logs. */
public abstract class AdTestSupport extends SmartLibTestBase {
    protected final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void initSdk() {
        // Static request lists, cleared so that entries from earlier tests do not carry over.
        NonceLoader.requests.clear();
        NonceManager.calls.clear();
        // Installed before init so that lines from init are captured.
        LoggerManager.getInstance().setLogRedirectListener(logs::add);
        // The loopback host means no mDNS discovery starts, and no domain is managed.
        SmartLib.getInstance().init(RuntimeEnvironment.getApplication(), "", "127.0.0.1", "");
    }

    protected boolean logged(String text) {
        // endsWith skips the prefix and level letter and tag before the message.
        return logs.stream().anyMatch(l -> l.endsWith(text));
    }

    /** Runs the main looper (where PAL task listeners and WebView setup run) until done, up to 10 s. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Deadline of 10 s from now.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the tasks queued on the main looper; the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void awaitLog(String text) throws InterruptedException {
        idleUntil(() -> logs.stream().anyMatch(l -> l.contains(text)));
        // Checked again after the wait, so a timeout fails with the full log in the message.
        assertTrue(text + " not in " + logs, logs.stream().anyMatch(l -> l.contains(text)));
    }

    /** Records each ad event as "name [adId] breakId". */
    public static class EventLog implements AdManager.AdEventsListener {
        /**
         * One entry per callback, in arrival order.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The break from the latest event.
         */
        public AdBreakData adBreak;
        /**
         * The latest ad seen; it is kept when an event carries no ad.
         */
        public AdData ad;

        private void add(String name, AdData a, AdBreakData b) {
            // For example, onAdBreakBegin with no ad and break id X gives "onAdBreakBegin X"; with
            // ad "promo" it gives "onAdBegin promo X".
            events.add(name + (a == null ? "" : " " + a.getAdId()) + " " + b.getId());
            adBreak = b;
            // Events without an ad leave the last ad in place.
            ad = a == null ? ad : a;
        }

        @Override public void onPrepareAdBreak(AdBreakData b) { add("onPrepareAdBreak", null, b); }
        @Override public void onAdBreakBegin(AdBreakData b) { add("onAdBreakBegin", null, b); }
        @Override public void onPrepareAd(AdData a, AdBreakData b) { add("onPrepareAd", a, b); }
        @Override public void onAdBegin(AdData a, AdBreakData b) { add("onAdBegin", a, b); }
        /**
         * The skip times are ignored; only the name, ad and break are recorded.
         */
        @Override public void onAdSkippable(AdData a, AdBreakData b, long t, long v, long r) { add("onAdSkippable", a, b); }
        @Override public void onAdEnd(AdData a, AdBreakData b) { add("onAdEnd", a, b); }
        @Override public void onAdBreakEnd(AdBreakData b) { add("onAdBreakEnd", null, b); }
    }
}
