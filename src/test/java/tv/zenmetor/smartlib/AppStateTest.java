/*
 * Drives Android system signals through Robolectric shadows and checks that each change reaches
 * the JS core, seen either in the session report or in boolean properties of the core's
 * AppStateManager singleton. coreFlag reads one such property directly, and await polls for
 * changes that arrive asynchronously, idling the main looper between reads. The report-based tests
 * start a streaming session before reading getSessionReport, and system state is set before the
 * library is told about it.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.hippo.quickjs.android.JSBoolean;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.session.SessionReport;

/** What the system tells AppStateManager reaches the core: device, process state, network, volume. */
public class AppStateTest extends SmartLibTestBase {

    /**
     * A lambda cannot assign a local variable, so the callback stores the property in an
     * AtomicBoolean. If getSingleton has not run the callback by the time it returns, the default
     * false is returned.
     */
    private static boolean coreFlag(String name) {
        AtomicBoolean value = new AtomicBoolean();
        CoreEngine.getInstance().getSingleton("AppStateManager",
                o -> value.set(((JSBoolean) o.getProperty(name).cast(JSBoolean.class)).getBoolean()));
        return value.get();
    }

    /** The system calls come on other threads: wait up to 10 s for what they change. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round first idles the main looper so that work queued on the main thread can run,
        // then sleeps 50 ms. The loop ends as soon as the condition holds, and the assertion below
        // checks it once more, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void deviceInfoReachesTheReport() {
        // The leanback system feature is declared before init, and the report's deviceType is
        // expected to be "tv".
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        SmartLib smartLib = init("", "");
        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));

        SessionReport report = smartLib.getSessionReport();
        assertEquals("Android", report.osName);
        assertEquals(Build.VERSION.RELEASE, report.osVersion);
        assertEquals("tv", report.deviceType);
    }

    @Test
    public void foregroundAndBackgroundReachTheCore() {
        init("", "");
        // Any work that init queued on the main thread runs here, before lifecycle events are
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The process lifecycle is cast to LifecycleRegistry so that the test can send events
        // itself.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

        // ON_START comes first so that the ON_STOP below is a real transition from the started
        // state.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // No await is used here, so the flag must already be updated when handleLifecycleEvent
        // returns.
        assertFalse(coreFlag("foreground"));

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(coreFlag("foreground"));
        // ProcessLifecycleOwner is process-wide, so the test ends by stopping it and does not
        // leave it started for later tests.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Test
    public void networkChangesShowInTheReportTypeList() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        SmartLib smartLib = init("", "");
        smartLib.startStreamingSession(url("/live.m3u8"), url("/live.m3u8"));
        // The network callback that was registered on the shadow manager is taken and invoked by
        // hand, standing in for the system.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        // The Wi-Fi info and the connected active network are set before onAvailable, so anything
        // read during the callback sees a Wi-Fi connection.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(wifi)).setFrequency(5180);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        // After onLost the list is expected to end with "12,0", so each change appends a
        // comma-separated entry and the newest entry is last.
        await(() -> smartLib.getSessionReport().networkTypeListStr.endsWith("12"));
        assertTrue(coreFlag("networkAvailable"));

        // The active network is cleared before onLost so that state read during the callback shows
        // no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        callback.onLost(ShadowNetwork.newInstance(1));
        await(() -> smartLib.getSessionReport().networkTypeListStr.endsWith("12,0"));
        assertFalse(coreFlag("networkAvailable"));
    }

    @Test
    public void muteAndUnmuteReachTheCore() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        init("", "");

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Changing the volume alone does not signal anything. The change notification on the
        // system settings URI is what prompts the library to read the volume again.
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        await(() -> coreFlag("muted"));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        await(() -> !coreFlag("muted"));
    }
}
