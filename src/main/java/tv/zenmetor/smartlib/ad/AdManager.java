/*
 * Exposes a JavaScript "AdManager" singleton, run by CoreEngine, to Java callers. Each public
 * method asks CoreEngine.getSingleton for that JS object and, inside the callback, looks up a
 * function property by name, turns the Java arguments into JSValues and invokes it with the
 * singleton as the receiver. Event delivery runs the other way: a Java listener is wrapped so its
 * methods become JS functions on a plain object handed to the singleton, and raw JS values are
 * turned into AdData and AdBreakData before they reach Java. Consent settings alone go through
 * CoreEngine's internal ad manager instead of the JS singleton.
 */
package tv.zenmetor.smartlib.ad;

import android.text.TextUtils;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;

/**
 * Class used to configure and control ad management
 */
public class AdManager {

    public static String TAG = "BpkAdMgr";

    public static AdManager instance;

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards; because the instance field is public, assigning it changes what later calls
     * return.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public String getVersion() {
        // The lambda cannot assign a local variable, so the result goes through an
        // AtomicReference; if the callback has not run by the time getSingleton returns, the
        // caller gets the empty string.
        AtomicReference<String> ref = new AtomicReference<>("");

        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            // The JS getVersion is called with no arguments, and the cast to JSString fails with
            // an exception if it returns anything other than a string.
            JSFunction getAdManagerVersion = adManager.getProperty("getVersion").cast(JSFunction.class);
            ref.set(getAdManagerVersion.invoke(adManager, new JSValue[0]).cast(JSString.class).getString());
        });

        return ref.get();
    }

    public void setConsentSettings(Object consentSettings) {
        // Unlike the other methods, this does not look up the JS singleton by name and passes the
        // settings object through unconverted.
        CoreEngine.getInstance().getInternalAdManager().setConsentSettings(consentSettings);
    }

    /**
     * Set Pal server parameters
     *
     * @param descriptionURL          Description URL
     * @param partnerName             Partner Name
     * @param partnerVersion          Partner version
     * @param omidVersion             Open Measurement version
     * @param playerType              Player type
     * @param playerVersion           Player version
     * @param ppid                    PPID
     * @param videoPlayerHeight       Height the video player must be displayed
     * @param videoPlayerWidth        Width the video player must be displayed
     * @param willAdAutoPlay          If true, the ad will autoplay
     * @param willAdPlayMuted         If true, the ad will be muted
     * @param supportedApiFrameworks  Supported Api Frameworks, passed on comma-separated
     * @param sessionId               Session id
     * @param continuousPlayback      Continuous playback
     * @param iconsSupported          Icons supported
     */
    public void setPalParameters(
            String descriptionURL,
            String partnerName,
            String partnerVersion,
            String omidVersion,
            String playerType,
            String playerVersion,
            String ppid,
            Integer videoPlayerHeight,
            Integer videoPlayerWidth,
            Boolean willAdAutoPlay,
            Boolean willAdPlayMuted,
            Set<Integer> supportedApiFrameworks,
            String sessionId,
            Boolean continuousPlayback,
            Boolean iconsSupported
    ) {
        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            // The frameworks string stays null when the set is null or empty; otherwise it is
            // comma-joined, so {1, 7} becomes "1,7", in the set's own iteration order.
            String frameworks = null;
            if (supportedApiFrameworks != null && supportedApiFrameworks.size() > 0) {
                frameworks = TextUtils.join(",", supportedApiFrameworks);
            }

            JSFunction setPalParameters = adManager.getProperty("setPalParameters").cast(JSFunction.class);
            // Arguments are positional, so this array order must match the JS function's parameter
            // order; swapping two entries silently sends values to the wrong parameters.
            setPalParameters.invoke(
                    adManager,
                    new JSValue[]{
                            CoreEngine.Companion.toJSValue(descriptionURL),
                            CoreEngine.Companion.toJSValue(partnerName),
                            CoreEngine.Companion.toJSValue(partnerVersion),
                            CoreEngine.Companion.toJSValue(omidVersion),
                            CoreEngine.Companion.toJSValue(playerType),
                            CoreEngine.Companion.toJSValue(playerVersion),
                            CoreEngine.Companion.toJSValue(ppid),
                            CoreEngine.Companion.toJSValue(videoPlayerHeight),
                            CoreEngine.Companion.toJSValue(videoPlayerWidth),
                            CoreEngine.Companion.toJSValue(willAdAutoPlay),
                            CoreEngine.Companion.toJSValue(willAdPlayMuted),
                            CoreEngine.Companion.toJSValue(frameworks),
                            CoreEngine.Companion.toJSValue(sessionId),
                            CoreEngine.Companion.toJSValue(continuousPlayback),
                            CoreEngine.Companion.toJSValue(iconsSupported)
                    }
            );
        });
    }

    /**
     * Activate ad rendering
     */
    @Deprecated
    public void activateAdvertising() {
        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            // Invoked with an empty argument array, and any return value is ignored.
            adManager.getProperty("activateAdvertising").cast(JSFunction.class).invoke(adManager, new JSValue[0]);
        });
    }

    @Deprecated
    public void setAdParameter(String name, String value) {
        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            JSContext context = CoreEngine.getInstance().getJSContext();
            // Both arguments are created as JS strings in the engine's context before the call.
            adManager.getProperty("setAdParameter").cast(JSFunction.class).invoke(adManager, new JSValue[]{context.createJSString(name), context.createJSString(value)});
        });
    }

    /**
     * Activate event dispatching
     *
     * @param eventCallbackEnabled - True if events dispatching is enabled
     */
    @Deprecated
    public void setEventCallbackEnabled(boolean eventCallbackEnabled) {
        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            JSContext context = CoreEngine.getInstance().getJSContext();
            JSFunction setEventCallbackEnabled = adManager.getProperty("setEventCallbackEnabled").cast(JSFunction.class);
            // The flag reaches JS as a JS boolean created in the engine's context.
            setEventCallbackEnabled.invoke(adManager, new JSValue[]{context.createJSBoolean(eventCallbackEnabled)});
        });
    }

    /**
     * Register listener for Ads events
     *
     * @param listener listener for Ads events
     *                 <p>
     *                 See {@link AdManager.AdEventsListener}
     */
    @Deprecated
    public void setAdEventsListener(AdEventsListener listener) {
        // Adapts the caller's listener to the raw JSValue callbacks: each payload is cast to
        // JSObject and wrapped in AdData or AdBreakData before forwarding. The listener's
        // onPrepareAdBreak and onPrepareAd are never called through this wrapper, since it has no
        // matching methods.
        AdEventsListenerWrapper wrapper = new AdEventsListenerWrapper() {
            @Override
            public void onAdBreakBegin(JSValue adBreakData) {
                listener.onAdBreakBegin(new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public void onAdBegin(JSValue adData, JSValue adBreakData) {
                listener.onAdBegin(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public void onAdSkippable(JSValue adData, JSValue adBreakData, long currentTimestampAsSeconds, long videoRemainingTimeAsSeconds, long adRemainingTimeAsSeconds) {
                // The three time values are forwarded unchanged as long seconds.
                listener.onAdSkippable(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)), currentTimestampAsSeconds, videoRemainingTimeAsSeconds, adRemainingTimeAsSeconds);
            }

            @Override
            public void onAdEnd(JSValue adData, JSValue adBreakData) {
                listener.onAdEnd(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public void onAdBreakEnd(JSValue adBreakData) {
                listener.onAdBreakEnd(new AdBreakData(adBreakData.cast(JSObject.class)));
            }
        };

        CoreEngine.getInstance().getSingleton("AdManager", adManager -> {
            JSContext context = CoreEngine.getInstance().getJSContext();
            // A fresh JS object is built on every registration and carries one function per event,
            // named as the JS side calls them.
            JSObject object = context.createJSObject();
            try {
                // Each function is bound reflectively: getMethod must be given the exact parameter
                // types declared in AdEventsListenerWrapper, or it throws NoSuchMethodException.
                object.setProperty("onAdBreakBegin", context.createJSFunction(wrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakBegin", JSValue.class))));

                object.setProperty("onAdBegin", context.createJSFunction(wrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBegin", JSValue.class, JSValue.class))));

                object.setProperty("onAdSkippable", context.createJSFunction(wrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdSkippable", JSValue.class, JSValue.class, long.class, long.class, long.class))));

                object.setProperty("onAdEnd", context.createJSFunction(wrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdEnd", JSValue.class, JSValue.class))));

                object.setProperty("onAdBreakEnd", context.createJSFunction(wrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakEnd", JSValue.class))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSFunction setAdEventsListener = adManager.getProperty("setAdEventsListener").cast(JSFunction.class);
            // Hands the callback object to the JS AdManager, which then calls its functions as ad
            // events occur.
            setAdEventsListener.invoke(adManager, new JSValue[]{object});
        });
    }

    /**
     * A listener class used for Ad data
     */
    public interface AdDataListener {
        /**
         * Default no-op, so implementers override only the callbacks they need.
         */
        default void onAdData(ArrayList<AdBreakData> adList) {
        }

        default void onOutOfBandAdData(ArrayList<AdBreakData> outOfBandAdList) {
        }
    }

    /**
     * A listener class used for Ad events
     */
    public interface AdEventsListener {
        /**
         * The prepare callbacks have empty defaults, while the begin, skippable, end and break-end
         * callbacks must be implemented.
         */
        default void onPrepareAdBreak(AdBreakData adBreakData) {
        }

        void onAdBreakBegin(AdBreakData adBreakData);

        default void onPrepareAd(AdData adData, AdBreakData adBreakData) {
        }

        void onAdBegin(AdData adData, AdBreakData adBreakData);

        /**
         * The current timestamp, remaining video time and remaining ad time are all given in
         * seconds.
         */
        void onAdSkippable(AdData adData, AdBreakData adBreakData, long currentTimestampAsSeconds, long videoRemainingTimeAsSeconds, long adRemainingTimeAsSeconds);

        void onAdEnd(AdData adData, AdBreakData adBreakData);

        void onAdBreakEnd(AdBreakData adBreakData);
    }

    /**
     * Receives the untyped JS callback arguments; setAdEventsListener looks these methods up by
     * name and parameter types through reflection, so renaming one or changing a parameter type
     * breaks registration at runtime rather than at compile time.
     */
    public interface AdEventsListenerWrapper {
        void onAdBreakBegin(JSValue adBreakData);

        void onAdBegin(JSValue adData, JSValue adBreakData);

        void onAdSkippable(JSValue adData, JSValue adBreakData, long currentTimestampAsSeconds, long videoRemainingTimeAsSeconds, long adRemainingTimeAsSeconds);

        void onAdEnd(JSValue adData, JSValue adBreakData);

        void onAdBreakEnd(JSValue adBreakData);
    }
}
