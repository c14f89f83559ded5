/*
 * Connects a native media player to a JavaScript player adapter running in the engine's JS
 * context. Each notification and setter queues a task on the shared executor. That task calls a
 * function on the attached JS adapter or writes into its session report. attachPlayer works the
 * other way: it publishes this handler's getters and lifecycle methods as JS functions on that
 * same adapter object, looked up by reflection. A diversity plugin can also be created by
 * reflection; it supplies beacon metadata to session reports through a small JS object whose
 * callbacks route back into this class.
 */
package tv.zenmetor.smartlib.engine.player

import com.hippo.quickjs.android.JSBoolean
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSNumber
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSUndefined
import com.hippo.quickjs.android.JSValue
import com.hippo.quickjs.android.JavaMethod

import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.executor.CoreExecutor
import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.plugins.diversity.DiversityManifest
import tv.zenmetor.smartlib.plugins.diversity.DiversityOptions

/**
 * Subclasses supply the player-specific values (name, version, bitrate, position, duration,
 * capabilities) and the session object lifecycle. Everything that touches JS goes through the
 * executor, or through the JS functions registered in attachPlayer.
 */
abstract class PlayerAdapterHandler {
    /**
     * Taken from the engine singleton when the handler is constructed, so the engine must exist
     * before any subclass is created.
     */
    val executor: CoreExecutor = CoreEngine.instance.coreExecutor
    /**
     * Every JS value this class creates or reads belongs to this context.
     */
    val jsContext: JSContext = CoreEngine.instance.jsContext

    /*
     * JS variables
     */
    var jSPlayerAdapter: JSObject? = null

    /*
     * Plugins
     */
    var diversityPlugin: Any? = null
    /**
     * Holds the object returned by initDiversitySessionWrapper. Its two functions call back into
     * this handler, so the JS side can ask the plugin for beacon metadata.
     */
    var jsDiversityPlugin: JSObject? = null

    /**
     * The Kotlin getter for this property compiles to getName(). attachPlayer looks up that exact
     * method name by reflection, so renaming the property breaks the JS binding. The same holds
     * for version, bitrate, position, duration, volume and capabilities.
     */
    abstract val name: String
    abstract val version: String
    abstract val bitrate: Int
    abstract val position: Double
    abstract val duration: Double
    /**
     * Defaults to full volume (1.0) for players that do not report a volume level.
     */
    open val volume: Double
        get() = 1.0
    /**
     * Returned to JS as-is through the getCapabilities binding, so it must be a value from
     * jsContext.
     */
    abstract val capabilities: JSValue
    /**
     * Exposed to JS as checkPlaybackState. Does nothing by default, so the JS side can call it on
     * any adapter.
     */
    open fun checkPlaybackState() {}
    /**
     * The AtomicBoolean carries the value from the executor task back to the caller. If no JS
     * adapter is attached, the task leaves it unset and false is returned. The value comes from
     * handler.metricsManager.started on the JS side.
     */
    fun isStarted(): Boolean {
        val started = AtomicBoolean(false)
        executor.execute { readMetricsStarted(this, started) }
        return started.get()
    }
    fun isPlaying(): Boolean {
        val playing = AtomicBoolean(false)
        executor.execute { readMetricsPlaying(this, playing) }
        return playing.get()
    }
    fun isBuffering(): Boolean {
        val buffering = AtomicBoolean(false)
        executor.execute { readMetricsBuffering(this, buffering) }
        return buffering.get()
    }
    /**
     * Reads handler.deviceInitDate from the JS adapter through the executor. Returns 0 when no
     * adapter is attached.
     */
    val deviceInitDate: Long
        get() {
            val initDate = AtomicLong(0L)
            executor.execute { readDeviceInitDate(this, initDate) }
            return initDate.get()
        }
    val manifestInitDate: Long
        get() {
            val initDate = AtomicLong(0L)
            executor.execute { readManifestInitDate(this, initDate) }
            return initDate.get()
        }

    /**
     * The JS call runs on the executor, so callers on player threads never touch the JS context
     * directly. The same pattern holds for every notify and set method below.
     */
    fun notifyLoading() {
        executor.execute {
            jsNotifyLoading(this)
        }
    }

    /**
     * Unlike notifyLoading and notifyClose, this path does not flush pending JS jobs after the
     * call.
     */
    fun notifyPrecacheEnded() {
        executor.execute {
            jsNotifyPrecacheEnded(this)
        }
    }

