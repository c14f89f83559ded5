package tv.zenmetor.smartlib.request;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.MotorJSStringCallback;

/**
 * RequestManager instance
 */
public class RequestManager {

    /**
     * JS context
     */
    public final JSContext jsContext;

    /**
     * Core engine used to call the JS methods
     */
    public final CoreEngine coreEngine;

    /**
     * Creates the RequestManager
     *
     * @param coreEngine Core engine used to call the JS methods
     */
    public RequestManager(CoreEngine coreEngine) {
        this.coreEngine = coreEngine;
        this.jsContext = coreEngine.getJSContext();
    }

    /**
     * @param requestedURL URL to transform into a local streaming address
     * @param options List of options
     * @return String URL local streaming address
     */
    public String getURL(final String requestedURL, final HashMap<String, Object> options) {
        // Held in an AtomicReference because the callback may run on another thread and a captured
        // local cannot be reassigned. The empty string stays only if the callback never sets a
        // value.
        final AtomicReference<String> result = new AtomicReference<>("");

        MotorJSStringCallback callback = new MotorJSStringCallback() {

            @Override
            public synchronized void callback(String string) {
                // Here the string contains the result of the promise (in the getURL method)
                result.set(string);

                // We notify (=continue execution) the current thread to allow it to continue
                // executing methods after the call to the getURL method
                notifyCallback();
            }
        };

        coreEngine.getSingleton("RequestManager", (requestManager -> {
            // Init options
            JSObject jsOptions = jsContext.createJSObject();
            jsOptions.setProperty("analyticsAddress", jsContext.createJSString((String) options.get("analyticsAddress")));
            jsOptions.setProperty("nanoCDNHost", jsContext.createJSString((String) options.get("nanoCDNHost")));
            jsOptions.setProperty("nanoCDNHostConfigured", jsContext.createJSString((String) options.get("nanoCDNHostConfigured")));
            jsOptions.setProperty("zenmetorDomainNames", jsContext.createJSString((String) options.get("zenmetorDomainNames")));
            // forceTeardown must be present and an Integer. A missing entry fails on unboxing and
            // another type fails the cast. The other options must be Strings.
            jsOptions.setProperty("forceTeardown", jsContext.createJSNumber(((Integer) options.get("forceTeardown")).intValue()));
            jsOptions.setProperty("userAgent", jsContext.createJSString((String) options.get("userAgent")));

            JSFunction getURL = requestManager.getProperty("getURL").cast(JSFunction.class);
            JSString jsRequestedURL = jsContext.createJSString(requestedURL);
            JSObject promise = getURL.invoke(requestManager, new JSValue[]{jsRequestedURL, jsOptions})
                    .cast(JSObject.class);

            try {
                // The Java return type is Void to match the void callback method. The getMethod
                // lookup can throw, which the catch below reports.
                JavaMethod callbackMethod = JavaMethod.create(Void.class,
                        MotorJSStringCallback.class.getMethod("callback", String.class));
                JSFunction promiseThen = promise.getProperty("then").cast(JSFunction.class);
                JSFunction callbackFunction = jsContext.createJSFunction(callback, callbackMethod);
                // The fulfilment handler gets the resolved value of the JS getURL promise. On a
                // rejection only notifyCallback runs, so the empty string is returned.
                JSFunction rejectionFunction = jsContext.createJSFunction(callback,
                        JavaMethod.create(Void.class, MotorJSStringCallback.class.getMethod("notifyCallback")));
                promiseThen.invoke(promise, new JSValue[]{callbackFunction, rejectionFunction});
                // QuickJS does not run promise jobs on its own. Without this call the then handler
                // may never run and waitCallback would keep waiting.
                QuickJSUtils.executePendingJobs(jsContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        // To wait until the getURL function is over
        callback.waitCallback();

        // Read after waitCallback, so it holds the string the callback stored.
        return result.get();
    }

    /**
     * Init options
     *
     * @param analyticsAddress analytics address
     * @param nanoCDNHost nano cdn host
     * @param nanoCDNHostConfigured nano cdn configured host
     * @param zenmetorDomainNames domain names
     * @param forceTeardown force teardown used ?
     * @param userAgent user agent value
     * @return options List of options
     */
    public HashMap<String, Object> createOptions(String analyticsAddress,
                                                 String nanoCDNHost,
                                                 String nanoCDNHostConfigured,
                                                 String zenmetorDomainNames,
                                                 int forceTeardown,
                                                 String userAgent) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("analyticsAddress", analyticsAddress);
        options.put("nanoCDNHost", nanoCDNHost);
        options.put("nanoCDNHostConfigured", nanoCDNHostConfigured);
        options.put("zenmetorDomainNames", zenmetorDomainNames);
        // The int is boxed to an Integer, which is the type getURL casts this entry back to.
        options.put("forceTeardown", forceTeardown);
        options.put("userAgent", userAgent);

        return options;
    }
}
