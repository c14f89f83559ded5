/*
 * Adapts an Android WebView to the SIMID adapter. On attach, it registers itself as a JavaScript
 * interface on the main thread. It also installs a page-finished hook that wraps
 * window.top.postMessage, so each message a page posts is still delivered as before. The message
 * is then passed to onMessageReceived when the origin check passes, or to onMessageRejected
 * otherwise. Received messages go through the base class to the JS adapter on the core executor.
 */
package tv.zenmetor.smartlib.ad.simid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.hippo.quickjs.android.JSObject
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class WebViewSimidControllerAdapter : SimidControllerAdapterHandler() {
    private var webView: WebView?=null
    private val jsInterfaceName: String = "AndroidSmartLib"

    override fun getName(): String {
        return "WebView SIMID Controller"
    }

    override fun checkSimidController(simidController: Any): Boolean {
        return simidController is WebView
    }

    override fun attachSimidController(adapter: JSObject, simidController: Any, origin: String?): Boolean {
        if (checkSimidController(simidController)) {
            super.attachSimidController(adapter, simidController, origin)

            // A null origin is inserted into the script as the text null, which makes the origin
            // check accept every page.
            if (origin == null) LoggerManager.instance.printWarnLogs(TAG, "Messages origin not specified, use at your own risk");

            webView = simidController as WebView

            // WebView methods must be called on the main thread, so registration is posted there.
            // The webView field is read again in case detach ran first.
            Handler(Looper.getMainLooper()).post {
                val webView = webView ?: return@post
                // The page script calls onMessageReceived and onMessageRejected under this name.
                // Only methods annotated with JavascriptInterface can be reached from the page.
                webView.addJavascriptInterface(this, jsInterfaceName)

                val override = """
                        console.log('Overriding from $TAG');
                        var windowPostMessage = window.top.postMessage;
                        // When rewriting the method, make sure all params are passed as specified in https://developer.mozilla.org/en-US/docs/Web/API/Window/postMessage
                        window.top.postMessage = function(message, targetOrigin, transfer) {

                            // Send messages to creative
                            if (transfer) {
                                windowPostMessage(message, targetOrigin, transfer);
                            } else if (targetOrigin) {
                                windowPostMessage(message, targetOrigin);
                            } else {
                                windowPostMessage(message);
                            }
                        
                            // Send messages to app
                            try {    
                                Android.sendMessage(message);
                            } catch (e) {
                                
                            }
                            
                            // Send messages to SmartLib
                            if ('$origin' === window.location.origin || '$origin' === 'null') {
                                $jsInterfaceName.onMessageReceived(message);
                            } else {
                                $jsInterfaceName.onMessageRejected(window.location.origin);
                            }
                        };
                    """.trimIndent()

                // This replaces any WebViewClient already set on the WebView. The script is
                // injected after every page load, so each new page gets the wrapper again.
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        webView.evaluateJavascript("javascript:$override", null)
                    }
                }
            }
            return true
        }

        return false;
    }

    override fun detachSimidController() {
        webView = null
        jsSimidControllerAdapter = null

        super.detachSimidController()
    }

    /**
     * WebView calls this on a background thread, not the main thread. The null check drops
     * messages that arrive after detach.
     */
    @JavascriptInterface
    override fun onMessageReceived(message: String) {
        webView ?: return
        super.onMessageReceived(message)
    }

    @JavascriptInterface
    fun onMessageRejected(origin: String) {
        webView ?: return
        LoggerManager.instance.printWarnLogs(TAG, "Message was meant for $origin, ignoring...");
    }

    companion object {
        private const val TAG = "BpkWebViewSimidControllerAdapter"
    }
}
