package tv.zenmetor.smartlib.ad.simid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.ad.AdTestSupport;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;

@RunWith(RobolectricTestRunner.class)
public class SimidControllerTest extends AdTestSupport {
    private StreamingSession session;

    @Before
    public void createSession() {
        session = SmartLib.getInstance().createStreamingSession();
    }

    private ShadowWebView attachWebView(String... origin) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        if (origin.length == 0) {
            session.attachSimidController(webView);
        } else {
            session.attachSimidController(webView, origin[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/creative.html");
        return shadow;
    }

    @Test
    public void webViewPassesMessagesFromItsOriginToTheCore() {
        ShadowWebView webView = attachWebView("http://127.0.0.1");
        WebViewSimidControllerAdapter bridge = (WebViewSimidControllerAdapter) webView.getJavascriptInterface("AndroidSmartLib");
        bridge.onMessageReceived("{\"type\":\"SIMID:Creative:requestPlay\"}");

        assertTrue(webView.getLastEvaluatedJavascript().contains("if ('http://127.0.0.1' === window.location.origin"));
        assertTrue(logs.toString(), logged("SIMID message received by " + bridge.getName() + ": {\"type\":\"SIMID:Creative:requestPlay\"}"));
    }

    @Test
    public void webViewWithoutOriginWarnsAndAcceptsAnyOrigin() {
        ShadowWebView webView = attachWebView();

        assertTrue(logged("Messages origin not specified, use at your own risk"));
        assertTrue(webView.getLastEvaluatedJavascript().contains("|| 'null' === 'null'"));
    }

    @Test
    public void genericControllerMessagesSentAndReceivedReachTheCore() {
        GenericSimidControllerApi controller = new GenericSimidControllerApi() {
            @Override public String getSimidControllerName() { return "AppSimid"; }
        };
        session.attachSimidController(controller);
        controller.onMessageSent("SIMID:Player:init");
        controller.onMessageReceived("SIMID:Creative:createSession");

        assertTrue(logged("SIMID message sent by AppSimid: SIMID:Player:init"));
        assertTrue(logged("SIMID message received by AppSimid: SIMID:Creative:createSession"));
    }
}
