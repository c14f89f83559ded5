package tv.zenmetor.smartlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.player.GenericPlayerApi;

/** What the SmartLib tests share: an app's init, a local server, the log lines, and a clean teardown. */
@RunWith(RobolectricTestRunner.class)
public abstract class SmartLibTestBase {
    protected final List<String> lines = new CopyOnWriteArrayList<>();
    protected final MockWebServer server = new MockWebServer();

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** init as an app calls it; the NanoCDN host is given, so no mDNS discovery (multicast) starts. */
    protected static SmartLib init(String analyticsAddress, String domainNames) {
        SmartLib.getInstance().init(app(), analyticsAddress, "127.0.0.1", domainNames);
        return SmartLib.getInstance();
    }

    @Before
    public void startServer() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** An address on the local server, by IP so that requests go to 127.0.0.1 only. */
    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** An app's player built on GenericPlayerApi: it sends its events itself. */
    public static class Player extends GenericPlayerApi {
        public long position = 5_000;
        public long duration = 60_000;
        public int bitrate = 1_000_000;

        @Override public String getPlayerName() { return "AppPlayer"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public long getCurrentPosition() { return position; }
        @Override public long getTotalDuration() { return duration; }
        @Override public int getCurrentBitrate() { return bitrate; }
    }

    @After
    public void tearDown() throws IOException {
        if (tv.zenmetor.analytics.SmartLib.instance != null) {
            tv.zenmetor.analytics.SmartLib.instance.release();
        }
        SmartLib.getInstance().release();
        CoreEngine.getInstance().release();
        shadowOf(Looper.getMainLooper()).idle();
        SmartLib.instance = null;
        tv.zenmetor.analytics.SmartLib.instance = null;
        LoggerManager.getInstance().setLogRedirectListener(null);
        LoggerManager.getInstance().setLogLevel(LoggerManager.LOG_LEVEL_OUTPUT_VERBOSE);
        server.shutdown();
    }
}
