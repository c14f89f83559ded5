/*
 * Drives nonce generation through PAL library classes that it reaches only by reflection and
 * dynamic proxies. The init block resolves the classes by name. setConsentSettings must then
 * create the nonce loader, and the setters only store request values in fields.
 * generateAdPalSession copies the non-null values onto a NonceRequest builder, starts
 * loadNonceManager and attaches proxy listeners to the returned task. Those listeners hand the
 * result to every registered callback as an AdPalSession, whose event calls come back to the send
 * methods carrying the loaded response object.
 */
package tv.zenmetor.smartlib.ad.pal

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import tv.zenmetor.smartlib.engine.manager.LoggerManager

/**
 * AdPalManager implementation for 22.1.0
 */
class AdPalManager22_1_0(private val appContext: Context?) : AdPalManager() {
    /**
     * Resolved once in init. If a Class.forName call fails, the field it was meant for and every
     * field after it stay uninitialized. Reading one later throws
     * UninitializedPropertyAccessException, which the catch blocks in the methods below absorb.
     */
    private lateinit var consentSettingsClass: Class<*>
    private lateinit var nonceLoaderClass: Class<*>
    private lateinit var nonceRequestClass: Class<*>
    private lateinit var onSuccessListenerInterface: Class<*>
    private lateinit var onFailureListenerInterface: Class<*>

    /**
     * Null until setConsentSettings builds one; each later call to it releases the old loader and
     * replaces it.
     */
    private var nonceLoader: Any? = null
    /**
     * A plain list: the same callback registered twice is notified twice, and
     * unregisterPalManagerCallback removes one entry at a time.
     */
    private val callbacks: MutableList<AdPalManagerCallback> = mutableListOf()

    // Values for the nonce request
    private var descriptionUrl: String? = null
    /**
     * A null value here means the matching builder setter is never called for the request.
     */
    private var omidPartnerName: String? = null
    private var omidPartnerVersion: String? = null
    private var playerType: String? = null
    private var playerVersion: String? = null
    private var ppid: String? = null
    private var videoPlayerHeight: Int? = null
    private var videoPlayerWidth: Int? = null
    private var willAdAutoPlay: Boolean? = null
    private var willAdPlayMuted: Boolean? = null
    private var supportedApiFrameworks: String? = null
    private var sessionId: String? = null
    private var continuousPlayback: Boolean? = null
    private var iconsSupported: Boolean? = null

