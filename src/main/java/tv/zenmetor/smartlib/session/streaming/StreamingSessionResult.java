/*
 * Wraps the JS object that the engine resolves for a streaming URL request and exposes its result
 * on the Java side. The constructor reads url, error code, detailed error code and detailed
 * message from that object once and caches them in final fields, so those getters never touch the
 * engine again. Only getErrorMessage and isNanoCDNUsed go back into JavaScript, each by submitting
 * a task to the core executor. Those tasks write into an atomic holder whose starting value is
 * returned if nothing has been stored.
 */
package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;

/**
 * Holds the streaming session results and allows to retrieve some information about
 * the current streaming session.
 */
public class StreamingSessionResult {
    public final String url;
    public final int errorCode;
    public final int detailedErrorCode;
    public final String detailedErrorMessage;
    public final CoreExecutor coreExecutor;
    public final JSContext jsContext;
    /**
     * Kept so that isNanoCDNUsed can later call the method of the same name on the JS result
     * object.
     */
    public final JSObject jsObject;

    public final static int RESULT_NO_ERROR = 0;
    /**
     * Failure codes are grouped by range: 31xx concern CDN responses and URLs, 32xx nanoCDN limits
     * and availability, 34xx API use, and 35xx session state.
     */
    public final static int RESULT_NO_STREAMING_URL_FOUND = 3100;
    public final static int RESULT_CDN_RESPONSE_UNREADABLE = 3101;
    public final static int RESULT_REQUESTED_URL_NOT_FOUND_ON_CDN = 3102;
    public final static int RESULT_REQUESTED_URL_NOT_FOUND_ON_NANOCDN = 3103;
    public final static int RESULT_REQUESTED_URL_CDN_ERROR = 3104;
    public final static int RESULT_NANOCDN_SESSION_LIMIT_REACHED = 3201;
    public final static int RESULT_NANOCDN_SESSION_LIMIT_REACHED_ON_REQUESTED_CHANNEL = 3202;
    public final static int RESULT_NANOCDN_SERVICE_UNAVAILABLE = 3203;
    public final static int RESULT_NANOCDN_CHANNEL_UNAVAILABLE = 3204;
    public final static int RESULT_NANOCDN_REQUEST_LOCAL_IF_CONNECTED_TO_WIFI_NOT_ALLOWED = 3205;
    public final static int RESULT_NANOCDN_RESPONSE_UNREADABLE = 3206;
    public final static int RESULT_API_PARAMETER_FORMAT_ERROR = 3400;
    public final static int RESULT_API_NOT_INITIALIZED = 3401;
    public final static int RESULT_SESSION_HAS_BEEN_STOPPED_DURING_REQUEST = 3500;
    public final static int RESULT_REQUEST_ALREADY_DONE = 3501;

    /**
     * Values for detailedErrorCode: 0 means no detail is available, and -1 means the detail could
     * not be parsed.
     */
    public final static int RESULT_NO_DETAILED_ERROR = 0;
    public final static int RESULT_DETAILED_ERROR_PARSING_ERROR = -1;

    /**
     * Each property is cast to the type it is expected to hold, so the JS object must already
     * carry string url and detailedErrorMessage values and numeric errorCode and detailedErrorCode
     * values.
     */
    public StreamingSessionResult(JSObject jsObj) {
        this.coreExecutor = CoreEngine.getInstance().getCoreExecutor();
        this.jsContext = CoreEngine.getInstance().getJSContext();
        this.jsObject = jsObj;

        this.url = jsObject.getProperty("url").cast(JSString.class).getString();
        this.errorCode = jsObject.getProperty("errorCode").cast(JSNumber.class).getInt();
        this.detailedErrorCode = jsObject.getProperty("detailedErrorCode").cast(JSNumber.class).getInt();
        this.detailedErrorMessage = jsObject.getProperty("detailedErrorMessage").cast(JSString.class).getString();
    }

    public String getURL(){
        return url;
    }

    /**
     * Zero is the only success value; for example an errorCode of 3102 makes this return true.
     */
    public boolean isError() {
        return errorCode != RESULT_NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        final AtomicReference<String> result = new AtomicReference<>("");
        // The lookup walks the global object through smartlib, then StreamingSessionResult, to its
        // getErrorMessage function.
        coreExecutor.execute(() -> {
            JSFunction function = jsContext.getGlobalObject()
                    .getProperty("smartlib").cast(JSObject.class).getProperty("StreamingSessionResult").cast(JSObject.class)
                    .getProperty("getErrorMessage").cast(JSFunction.class);

            // It is invoked as a static helper with a null receiver and only the cached errorCode,
            // so the message depends on the code alone.
            result.set(function.invoke(null, new JSValue[]{jsContext.createJSNumber(errorCode)}).cast(JSString.class).getString());
        });

        return result.get();
    }

    public int getDetailedErrorCode() {
        return detailedErrorCode;
    }
    public String getDetailedErrorMessage() {
        return detailedErrorMessage;
    }

    public boolean isNanoCDNUsed() {
        final AtomicBoolean result = new AtomicBoolean(false);
        coreExecutor.execute(() -> {
            JSBoolean jsBool = jsObject.getProperty("isNanoCDNUsed").cast(JSFunction.class)
                    .invoke(jsObject, new JSValue[0])
                    .cast(JSBoolean.class);
            result.set(jsBool.getBoolean());
        });

        return result.get();
    }

    @Override
    public String toString() {
        // Built only from the cached fields, so it makes no engine call.
        return "StreamingSessionResult{" +
                "mURL='" + url + '\'' +
                ", mErrorCode=" + errorCode +
                ", mDetailedErrorCode=" + detailedErrorCode +
                ", mDetailedErrorMessage='" + detailedErrorMessage + '\'' +
                '}';
    }
}
