/*
 * Drives a PAL NonceGenerator that is reached only through reflection, by class and method name,
 * with no compile-time reference to the library. The constructor builds the generator from a
 * Context. Each registered AdPalManagerCallback is wrapped in a dynamic proxy of the library's
 * callback interface, and that proxy is stored in callbackProxies. generateAdPalSession asks for a
 * nonce, and the result comes back through the proxy as an AdPalSession. The setters inherited
 * from AdPalManager arrive at the setValue overloads, which invoke the generator method with the
 * same name, skip null values and skip a few names.
 */
package tv.zenmetor.smartlib.ad.pal

import android.content.Context
import java.lang.reflect.Proxy
import tv.zenmetor.smartlib.engine.manager.LoggerManager

/**
 *   This class represents an PAL manager.
 */
internal class AdPalManager16_3_4 : AdPalManager {
    /**
     * Set only when the constructor's reflective construction succeeds. Any later access before
     * that throws, and each method's catch block handles it.
     */
    private lateinit var nonceGenerator: Any
    private lateinit var nonceGeneratorCallback: Any
    private lateinit var nonceGeneratorCallbackClass: Class<*>
    /**
     * Maps each caller callback to the proxy registered on the generator for it, so unregister can
     * hand the generator that same proxy object.
     */
    private val callbackProxies = HashMap<AdPalManagerCallback, Any>()

    /**
     * Instantiates a new Ad PAL manager.
     */
    constructor(applicationContext: Context?) : super() {
        try {
            // The library class is looked up by name at runtime. If it is missing or its Context
            // constructor is absent, only an error is logged and nonceGenerator stays
            // uninitialized.
            val cls = Class.forName(NONCE_GENERATOR_NAME)
            val constructor = cls.getConstructor(Context::class.java)
            nonceGenerator =
                constructor.newInstance(applicationContext)
        } catch (e: NoSuchMethodException) {
            LoggerManager.instance
                .printErrorLogs(TAG, "Please add \"-keep class com.google.ads.interactivemedia.pal.** { *; }\" to your proguard rules.")
        } catch (e: ClassNotFoundException) {
            LoggerManager.instance
                .printErrorLogs(TAG, "Please add \"-keep class com.google.ads.interactivemedia.pal.** { *; }\" to your proguard rules.")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun registerPalManagerCallback(callback: AdPalManagerCallback) {
        try {
            // Each call builds a new proxy, kept by its callback so that unregister removes the
            // right one.
            nonceGeneratorCallbackClass =
                Class.forName(NONCE_GENERATOR_CALLBACK_INTERFACE_NAME)

            val classLoader: ClassLoader =
                nonceGeneratorCallbackClass.getClassLoader()
            val interfaces =
                arrayOf<Class<*>>(nonceGeneratorCallbackClass)
            // The proxy handles every call on the callback interface by method name. For
            // onNonceGeneration, args[0] is the nonce string, which is wrapped with this manager
            // into an AdPalSession. Any other method name is ignored, and the handler returns
            // null.
            nonceGeneratorCallback =
                Proxy.newProxyInstance(classLoader, interfaces) { proxy, method, args ->
                    val methodName = method.name
                    if (methodName == "onNonceGeneration") {
                        callback.onPalSessionGeneration(AdPalSession(this, args[0] as String))
                    } else if (methodName == "onNonceGenerationFailure") {
                        callback.onPalSessionGenerationFailure(args[0] as Exception?)
                    }
                    return@newProxyInstance null
                }

            callbackProxies[callback] = nonceGeneratorCallback
            // getDeclaredMethod needs the exact parameter type, which is why the interface class,
            // not the proxy's class, is passed here.
            nonceGenerator.javaClass
                .getDeclaredMethod("registerNonceGeneratorCallback", nonceGeneratorCallbackClass)
                .invoke(nonceGenerator, nonceGeneratorCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Trigger the generation of [AdPalSession].
     */
    override fun generateAdPalSession() {
        try {
            nonceGenerator.javaClass
                .getDeclaredMethod("generateNonce")
                .invoke(nonceGenerator)
        } catch (e: Exception) {
            e.printStackTrace()
            // Iterates over a copy of the keys, so a callback that unregisters itself inside
            // onPalSessionGenerationFailure does not change the map while the loop runs. Every
            // registered callback receives the same exception.
            for (callback in callbackProxies.keys.toList()) callback.onPalSessionGenerationFailure(e)
        }
    }

    override fun unregisterPalManagerCallback(callback: AdPalManagerCallback?) {
        try {
            // This unregisters the proxy that registerPalManagerCallback built for this callback.
            nonceGenerator.javaClass
                .getDeclaredMethod("unregisterNonceGeneratorCallback", nonceGeneratorCallbackClass)
                .invoke(nonceGenerator, callbackProxies.remove(callback))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun reset() {
        try {
            nonceGenerator.javaClass
                .getDeclaredMethod("reset")
                .invoke(nonceGenerator)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun release() {
        // Nothing to release.
    }

    /**
     * For example, setPpid("abc") arrives here and invokes NonceGenerator.setPpid(String) with
     * "abc", while setSessionId("x") or any null value is dropped without a call.
     */
    override fun setValue(methodName: String, value: String?) {
        // these two are not forwarded to the NonceGenerator
        if (("setSupportedApiFrameworks" != methodName) && ("setSessionId" != methodName) && value != null) {
            LoggerManager.instance.printDebugLogs(TAG, "       NonceGenerator.$methodName($value)")
            try {
                nonceGenerator.javaClass
                    .getDeclaredMethod(methodName, String::class.java)
                    .invoke(nonceGenerator, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Used by setOmidPartner; the call is made only when both strings are non-null.
     */
    override fun setValue(methodName: String, value1: String?, value2: String?) {
        if (value1 != null && value2 != null) {
            LoggerManager.instance.printDebugLogs(TAG, "       NonceGenerator.$methodName($value1,$value2)")
            try {
                nonceGenerator.javaClass
                    .getDeclaredMethod(methodName, String::class.java, String::class.java)
                    .invoke(nonceGenerator, value1, value2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun setValue(methodName: String, value: Int?) {
        if (value != null) {
            LoggerManager.instance.printDebugLogs(TAG, "       NonceGenerator.$methodName($value)")
            try {
                nonceGenerator.javaClass
                    .getDeclaredMethod(methodName, Int::class.javaPrimitiveType)
                    .invoke(nonceGenerator, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For example, setWillAdAutoPlay(true) invokes the generator's boolean setter, while
     * setIconsSupported(true) is dropped here.
     */
    override fun setValue(methodName: String, value: Boolean?) {
        // these two are not forwarded to the NonceGenerator
        if (("setContinuousPlayback" != methodName) && ("setIconsSupported" != methodName) && value != null) {
            LoggerManager.instance.printDebugLogs(TAG, "       NonceGenerator.$methodName($value)")
            try {
                nonceGenerator.javaClass
                    .getDeclaredMethod(methodName, Boolean::class.javaPrimitiveType)
                    .invoke(nonceGenerator, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Used as the log tag for every message this class prints through LoggerManager.
         */
        var TAG: String = "BpkAdPalManager16.3.4"
        private const val NONCE_GENERATOR_NAME = "com.google.ads.interactivemedia.pal.NonceGenerator"
        private const val NONCE_GENERATOR_CALLBACK_INTERFACE_NAME =
            "com.google.ads.interactivemedia.pal.NonceGenerator\$NonceGeneratorCallback"
    }
}
