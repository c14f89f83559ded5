package tv.zenmetor.smartlib;

import android.content.Context;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreMemory;
import tv.zenmetor.smartlib.engine.executor.MotorJSStringCallback;
import tv.zenmetor.smartlib.engine.executor.MotorJSValueCallback;
import tv.zenmetor.smartlib.engine.manager.AppStateManager;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;
import tv.zenmetor.smartlib.network.NanoCDNHostManager;
import tv.zenmetor.smartlib.request.RequestManager;
import tv.zenmetor.smartlib.session.SessionReport;
import tv.zenmetor.smartlib.session.analytics.AnalyticsSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionOptions;

/**
 * SmartLib
 * <p>
 * This class is the entry point of the SmartLib SDK
 */
public class SmartLib {

    /**
     * This holds the entry point. getInstance creates it on first use and returns the same object
     * afterwards.
     */
    public static SmartLib instance;

    /**
     * These values go unchanged to the script as JS numbers through setForceTeardown.
     */
    public static final int FORCE_TEARDOWN_DISABLED = -1;
    public static final int FORCE_TEARDOWN_DEFAULT = 0;
    public static final int FORCE_TEARDOWN_ENABLED = 1;
    /**
     * These compile-time constants are inlined into callers, so changing a value does not reach
     * code compiled against the old one.
     */
    public final static int BPSessionEndsNormally = 200;
    public final static int BPFormatNotSupportedError = 3001;
    public final static int BPDecodingError = 3002;
    public final static int BPNetworkingError = 3003;
    public final static int BPAccessRightError = 3004;
    public final static int BPUnspecifiedError = 3005;

    public PlayerAdapterHandler playerHandler;
    public AppStateManager appStateManager;

    public static SmartLib getInstance() {
        if (instance == null) {
            instance = new SmartLib();
        }
        return instance;
    }