    fun notifyFirstImage() {
        executor.execute {
            jsNotifyFirstImage(
                this
            )
        }
    }

    fun notifyPause() {
        executor.execute {
            jsNotifyPause(this)
        }
    }

    fun notifyResume() {
        executor.execute {
            jsNotifyResume(this)
        }
    }

    /**
     * The bitrate is captured by value in the task, so later changes by the caller do not affect
     * what JS receives.
     */
    fun notifyLayerSwitch(bitrate: Int) {
        executor.execute {
            jsNotifyLayerSwitch(
                this, bitrate
            )
        }
    }

    /**
     * Both positions reach JS as numbers, in the order start then end.
     */
    fun notifySeek(start: Long, end: Long) {
        executor.execute {
            jsNotifySeek(
                this, start, end
            )
        }
    }

    fun notifyStallStart() {
        executor.execute {
            jsNotifyStallStart(
                this
            )
        }
    }

    /**
     * isPlaying tells the JS side whether playback resumed after the stall.
     */
    fun notifyStallEnd(isPlaying: Boolean) {
        executor.execute {
            jsNotifyStallEnd(
                this, isPlaying
            )
        }
    }

    fun notifyClose() {
        executor.execute {
            jsNotifyClose(this)
        }
    }

    fun notifyVolumeChanged(volume: Double) {
        executor.execute {
            jsNotifyVolumeChanged(
                this,
                volume
            )
        }
    }

    /**
     * The status code is sent as a JS number and the player error code as a JS string, in that
     * order.
     */
    fun notifyPlayerError(zenmetorStatusCode: Int, playerErrorCode: String?) {
        executor.execute {
            jsNotifyPlayerError(
                this,
                zenmetorStatusCode,
                playerErrorCode
            )
        }
    }

    /**
     * Writes directly into the JS session report instead of calling an adapter function. A warning
     * is logged if the adapter has no handler object.
     */
    fun setStatusCode(statusCode: Int) {
        executor.execute { jsSetStatusCode(this, statusCode) }
    }

    fun setPlayerErrorCode(playerErrorCode: String?) {
        executor.execute {
            jsSetPlayerErrorCode(
                this,
                playerErrorCode
            )
        }
    }

    /**
     * Both name and value are passed to the JS function setCustomParameter as strings.
     */
    fun setCustomParameter(name: String?, value: String?) {
        executor.execute {
            jsSetCustomParameter(
                this,
                name,
                value
            )
        }
    }

    /**
     * Subclasses decide whether they can drive the given player and listener.
     */
    abstract fun checkPlayer(player: Any, listener: Any?): Boolean

