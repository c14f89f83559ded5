package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.executor.MotorJSValueCallback;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.session.SessionReport;

/**
 * Manages a streaming session backed by the JS engine's session object.
 */
public class StreamingSession extends AbstractSession {
    static {
        TAG = "BpkStreamingSession";
    }

    public StreamingSession(JSObject jsSession) {
        super(jsSession);
    }

    // region Getters

    /**
     * Request a streaming session for a given URL.
     *
     * @param requestedURL The URL to request.
     * @return The response contains, among other things, an url to stream the content.
     */
    public StreamingSessionResult getURL(String requestedURL) {
        // Log the current thread
        LoggerManager.getInstance().printDebugLogs(TAG, "Current thread: " + Thread.currentThread());

        // Stays null until the JS promise resolves; the value is read only after waitCallback
        // returns on the calling thread.
        AtomicReference<StreamingSessionResult> result = new AtomicReference<>(null);

        MotorJSValueCallback callback = new MotorJSValueCallback() {
            @Override
            public void callback(JSValue res) {
                // The result is stored before the base callback runs, so it is already set
                // whenever the base implementation does its work.
                result.set(new StreamingSessionResult(res.cast(JSObject.class)));
                super.callback(res);
            }
        };

        // Every access to mObject and mJSContext runs as a task on mCoreExecutor; only the wait
        // and the read of the result stay on the caller's thread.
        mCoreExecutor.execute(() -> {
            JSObject promise = mObject.getProperty("getURL").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[]{mJSContext.createJSString(requestedURL)})
                    .cast(JSObject.class);

            try {
                // Binds the JS function to callback(JSValue) by reflection. NoSuchMethodException
                // can arise only if that signature changes.
                JavaMethod javaMethod = JavaMethod.create(Void.class, MotorJSValueCallback.class.getMethod("callback", JSValue.class));
                JSFunction thenFn = promise.getProperty("then").cast(JSFunction.class);
                JSFunction callbackFn = mJSContext.createJSFunction(callback, javaMethod);

                thenFn.invoke(promise, new JSValue[]{callbackFn});

                // QuickJS runs promise reactions as queued jobs, so the then handler fires only
                // once pending jobs are drained here.
                QuickJSUtils.executePendingJobs(mJSContext);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        });

        callback.waitCallback();
        return result.get();
    }

    public String getQuery() {
        // Log the current thread
        LoggerManager.getInstance().printDebugLogs(TAG, "Current thread: " + Thread.currentThread());

        // Defaults to the empty string. That is what is returned when the promise resolves to
        // anything other than a JSString.
        AtomicReference<String> result = new AtomicReference<>("");

        MotorJSValueCallback callback = new MotorJSValueCallback() {
            @Override
            public void callback(JSValue res) {
                if (res instanceof JSString) {
                    result.set(res.cast(JSString.class).getString());
                }

                super.callback(res);
            }
        };

        mCoreExecutor.execute(() -> {
            JSObject promise = mObject.getProperty("getQuery").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0])
                    .cast(JSObject.class);

            try {
                JavaMethod javaMethod = JavaMethod.create(Void.class, MotorJSValueCallback.class.getMethod("callback", JSValue.class));
                JSFunction thenFn = promise.getProperty("then").cast(JSFunction.class);
                JSFunction callbackFn = mJSContext.createJSFunction(callback, javaMethod);

                thenFn.invoke(promise, new JSValue[]{callbackFn});

                QuickJSUtils.executePendingJobs(mJSContext);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        });

