/*
 * Drives the 16.3.4 PAL SDK's NonceGenerator entirely through reflection, so the class has no
 * compile-time dependency on that SDK. The constructor builds the generator from the application
 * context. registerPalManagerCallback wraps each AdPalManagerCallback in a dynamic proxy of the
 * SDK callback interface and keeps it in callbackProxies, which unregistration and generation
 * failures use. generateAdPalSession, reset and the setValue overloads look up a method by name on
 * the generator's own class and invoke it. Errors are printed rather than thrown, and a null
 * generator makes every reflective call fail into its catch.
 */
package tv.zenmetor.smartlib.ad.pal;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class AdPalManager16_3_4 extends AdPalManager {

    public static String TAG = "BpkAdPalManager16.3.4";

    public final Object nonceGenerator;
    public Object nonceCallbackProxy;
    public Class callbackClass;
    /**
     * Maps each registered callback to the proxy built for it, so unregistration can pass the SDK
     * the same proxy object it received.
     */
    private final Map<AdPalManagerCallback, Object> callbackProxies = new HashMap<>();

    public AdPalManager16_3_4(Context applicationContext) {
        super(applicationContext);
        // Stays null when the PAL SDK classes can't be reached
        Object generator = null;
        Constructor<?> constructor;
        try {
            Class nonceGeneratorClass = Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator");
            constructor = nonceGeneratorClass.getConstructor(Context.class);

            generator = constructor.newInstance(applicationContext);

        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // Reached when the class or its Context constructor can't be found by name; the
            // generator then stays null.
            LoggerManager.getInstance().printErrorLogs(TAG, "Please add \"-keep class com.google.ads.interactivemedia.pal.** { *; }\" to your proguard rules.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        nonceGenerator = generator;
    }

    @Override
    public void registerPalManagerCallback(AdPalManagerCallback callback) {
        try {

            // The callback interface is a nested class, so its binary name uses $.
            callbackClass = Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator$NonceGeneratorCallback");

            nonceCallbackProxy =
                    Proxy.newProxyInstance(
                            callbackClass.getClassLoader(),
                            new Class[] {callbackClass},
                            (proxy, method, args) -> {
                                // Dispatches on the interface method name. A nonce string becomes
                                // an AdPalSession bound to this manager, a failure passes its
                                // exception through, and calls with any other name return null
                                // without notifying.
                                if (method.getName().equals("onNonceGeneration")) {
                                    String nonce = (String) args[0];
                                    callback.onPalSessionGeneration(new AdPalSession(this, nonce));
                                } else if (method.getName().equals("onNonceGenerationFailure")) {
                                    callback.onPalSessionGenerationFailure((Exception) args[0]);
                                }
                                return null;
                            }
                    );
            // getDeclaredMethod finds only methods declared on the generator's runtime class, not
            // inherited ones.
            Method method = nonceGenerator.getClass().getDeclaredMethod(
                    "registerNonceGeneratorCallback",
                    new Class[]{
                            callbackClass
                    }
            );

            callbackProxies.put(callback, nonceCallbackProxy);
            method.invoke(nonceGenerator, nonceCallbackProxy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void generateAdPalSession() {
        try {
            Method method = nonceGenerator.getClass().getDeclaredMethod("generateNonce");
            method.invoke(nonceGenerator);

        } catch (Exception e) {
            e.printStackTrace();
            // Iterates a copy of the registered callbacks, so a callback that unregisters while
            // being notified doesn't disturb the loop.
            for (AdPalManagerCallback callback : new ArrayList<>(callbackProxies.keySet())) {
                callback.onPalSessionGenerationFailure(e);
            }
        }
    }

    @Override
    public void unregisterPalManagerCallback(AdPalManagerCallback callback) {
        try {
            Method method = nonceGenerator.getClass().getDeclaredMethod(
                    "unregisterNonceGeneratorCallback",
                    new Class[]{
                            callbackClass
                    }
            );
            // Unregisters the proxy built for this callback. Before registration, callbackClass is
            // null, so the lookup fails and is only printed.
            method.invoke(nonceGenerator, callbackProxies.remove(callback));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        try {
            Method method = nonceGenerator.getClass().getDeclaredMethod("reset");
            method.invoke(nonceGenerator);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // Not supported
    }

    /**
     * methodName is the SDK setter itself: setPlayerType("exo") in the base class becomes
     * setValue("setPlayerType", "exo"), which invokes nonceGenerator.setPlayerType(String).
     */
    @Override
    public void setValue(String methodName, String value) {
        try {
            Method method = nonceGenerator.getClass().getDeclaredMethod(methodName, String.class);
            method.invoke(nonceGenerator, value);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setValue(String methodName, String value1, String value2) {
        try {
            Method method = nonceGenerator.getClass().getDeclaredMethod(methodName, String.class, String.class);
            method.invoke(nonceGenerator, value1, value2);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setValue(String methodName, int value) {
        try {
            // Integer.TYPE matches a primitive int parameter, so setVideoPlayerWidth(1280)
            // resolves setVideoPlayerWidth(int), and invoke unboxes 1280 into it.
            Method method = nonceGenerator.getClass().getDeclaredMethod(methodName, Integer.TYPE);
            method.invoke(nonceGenerator, value);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setValue(String methodName, boolean value) {
        try {
            // Boolean.TYPE likewise selects the primitive boolean overload.
            Method method = nonceGenerator.getClass().getDeclaredMethod(methodName, Boolean.TYPE);
            method.invoke(nonceGenerator, value);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