    /**
     * This function initializes the SDK
     * <p>
     * It has to be called BEFORE any call to another function of the SmartLib
     *
     * @param applicationContext   the android application context for the SDK
     * @param analyticsAddress     address of the analytics server for the SDK
     * @param nanoCDNHost          address of the NanoCDN host for the SDK
     * @param zenmetorDomainNames list of domain names corresponding to Zenmetor
     */
    public void init(final Context applicationContext, final String analyticsAddress, final String nanoCDNHost, final String zenmetorDomainNames) {
        // The engine must be initialized before its request handler, JS context or singleton are
        // used below.
        CoreEngine.getInstance().init(applicationContext);
        // The user agent is the platform's http.agent property followed by " SmartLib/" and the
        // version, for example "<http.agent> SmartLib/1.2.3". If the property is unset, Java
        // concatenation inserts "null". getVersion is called after the engine init, and it yields
        // "00.00.00" if the engine still reports not initialized.
        CoreEngine.getInstance().getRequestHandler().setUserAgent(System.getProperty("http.agent") + " SmartLib/" + this.getVersion());
        // One AppStateManager is kept across repeated init and initAnalytics calls. Its init()
        // runs on every call.
        if (appStateManager == null) {
            appStateManager = new AppStateManager(applicationContext, CoreEngine.getInstance());
        }
        appStateManager.init();
        // The values built in these callbacks are read as soon as getSingleton returns, so they
        // are set only if the callback has run by then.
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction init = singleton.getProperty("init").cast(JSFunction.class);
            JSValue JSaddr = QuickJSUtils.toJS(jsContext, analyticsAddress);
            JSValue JShost = QuickJSUtils.toJS(jsContext, nanoCDNHost);
            JSValue JSdomains = QuickJSUtils.toJS(jsContext, zenmetorDomainNames);
            // Arguments are passed positionally: analytics address, NanoCDN host, then domain
            // names.
            init.invoke(singleton, new JSValue[]{JSaddr, JShost, JSdomains});
            // Jobs queued by the script's init, such as promise reactions, are run here so they do
            // not wait for a later call.
            QuickJSUtils.executePendingJobs(jsContext);
        });
    }

    /**
     * This function initializes the SDK for analytics
     * <p>
     * It has to be called BEFORE any call to another function of the SmartLib
     *
     * @param applicationContext the android application context for the SDK
     * @param analyticsAddress   address of the analytics server for the SDK
     */
    public void initAnalytics(final Context applicationContext, final String analyticsAddress) {
        CoreEngine.getInstance().init(applicationContext);
        if (appStateManager == null) {
            appStateManager = new AppStateManager(applicationContext, CoreEngine.getInstance());
        }
        appStateManager.init();
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction initAnalytics = singleton.getProperty("initAnalytics").cast(JSFunction.class);
            JSValue JSaddr = QuickJSUtils.toJS(jsContext, analyticsAddress);
            initAnalytics.invoke(singleton, new JSValue[]{JSaddr});
            QuickJSUtils.executePendingJobs(jsContext);
        });
    }

    /**
     * Update the input URL if it is managed by the SDK and returns the updated URL.
     *
     * @param requestedURL the source URL that you want to validate.
     * @return The updated URL.
     * @deprecated this method is deprecated
     */
    @Deprecated
    public String getURL(String requestedURL) {
        // When the engine is not initialized, the call logs an error with a stack dump and returns
        // "" instead of throwing.
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return "";
        }
        LoggerManager.getInstance().printDebugLogs("BpkSmartLib", "Current thread: " + Thread.currentThread());
        // The "" default stays if the callback sets nothing else.
        final AtomicReference<String> response = new AtomicReference<>("");
        MotorJSStringCallback stringCallback = new MotorJSStringCallback() {
            @Override
            public void callback(String s) {
                response.set(s);
                this.notifyCallback();
            }
        };
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            try {
                // This describes the void callback(String) signature, so the JS function created
                // from stringCallback forwards its string argument. A lookup failure is caught
                // below.
                JavaMethod methodResolve = JavaMethod.create(Void.class, MotorJSStringCallback.class.getMethod("callback", String.class));
                JSFunction getURLFc = singleton.getProperty("getURL").cast(JSFunction.class);
                JSString JSurl = jsContext.createJSString(requestedURL);
                JSFunction resolveJs = jsContext.createJSFunction(stringCallback, methodResolve);
                getURLFc.invoke(singleton, new JSValue[]{JSurl, resolveJs});
                // The script answers through resolveJs, which may be queued as a job. Running
                // pending jobs lets it reach the Java callback.
                QuickJSUtils.executePendingJobs(jsContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // This blocks the caller until the callback above reaches notifyCallback. The result is
        // read only after that.
        stringCallback.waitCallback();
        return response.get();
    }

    /**
     * This function returns the query determined by the Core Engine.
     *
     * @return query determined by the Core Engine
     * @deprecated this method is deprecated
     */
    @Deprecated
    public String getQuery() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return "";
        }
        final AtomicReference<String> response = new AtomicReference<>("");
        MotorJSValueCallback valueCallback = new MotorJSValueCallback() {
            @Override
            public void callback(JSValue jsValue) {
                // Only object results are turned into text, through their own toString. Any other
                // value leaves the "" default, but notifyCallback still runs so the waiting caller
                // is released.
                if (jsValue instanceof JSObject) {
                    JSFunction toString = ((JSObject) jsValue).getProperty("toString").cast(JSFunction.class);
                    JSValue result = toString.invoke(jsValue, new JSValue[0]);
                    response.set(result.toString());
                }
                this.notifyCallback();
            }
        };
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction getQueryFc = singleton.getProperty("getQuery").cast(JSFunction.class);
            // The script's getQuery returns a promise, and its resolved value is delivered to
            // valueCallback.
            JSObject promise = getQueryFc.invoke(singleton, new JSValue[0]).cast(JSObject.class);
            try {
                JavaMethod methodResolve = JavaMethod.create(Void.class, MotorJSValueCallback.class.getMethod("callback", JSValue.class));
                JSFunction then = promise.getProperty("then").cast(JSFunction.class);
                JSFunction resolveJs = jsContext.createJSFunction(valueCallback, methodResolve);
                // Only a fulfilment handler is registered, so valueCallback runs only when the
                // promise resolves.
                then.invoke(promise, new JSValue[]{resolveJs});
                // Pending jobs are run so the then-reaction, and with it valueCallback, can fire.
                QuickJSUtils.executePendingJobs(jsContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        valueCallback.waitCallback();
        return response.get();
    }

    /**
     * This method is used to inform SDK that the session is starting.
     *
     * @param contentURL    URL of the asset currently played
     * @param redirectedURL redirected URL of the asset
     * @deprecated this method is deprecated, use Streaming session provided by createStreamingSession instead
     */
    @Deprecated
    public void startStreamingSession(String contentURL, String redirectedURL) {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return;
        }
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction startStreamingSessionFc = singleton.getProperty("startStreamingSession").cast(JSFunction.class);
            // Content and redirected URLs are passed to the script in that order.
            JSString JScontentUrl = jsContext.createJSString(contentURL);
            JSString JSredirectedUrl = jsContext.createJSString(redirectedURL);
            startStreamingSessionFc.invoke(singleton, new JSValue[]{JScontentUrl, JSredirectedUrl});
            QuickJSUtils.executePendingJobs(jsContext);
        });
    }

    /**
     * This function is used to inform SDK that the session has stopped.
     *
     * @return the SessionReport of the session, or null if none was returned
     * @deprecated this method is deprecated, use Streaming session provided by createStreamingSession instead
     */
    @Deprecated
    public SessionReport stopStreamingSession() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        final AtomicReference<SessionReport> report = new AtomicReference<>(null);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction stopStreamingSessionFc = singleton.getProperty("stopStreamingSession").cast(JSFunction.class);
            JSValue reportObject = stopStreamingSessionFc.invoke(singleton, new JSValue[0]);
            // Anything other than an object, such as undefined, leaves the report null. Otherwise
            // the nested sessionReport property is wrapped.
            if (reportObject instanceof JSObject) {
                report.set(new SessionReport(reportObject.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class)));
            }
            // Pending jobs run only after the report has been captured.
            QuickJSUtils.executePendingJobs(jsContext);
        });
        return report.get();
    }

    /**
     * This function is used to inform SDK that the session has stopped with a specific status code.
     *
     * @param statusCode the status code of the session
     * @return the SessionReport of the session, or null if none was returned
     * @deprecated this method is deprecated, use Streaming session provided by createStreamingSession instead
     */
    @Deprecated
    public SessionReport stopStreamingSession(int statusCode) {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        final AtomicReference<SessionReport> report = new AtomicReference<>(null);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction stopStreamingSessionFc = singleton.getProperty("stopStreamingSession").cast(JSFunction.class);
            // The status code is passed as a JS number, for example BPSessionEndsNormally (200) or
            // one of the 3001–3005 constants.
            JSNumber JSstatusCode = jsContext.createJSNumber(statusCode);
            JSValue reportObject = stopStreamingSessionFc.invoke(singleton, new JSValue[]{JSstatusCode});
            if (reportObject instanceof JSObject) {
                report.set(new SessionReport(reportObject.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class)));
            }
            QuickJSUtils.executePendingJobs(jsContext);
        });
        return report.get();
    }

    /**
     * Creates a new StreamingSession with default options.
     * @return a StreamingSession object to interact with the streaming session
     */
    public StreamingSession createStreamingSession() {
        // Passing null selects the no-argument script call.
        return createStreamingSession(null);
    }

    /**
     * Creates a new StreamingSession with the given options.
     * @param options the options of the new session
     * @return a StreamingSession object to interact with the streaming session
     */
    public StreamingSession createStreamingSession(StreamingSessionOptions options) {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        final AtomicReference<StreamingSession> streamingSession = new AtomicReference<>(null);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSObject jsObject;
            // With null options the script's createStreamingSession is invoked with no arguments,
            // so the script applies its own defaults.
            if(options == null) {
                JSFunction createStreamingSessionFc = singleton.getProperty("createStreamingSession").cast(JSFunction.class);
                jsObject = createStreamingSessionFc.invoke(singleton, new JSValue[0]).cast(JSObject.class);
            } else {
                JSFunction createStreamingSessionFcParam = singleton.getProperty("createStreamingSession").cast(JSFunction.class);
                JSObject jsOptions = options.getJSObject();
                jsObject = createStreamingSessionFcParam.invoke(singleton, new JSValue[]{jsOptions}).cast(JSObject.class);
            }
            // The Java wrapper holds the script's session object.
            streamingSession.set(new StreamingSession(jsObject));
        });
        // This is null if the engine callback has not run by the time getSingleton returns.
        return streamingSession.get();
    }

    /**
     * Creates a new AnalyticsSession with default options.
     * @return an AnalyticsSession object to interact with the analytics session
     */
    public AnalyticsSession createAnalyticsSession() {
        // Passing null selects the no-argument script call.
        return createAnalyticsSession(null);
    }

    /**
     * Creates a new AnalyticsSession with the given options.
     * @param options the options of the new session
     * @return an AnalyticsSession object to interact with the analytics session
     */
    public AnalyticsSession createAnalyticsSession(StreamingSessionOptions options) {
        if (!CoreEngine.getInstance().isInitialized()) {
            // The same engine check covers both init and initAnalytics, so either one satisfies
            // it.
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().initAnalytics(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        final AtomicReference<AnalyticsSession> analyticsSession = new AtomicReference<>(null);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSObject jsObject;
            // A null options value calls the script without arguments. Otherwise the options'
            // JSObject is the single argument.
            if(options == null) {
                JSFunction createAnalyticsSessionFunction = singleton.getProperty("createAnalyticsSession").cast(JSFunction.class);
                jsObject = createAnalyticsSessionFunction.invoke(singleton, new JSValue[0]).cast(JSObject.class);
            } else {
                JSFunction createAnalyticsSessionFunction = singleton.getProperty("createAnalyticsSession").cast(JSFunction.class);
                JSObject jsOptions = options.getJSObject();
                jsObject = createAnalyticsSessionFunction.invoke(singleton, new JSValue[]{jsOptions}).cast(JSObject.class);
            }
            analyticsSession.set(new AnalyticsSession(jsObject));
        });
        return analyticsSession.get();
    }

    /**
     * This function detaches the player and releases the resources owned by this SDK.
     */
    public void release() {
        // Releasing an engine that was never initialized only logs a warning and does nothing
        // else.
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printWarnLogs("BpkSmartLib", "SmartLib was not initialized when released");
            return;
        }
        // The player is first detached on the calling thread, before the script's release runs.
        if (playerHandler != null) {
            playerHandler.detachPlayerOnSameThread();
        }
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction release = singleton.getProperty("release").cast(JSFunction.class);
            release.invoke(singleton, new JSValue[0]);
            // After the script has released, the handler is detached from the singleton and
            // dropped, so a later attachPlayer starts with no previous handler.
            if (playerHandler != null) {
                playerHandler.detachPlayerFromSmartLibSingleton();
                playerHandler = null;
            }
            if (appStateManager != null) {
                appStateManager.release();
            }
            // Core memory is released last, after every step above that still uses the JS state.
            CoreMemory.getInstance().release();
        });
    }

    /**
     * This method is used to inform the SmartLib that a player have been instantiated and that
     * the SmartLib can register listeners to this player.
     *
     * @param player the player to attach
     * @deprecated this method is deprecated
     */
    @Deprecated
    public void attachPlayer(Object player) {
        attachPlayer(player, null);
    }

    /**
     * Used to inform the SmartLib that a player have been instantiated and that the Smartlib can register listeners to this player.
     *
     * @param player   the player instance to attach to the SDK
     * @param listener a listener handed to the player manager along with the player
     * @deprecated this method is deprecated
     */
    @Deprecated
    public void attachPlayer(Object player, Object listener) {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return;
        }
        // The player manager may return null. The script then receives undefined, and
        // playerHandler is set to null below.
        PlayerAdapterHandler createdHandler = CoreEngine.getInstance().getPlayerManager().attachPlayer(player, listener);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSValue playerAdapter;
            if (createdHandler != null) {
                playerAdapter = createdHandler.getJSPlayerAdapter();
            } else {
                playerAdapter = jsContext.createJSUndefined();
            }
            JSFunction attachPlayer = singleton.getProperty("attachPlayer").cast(JSFunction.class);
            // The second argument is always undefined: the listener goes only to the player
            // manager, never to the script.
            attachPlayer.invoke(singleton, new JSValue[]{playerAdapter, jsContext.createJSUndefined()});
        });
        // The script receives the new adapter first; only then is the previous handler detached
        // from both the singleton and its own thread, and the new one attached. Keep this order so
        // the script never holds an adapter whose Java side is already detached.
        if (playerHandler != null) {
            playerHandler.detachPlayerFromSmartLibSingleton();
            playerHandler.detachPlayerOnSameThread();
        }
        if (createdHandler != null) {
            // The new handler is attached only after the old one is fully detached.
            createdHandler.attachPlayerFromSmartLibSingleton();
        }
        // This replaces the field even when createdHandler is null, so a failed attach leaves no
        // handler.
        playerHandler = createdHandler;
    }

    /**
     * This method is used to inform SmartLib that your player has been released/destroyed and that
     * SmartLib should drop all the references to this player.
     * @deprecated this method is deprecated, use release() instead.
     */
    @Deprecated
    public void detachPlayer() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return;
        }
        // This stays false unless the script reports true. In that case the Java handler is kept
        // attached.
        final AtomicBoolean isDetached = new AtomicBoolean(false);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction detachPlayer = singleton.getProperty("detachPlayer").cast(JSFunction.class);
            // The script's detachPlayer must return a boolean for this cast.
            JSBoolean isDet = detachPlayer.invoke(singleton, new JSValue[0]).cast(JSBoolean.class);
            isDetached.set(isDet.getBoolean());
        });
        if (isDetached.get()) {
            if (playerHandler != null) {
                //Detach from the SmartLib singleton
                playerHandler.detachPlayerFromSmartLibSingleton();
                //Detach on the current thread as well
                playerHandler.detachPlayerOnSameThread();
                playerHandler = null;
            }
        }
    }

    /**
     * This function return the initialization status of the SDK
     *
     * @return a boolean value representing SDK initialization
     */
    public boolean isInitialized() {
        // Two checks apply: the Java engine must be initialized, and then the script's own flag
        // decides.
        if (!CoreEngine.getInstance().isInitialized()) {
            return false;
        }
        final AtomicBoolean isInitialized = new AtomicBoolean(false);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction isInit = singleton.getProperty("isInitialized").cast(JSFunction.class);
            JSBoolean isInitializedJS = isInit.invoke(singleton, new JSValue[0]).cast(JSBoolean.class);
            isInitialized.set(isInitializedJS.getBoolean());
        });
        return isInitialized.get();
    }

    /**
     * This function return the initialization status of the Analytics in the SDK
     *
     * @return a boolean value representing Analytics module initialization
     */
    public boolean isAnalyticsInitialized() {
        // Analytics status has the same two levels. The script flag is read only once the engine
        // is initialized.
        if (!CoreEngine.getInstance().isInitialized()) {
            return false;
        }
        final AtomicBoolean isInitialized = new AtomicBoolean(false);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction isInit = singleton.getProperty("isAnalyticsInitialized").cast(JSFunction.class);
            JSBoolean isInitializedJS = isInit.invoke(singleton, new JSValue[0]).cast(JSBoolean.class);
            isInitialized.set(isInitializedJS.getBoolean());
        });
        return isInitialized.get();
    }

    /**
     * This function gives the listener currently used by the SDK (can be useful for debug).
     *
     * @return the listener currently used by the SDK,
     * or null if no player is attached or the initialization was not triggered
     */
    public Object getListener() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        // This returns the PlayerAdapterHandler itself, not the listener object given to
        // attachPlayer, or null when none is attached.
        return playerHandler;
    }

    /**
     * This function returns the version of the SDK
     *
     * @return a String representing the version
     */
    public String getVersion() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            // This fixed fallback version is returned without querying the script. init's user
            // agent carries it if the engine was not ready.
            return "00.00.00";
        }
        final AtomicReference<String> response = new AtomicReference<>("");
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction getVersionFc = singleton.getProperty("getVersion").cast(JSFunction.class);
            JSString version = getVersionFc.invoke(singleton, new JSValue[0]).cast(JSString.class);
            response.set(version.getString());
        });
        return response.get();
    }

    /**
     * This function is used to set the current UUID for the session
     *
     * @param uuid a String containing the UUID identifying the playback session
     */
    public void setUUID(String uuid) {
        // Unlike the methods above, this setter and the ones that follow skip the initialization
        // check and go straight to the singleton.
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setUUID = singleton.getProperty("setUUID").cast(JSFunction.class);
            JSString jsUUID = jsContext.createJSString(uuid);
            setUUID.invoke(singleton, new JSValue[]{jsUUID});
        });
    }

    /**
     * This function is used to set a custom user agent to use in the SDK
     *
     * @param userAgent a String containing the value of your custom UserAgent
     */
    public void setUserAgent(String userAgent) {
        // The user agent is set on both the Java request handler and the script. A later init call
        // overwrites the Java side again with its built value.
        CoreEngine.getInstance().getRequestHandler().setUserAgent(userAgent);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setUserAgent = singleton.getProperty("setUserAgent").cast(JSFunction.class);
            JSString jsUA = jsContext.createJSString(userAgent);
            setUserAgent.invoke(singleton, new JSValue[]{jsUA});
        });
    }

    /**
     * This function is used to specify a device type for data reporting purposes
     *
     * @param deviceType a String containing the deviceType
     */
    public void setDeviceType(String deviceType) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setDeviceType = singleton.getProperty("setDeviceType").cast(JSFunction.class);
            JSString jsDevice = jsContext.createJSString(deviceType);
            setDeviceType.invoke(singleton, new JSValue[]{jsDevice});
        });
    }

    /**
     * This function is used to add a custom parameter
     *
     * @param name  a String containing the name of the custom parameter
     * @param value a String containing the value for the custom parameter
     * @deprecated this method is deprecated
     */
    @Deprecated
    public void setCustomParameter(String name, String value) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setCustomParameter = singleton.getProperty("setCustomParameter").cast(JSFunction.class);
            JSString jsKey = jsContext.createJSString(name);
            JSString jsValue = jsContext.createJSString(value);
            setCustomParameter.invoke(singleton, new JSValue[]{jsKey, jsValue});
        });
    }

    /**
     * This function is used to reset all custom parameters
     */
    public void resetCustomParameters() {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSFunction resetCustomParameters = singleton.getProperty("resetCustomParameters").cast(JSFunction.class);
            resetCustomParameters.invoke(singleton, new JSValue[0]);
        });
    }

    /**
     * Set teardown flag.
     *
     * @param forceTeardown one of
     *              SmartLib.FORCE_TEARDOWN_ENABLED,
     *              SmartLib.FORCE_TEARDOWN_DISABLED,
     *              SmartLib.FORCE_TEARDOWN_DEFAULT
     */
    @Deprecated
    public void setForceTeardown(int forceTeardown) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setForceTeardown = singleton.getProperty("setForceTeardown").cast(JSFunction.class);
            JSNumber teardownValue = jsContext.createJSNumber(forceTeardown);
            setForceTeardown.invoke(singleton, new JSValue[]{teardownValue});
        });
    }

    /**
     * Set NanoCDN resolving retry delay
     *
     * @param delayMs the delay for retrying NanoCDN resolution in milliseconds
     */
    public void setNanoCDNResolvingRetryDelay(long delayMs) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setNanoCDNResolvingRetryDelay = singleton.getProperty("setNanoCDNResolvingRetryDelay").cast(JSFunction.class);
            // The delay in milliseconds reaches the script as a JS number.
            JSNumber delayValue = jsContext.createJSNumber(delayMs);
            setNanoCDNResolvingRetryDelay.invoke(singleton, new JSValue[]{delayValue});
        });
    }

    /**
     * Interface to register NanoCDN found/not found/lost events.
     */
    public interface NanoCDNReceiver {

        /**
         * Called when a NanoCDN is found.
         * @param urlIn of service
         * @param urlOut of NanoCDN service
         */
        void onNanoCDNFound(String urlIn, String urlOut);

        /**
         * Called when no NanoCDN can be found.
         * @param urlIn of service
         */
        void onNanoCDNNotFound(String urlIn);

        /**
         * Called when a NanoCDN is lost.
         */
        void onNanoCDNLost(String urlIn);
    }

    /**
     * Register a user implementation to receive NanoCDN found/not found/lost events.
     * @param receiver : user implementation to receive callbacks
     */
    public void registerNanoCDNReceiver(NanoCDNReceiver receiver) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSValue nanoCDNReceiver;
            // A non-null receiver becomes a JS object with three functions, each bound to the
            // matching interface method on the receiver. A null receiver is passed as undefined.
            if (receiver != null) {
                nanoCDNReceiver = jsContext.createJSObject();
                try {
                    nanoCDNReceiver.cast(JSObject.class).setProperty("onNanoCDNFound",
                            jsContext.createJSFunction(receiver, JavaMethod
                                    .create(Void.class, NanoCDNReceiver.class.getMethod("onNanoCDNFound", String.class, String.class))));
                    nanoCDNReceiver.cast(JSObject.class).setProperty("onNanoCDNNotFound",
                            jsContext.createJSFunction(receiver, JavaMethod
                                    .create(Void.class, NanoCDNReceiver.class.getMethod("onNanoCDNNotFound", String.class))));
                    nanoCDNReceiver.cast(JSObject.class).setProperty("onNanoCDNLost",
                            jsContext.createJSFunction(receiver, JavaMethod
                                    .create(Void.class, NanoCDNReceiver.class.getMethod("onNanoCDNLost", String.class))));
                } catch (Exception e) {
                    // A failed method lookup is only printed. The object, possibly with fewer than
                    // three functions, is still registered below.
                    e.printStackTrace();
                }
            } else {
                nanoCDNReceiver = jsContext.createJSUndefined();
            }
            JSFunction registerNanoCDNReceiver = singleton.getProperty("registerNanoCDNReceiver").cast(JSFunction.class);
            registerNanoCDNReceiver.invoke(singleton, new JSValue[]{nanoCDNReceiver});
        });
    }

    /**
     * Enable NanoCDN HTTPS support
     *
     * @param enabled : NanoCDN HTTPS support enabled/disabled
     * @param strict  : strict mode flag
     */
    public void setNanoCDNHttpsEnabled(boolean enabled, boolean strict) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setNanoCDNHttpsEnabled = singleton.getProperty("setNanoCDNHttpsEnabled").cast(JSFunction.class);
            JSBoolean jsEnabled = jsContext.createJSBoolean(enabled);
            JSBoolean jsStrict = jsContext.createJSBoolean(strict);
            setNanoCDNHttpsEnabled.invoke(singleton, new JSValue[]{jsEnabled, jsStrict});
        });
    }

    public void setNanoCDNHttpsEnabled(boolean enabled) {
        // Strict mode defaults to false.
        setNanoCDNHttpsEnabled(enabled, false);
    }

    /**
     * To restart NanoCDN resolving
     */
    public void restartNanoCDNResolving() {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction restartNanoCDNResolving = singleton.getProperty("restartNanoCDNResolving").cast(JSFunction.class);
            restartNanoCDNResolving.invoke(singleton, new JSValue[0]);
            // Unlike the plain setters, this runs pending jobs so the restarted resolution can
            // proceed right away.
            QuickJSUtils.executePendingJobs(jsContext);
        });
    }

    /**
     * Set SDK option with boolean
     *
     * @param option : Option to set
     * @param value  : Boolean value to set for option
     */
    public void setOption(int option, boolean value) {
        // All three setOption overloads call the same script function. Only the JS type of the
        // value differs: boolean, number or string.
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setOption = singleton.getProperty("setOption").cast(JSFunction.class);
            JSNumber JSoption = jsContext.createJSNumber(option);
            JSBoolean JSbool = jsContext.createJSBoolean(value);
            setOption.invoke(singleton, new JSValue[]{JSoption, JSbool});
        });
    }

    /**
     * Set SDK option with int
     *
     * @param option : Option to set
     * @param value  : Integer value to set for option
     */
    public void setOption(int option, int value) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setOption = singleton.getProperty("setOption").cast(JSFunction.class);
            JSNumber JSoption = jsContext.createJSNumber(option);
            JSNumber JSval = jsContext.createJSNumber(value);
            setOption.invoke(singleton, new JSValue[]{JSoption, JSval});
        });
    }

    /**
     * Set SDK option with string
     *
     * @param option : Option to set
     * @param value  : String value to set for option
     */
    public void setOption(int option, String value) {
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            JSFunction setOption = singleton.getProperty("setOption").cast(JSFunction.class);
            JSNumber JSoption = jsContext.createJSNumber(option);
            JSString JSval = jsContext.createJSString(value);
            setOption.invoke(singleton, new JSValue[]{JSoption, JSval});
        });
    }

    /**
     * Get SessionReport object from SmartLib
     *
     * @return the SessionReport of the session, or null if there is no session
     */
    public SessionReport getSessionReport() {
        if (!CoreEngine.getInstance().isInitialized()) {
            LoggerManager.getInstance().printErrorLogs("BpkSmartLib", "Please call SmartLib.getInstance().init(...) before any calls.");
            Thread.dumpStack();
            return null;
        }
        final AtomicReference<SessionReport> report = new AtomicReference<>(null);
        CoreEngine.getInstance().getSingleton("SmartLib", singleton -> {
            // This reads the script's "session" property directly. A missing or non-object session
            // gives a null report.
            JSValue sessionObject = singleton.getProperty("session");
            if (sessionObject instanceof JSObject) {
                report.set(new SessionReport(sessionObject.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class)));
            }
        });
        return report.get();
    }

    /**
     * Get a NanoCDNHostManager
     *
     * @return a NanoCDNHostManager
     */
    public NanoCDNHostManager getNanoCDNHostManager() {
        // Each call creates a new manager bound to the shared CoreEngine.
        return new NanoCDNHostManager(CoreEngine.getInstance());
    }

    /**
     * Get a RequestManager
     *
     * @return a RequestManager
     */
    public RequestManager getRequestManager() {
        // Each call creates a new RequestManager bound to the shared CoreEngine.
        return new RequestManager(CoreEngine.getInstance());
    }

}
