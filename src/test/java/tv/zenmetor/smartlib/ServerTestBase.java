package tv.zenmetor.smartlib;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.CoreEngine;

/**
 * A local server on 127.0.0.1 standing in for the CDN and the analytics server, and the teardown of
 * the static singletons. "/redirect/x" answers a redirect to "/x", "/status/N" answers status N,
 * anything else 200; the bodies of POSTs are kept as "path body".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected final MockWebServer server = new MockWebServer();
    protected final List<String> posts = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if ("POST".equals(request.getMethod()))
                    posts.add(path + " " + request.getBody().readUtf8());
                if (path.startsWith("/redirect/"))
                    return new MockResponse().setResponseCode(302).setHeader("Location", path.substring(9));
                if (path.startsWith("/status/"))
                    return new MockResponse().setResponseCode(Integer.parseInt(path.substring(8)));
                return new MockResponse();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        SmartLib.getInstance().release();
        CoreEngine.getInstance().release();
        SmartLib.instance = null;
        server.shutdown();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    protected void init(String nanoCDNHost, String domainNames) {
        SmartLib.getInstance().init(RuntimeEnvironment.getApplication(), url("/analytics"), nanoCDNHost, domainNames);
    }

    /** The JSON posted to path that holds the string value, waiting up to 5 s; null if none came. */
    protected JSONObject posted(String path, String value) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String post : posts) {
                if (post.startsWith(path + " ") && post.contains("\"" + value + "\""))
                    return new JSONObject(post.substring(path.length() + 1));
            }
            Thread.sleep(50);
        }
        return null;
    }
}
