/*
 * Checks that SIMID controllers attached to a streaming session pass their messages to the
 * session, which logs them. The controllers are either a WebView, reached through a JavaScript
 * bridge and guarded by an injected origin check, or an app object implementing
 * GenericSimidControllerApi. A controller that has been replaced by a newer one, or whose session
 * has stopped, has its messages refused and logged as an implementation error.
 */
package tv.zenmetor.smartlib.ad.simid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * The origin is optional through varargs: with none the one-argument attach is used, which the
     * second test shows to warn and accept any origin; only the first element is read.
     */
    private ShadowWebView attachWebView(String... origin) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        if (origin.length == 0) {
            session.attachSimidController(webView);
        } else {
            session.attachSimidController(webView, origin[0]);
        }
        // Runs whatever the attach queued on the main looper before the client and the bridge are
        // read from the shadow.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView shadow = shadowOf(webView);
        // The shadow loads no page, so the test calls onPageFinished itself; the tests then read
        // the last evaluated JavaScript.
        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/creative.html");
        return shadow;
    }

    @Test
    public void webViewPassesMessagesFromItsOriginToTheCore() {
        ShadowWebView webView = attachWebView("http://127.0.0.1");
        // The bridge is registered under the name AndroidSmartLib; calling onMessageReceived
        // directly does what the page script would do.
        WebViewSimidControllerAdapter bridge = (WebViewSimidControllerAdapter) webView.getJavascriptInterface("AndroidSmartLib");
        bridge.onMessageReceived("{\"type\":\"SIMID:Creative:requestPlay\"}");

        // The injected script compares the configured origin with the page's
        // window.location.origin.
        assertTrue(webView.getLastEvaluatedJavascript().contains("if ('http://127.0.0.1' === window.location.origin"));
        assertTrue(logs.toString(), logged("SIMID message received by " + bridge.getName() + ": {\"type\":\"SIMID:Creative:requestPlay\"}"));
    }

    @Test
    public void webViewWithoutOriginWarnsAndAcceptsAnyOrigin() {
        ShadowWebView webView = attachWebView();

        assertTrue(logged("Messages origin not specified, use at your own risk"));
        // Without an origin the check ends in 'null' === 'null', which holds on any page.
        assertTrue(webView.getLastEvaluatedJavascript().contains("|| 'null' === 'null'"));
    }

    private static GenericSimidControllerApi generic(String name) {
        return new GenericSimidControllerApi() {
            @Override public String getSimidControllerName() { return name; }
        };
    }

    /**
     * Counts the log lines of the error given when a controller that is no longer attached sends a
     * message.
     */
    private long implementationErrors() {
        return logs.stream().filter(l -> l.contains("attachSimidController(...) should be called prior to onMessageSent")).count();
    }

    @Test
    public void genericControllerMessagesSentAndReceivedReachTheCore() {
        GenericSimidControllerApi controller = generic("AppSimid");
        session.attachSimidController(controller);
        controller.onMessageSent("SIMID:Player:init");
        controller.onMessageReceived("SIMID:Creative:createSession");

        assertTrue(logged("SIMID message sent by AppSimid: SIMID:Player:init"));
        assertTrue(logged("SIMID message received by AppSimid: SIMID:Creative:createSession"));
    }

    @Test
    public void replacedAndStoppedControllersAreDetached() throws InterruptedException {
        // Attaching the second controller replaces the first, so only the second stays attached.
        GenericSimidControllerApi first = generic("First"), second = generic("Second");
        session.attachSimidController(first);
        session.attachSimidController(second);
        second.onMessageSent("SIMID:Player:init");
        // Waiting for this line shows the second controller is attached and handled before the
        // first one is tried.
        awaitLog("SIMID message sent by Second: SIMID:Player:init");

        first.onMessageSent("SIMID:Player:resize");
        // The replaced first controller is refused, giving one error.
        assertEquals(1, implementationErrors());

        session.stopStreamingSession();
        second.onMessageSent("SIMID:Player:resize");
        // After the stop the second controller is detached as well, which brings the count to two.
        assertEquals(2, implementationErrors());
        // Neither refused resize message is logged as a SIMID message, and nothing is logged as
        // failed.
        assertFalse(logs.toString(), logs.stream().anyMatch(l -> l.contains("SIMID:Player:resize") || l.contains("failed")));
    }
}
