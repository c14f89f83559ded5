package tv.zenmetor.smartlib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The local server answering as the CDN and the analytics server. "/redirect/x" answers a redirect
 * to "/x", "/status/N" answers status N, anything else 200; the bodies of POSTs are kept as
 * "path body".
 */
public abstract class ServerTestBase extends SmartLibTestBase {
    protected final List<String> posts = new CopyOnWriteArrayList<>();

    @Before
    public void answerByPath() {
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
    }

    protected void initSdk(String nanoCDNHost, String domainNames) {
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
