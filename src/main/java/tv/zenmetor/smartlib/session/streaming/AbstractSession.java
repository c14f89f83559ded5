/*
 * Exposes a JavaScript session object to Java code, with Java methods that call JS functions of
 * the same name on that object. Most methods queue a task on the core executor; the task turns
 * Java arguments into JS values, looks up the function by name on mObject and invokes it. Getters
 * store the JS result in an atomic holder inside the task and read it back after execute returns.
 * Listeners are bridged the other way: reflection builds JS functions that call Java wrappers, and
 * the wrappers turn raw JS values into AdData and AdBreakData. Views and motion events reach JS
 * only as integer handles registered in CoreMemory.
 */
package tv.zenmetor.smartlib.session.streaming;

import android.view.MotionEvent;
import android.view.View;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.JavaMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.ad.AdBreakData;
import tv.zenmetor.smartlib.ad.AdData;
import tv.zenmetor.smartlib.ad.AdFriendlyObstructionPurpose;
import tv.zenmetor.smartlib.ad.AdManager;
import tv.zenmetor.smartlib.ad.simid.SimidControllerAdapterHandler;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreMemory;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;
import tv.zenmetor.smartlib.network.MulticastStatusListener;
import tv.zenmetor.smartlib.plugins.diversity.DiversityOptions;

/**
 * Holds a single JS session object, set once by the constructor, plus the player and SIMID
 * adapters most recently attached through it.
 */
public class AbstractSession {
    /**
     * Not final, so any code in the package or a subclass can reassign it.
     */
    protected static String TAG = "BpkAbstractSession";

    /**
     * The JS session that every forwarding method calls into by property name; any method called
     * before it is set fails inside its executor task.
     */
    protected JSObject mObject;

    /**
     * The adapter from the latest attachPlayer call, kept so the next attach can detach it;
     * getDiversityPlugin and getListener read it.
     */
    protected PlayerAdapterHandler mPlayerAdapter;

    /**
     * The adapter from the latest attachSimidController call, kept so the next attach can detach
     * it.
     */
    protected SimidControllerAdapterHandler mSimidControllerAdapter;

    /**
     * Both are taken from the CoreEngine singleton when the instance is created, since field
     * initializers run before the constructor body.
     */
    protected CoreExecutor mCoreExecutor = CoreEngine.getInstance().getCoreExecutor();
    protected JSContext mJSContext = CoreEngine.getInstance().getJSContext();


    /**
     * Same as the two-argument form with a null listener.
     */
    public void attachPlayer(Object player)
    {
        this.attachPlayer(player, null);
    }

    /**
     * Attaching happens in four steps. The player is attached on the calling thread, the JS call
     * is queued, the previous adapter is detached, and only then is the field replaced. The
     * listener goes only to the player manager; the JS call always gets undefined as its second
     * argument.
     */
    public void attachPlayer(Object player, Object listener)
    {
        PlayerAdapterHandler playerAdapter = CoreEngine.getInstance().getPlayerManager().attachPlayer(player, listener);
        mCoreExecutor.execute(() -> {
            // A null adapter from the manager is sent to JS as undefined rather than as a null
            // reference.
            JSValue jsPlayerAdapter = null == playerAdapter ? mJSContext.createJSUndefined() : playerAdapter.getJSPlayerAdapter();
            mObject.getProperty("attachPlayer").cast(JSFunction.class).invoke(mObject,
                jsPlayerAdapter,
                mJSContext.createJSUndefined()
            );
        });
        // The old adapter is detached after the new one is attached, so two adapters exist for a
        // short time; with no previous attach, nothing is detached.
        if (mPlayerAdapter != null)
            mPlayerAdapter.detachPlayerOnSameThread();
        mPlayerAdapter = playerAdapter;
    }

    /**
     * Same as the two-argument form with a null origin.
     */
    public void attachSimidController(Object simidController)
    {
        this.attachSimidController(simidController, null);
    }

    /**
     * Works like attachPlayer: the controller is attached on the calling thread, and the JS call
     * gets the adapter's JS object, or undefined if the manager returned null.
     */
    public void attachSimidController(Object simidController, String origin)
    {
        SimidControllerAdapterHandler simidControllerAdapter = CoreEngine.getInstance().getSimidControllerManager().attachSimidController(simidController, origin);
        mCoreExecutor.execute(() -> {
            JSValue jsSimidControllerAdapter = null == simidControllerAdapter ? mJSContext.createJSUndefined() : simidControllerAdapter.getJsSimidControllerAdapter();
            mObject.getProperty("attachSimidController").cast(JSFunction.class).invoke(mObject,
                jsSimidControllerAdapter,
                mJSContext.createJSUndefined()
            );
        });
        // The previous controller adapter is detached only after the new one is attached and
        // queued, and then the field is replaced.
        if (mSimidControllerAdapter != null)
            mSimidControllerAdapter.detachSimidControllerOnSameThread();
        mSimidControllerAdapter = simidControllerAdapter;
    }

