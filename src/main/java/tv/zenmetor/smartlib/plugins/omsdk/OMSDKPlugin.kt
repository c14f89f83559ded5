/*
 * Optionally loads an OM SDK handler class by reflection and exposes its JS object to the script
 * engine. init builds the handler from the context and the engine's JSContext, registers its
 * createJSObject result as "OMSDKManager" and sets loaded. activate forwards to the handler only
 * after a successful init. release only clears the flag.
 */
package tv.zenmetor.smartlib.plugins.omsdk

import android.content.Context
import com.hippo.quickjs.android.JSObject
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.CoreSingleton
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class OMSDKPlugin internal constructor(
    appContext: Context,
    coreEngine: CoreEngine
) {
    /**
     * Uses the given context when applicationContext is null.
     */
    private val context: Context = appContext.applicationContext ?: appContext
    private val coreSingleton: CoreSingleton = coreEngine.coreSingleton
    private val jsContext: JSContext = coreEngine.jsContext
    private var handler: Any? = null

    /**
     * Set only after attachHandler succeeds, so a failed init can be retried by calling init
     * again.
     */
    private var loaded = false

    companion object {
        private const val LOG_TAG = "BpkOMSDKMgr"
    }

    fun init() {
        if (loaded) {
            return
        }

        try {
            // OMSDKHandler is looked up by reflection, so it may be absent at runtime
            val cls = Class.forName("tv.zenmetor.smartlib.plugins.omsdk.OMSDKHandler")
            val ctor = cls.getConstructor(Context::class.java, JSContext::class.java)
            handler = ctor.newInstance(context, jsContext)
            val method = handler?.javaClass?.getDeclaredMethod("createJSObject")
            // A null result fails this non-null cast, which goes to the catch block and leaves
            // loaded false.
            val jsObject = method?.invoke(handler) as JSObject

            coreSingleton.attachHandler("OMSDKManager", jsObject)

            loaded = true
            LoggerManager.instance.printDebugLogs(LOG_TAG, "OM SDK loaded")
        } catch (ex: Exception) {
            LoggerManager.instance.printDebugLogs(LOG_TAG, "OM SDK not loaded (${ex.cause})")
        }
    }

    fun activate() {
        if (loaded) {
            try {
                val h = handler ?: return
                val method = h.javaClass.getDeclaredMethod("activate", Context::class.java)
                method.invoke(h, context)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun release() {
        if (loaded) {
            loaded = false
        }
    }
}