        callback.waitCallback();
        return result.get();
    }

    // endregion

    // region Public methods

    public void precacheEnded() {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("precacheEnded").cast(JSFunction.class).invoke(mObject, new JSValue[0]);
            // Drains jobs queued by the JS call, such as promise reactions, within the same
            // executor task.
            QuickJSUtils.executePendingJobs(mJSContext);
        });
    }

    public void startStreamingSession(String requestedURL, String redirectedURL) {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("startStreamingSession").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[]{mJSContext.createJSString(requestedURL), mJSContext.createJSString(redirectedURL)});
            QuickJSUtils.executePendingJobs(mJSContext);
        });
    }

    /**
     * Stop a streaming session and retrieve the current session report.
     *
     * @param returnSessionReport Set this boolean to false if you don't need a session report
     * @return Session report, or null if no report has been generated.
     */
    public SessionReport stopStreamingSession(boolean returnSessionReport) {
        // Stays null when returnSessionReport is false or when the JS call returns a non-object.
        AtomicReference<SessionReport> result = new AtomicReference<>(null);

        mCoreExecutor.execute(() -> {
            JSValue value = mObject.getProperty("stopStreamingSession").cast(JSFunction.class).invoke(mObject, new JSValue[0]);
            // The JS stop runs even when no report is wanted; only the SessionReport wrapper is
            // skipped.
            if (returnSessionReport && value instanceof JSObject) {
                result.set(new SessionReport(value.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class)));
            }

            QuickJSUtils.executePendingJobs(mJSContext);
        });

        // Adapters are detached and cleared after the stop task is submitted. Nulling them makes a
        // second stop skip the detach.
        if (mPlayerAdapter != null) {
            // Call this function on the same thread that was used when creating
            mPlayerAdapter.detachPlayerOnSameThread();
            mPlayerAdapter = null;
        }

        if (mSimidControllerAdapter != null) {
            mSimidControllerAdapter.detachSimidControllerOnSameThread();
            mSimidControllerAdapter = null;
        }

        return result.get();
    }

    /**
     * Same as stopStreamingSession(true), so a report is always requested.
     */
    public SessionReport stopStreamingSession() {
        return stopStreamingSession(true);
    }

    /**
     * Stop a streaming session with a given status code and retrieve the current session report.
     *
     * @param status Status code passed to the session.
     * @return Session report, or null if no report has been generated.
     */
    public SessionReport stopStreamingSession(int status) {
        AtomicReference<SessionReport> result = new AtomicReference<>(null);

        mCoreExecutor.execute(() -> {
            // status is passed to JS as a number. Unlike the boolean overload, a report is built
            // whenever an object comes back.
            JSValue value = mObject.getProperty("stopStreamingSession").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(status)});

            if (value instanceof JSObject) {
                result.set(new SessionReport(value.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class)));
            }

            QuickJSUtils.executePendingJobs(mJSContext);
        });

        if (mPlayerAdapter != null) {
            // Call this function on the same thread that was used when creating
            mPlayerAdapter.detachPlayerOnSameThread();
            mPlayerAdapter = null;
        }

        if (mSimidControllerAdapter != null) {
            mSimidControllerAdapter.detachSimidControllerOnSameThread();
            mSimidControllerAdapter = null;
        }

        return result.get();
    }

    /**
     * @return This method returns true if NanoCDN is currently used to deliver the content.
     */
    public boolean isNanoCDNUsed() {
        // Starts false; only the executor task overwrites it with the JS result.
        AtomicBoolean result = new AtomicBoolean(false);

        mCoreExecutor.execute(() -> {
            JSBoolean jsBool = mObject.getProperty("isNanoCDNUsed").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0])
                    .cast(JSBoolean.class);
            result.set(jsBool.getBoolean());
        });

        return result.get();
    }

    /**
     * Gets the video multicast status.
     *
     * @return Video multicast status code, one of the StreamingSessionOptions MULTICAST_* values.
     */
    public int getVideoMulticastStatus() {
        // Starts at MULTICAST_INACTIVE until the task stores the JS value.
        AtomicInteger result = new AtomicInteger(StreamingSessionOptions.MULTICAST_INACTIVE);

        mCoreExecutor.execute(() -> {
            JSNumber jsNumber = mObject.getProperty("getVideoMulticastStatus").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0]).cast(JSNumber.class);
            result.set(jsNumber.getInt());
        });

        return result.get();
    }

    /**
     * Gets the audio multicast status.
     *
     * @return Audio multicast status code, one of the StreamingSessionOptions MULTICAST_* values.
     */
    public int getAudioMulticastStatus() {
        // Same default as the video status: 0 until the task stores the JS value.
        AtomicInteger result = new AtomicInteger(StreamingSessionOptions.MULTICAST_INACTIVE);

        mCoreExecutor.execute(() -> {
            JSNumber jsNumber = mObject.getProperty("getAudioMulticastStatus").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0]).cast(JSNumber.class);
            result.set(jsNumber.getInt());
        });

        return result.get();
    }

    /**
     * Gets the data multicast status.
     *
     * @return Data multicast status code, one of the StreamingSessionOptions MULTICAST_* values.
     */
    public int getDataMulticastStatus() {
        // Same default as the video status: 0 until the task stores the JS value.
        AtomicInteger result = new AtomicInteger(StreamingSessionOptions.MULTICAST_INACTIVE);

        mCoreExecutor.execute(() -> {
            JSNumber jsNumber = mObject.getProperty("getDataMulticastStatus").cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0]).cast(JSNumber.class);
            result.set(jsNumber.getInt());
        });

        return result.get();
    }

    // endregion
}