    /**
     * The three setOption overloads differ only in the JS type of the value: boolean, number or
     * string. The option id is always sent as a JS number.
     */
    public void setOption(int option, boolean value) {
        mCoreExecutor.execute(()-> {
            mObject.getProperty("setOption").cast(JSFunction.class).invoke(mObject,
                mJSContext.createJSNumber(option),
                mJSContext.createJSBoolean(value)
            );
        });
    }

    public void setOption(int option, int value) {
        mCoreExecutor.execute(()-> {
            mObject.getProperty("setOption").cast(JSFunction.class).invoke(mObject,
                mJSContext.createJSNumber(option),
                mJSContext.createJSNumber(value)
            );
        });
    }

    public void setOption(int option, String value) {
        mCoreExecutor.execute(()-> {
            mObject.getProperty("setOption").cast(JSFunction.class).invoke(mObject,
                mJSContext.createJSNumber(option),
                mJSContext.createJSString(value)
            );
        });
    }

    /**
     * A null listener calls the JS setter with no arguments. Otherwise a wrapper is built whose
     * methods receive raw JS values and convert them before calling the listener.
     */
    public void setAdEventsListener(AdManager.AdEventsListener listener)
    {
        if (listener == null)
        {
            mCoreExecutor.execute(()-> {
                mObject.getProperty("setAdEventsListener").cast(JSFunction.class).invoke(mObject);
            });
            return;
        }
        // Each wrapper method casts the JS arguments to JSObject and wraps them in AdBreakData or
        // AdData. JS passes the break first, but the listener gets the ad first.
        AdEventsListenerWrapper adEventsWrapper = new AdEventsListenerWrapper() {
            @Override
            public final void onPrepareAdBreak(JSValue adBreakData) {
                listener.onPrepareAdBreak(new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public final void onAdBreakBegin(JSValue adBreakData) {
                listener.onAdBreakBegin(new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public final void onPrepareAd(JSValue adBreakData, JSValue adData) {
                listener.onPrepareAd(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public final void onAdBegin(JSValue adBreakData, JSValue adData) {
                listener.onAdBegin(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public final void onAdSkippable(JSValue adBreakData, JSValue adData, long skipoffset, long streamPosition, long adBreakPosition) {
                // The three long values pass through unchanged, in the order JS supplied them.
                listener.onAdSkippable(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)), skipoffset, streamPosition, adBreakPosition);
            }

            @Override
            public final void onAdEnd(JSValue adBreakData, JSValue adData) {
                listener.onAdEnd(new AdData(adData.cast(JSObject.class)), new AdBreakData(adBreakData.cast(JSObject.class)));
            }

            @Override
            public final void onAdBreakEnd(JSValue adBreakData) {
                listener.onAdBreakEnd(new AdBreakData(adBreakData.cast(JSObject.class)));
            }
        };
        // The JS object is built on the executor. Each property is a JS function bound to the
        // wrapper and found by reflection on the wrapper interface, so the names and parameter
        // types given to getMethod must match AdEventsListenerWrapper exactly.
        mCoreExecutor.execute(() -> {
            JSObject eventsObject = mJSContext.createJSObject();
            try {
                eventsObject.setProperty("onPrepareAdBreak", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onPrepareAdBreak", JSValue.class))));
                eventsObject.setProperty("onAdBreakBegin", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakBegin", JSValue.class))));
                eventsObject.setProperty("onPrepareAd", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onPrepareAd", JSValue.class, JSValue.class))));
                eventsObject.setProperty("onAdBegin", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBegin", JSValue.class, JSValue.class))));
                eventsObject.setProperty("onAdSkippable", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdSkippable", JSValue.class, JSValue.class, long.class, long.class, long.class))));
                eventsObject.setProperty("onAdEnd", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdEnd", JSValue.class, JSValue.class))));
                eventsObject.setProperty("onAdBreakEnd", mJSContext.createJSFunction(adEventsWrapper, JavaMethod.create(Void.class, AdEventsListenerWrapper.class.getMethod("onAdBreakEnd", JSValue.class))));
            }
            catch(Exception e) {
                // If any lookup fails, the properties set before it stay and the rest are missing;
                // the object is still passed to JS below.
                e.printStackTrace();
            }
            mObject.getProperty("setAdEventsListener").cast(JSFunction.class).invoke(mObject, eventsObject);
        });
    }

    /**
     * A null listener calls the JS setter with no arguments, like setAdEventsListener.
     */
    public void setAdDataListener(AdManager.AdDataListener listener)
    {
        if (listener == null)
        {
            mCoreExecutor.execute(()-> {
                mObject.getProperty("setAdDataListener").cast(JSFunction.class).invoke(mObject);
            });
            return;
        }
        // Both wrapper methods cast the JS value to an array and turn it into a list with
        // parseAdList before calling the listener.
        AdDataListenerWrapper adDataWrapper = new AdDataListenerWrapper() {
            @Override
            public final void onAdData(JSValue list) {
                listener.onAdData(parseAdList(list.cast(JSArray.class)));
            }

            @Override
            public final void onOutOfBandAdData(JSValue list) {
                listener.onOutOfBandAdData(parseAdList(list.cast(JSArray.class)));
            }
        };
        mCoreExecutor.execute(() -> {
            JSObject dataListener = mJSContext.createJSObject();
            try {
                // Only expose the callbacks that the listener's own class declares
                Class<? extends AdManager.AdDataListener> clazz = listener.getClass();
                // getMethod finds public methods, including inherited ones, so both lookups
                // succeed for any AdDataListener. The declaring-class checks below do the
                // filtering.
                Method onAdDataMethod = clazz.getMethod("onAdData", ArrayList.class);
                Method onOutOfBandAdDataMethod = clazz.getMethod("onOutOfBandAdData", ArrayList.class);
                // For example, if the listener's class overrides only onAdData, the JS object gets
                // an onAdData property and no onOutOfBandAdData property. An inherited method,
                // from a superclass or an interface default, is skipped.
                if (onAdDataMethod.getDeclaringClass() == clazz)
                    dataListener.setProperty("onAdData", mJSContext.createJSFunction(adDataWrapper, JavaMethod.create(Void.class, AdDataListenerWrapper.class.getMethod("onAdData", JSValue.class))));
                if (onOutOfBandAdDataMethod.getDeclaringClass() == clazz)
                    dataListener.setProperty("onOutOfBandAdData", mJSContext.createJSFunction(adDataWrapper, JavaMethod.create(Void.class, AdDataListenerWrapper.class.getMethod("onOutOfBandAdData", JSValue.class))));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Called even if reflection threw, so JS may get an object with fewer callbacks or
            // none.
            mObject.getProperty("setAdDataListener").cast(JSFunction.class).invoke(mObject, dataListener);
        });
    }

    /**
     * options.toJS() runs inside the task on the executor, not on the calling thread.
     */
    public void activateDiversity(DiversityOptions options)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("activateDiversity").cast(JSFunction.class).invoke(mObject, options.toJS());
        });
    }

    public void activateAdvertising()
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("activateAdvertising").cast(JSFunction.class).invoke(mObject);
        });
    }

    public void setAdParameter(String key, String value)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("setAdParameter").cast(JSFunction.class).invoke(mObject, 
                mJSContext.createJSString(key),
                mJSContext.createJSString(value)
            );
        });
    }

    /**
     * The view is registered in CoreMemory on the executor. JS gets only the integer handle, never
     * the View itself.
     */
    public void setAdView(View view)
    {
        mCoreExecutor.execute(() -> {
            int handle = CoreMemory.getInstance().register(view);
            mObject.getProperty("setAdView").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSNumber(handle)
            );
        });
    }
    
    public void setAdViewState(String state)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("setAdViewState").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(state)
            );
        });
    }
    
    /**
     * Sends the view as a CoreMemory handle, the purpose as its enum ordinal, and the reason as a
     * string.
     */
    public void registerAdFriendlyObstructionView(View view, AdFriendlyObstructionPurpose purpose, String reason)
    {
        mCoreExecutor.execute(() -> {
            int handle = CoreMemory.getInstance().register(view);
            // Because the purpose is sent by ordinal, reordering or inserting constants in
            // AdFriendlyObstructionPurpose changes the number JS receives.
            mObject.getProperty("registerAdFriendlyObstructionView").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSNumber(handle),
                mJSContext.createJSNumber(purpose.ordinal()),
                mJSContext.createJSString(reason)
            );
        });
    }
    
    public void unregisterFriendlyObstruction(View view)
    {
        // Gets the view's handle from CoreMemory.register and passes that number to the JS
        // function.
        mCoreExecutor.execute(() -> {
            int handle = CoreMemory.getInstance().register(view);
            mObject.getProperty("unregisterFriendlyObstruction").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSNumber(handle)
            );
        });
    }
    
    /**
     * Takes no arguments; the JS side decides what "all" covers.
     */
    public void unregisterAllFriendlyObstructions()
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("unregisterAllFriendlyObstructions").cast(JSFunction.class).invoke(
                mObject
            );
        });
    }

    public void setAdCustomReference(String reference)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("setAdCustomReference").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(reference)
            );
        });
    }

    public void registerAdVerificationData(String data)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("registerAdVerificationData").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(data)
            );
        });
    }

    /**
     * The three-argument form passes every value as a JS string. The one-argument form sends only
     * data.
     */
    public void registerAdVerificationData(String data, String vendorKey, String params)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("registerAdVerificationData").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(data),
                mJSContext.createJSString(vendorKey),
                mJSContext.createJSString(params)
            );
        });
    }

    public void adUserInteraction(String interactionType)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("adUserInteraction").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(interactionType)
            );
        });
    }

    /**
     * The motion event gets a CoreMemory handle just as views do, and JS receives only the number.
     */
    public void adTouch(MotionEvent motionEvent)
    {
        mCoreExecutor.execute(() -> {
            int handle = CoreMemory.getInstance().register(motionEvent);
            mObject.getProperty("adTouch").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSNumber(handle)
            );
        });
    }
    
    public void setCustomParameter(String key, String value)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("setCustomParameter").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSString(key),
                mJSContext.createJSString(value)
            );
        });
    }

    /**
     * Forwards a single boolean flag to the JS session.
     */
    public void setEventCallbackEnabled(boolean enable)
    {
        mCoreExecutor.execute(() -> {
            mObject.getProperty("setEventCallbackEnabled").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSBoolean(enable)
            );
        });
    }
    
    /**
     * Returns null until a player adapter has been attached, or after an attach that produced a
     * null adapter.
     */
    public Object getDiversityPlugin()
    {
        if (mPlayerAdapter != null)
            return mPlayerAdapter.getDiversityPlugin();
        return null;
    }
    
    
    /**
     * Returns the player adapter object, the same one getDiversityPlugin reads.
     */
    public Object getListener() {
        return mPlayerAdapter;
    }

    /**
     * Walks the JS array by index from 0 to getLength() - 1, casts each element to JSObject and
     * wraps it in AdBreakData. An empty array gives an empty list. This runs on whatever thread
     * calls it; the wrappers call it from JS callbacks.
     */
    public ArrayList<AdBreakData> parseAdList(JSArray adBreakList)
    {
        ArrayList<AdBreakData> adBreaks = new ArrayList<AdBreakData>();
        for (int i = 0; i < adBreakList.getLength(); i++) {
            JSObject adBreak = adBreakList.getProperty(i).cast(JSObject.class);
            adBreaks.add(new AdBreakData(adBreak));
        }
        return adBreaks;
    }
    
    /**
     * Calls the JS getAdList, casts the result to an array and parses it inside the executor task.
     * Any exception in that chain is printed and leaves the holder empty.
     */
    public ArrayList<AdBreakData> getAdList()
    {
        AtomicReference<ArrayList<AdBreakData>> ret = new AtomicReference<>();
        mCoreExecutor.execute(() -> {
            try
            {
                ret.set(parseAdList(mObject.getProperty("getAdList").cast(JSFunction.class).invoke(
                    mObject
                ).cast(JSArray.class)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        // Returns whatever the task stored, or null if it stored nothing.
        return ret.get();
    }

    /**
     * Reads the JS current ad and wraps it in AdData. If the call or the cast throws, the stack
     * trace is printed and null is returned.
     */
    public AdData getCurrentAd()
    {
        final AtomicReference<AdData> result = new AtomicReference<>();

        mCoreExecutor.execute(()->{
            try {
                JSObject adData = mObject.getProperty("getCurrentAd").cast(JSFunction.class).invoke(
                        mObject
                ).cast(JSObject.class);
                result.set(new AdData(adData));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        return result.get();
    }

    /**
     * Same pattern as getCurrentAd, but the result is wrapped in AdBreakData.
     */
    public AdBreakData getCurrentAdBreak()
    {
        final AtomicReference<AdBreakData> result = new AtomicReference<>();

        mCoreExecutor.execute(()->{
            try {
                JSObject adBreakData = mObject.getProperty("getCurrentAdBreak").cast(JSFunction.class).invoke(
                        mObject
                ).cast(JSObject.class);
                result.set(new AdBreakData(adBreakData));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        return result.get();
    }

    /**
     * The JS result is cast to a number and read as a long. The holder starts at 0, so 0 is
     * returned if the task stored nothing. Exceptions are not caught in this task.
     */
    public long getDurationWithoutAds()
    {
        AtomicLong ret = new AtomicLong();
        mCoreExecutor.execute(() -> {
            ret.set(mObject.getProperty("getDurationWithoutAds").cast(JSFunction.class).invoke(
                mObject
            ).cast(JSNumber.class).getLong());
        });
        return ret.get();
    }

    /**
     * A null position is sent to JS as undefined; any other value is sent as a JS number. The
     * result is read back as a long from an AtomicLong that starts at 0.
     */
    public long getPositionForBookmark(Long pos)
    {
        AtomicLong ret = new AtomicLong();
        mCoreExecutor.execute(() -> {
            ret.set(mObject.getProperty("getPositionForBookmark").cast(JSFunction.class).invoke(
                mObject,
                null == pos ? mJSContext.createJSUndefined() : mJSContext.createJSNumber(pos.longValue())
            ).cast(JSNumber.class).getLong());
        });
        return ret.get();
    }

    /**
     * Asks JS with an undefined position.
     */
    public long getPositionForBookmark()
    {
        return getPositionForBookmark(null);
    }

    /**
     * Same as the two-argument form with beforeAdBreak set to false.
     */
    public long getPositionForPlayback(long pos)
    {
        return getPositionForPlayback(pos, false);
    }

    /**
     * Sends the position and the flag to JS and returns the JS number read as a long. As with the
     * other long getters, the result is 0 if the task stored nothing.
     */
    public long getPositionForPlayback(long pos, boolean beforeAdBreak)
    {
        AtomicLong ret = new AtomicLong();
        mCoreExecutor.execute(() -> {
            ret.set(mObject.getProperty("getPositionForPlayback").cast(JSFunction.class).invoke(
                mObject,
                mJSContext.createJSNumber(pos),
                mJSContext.createJSBoolean(beforeAdBreak)
            ).cast(JSNumber.class).getLong());
        });
        return ret.get();
    }
    
    /**
     * Unlike the ad listeners, no wrapper is used. JS functions are bound straight to the
     * listener, and the methods are found on its runtime class with an int parameter.
     */
    public void setMulticastStatusListener(MulticastStatusListener listener)
    {
        mCoreExecutor.execute(() -> {
            JSObject multicastListener = mJSContext.createJSObject();
            try {
                // A null listener throws inside listener.getClass(). The catch below prints it,
                // and an empty object is then passed to JS.
                multicastListener.setProperty("onVideoMulticastStatusChange", mJSContext.createJSFunction(listener, JavaMethod.create(Void.class, listener.getClass().getMethod("onVideoMulticastStatusChange", int.class))));
                multicastListener.setProperty("onAudioMulticastStatusChange", mJSContext.createJSFunction(listener, JavaMethod.create(Void.class, listener.getClass().getMethod("onAudioMulticastStatusChange", int.class))));
                multicastListener.setProperty("onDataMulticastStatusChange", mJSContext.createJSFunction(listener, JavaMethod.create(Void.class, listener.getClass().getMethod("onDataMulticastStatusChange", int.class))));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Called even after a failed lookup, with only the properties set before the failure.
            mObject.getProperty("setMulticastStatusListener").cast(JSFunction.class).invoke(mObject, multicastListener);
        });
    }

    /**
     * Sends no creative id and no extra arguments; the four-argument form turns these into
     * undefined and an empty object.
     */
    public void sendTracker(String trackingEventName, String adId){
        sendTracker(trackingEventName, adId, null, null);
    }

    public void sendTracker(String trackingEventName, String adId, String creativeId){
        sendTracker(trackingEventName, adId, creativeId, null);
    }

    /**
     * The creative id and the argument map are converted on the calling thread. Only the JS call
     * is queued.
     */
    public void sendTracker(String trackingEventName, String adId, String creativeId, Map<String,String> args){
        // A null creative id becomes JS undefined; a null map becomes an empty JS object instead
        // of being left out.
        JSValue jsCreativeId = null == creativeId ? mJSContext.createJSUndefined() : mJSContext.createJSString(creativeId);
        JSObject jsArgs = mJSContext.createJSObject();
        if (args!=null) {
            // Each entry becomes a string property on the JS object. Keys come from a Java Map, so
            // they are unique, and iteration order follows the map.
            for (Map.Entry<String, String> entry : args.entrySet()) {
                jsArgs.setProperty(entry.getKey(), mJSContext.createJSString(entry.getValue()));
            }
        }
        mCoreExecutor.execute(() -> {
            mObject.getProperty("sendTracker").cast(JSFunction.class).invoke(mObject,
                mJSContext.createJSString(trackingEventName),
                mJSContext.createJSString(adId),
                jsCreativeId,
                jsArgs);
        });
    }

    /**
     * The shorter overloads fill in defaults: no duration, autoBegin true and no extra query
     * parameters.
     */
    public void requestOutOfBandAds(String name){
        requestOutOfBandAds(name, null,  true, null);
    }

    public void requestOutOfBandAds(String name, Float duration){
        requestOutOfBandAds(name, duration,  true, null);
    }

    public void requestOutOfBandAds(String name, Float duration, boolean autoBegin){
        requestOutOfBandAds(name, duration,  autoBegin, null);
    }

    /**
     * All four JS arguments are built on the calling thread before the invoke call is queued.
     */
    public void requestOutOfBandAds(String name, Float duration, boolean autoBegin, Map<String,String> additionalQueryParams){
        JSValue jsName = mJSContext.createJSString(name);
        // A null duration is sent as undefined; otherwise the float value becomes a JS number.
        JSValue jsDuration = null == duration ? mJSContext.createJSUndefined() : mJSContext.createJSNumber(duration.floatValue());
        JSValue jsAutoBegin = mJSContext.createJSBoolean(autoBegin);
        // A null map still gives JS an empty object. Each entry becomes a string property.
        JSObject jsQueryParams =  mJSContext.createJSObject();
        if (additionalQueryParams!=null) {
            for (Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
                jsQueryParams.setProperty(entry.getKey(), mJSContext.createJSString(entry.getValue()));
            }
        }
        mCoreExecutor.execute(() -> {
            mObject.getProperty("requestOutOfBandAds").cast(JSFunction.class).invoke(mObject,
                    jsName,
                    jsDuration,
                    jsAutoBegin,
                    jsQueryParams);
        });
    }

    /**
     * Passes the break id to JS as a string; endOutOfBandAdBreak below does the same for the end
     * call.
     */
    public void beginOutOfBandAdBreak(String id){
        mCoreExecutor.execute(() -> {
            mObject.getProperty("beginOutOfBandAdBreak").cast(JSFunction.class).invoke(mObject,
                    mJSContext.createJSString(id));
        });
    }

    public void endOutOfBandAdBreak(String id){
        mCoreExecutor.execute(() -> {
            mObject.getProperty("endOutOfBandAdBreak").cast(JSFunction.class).invoke(mObject,
                    mJSContext.createJSString(id));
        });
    }

    /**
     * Stores the JS session. The executor and context fields were already set by their
     * initializers.
     */
    public AbstractSession(JSObject obj) {
        mObject = obj;
    }

    /**
     * Every parameter is a raw JSValue or a long, matching the Class arguments that
     * setAdEventsListener passes to getMethod; changing a signature here breaks that lookup.
     */
    public interface AdEventsListenerWrapper
    {
        public void onPrepareAdBreak(JSValue adBreakData);
        public void onAdBreakBegin(JSValue adBreakData);
        public void onPrepareAd(JSValue adBreakData, JSValue adData);
        public void onAdBegin(JSValue adBreakData, JSValue adData);
        public void onAdSkippable(JSValue adBreakData, JSValue adData, long skipoffset, long streamPosition, long adbreakPosition);
        public void onAdEnd(JSValue adBreakData, JSValue adData);
        public void onAdBreakEnd(JSValue adBreakData);
    }
    
    /**
     * Both methods take the raw JS list. setAdDataListener looks them up by name with a single
     * JSValue parameter.
     */
    public interface AdDataListenerWrapper
    {
        public void onAdData(JSValue list);
        public void onOutOfBandAdData(JSValue list);
    }

}