    /**
     * Stores the adapter first, so the js* helpers can reach it, then installs JS functions that
     * call this handler's methods by reflection. The returned value is false here; subclasses
     * override to report their own result.
     */
    open fun attachPlayer(jsPlayerAdapter: JSObject, player: Any, listener: Any?): Boolean {
        jSPlayerAdapter = jsPlayerAdapter

        //Set interface
        try {
            // getMethod resolves on the runtime class of this handler, so a subclass override of
            // the property getter is the one JS calls. If any lookup throws, the catch below stops
            // registration, and every later property stays unset.
            jSPlayerAdapter!!.setProperty(
                "getName",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        String::class.java,
                        PlayerAdapterHandler::class.java.getMethod("getName")
                    )
                )
            )
            jSPlayerAdapter!!.setProperty(
                "getVersion",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        String::class.java,
                        PlayerAdapterHandler::class.java.getMethod("getVersion")
                    )
                )
            )
            // Int and Double getters return primitives, so the primitive class is passed as the
            // return type rather than the boxed one.
            jSPlayerAdapter!!.setProperty(
                "getBitrate",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Int::class.javaPrimitiveType!!,
                        PlayerAdapterHandler::class.java.getMethod("getBitrate")
                    )
                )
            )
            jSPlayerAdapter!!.setProperty(
                "getPosition", jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Double::class.javaPrimitiveType!!,
                        PlayerAdapterHandler::class.java.getMethod("getPosition")
                    )
                )
            )
            jSPlayerAdapter!!.setProperty(
                "getDuration", jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Double::class.javaPrimitiveType!!,
                        PlayerAdapterHandler::class.java.getMethod("getDuration")
                    )
                )
            )
            jSPlayerAdapter!!.setProperty(
                "getVolume", jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Double::class.javaPrimitiveType!!,
                        PlayerAdapterHandler::class.java.getMethod("getVolume")
                    )
                )
            )
            // Void::class.java marks a JS function that returns nothing to the caller.
            jSPlayerAdapter!!.setProperty(
                "checkPlaybackState",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("checkPlaybackState")
                    )
                )
            )
            // getCapabilities already returns a JSValue, so the result passes through without
            // conversion.
            jSPlayerAdapter!!.setProperty(
                "getCapabilities",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        JSValue::class.java,
                        PlayerAdapterHandler::class.java.getMethod("getCapabilities")
                    )
                )
            )
            // Lets the JS side clear jSPlayerAdapter. After that, every queued notification
            // becomes a no-op.
            jSPlayerAdapter!!.setProperty(
                "detachPlayer",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("detachPlayer")
                    )
                )
            )
            jSPlayerAdapter!!.setProperty(
                "initSessionPlayerObjects",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("initSessionPlayerObjects")
                    )
                )
            )
            // The JS side decides when session player objects are created and released; subclasses
            // implement both methods.
            jSPlayerAdapter!!.setProperty(
                "releaseSessionPlayerObjects",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("releaseSessionPlayerObjects")
                    )
                )
            )

            //Diversity methods
            jSPlayerAdapter!!.setProperty(
                "initDiversitySession",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        JSValue::class.java,
                        PlayerAdapterHandler::class.java.getMethod(
                            "initDiversitySessionWrapper",
                            JSValue::class.java
                        )
                    )
                )
            )
            // The wrapper takes the raw JSValue and parses it itself. It does nothing if no
            // diversity plugin was created.
            jSPlayerAdapter!!.setProperty(
                "setDiversityManifest",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod(
                            "setDiversityManifestWrapper",
                            JSValue::class.java
                        )
                    )
                )
            )
            // Closes the set of JS bindings; releaseDiversitySession is a no-op unless a subclass
            // overrides it.
            jSPlayerAdapter!!.setProperty(
                "releaseDiversitySession",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("releaseDiversitySession")
                    )
                )
            )
        } catch (e: Exception) {
            // Only the stack trace is printed; the adapter stays stored even when some bindings
            // were not installed.
            e.printStackTrace()
        }
        return false
    }

    open fun attachPlayerOnSameThread(player: Any, listener: Any?) {
        //To be overridden if thread access is required
    }

    open fun attachPlayerFromSmartLibSingleton() {
        //To be overridden if thread access is required
    }

    /**
     * Once cleared, every js* helper skips its JS call. The read helpers then leave their defaults
     * of false or 0.
     */
    open fun detachPlayer() {
        jSPlayerAdapter = null
    }

    open fun detachPlayerOnSameThread() {
        //To be overridden if thread access is required
    }

    open fun detachPlayerFromSmartLibSingleton() {
        //To be overridden if thread access is required
    }

    abstract fun initSessionPlayerObjects()
    abstract fun releaseSessionPlayerObjects()

    /*
     * Plugins
     */
    //Instantiate diversity plugin by reflection and return it as an Object
    fun initDiversityPlugin(name: String, player: Any?): Any? {
        //Instantiate plugin
        try {
            // Takes the first public constructor reported for the class and calls it with the app
            // context and the player. A class whose first constructor needs other arguments fails
            // here and ends in the catch.
            val constructor = Class.forName(name).constructors[0]
            val plugin = constructor.newInstance(
                CoreEngine.instance.context,
                player
            )
            LoggerManager.instance.printDebugLogs(
                "BpkPlayerAdapterHandler",
                "$name plugin loaded"
            )
            return plugin
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // For a failure thrown inside the constructor, e.cause is the exception the
            // constructor raised. For a class that cannot be found, it is usually null.
            LoggerManager.instance.printDebugLogs(
                "BpkPlayerAdapterHandler",
                "$name plugin not loaded (${e.cause})"
            )
            return null
        }
    }
    /**
     * Called from JS as initDiversitySession. It converts the JS options, asks the subclass for a
     * plugin, configures and starts the plugin by reflection, then returns a JS object whose
     * callbacks feed plugin metadata into session reports.
     */
    fun initDiversitySessionWrapper(jsDiversityOptions: JSValue): JSValue? {
        //Parse diversity configuration
        val configuration = DiversityOptions.fromJS(jsDiversityOptions)

        //Initialize diversity plugin
        if (initDiversitySession(configuration).also {
                // Stored even when null, so a later setDiversityManifestWrapper or report callback
                // skips the plugin.
                diversityPlugin = it
            } != null) {
            //Pass configuration
            val configurationObject = configuration.toJava()
            // The plugin must declare public setConfiguration(Object) and init(). Reflection
            // errors here are not caught and propagate to the JS caller.
            diversityPlugin!!.javaClass.getMethod("setConfiguration", Any::class.java)
                .invoke(diversityPlugin, configurationObject)

            //Init session
            diversityPlugin!!.javaClass.getMethod("init").invoke(diversityPlugin)
        }

        //Use a JS object to interact with the diversity plugin from the JS side
        jsDiversityPlugin = jsContext.createJSObject()
        // The callback object is created and returned even when no plugin exists. In that case
        // both callbacks find diversityPlugin null and do nothing.
        if (jsDiversityPlugin != null) {
            //Add functions for the listener methods
            jsDiversityPlugin!!.setProperty(
                "onKeepaliveSessionReportUpdateRequested",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("onKeepaliveSessionReportUpdateRequested", JSValue::class.java, JSValue::class.java)
                    )
                )
            )
            jsDiversityPlugin!!.setProperty(
                "onEndSessionReportUpdateRequested",
                jsContext.createJSFunction(
                    this, JavaMethod.create(
                        Void::class.java,
                        PlayerAdapterHandler::class.java.getMethod("onEndSessionReportUpdateRequested", JSValue::class.java, JSValue::class.java)
                    )
                )
            )
        }
        // The same JS object stays in jsDiversityPlugin, so the handler keeps a reference to it.
        return jsDiversityPlugin
    }
    /**
     * Subclasses return a plugin instance, typically via initDiversityPlugin. Returning null
     * disables every diversity path.
     */
    open fun initDiversitySession(options: DiversityOptions): Any? {
        //To be overridden if diversity capability is used
        return null
    }
    @Throws(
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Converts the JS manifest to a Java object and hands it to the plugin's
     * setSteeringManifest(Object). Reflection failures propagate, as the throws clause declares.
     */
    fun setDiversityManifestWrapper(jsDiversityManifest: JSValue) {
        //Check if diversity plugin is loaded
        if (diversityPlugin == null)
            // Without a plugin, the manifest is not parsed at all.
            return
        //Parse diversity manifest
        val diversityManifest =
            DiversityManifest.fromJS(jsDiversityManifest).toJava()

        //Pass manifest to the plugin
        diversityPlugin!!.javaClass.getMethod("setSteeringManifest", Any::class.java)
            .invoke(diversityPlugin, diversityManifest)
    }
    open fun releaseDiversitySession() {
        //To be overridden if diversity capability is used
    }
    /**
     * JS calls this with the session report about to be sent. The plugin's metadata map is added
     * as its diversity property.
     */
    fun onKeepaliveSessionReportUpdateRequested(
        sessionReport: JSValue,
        arg: JSValue
    ) {
        //Get beacon metadata from plugin
        if (diversityPlugin != null) {
            try {
                // The plugin's method must return a HashMap. Any other type throws
                // ClassCastException, which the catch below swallows, so the report is sent
                // without the diversity field.
                val beaconMetadata =
                    diversityPlugin!!.javaClass.getMethod("onKeepaliveSessionReportUpdateRequestedWrapper")
                        .invoke(diversityPlugin) as HashMap<String, String?>

                //Add beacon metadata to session report
                sessionReport.cast(
                    JSObject::class.java
                ).setProperty("diversity", QuickJSUtils.toJS(jsContext, beaconMetadata))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Mirrors the keepalive callback for the final report, and also logs each call at error level.
     */
    fun onEndSessionReportUpdateRequested(sessionReport: JSValue, arg: JSValue) {
        LoggerManager.instance
            .printErrorLogs("BpkPlayerAdapterHandler", "onEndSessionReportUpdateRequested")
        //Get beacon metadata from plugin
        if (diversityPlugin != null) {
            try {
                val beaconMetadata =
                    diversityPlugin!!.javaClass.getMethod("onEndSessionReportUpdateRequestedWrapper")
                        .invoke(diversityPlugin) as HashMap<String, String?>

                //Add beacon metadata to session report
                sessionReport.cast(
                    JSObject::class.java
                ).setProperty("diversity", QuickJSUtils.toJS(jsContext, beaconMetadata))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*
     * Events
     */
    fun onDashEvent(data: String?) {
        //Dispatch on the ad session if available
        executor.execute { jsDispatchDashEvent(this, data) }
    }

    /**
     * Every helper here runs inside an executor task and takes the handler explicitly. Each checks
     * jSPlayerAdapter first, so a detached handler makes it a no-op.
     */
    companion object {
        /*
         * Media operations
         */
        private fun jsNotifyLoading(handler: PlayerAdapterHandler) {
            // The JS function is fetched by name on each call and invoked with the adapter as
            // this, so the JS side can replace the function at any time.
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyLoading").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
            // Runs even when no adapter is attached, draining queued JS jobs such as promise
            // continuations started by the notification.
            QuickJSUtils.executePendingJobs(handler.jsContext)
        }

        private fun jsNotifyPrecacheEnded(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyPrecacheEnded").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
        }

        private fun jsNotifyFirstImage(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyFirstImage").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
        }

        /*
         * Media state notifications
         */
        private fun jsNotifyPause(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyPause").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
        }

        private fun jsNotifyResume(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyResume").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
        }

        private fun jsNotifyLayerSwitch(handler: PlayerAdapterHandler, bitrate: Int) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyLayerSwitch").cast(
                        JSFunction::class.java
                    )
                // Arguments are converted with the context that owns the adapter; values from
                // another context would not be valid here.
                jsFunction.invoke(handler.jSPlayerAdapter, handler.jsContext.createJSNumber(bitrate))
            }
        }

        private fun jsNotifySeek(
            handler: PlayerAdapterHandler,
            start: Long, end: Long
        ) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifySeek").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter, handler.jsContext.createJSNumber(start), handler.jsContext.createJSNumber(end))
            }
        }

        private fun jsNotifyStallStart(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyStallStart").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
        }

        private fun jsNotifyStallEnd(handler: PlayerAdapterHandler, isPlaying: Boolean) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyStallEnd").cast(
                        JSFunction::class.java
                    )
                // The Kotlin Boolean becomes a JS boolean, not a number.
                jsFunction.invoke(handler.jSPlayerAdapter, handler.jsContext.createJSBoolean(isPlaying))
            }
        }

        private fun jsNotifyClose(handler: PlayerAdapterHandler) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyClose").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter)
            }
            // As with loading, pending JS jobs are drained after the close notification, even
            // without an adapter.
            QuickJSUtils.executePendingJobs(handler.jsContext)
        }

        /*
         * Device/Player events interceptors
         */
        private fun jsNotifyVolumeChanged(handler: PlayerAdapterHandler, volume: Double) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyVolumeChanged").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(handler.jSPlayerAdapter, handler.jsContext.createJSNumber(volume))
            }
        }

        /*
         * Player error
         */
        private fun jsNotifyPlayerError(
            handler: PlayerAdapterHandler,
            zenmetorStatusCode: Int,
            playerErrorCode: String?
        ) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("notifyPlayerError").cast(
                        JSFunction::class.java
                    )
                // Both values go to JS in one call, status code first; a null playerErrorCode is
                // handed to createJSString as-is.
                jsFunction.invoke(
                    handler.jSPlayerAdapter,
                    handler.jsContext.createJSNumber(zenmetorStatusCode), handler.jsContext.createJSString(playerErrorCode)
                )
            }
        }

        /*
        * Status code
        */
        private fun jsSetStatusCode(handler: PlayerAdapterHandler, statusCode: Int) {
            // session is null with no adapter, and may be any JS value if the adapter's handler
            // property is unset. Only a JS object is treated as a session.
            val session =
                if (handler.jSPlayerAdapter != null) handler.jSPlayerAdapter!!.getProperty(
                    "handler"
                ) else null
            // Only the outer handler object is type-checked. sessionReport is cast without a
            // check, so the JS session is expected to always have one.
            if (session is JSObject) {
                val sessionReport =
                    session.getProperty("sessionReport")
                        .cast(JSObject::class.java)
                sessionReport.setProperty("statusCode", handler.jsContext.createJSNumber(statusCode))
            } else LoggerManager.instance.printWarnLogs(
                "BpkPlayerAdapterHandler",
                "Session is undefined, status code not set"
            )
        }

        private fun jsSetPlayerErrorCode(handler: PlayerAdapterHandler, playerErrorCode: String?) {
            val session =
                if (handler.jSPlayerAdapter != null) handler.jSPlayerAdapter!!.getProperty(
                    "handler"
                ) else null
            if (session is JSObject) {
                val sessionReport =
                    session.getProperty("sessionReport")
                        .cast(JSObject::class.java)
                sessionReport.setProperty("playerErrorCode", handler.jsContext.createJSString(playerErrorCode))
            } else LoggerManager.instance.printWarnLogs(
                "BpkPlayerAdapterHandler",
                "Session is undefined, player error code not set"
            )
        }

        /*
        * Custom parameter
        */
        private fun jsSetCustomParameter(handler: PlayerAdapterHandler, name: String?, value: String?) {
            if (handler.jSPlayerAdapter != null) {
                val jsFunction =
                    handler.jSPlayerAdapter!!.getProperty("setCustomParameter").cast(
                        JSFunction::class.java
                    )
                jsFunction.invoke(
                    handler.jSPlayerAdapter,
                    handler.jsContext.createJSString(name),
                    handler.jsContext.createJSString(value)
                )
            }
        }

        /*
         * Session properties access
         */
        private fun readMetricsStarted(handler: PlayerAdapterHandler, started: AtomicBoolean) {
            if (handler.jSPlayerAdapter != null) {
                // Walks handler.metricsManager.started. Each cast expects the JS value at that
                // step to have the given type.
                started.set(
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("metricsManager")
                        .cast(JSObject::class.java)
                        .getProperty("started")
                        .cast(JSBoolean::class.java).boolean)
            }
        }

        private fun readMetricsPlaying(handler: PlayerAdapterHandler, playing: AtomicBoolean) {
            if (handler.jSPlayerAdapter != null) {
                playing.set(
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("metricsManager")
                        .cast(JSObject::class.java)
                        .getProperty("playing")
                        .cast(JSBoolean::class.java).boolean)
            }
        }

        private fun readMetricsBuffering(handler: PlayerAdapterHandler, buffering: AtomicBoolean) {
            if (handler.jSPlayerAdapter != null) {
                buffering.set(
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("metricsManager")
                        .cast(JSObject::class.java)
                        .getProperty("buffering")
                        .cast(JSBoolean::class.java).boolean)
            }
        }

        /**
         * The JS number is read as a long. If no adapter is attached, the AtomicLong keeps its 0
         * default.
         */
        private fun readDeviceInitDate(handler: PlayerAdapterHandler, deviceInitDate: AtomicLong) {
            if (handler.jSPlayerAdapter != null) {
                deviceInitDate.set(
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("deviceInitDate").cast(JSNumber::class.java).long)
            }
        }

        private fun readManifestInitDate(handler: PlayerAdapterHandler, manifestInitDate: AtomicLong) {
            if (handler.jSPlayerAdapter != null) {
                manifestInitDate.set(
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("manifestInitDate")
                        .cast(JSNumber::class.java).long)
            }
        }

        /*
         * Events
         */
        //Forward dash events to the ad session if it is defined
        private fun jsDispatchDashEvent(handler: PlayerAdapterHandler, data: String?) {
            // The handler is expected to be an object, while adSession is optional. An undefined
            // adSession means no ad session exists, and the event is dropped.
            if (handler.jSPlayerAdapter != null) {
                val session =
                    handler.jSPlayerAdapter!!.getProperty("handler")
                        .cast(JSObject::class.java)
                        .getProperty("adSession")
                // Only undefined is checked for; any other value is cast to an object before its
                // onDashEvent function is looked up.
                if (session !is JSUndefined) {
                    val jsFunction =
                        session.cast(JSObject::class.java).getProperty("onDashEvent")
                            .cast(JSFunction::class.java)
                    // The ad session is passed as this, so onDashEvent can use its own state; the
                    // DASH event data arrives as a JS string.
                    jsFunction.invoke(session, handler.jsContext.createJSString(data))
                }
            }
        }
    }
}