    init {
        try {
            consentSettingsClass = Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings")
            nonceLoaderClass = Class.forName("com.google.ads.interactivemedia.pal.NonceLoader")
            nonceRequestClass = Class.forName("com.google.ads.interactivemedia.pal.NonceRequest")
            // The two listener interfaces belong to the tasks library whose Task type
            // loadNonceManager returns.
            onSuccessListenerInterface = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
            onFailureListenerInterface = Class.forName("com.google.android.gms.tasks.OnFailureListener")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun registerPalManagerCallback(callback: AdPalManagerCallback) {
        LoggerManager.instance.printDebugLogs(TAG, "Registering nonce generator callback")
        callbacks.add(callback)
    }


    override fun setConsentSettings(consentSettings: Any) {
        // Runs first; the constructor below is given mConsentSettings, not the argument directly.
        super.setConsentSettings(consentSettings)
        try {
            // Release previous instance if any
            nonceLoader?.let {
                // If release throws, the catch also skips creating the new loader, and the old
                // reference stays in nonceLoader.
                val releaseMethod = nonceLoaderClass.getMethod("release")
                releaseMethod.invoke(it)
            }
            // Create new instance
            val nonceLoaderConstructor = nonceLoaderClass.getConstructor(Context::class.java, consentSettingsClass)
            nonceLoader = nonceLoaderConstructor.newInstance(appContext, mConsentSettings)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "BpkAdPalManager22.1.0"

        /**
         * Invocation handler for the success-listener proxy. Any method name other than onSuccess
         * does nothing and returns null.
         */
        private fun handleOnSuccess(manager: AdPalManager22_1_0, proxy: Any, method: Method, args: Array<out Any>): Any? {
            when (method.name) {
                "onSuccess" -> {
                    try {
                        val nonceResponse = args[0]
                        // args[0] is the loaded response. Its getNonce string and the response
                        // itself both go into each session, and the response becomes the object
                        // that the send methods call into.
                        val nonce = nonceResponse.javaClass.getMethod("getNonce").invoke(nonceResponse) as String
                        // Every registered callback gets its own AdPalSession over the same nonce
                        // and response, from a copy so that a callback may unregister itself. An
                        // exception from any callback ends the loop for the ones after it.
                        for (callback in manager.callbacks.toList()) {
                            callback.onPalSessionGeneration(AdPalSession(manager, nonce, nonceResponse))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Failure counterpart of handleOnSuccess. An argument that is not an Exception notifies no
         * one, and a copy is iterated so that callbacks may unregister during the loop.
         */
        private fun handleOnFailure(manager: AdPalManager22_1_0, proxy: Any, method: Method, args: Array<out Any>): Any? {
            when (method.name) {
                "onFailure" -> {
                    if (args[0] is Exception) {
                        for (callback in manager.callbacks.toList()) {
                            callback.onPalSessionGenerationFailure(args[0] as Exception)
                        }
                    }
                }
            }
            return null
        }

        /**
         * Looks up a public method by name on the builder's runtime class that takes one String,
         * then calls it. A missing method or a failing call is printed and skipped, so one bad
         * parameter does not stop the others.
         */
        private fun setStringParam(builder : Any, methodName : String, value : String?) {
            LoggerManager.instance.printDebugLogs(TAG, "       $methodName=$value")
            if (value == null) {
                return
            }
            try {
                val setMethod = builder.javaClass.getMethod(methodName, String::class.java)
                setMethod.invoke(builder, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun setIntegerParam(builder: Any, methodName: String, value: Int?) {
            LoggerManager.instance.printDebugLogs(TAG, "       $methodName=$value")
            if (value == null) {
                return
            }
            try {
                // Integer::class.java is java.lang.Integer here, so this matches only a setter
                // declared with a boxed Integer parameter, not int.
                val setMethod = builder.javaClass.getMethod(methodName, Integer::class.java)
                setMethod.invoke(builder, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun setBooleanParam(builder: Any, methodName: String, value: Boolean?) {
            LoggerManager.instance.printDebugLogs(TAG, "       $methodName=$value")
            if (value == null) {
                return
            }
            try {
                // javaObjectType selects java.lang.Boolean, so the setter must be declared with a
                // boxed Boolean parameter.
                val setMethod = builder.javaClass.getMethod(methodName, Boolean::class.javaObjectType)
                setMethod.invoke(builder, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun setSetParam(builder: Any, set: HashSet<Int>) {
            val methodName = "supportedApiFrameworks"
            LoggerManager.instance.printDebugLogs(TAG, "       $methodName=$set")
            try {
                // MutableSet::class.java is java.util.Set, so the setter must be declared with a
                // Set parameter; the HashSet is passed as it is.
                val setMethod = builder.javaClass.getMethod(methodName, MutableSet::class.java)
                setMethod.invoke(builder, set)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun setValue(methodName: String, value: String?) {
        // Do not set anything
    }

    override fun setValue(methodName: String, value: String?, value2: String?) {
        // Do not set anything
    }

    override fun setValue(methodName: String, value: Int?) {
        // Do not set anything
    }

    override fun setValue(methodName: String, value: Boolean?) {
        // Do not set anything
    }

    override fun setDescriptionURL(url: String?) {
        descriptionUrl = url
    }

    override fun setOmidPartner(partnerName: String?, partnerVersion: String?) {
        omidPartnerName = partnerName
        omidPartnerVersion = partnerVersion
    }

    override fun setPlayerType(type: String?) {
        playerType = type
    }

    override fun setPlayerVersion(version: String?) {
        playerVersion = version
    }

    override fun setPpid(value: String?) {
        ppid = value
    }

    override fun setVideoPlayerHeight(value: Int?) {
        videoPlayerHeight = value
    }

    override fun setVideoPlayerWidth(value: Int?) {
        videoPlayerWidth = value
    }

    override fun setWillAdAutoPlay(value: Boolean?) {
        willAdAutoPlay = value
    }

    override fun setWillAdPlayMuted(value: Boolean?) {
        willAdPlayMuted = value
    }

    override fun setSupportedApiFrameworks(value: String?) {
        supportedApiFrameworks = value
    }

    override fun setSessionId(value: String?) {
        sessionId = value
    }

    override fun setContinuousPlayback(value: Boolean?) {
        continuousPlayback = value
    }

    override fun setIconsSupported(value: Boolean?) {
        iconsSupported = value
    }

    override fun generateAdPalSession() {
        // This only logs. Execution continues, and with a null loader the reflective
        // loadNonceManager call throws; the catch below tells the callbacks of the failure.
        if (mConsentSettings == null || nonceLoader == null) {
            LoggerManager.instance.printErrorLogs(TAG,"Cannot generate a nonce, please set a ConsentSettings through AdManager.getInstance().setConsentSettings(...)")
        }
        try {
            // builder is static; the receiver passed to invoke is ignored for static methods.
            val builderMethod: Method = nonceRequestClass.getMethod("builder")
            val builder = builderMethod.invoke(nonceRequestClass)

            // A null builder skips the whole request silently: no listener is attached and no
            // callback is told.
            builder?.let { b ->
                LoggerManager.instance.printDebugLogs(TAG, "Setting NonceRequest with:")
                descriptionUrl?.let { setStringParam(b, "descriptionURL", it) }
                omidPartnerName?.let { setStringParam(b, "omidPartnerName", it) }
                omidPartnerVersion?.let { setStringParam(b, "omidPartnerVersion", it) }
                playerType?.let { setStringParam(b, "playerType", it) }
                playerVersion?.let { setStringParam(b, "playerVersion", it) }
                ppid?.let { setStringParam(b, "ppid", it) }
                videoPlayerHeight?.let { setIntegerParam(b, "videoPlayerHeight", it) }
                videoPlayerWidth?.let { setIntegerParam(b, "videoPlayerWidth", it) }
                willAdAutoPlay?.let { setBooleanParam(b, "willAdAutoPlay", it) }
                willAdPlayMuted?.let { setBooleanParam(b, "willAdPlayMuted", it) }
                supportedApiFrameworks?.let {
                    // Parses a comma list into ints. For example, "1, 2 ,x" gives {1, 2} and one
                    // error log for "x". An empty string splits into no parts, so an empty set is
                    // sent.
                    val frameworkIds: HashSet<Int> = HashSet()
                    val parts = TextUtils.split(it, ",")
                    for (part in parts) {
                        try {
                            // The trim predicate drops spaces and control characters at both ends
                            // before parsing.
                            frameworkIds.add(part.trim { c -> c <= ' ' }.toInt())
                        } catch (ex: NumberFormatException) {
                            LoggerManager.instance.printErrorLogs(TAG, "Failed converting supportedApiFrameworks")
                        }
                    }
                    setSetParam(b, frameworkIds)
                }
                sessionId?.let { setStringParam(b, "sessionId", it) }
                continuousPlayback?.let { setBooleanParam(b, "continuousPlayback", it) }
                iconsSupported?.let { setBooleanParam(b, "iconsSupported", it) }

                // Build nonce request
                val buildMethod: Method = b.javaClass.getMethod("build")
                val nonceRequest = buildMethod.invoke(b)

                // Create request result listeners
                val onSuccessProxy = Proxy.newProxyInstance(
                    onSuccessListenerInterface.classLoader, arrayOf<Class<*>>(onSuccessListenerInterface)
                ) { proxy, method, args ->  handleOnSuccess(this, proxy, method, args)}
                // Both proxies capture this manager so the static handlers can reach its callback
                // list. Each proxy uses its listener interface's class loader.
                val onFailureProxy = Proxy.newProxyInstance(
                    onFailureListenerInterface.classLoader, arrayOf<Class<*>>(onFailureListenerInterface)
                ) { proxy, method, args ->  handleOnFailure(this, proxy, method, args)}
                // Do nonce request
                val loadMethod: Method = nonceLoaderClass.getMethod("loadNonceManager", nonceRequestClass)
                // A null task means no listener is attached, so no callback ever fires for this
                // request.
                val task = loadMethod.invoke(nonceLoader, nonceRequest) // Returned Task
                task?.let { t ->
                    // Listen for request result. The methods come from the declared Task type:
                    // the task's own class is not public, so its methods refuse reflective calls.
                    val addOnSuccessListenerMethod = loadMethod.returnType.getMethod("addOnSuccessListener", onSuccessListenerInterface)
                    addOnSuccessListenerMethod.invoke(t, onSuccessProxy)
                    val addOnFailureListenerMethod = loadMethod.returnType.getMethod("addOnFailureListener", onFailureListenerInterface)
                    addOnFailureListenerMethod.invoke(t, onFailureProxy)
                }
            }
        } catch (e: Exception) {
            // e is often an InvocationTargetException wrapping the library's own exception, and
            // that wrapper is what the callbacks receive; iterating a copy lets them unregister.
            e.printStackTrace()
            for (callback in callbacks.toList()) callback.onPalSessionGenerationFailure(e)
        }
    }

    override fun unregisterPalManagerCallback(callback: AdPalManagerCallback?) {
        LoggerManager.instance.printDebugLogs(TAG, "Unregistering nonce generator callback")
        callbacks.remove(callback)
    }

    override fun reset() {
    }

    override fun release() {
        // Cleared first, so listeners from a request still in flight find no one to notify.
        callbacks.clear()
        // Release NonceLoader
        nonceLoader?.let {
            try {
                val releaseMethod: Method = nonceLoaderClass.getMethod("release")
                // nonceLoader keeps pointing at the released loader; only a later
                // setConsentSettings replaces it.
                releaseMethod.invoke(nonceLoader)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * nonceManager is the response object from handleOnSuccess, carried by AdPalSession. The
     * method is looked up on its runtime class, and a null value does nothing.
     */
    override fun sendAdClick(nonceManager: Any?) {
        if (nonceManager != null) {
            try {
                LoggerManager.instance.printDebugLogs(TAG, "sendAdClick")
                val sendClickMethod: Method = nonceManager.javaClass.getMethod("sendAdClick")
                sendClickMethod.invoke(nonceManager)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun sendAdImpression(nonceManager: Any?) {
        return
    }

    override fun sendPlaybackStart(nonceManager: Any?) {
        if (nonceManager != null) {
            try {
                LoggerManager.instance.printDebugLogs(TAG, "sendPlaybackStart")
                val sendPlaybackStartMethod: Method = nonceManager.javaClass.getMethod("sendPlaybackStart")
                sendPlaybackStartMethod.invoke(nonceManager)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun sendPlaybackEnd(nonceManager: Any?) {
        if (nonceManager != null) {
            try {
                LoggerManager.instance.printDebugLogs(TAG, "sendPlaybackEnd")
                val sendPlaybackEndMethod: Method = nonceManager.javaClass.getMethod("sendPlaybackEnd")
                sendPlaybackEndMethod.invoke(nonceManager)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun sendTouch(nonceManager: Any?, motionEvent: MotionEvent?) {
        if (nonceManager != null) {
            try {
                LoggerManager.instance.printDebugLogs(TAG, "sendAdTouch")
                // Matched by the exact (MotionEvent) signature; a null motionEvent is still passed
                // on to the call.
                val sendAdTouchMethod: Method = nonceManager.javaClass.getMethod("sendAdTouch", MotionEvent::class.java)
                sendAdTouchMethod.invoke(nonceManager, motionEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
