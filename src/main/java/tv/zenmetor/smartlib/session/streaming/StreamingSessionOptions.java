package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;

/**
 * This object allows to configure a streaming session.
 */
public class StreamingSessionOptions {
    /**
     * Option keys are grouped by hundreds: 0 to 3 general flags, 100s CDN request choices, 200s
     * session handling, 300 ad events, 500s nanoCDN timeouts, 600s priorities, and 1000 legacy.
     */
    public static final int MULTICAST_ONLY                          = 0;
    public static final int ULTRA_LOW_LATENCY_SUPPORT               = 1;
    public static final int PIP_SESSION                             = 2;
    public static final int GDPR_PREFERENCE                         = 3;
    public static final int REQUEST_REDIRECT_THIRD_PARTY_CDN        = 100;
    public static final int REQUEST_DIVERSITY                       = 101;
    public static final int REQUEST_NANO_CDN                        = 102;
    public static final int REQUEST_ZENMETOR_CDN                   = 103;
    public static final int REQUEST_LOCAL_NANO_CDN_IF_CONNECTED_TO_WIFI = 104;
    public static final int REQUEST_NANO_CDN_DURING_GET_QUERY       = 106;
    public static final int REQUEST_BKYOU_IF_ZENMETOR_CDN          = 107;
    public static final int REQUEST_NANO_CDN_PRIORITY               = 108;
    public static final int SESSION_KEEPALIVE                       = 200;
    public static final int SESSION_TEARDOWN                        = 201;
    public static final int SESSION_REPORTING_MODE                  = 202;
    public static final int SESSION_KEEPALIVE_FREQUENCY             = 203;
    public static final int SESSION_PRECACHE                        = 204;
    public static final int USERAGENT_AD_EVENT                      = 300;
    public static final int TIMEOUT_NANO_CDN_REQUEST_ROUTER         = 500;
    public static final int TIMEOUT_NANO_CDN_STATIC_RESOLVING       = 501;
    public static final int TIMEOUT_NANO_CDN_DISCOVER_RESOLVING     = 502;
    public static final int PRIORITY_NANO_CDN_CONF                  = 600;
    public static final int PRIORITY_APP_CONF                       = 601;
    public static final int PRIORITY_LOAD_BALANCING                 = 602;
    public static final int LEGACY_MULTICAST_ONLY                   = 1000;

    /**
     * Three-state values: -1 off, 0 on only for a Zenmetor domain, 1 on.
     */
    public static final int SESSION_DISABLED                      = -1;
    public static final int SESSION_ENABLED_IF_ZENMETOR_DOMAIN   = 0;
    public static final int SESSION_ENABLED                       = 1;

    /**
     * Values named for the SESSION_REPORTING_MODE key; -1 disables reporting.
     */
    public static final int SESSION_REPORTING_MODE_DEFAULT              = 0;
    public static final int SESSION_REPORTING_MODE_KEEPALIVE_TEARDOWN   = 1;
    public static final int SESSION_REPORTING_MODE_METRICS_RECEIVER     = 2;
    public static final int SESSION_REPORTING_MODE_DISABLED             = -1;

    /**
     * Status codes returned by the StreamingSession get*MulticastStatus methods; -1 means the
     * status is unknown.
     */
    public static final int MULTICAST_UNKNOWN                  = -1;
    public static final int MULTICAST_INACTIVE                 = 0;
    public static final int MULTICAST_INACTIVE_WAS_ACTIVE      = 1;
    public static final int MULTICAST_ACTIVE                   = 2;

    /**
     * Values named for the GDPR_PREFERENCE key.
     */
    public static final int GDPR_DELETE                 = 1;
    public static final int GDPR_ANONYMIZED             = 2;
    public static final int GDPR_ENCRYPTED              = 3;
    public static final int GDPR_CLEAR                  = 4;

    public final CoreExecutor coreExecutor;
    public final JSContext jsContext;
    /**
     * Not final, because a lambda cannot assign a final field and this one is assigned inside the
     * executor task.
     */
    public JSObject jsObject;

    public StreamingSessionOptions() {
        this.coreExecutor = CoreEngine.getInstance().getCoreExecutor();
        this.jsContext = CoreEngine.getInstance().getJSContext();

        // The JS options object is created on the core executor, like every other use of jsContext
        // in this class.
        coreExecutor.execute(() -> {
            this.jsObject = QuickJSUtils.create(jsContext, "smartlib.StreamingSessionOptions");
        });
    }

    /**
     * Builder of StreamingSessionOptions objects
     *
     * @return StreamingSessionOptions object
     */
    public static StreamingSessionOptions create() {
        return new StreamingSessionOptions();
    }

    /**
     * Sets the value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value Value to apply for the option defined by the key
     */
    public StreamingSessionOptions option(int option, boolean value) {
        // this.jsObject is read when the task runs, not when option is called, so the task sees
        // the object assigned by the constructor's task.
        coreExecutor.execute(() -> {
            this.jsObject.getProperty("option").cast(JSFunction.class)
                    .invoke(this.jsObject, new JSValue[]{jsContext.createJSNumber(option), jsContext.createJSBoolean(value)});
        });
        // Returns this so that calls can chain, e.g. create().option(SESSION_PRECACHE,
        // true).option(SESSION_KEEPALIVE_FREQUENCY, 30).
        return this;
    }

    /**
     * Sets the value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value Integer value to apply for the option defined by the key
     */
    public StreamingSessionOptions option(int option, int value) {
        coreExecutor.execute(() -> {
            this.jsObject.getProperty("option").cast(JSFunction.class)
                    .invoke(this.jsObject, new JSValue[]{jsContext.createJSNumber(option), jsContext.createJSNumber(value)});
        });
        return this;
    }

    /**
     * Sets the value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value String value to apply for the option defined by the key
     */
    public StreamingSessionOptions option(int option, String value) {
        coreExecutor.execute(() -> {
            this.jsObject.getProperty("option").cast(JSFunction.class)
                    .invoke(this.jsObject, new JSValue[]{jsContext.createJSNumber(option), jsContext.createJSString(value)});
        });
        return this;
    }

    /**
     * Sets the boolean value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value Value to apply for the option defined by the key
     */
    public void set(int option, boolean value) {
        // Same as option, but without the chaining return value.
        option(option, value);
    }

    /**
     * Sets the int value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value Integer value to apply for the option defined by the key
     */
    public void set(int option, int value) {
        option(option, value);
    }

    /**
     * Sets the string value of an option controlling the behavior of the streaming session.
     *
     * @param option An option key
     * @param value Value to apply for the option defined by the key
     */
    public void set(int option, String value) {
        option(option, value);
    }

    /** @hide */
    public JSObject getJSObject() {
        // Returns the field as it stands; it is null until the constructor's task has assigned it.
        return jsObject;
    }
}
