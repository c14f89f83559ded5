/*
 * Forwards each call to a JavaScript object that CoreEngine holds under the name
 * "DiversityManager". Every method asks CoreEngine.getSingleton for that object and passes a
 * callback. The callback reads the property of the same name as a JSFunction, turns Java arguments
 * into JS values through the engine's JSContext, and invokes the function with the object as
 * receiver. Results are unpacked with the QuickJS cast helpers and copied into an atomic holder,
 * which the method reads after getSingleton returns. No state is kept on the Java side.
 */
package tv.zenmetor.smartlib;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSString;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;

public class DiversityManager {
    /**
     * Numeric levels 1 to 7 meant for setLogLevel; that method does not check its argument against
     * them and sends any int to the script unchanged.
     */
    public final static int MULTIPATH_LOG_LEVEL_PANIC = 1;
    public final static int MULTIPATH_LOG_LEVEL_FATAL = 2;
    public final static int MULTIPATH_LOG_LEVEL_ERROR = 3;
    public final static int MULTIPATH_LOG_LEVEL_WARN = 4;
    public final static int MULTIPATH_LOG_LEVEL_NOTICE = 5;
    public final static int MULTIPATH_LOG_LEVEL_INFO = 6;
    public final static int MULTIPATH_LOG_LEVEL_DEBUG = 7;
    /**
     * Calls the script's init with no arguments and ignores its return; release below follows the
     * same pattern.
     */
    public void  init() {

        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            diversityManager.getProperty("init").cast(JSFunction.class)
                    .invoke(diversityManager);
        });
    }

    public void  release() {
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            diversityManager.getProperty("release").cast(JSFunction.class)
                    .invoke(diversityManager);
        });
    }

    public String getVersion() {
        // A holder is used because a lambda may only capture effectively final locals, so the
        // callback cannot assign a plain String variable.
        AtomicReference<String> stringVal = new AtomicReference<>("");
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSFunction jsFunction = diversityManager.getProperty("getVersion").cast(JSFunction.class);
            stringVal.set(jsFunction.invoke(diversityManager)
                    .cast(JSString.class).getString());
        });
        // Returns whatever the holder contains once getSingleton has returned, so the empty-string
        // default stands if the callback has not set it by then.
        return stringVal.get();
    }

    public boolean isActive() {
        // False is the result when the callback has not set the flag.
        AtomicBoolean boolValue =new AtomicBoolean(false);
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSFunction jsFunction = diversityManager.getProperty("isActive").cast(JSFunction.class);
            boolValue.set(jsFunction.invoke(diversityManager)
                    .cast(JSBoolean.class).getBoolean());
        });
        return boolValue.get();
    }


    public String rewriteUrl(String redirectedURL) {
        AtomicReference<String> stringVal = new AtomicReference<String>(redirectedURL);
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("rewriteUrl").cast(JSFunction.class);
            JSString value = jsContext.createJSString(redirectedURL);
            stringVal.set(jsFunction.invoke(diversityManager,value)
                    .cast(JSString.class).getString());
        });
        return stringVal.get();
    }

    public int getNbConnection() {
        // getInt reads the script's numeric answer as a Java int; 0 is returned when no value was
        // set.
        AtomicInteger intValue =new AtomicInteger(0);
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSFunction jsFunction = diversityManager.getProperty("getNbConnection").cast(JSFunction.class);
            intValue.set(jsFunction.invoke(diversityManager)
                    .cast(JSNumber.class).getInt());
        });
        return intValue.get();
    }


    /**
     * Each setter makes a fresh JS number per call and drops the function's return value;
     * setRcvTimeoutMs and setLogLevel work the same way.
     */
    public void setNbConnection(int connectionNumber) {

        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("setNbConnection").cast(JSFunction.class);
            JSNumber value = jsContext.createJSNumber(connectionNumber);
            jsFunction.invoke(diversityManager,value);
        });
    }

    public void setRcvTimeoutMs(int timeOutMs) {

        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("setRcvTimeoutMs").cast(JSFunction.class);
            JSNumber value = jsContext.createJSNumber(timeOutMs);
            jsFunction.invoke(diversityManager,value);
        });

    }

    public void setLogLevel(int logLevel) {
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("setLogLevel").cast(JSFunction.class);
            JSNumber value = jsContext.createJSNumber(logLevel);
            jsFunction.invoke(diversityManager,value);
        });
    }


    /**
     * The session id and stats type are converted and passed in that order; the script must answer
     * with a JS string, which is copied into the holder, else the empty-string default is
     * returned.
     */
    public String getStats(String mpSessionId, int statsType) {
        AtomicReference<String> stringVal = new AtomicReference<String>("");
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("getStats").cast(JSFunction.class);
            JSString mpSessionIdValue = jsContext.createJSString(mpSessionId);
            JSNumber statsTypeValue = jsContext.createJSNumber(statsType);
            stringVal.set(jsFunction.invoke(diversityManager,mpSessionIdValue,statsTypeValue)
                    .cast(JSString.class).getString());
        });
        return stringVal.get();
    }


    /**
     * Same as getStats, except that the second argument is the job id.
     */
    public String getJobStats(String mpSessionId, int jobId) {
        AtomicReference<String> stringVal = new AtomicReference<String>("");
        CoreEngine.getInstance().getSingleton("DiversityManager", (diversityManager) -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction jsFunction = diversityManager.getProperty("getJobStats").cast(JSFunction.class);
            JSString mpSessionIdValue = jsContext.createJSString(mpSessionId);
            JSNumber jobIdValue = jsContext.createJSNumber(jobId);
            stringVal.set(jsFunction.invoke(diversityManager,mpSessionIdValue,jobIdValue)
                    .cast(JSString.class).getString());
        });
        return stringVal.get();
    }


}
