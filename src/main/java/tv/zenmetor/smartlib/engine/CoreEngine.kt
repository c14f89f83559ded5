/*
 * Hosts a QuickJS runtime that runs a bundled script asset and wires native handlers into it as
 * named JS singletons, with all JS work scheduled on a CoreExecutor. init creates the ad manager
 * on the calling thread, queues loadEngine on the executor and starts it. release queues shutdown,
 * stops that executor and swaps in a fresh one so init can run again. getSingleton and getManager
 * only schedule lookups, so their callbacks run on the executor rather than the caller's thread.
 * toJSValue converts simple Kotlin values using the shared instance's context.
 */
package tv.zenmetor.smartlib.engine

import android.content.Context

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.JSRuntime
import tv.zenmetor.motorjs.QuickJS
import tv.zenmetor.smartlib.ad.InternalAdManager
import tv.zenmetor.smartlib.ad.simid.SimidControllerManagerHandler
import tv.zenmetor.smartlib.engine.executor.CoreExecutor
import tv.zenmetor.smartlib.engine.executor.CoreJSCallback
import tv.zenmetor.smartlib.engine.executor.CoreWorker
import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.engine.player.PlayerManagerHandler
import tv.zenmetor.smartlib.engine.system.CacheHandler
import tv.zenmetor.smartlib.engine.system.LoggerHandler
import tv.zenmetor.smartlib.engine.system.MdnsHandler
import tv.zenmetor.smartlib.engine.system.RequestHandler
import tv.zenmetor.smartlib.plugins.diversity.DiversityPlugin
import tv.zenmetor.smartlib.plugins.omsdk.OMSDKPlugin

class CoreEngine {
    /**
     * Set at the end of init whether or not the executor has finished loadEngine yet, so it only
     * tells that init ran, not that the JS side is ready.
     */
    var isInitialized: Boolean = false
        private set
    lateinit var context: Context
    /**
     * Replaced by a new instance in release, so each init/release cycle starts its own executor.
     */
    var coreExecutor: CoreExecutor = CoreExecutor()
        private set
    private lateinit var jsRuntime: JSRuntime
    /**
     * Keeps the getter named getJSContext for Java callers instead of the default getJsContext.
     */
    @get:JvmName("getJSContext")
    lateinit var jsContext: JSContext
        private set
    lateinit var worker: CoreWorker
        private set
    lateinit var coreSingleton: CoreSingleton
        private set
    /**
     * Taken from LoggerManager when the engine is constructed, so it already exists when
     * loadEngine passes it to the LoggerManager singleton.
     */
    private val loggerHandler: LoggerHandler = LoggerManager.instance.loggerHandler
    lateinit var requestHandler: RequestHandler
        private set
    private lateinit var mdnsHandler: MdnsHandler
    private lateinit var cacheHandler: CacheHandler

    lateinit var internalAdManager: InternalAdManager
        private set
    lateinit var playerManager: PlayerManagerHandler
        private set
    lateinit var simidControllerManager: SimidControllerManagerHandler
        private set
    private lateinit var omsdkPlugin: OMSDKPlugin

