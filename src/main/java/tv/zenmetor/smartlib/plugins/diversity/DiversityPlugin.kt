/*
 * Builds a DiversityHandler, turns it into a JS object and attaches it to the engine's core
 * singleton under the name "DiversityPluginManager". The initialized flag makes repeated init()
 * calls do nothing until release() clears it.
 */
package tv.zenmetor.smartlib.plugins.diversity

import android.content.Context
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.CoreSingleton
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class DiversityPlugin(context: Context, private val engine: CoreEngine) {
    companion object {
        private const val TAG = "BpkDiversityPlugin"
    }

    /**
     * Keeps the application context when it is non-null, else the context passed in.
     */
    private val context: Context = context.applicationContext ?: context
    private val coreSingleton: CoreSingleton = engine.coreSingleton

    init {
        // Accessed for its side effects only
        engine.jsContext
    }

    private var initialized = false

    /**
     * Initializes diversity plugin.
     */
    fun init() {
        if (!initialized) {
            try {
                val handler = DiversityHandler(context, engine).createJSObject()
                coreSingleton.attachHandler("DiversityPluginManager", handler)

                initialized = true

                LoggerManager.instance.printDebugLogs(TAG, "Diversity plugin loaded")
            } catch (e: Exception) {
                // The flag stays false here, so a later init() tries again; only the exception's
                // cause is logged, which may print null.
                LoggerManager.instance.printDebugLogs(TAG, "Diversity plugin not loaded (${e.cause})")
            }
        }
    }

    /**
     * Called when plugin is no longer useful.
     */
    fun release() {
        if (initialized) {
            // Only the flag is cleared, so the next init() attaches a new handler under the same
            // name.
            initialized = false
        }
    }
}
