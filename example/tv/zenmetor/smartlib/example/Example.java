package tv.zenmetor.smartlib.example;

import android.content.Context;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.player.GenericPlayerApi;
import tv.zenmetor.smartlib.session.SessionReport;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

/**
 * An app's part: init the library, create a streaming session, attach the app's player, ask for
 * the stream's URL, play, stop, and print the session report and what the analytics server
 * received. A local server on 127.0.0.1 stands in for the CDN (which redirects the requested URL
 * to an edge) and for the analytics server. ExampleRun runs it (see the README).
 */
public class Example {

    /** The app's player: it tells its state and sends its events through GenericPlayerApi. */
    static class AppPlayer extends GenericPlayerApi {
        int bitrate = 1_200_000;
        @Override public String getPlayerName() { return "ExamplePlayer"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public long getCurrentPosition() { return 0; }
        @Override public long getTotalDuration() { return 0; }
        @Override public int getCurrentBitrate() { return bitrate; }
    }

    public static void run(Context context) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/live/"))
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/edge" + request.getPath());
                return new MockResponse();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();

        SmartLib.getInstance().init(context, base + "/analytics", "", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        AppPlayer player = new AppPlayer();
        session.attachPlayer(player);
        session.setCustomParameter("channel", "news");

        StreamingSessionResult result = session.getURL(base + "/live/news.m3u8");
        System.out.println("getURL(" + base + "/live/news.m3u8) -> " + result.getURL() + " (" + result.getErrorMessage() + ")");

        Thread.sleep(150);                  // the player loads the stream
        player.notifyFirstImage();
        Thread.sleep(300);
        player.bitrate = 3_000_000;
        player.notifyLayerSwitch(player.bitrate);
        Thread.sleep(200);
        player.notifyStallStart();
        Thread.sleep(100);
        player.notifyStallEnd(true);
        player.notifyPause();
        Thread.sleep(100);
        player.notifyResume();
        Thread.sleep(100);

        SessionReport report = session.stopStreamingSession();
        System.out.println(report);

        RecordedRequest request;
        while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null && !"POST".equals(request.getMethod())) {
            System.out.println("CDN received: " + request.getRequestLine());
        }
        if (request != null)
            System.out.println("Analytics server received: " + request.getRequestLine() + "\n"
                    + new JSONObject(request.getBody().readUtf8()).toString(2).replace("\\/", "/"));
        SmartLib.getInstance().release();
        server.shutdown();
    }
}