    /**
     * Synchronized together with the isInitialized check, so repeat calls while initialized do
     * nothing.
     */
    @Synchronized
    fun init(applicationContext: Context) {
        if (!isInitialized) {
            val startTime: Long = System.currentTimeMillis()
            LoggerManager.instance.printDebugLogs("BpkCoreEngine", "Loading engine...")
            LoggerManager.instance.printDebugLogs("BpkCoreEngine", "Version: 934a570")
            context = applicationContext

            // The ad manager is created and initialized on the calling thread
            internalAdManager = InternalAdManager(context, this)
            // Must be assigned before the executor starts, because loadEngine later calls
            // internalAdManager.init() and would hit an unset lateinit property otherwise.
            internalAdManager.initOnSameThread()

            // Load the engine on the executor thread and start it
            coreExecutor.executeFirst {
                loadEngine(
                    this,
                    applicationContext,
                    startTime
                )
            }
            coreExecutor.start()

            try {
                // Any exception from activate is printed and swallowed so init still reaches the
                // point where it marks the engine initialized.
                omsdkPlugin.activate()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            isInitialized = true
        }
    }

    fun release() {
        if (isInitialized) {
            // Cleared first so a second release call does nothing and a later init is allowed to
            // rebuild the engine.
            isInitialized = false

            // Shutdown goes to the same executor that loaded the engine, keeping JS context access
            // on that thread; the executor is then stopped and replaced with a new one for the
            // next init.
            coreExecutor.execute { shutdown(this) }
            coreExecutor.stop()
            coreExecutor = CoreExecutor()
        }
    }

    fun getSingleton(name: String, callback: CoreJSCallback) {
        // The callback receives the cached singleton, or one created and cached on the spot by
        // CoreSingleton.
        coreExecutor.execute { runSingletonCallback(callback, this, name) }
    }

    fun getManager(name: String?, callback: CoreJSCallback) {
        coreExecutor.execute {
            // The callback gets property name of the SmartLib singleton cast to JSObject; for
            // example, name "X" resolves SmartLib.getInstance().X.
            runManagerCallback(this, name, callback)
        }
    }

    companion object {
        /**
         * Created when the companion is first used; the getter is synchronized.
         */
        @JvmStatic
        @get:Synchronized
        val instance = CoreEngine()

        private fun loadEngine(
            coreEngine: CoreEngine,
            applicationContext: Context,
            startTime: Long
        ) {
            coreEngine.jsRuntime = QuickJS.Builder().build().createJSRuntime()
            // The stack limit is raised on the runtime before any context is created from it.
            coreEngine.jsRuntime.setMaxStackSize(10_000_000)
            coreEngine.jsContext = coreEngine.jsRuntime.createJSContext()

            // The inner try turns a failure to open the asset into null, while the outer try
            // catches read errors; the buffer is sized by available() and filled with one read
            // call, then decoded as UTF-8.
            val content: String? = try {
                val stream: InputStream? = try {
                    applicationContext.assets.open("smartlib.min.js")
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    null
                }
                val buffer = ByteArray(stream!!.available())
                stream.read(buffer)
                stream.close()
                String(buffer, StandardCharsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }

            // The script is evaluated under the name smartlib.js and must leave a global smartlib
            // object, which CoreSingleton wraps for every later singleton lookup.
            coreEngine.jsContext.evaluate(content, "smartlib.js")
            val smartlib = coreEngine.jsContext.globalObject.getProperty("smartlib")
                .cast(JSObject::class.java)
            coreEngine.coreSingleton = CoreSingleton(smartlib)

            LoggerManager.instance
                .printDebugLogs("BpkCoreEngine", "Registering system functions...")
            coreEngine.worker = CoreWorker(coreEngine)

            // Core managers initialization
            coreEngine.coreSingleton.initSingleton(
                "LoggerManager",
                coreEngine.loggerHandler.createJSObject(coreEngine.jsContext)
            )
            coreEngine.requestHandler = RequestHandler(coreEngine.context, coreEngine.jsContext)
            coreEngine.coreSingleton.initSingleton(
                "RequestManager",
                coreEngine.requestHandler.createJSObject()
            )
            coreEngine.mdnsHandler = MdnsHandler(coreEngine.context, coreEngine)
            coreEngine.coreSingleton.initSingleton(
                "MdnsManager",
                coreEngine.mdnsHandler.createJSObject()
            )

            // internalAdManager was already created in init()
            coreEngine.internalAdManager.init()

            coreEngine.omsdkPlugin = OMSDKPlugin(coreEngine.context, coreEngine)
            coreEngine.omsdkPlugin.init()

            val diversityPlugin = DiversityPlugin(coreEngine.context, coreEngine)
            diversityPlugin.init()

            coreEngine.playerManager = PlayerManagerHandler(coreEngine.jsContext)
            coreEngine.coreSingleton.initSingleton(
                "PlayerManager",
                coreEngine.playerManager.createJSObject()
            )
            coreEngine.cacheHandler = CacheHandler(coreEngine.context, coreEngine.jsContext)
            coreEngine.coreSingleton.initSingleton(
                "CacheManager",
                coreEngine.cacheHandler.createJSObject()
            )

            coreEngine.simidControllerManager =
                SimidControllerManagerHandler(coreEngine.jsContext)
            coreEngine.coreSingleton.initSingleton(
                "SimidControllerManager",
                coreEngine.simidControllerManager.createJSObject()
            )

            // The measured time starts in init, so it includes any wait before the executor ran
            // this task.
            LoggerManager.instance
                .printDebugLogs(
                    "BpkCoreEngine",
                    "Took " + (System.currentTimeMillis() - startTime) + "ms to load"
                )
        }

        /**
         * Handlers and plugins are released before the JS context closes, and the context closes
         * before the runtime that created it.
         */
        private fun shutdown(coreEngine: CoreEngine) {
            coreEngine.mdnsHandler.release()
            coreEngine.internalAdManager.release()
            try {
                // Only this release is guarded, so an exception here does not stop the context and
                // runtime from closing.
                coreEngine.omsdkPlugin.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            coreEngine.jsContext.close()
            coreEngine.jsRuntime.close()
        }

        private fun runSingletonCallback(
            callback: CoreJSCallback,
            coreEngine: CoreEngine,
            name: String
        ) {
            callback.run(coreEngine.coreSingleton.getSingleton(name))
        }

        private fun runManagerCallback(
            coreEngine: CoreEngine,
            name: String?,
            callback: CoreJSCallback
        ) {
            // name is nullable and passed straight to getProperty on the SmartLib instance.
            val manager =
                coreEngine.coreSingleton.getSingleton("SmartLib").getProperty(name)
                    .cast(JSObject::class.java)
            callback.run(manager)
        }

        /**
         * Only String, Boolean and Int are mapped; null becomes JS null, and any other type such
         * as Long or Double logs a warning and also becomes JS null. It reads instance.jsContext,
         * so loadEngine must have run first.
         */
        fun toJSValue(value: Any?): JSValue {
            val jsContext = instance.jsContext

            return when (value) {
                is String -> {
                    jsContext.createJSString(value)
                }

                is Boolean -> {
                    jsContext.createJSBoolean(value)
                }

                is Int -> {
                    jsContext.createJSNumber(value)
                }

                null -> {
                    jsContext.createJSNull()
                }

                else -> {
                    LoggerManager.instance
                        .printWarnLogs(
                            "BpkCoreEngine",
                            "Unsupported type of JSValue: " + value.javaClass.getSimpleName()
                        )
                    jsContext.createJSNull()
                }
            }
        }
    }
}
