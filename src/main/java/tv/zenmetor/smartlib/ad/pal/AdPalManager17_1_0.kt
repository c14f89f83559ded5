/*
 * Builds PAL nonce requests through reflection, so the PAL and Tasks classes are only needed at
 * runtime, and passes the result to registered callbacks. The constructor resolves the SDK classes
 * once. setConsentSettings creates the nonce loader, and the player setters store request values.
 * generateAdPalSession turns those values into a request, starts loading, and attaches proxy
 * listeners that report success or failure to every registered callback. The send methods forward
 * ad events to a nonce manager object that the caller passes in.
 */
package tv.zenmetor.smartlib.ad.pal

import android.content.Context
import android.view.MotionEvent
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import tv.zenmetor.smartlib.engine.manager.LoggerManager

// PAL 17.1.0 manager, accessing the PAL SDK through reflection
class AdPalManager17_1_0(applicationContext : Context?) : AdPalManager() {
    private val context: Context? = applicationContext
    /**
     * A plain list, so duplicates are kept: registering one callback twice means it is told twice,
     * and one unregister call removes only one copy.
     */
    private val callbacks: ArrayList<AdPalManagerCallback> = ArrayList()

    /**
     * Each request value stays null until set. A null value is left off the request, so PAL's own
     * default applies.
     */
    private var ppid: String? = null
    private var descriptionUrl: String? = null
    private var videoPlayerWidth: Int? = null
    private var videoPlayerHeight: Int? = null
    private var omidPartnerName: String? = null
    private var omidPartnerVersion: String? = null
    private var omidVersion: String? = null
    private var playerType: String? = null
    private var playerVersion: String? = null
    private var willAdAutoPlay: Boolean? = null
    private var willAdPlayMuted: Boolean? = null

    /**
     * Null until the first setConsentSettings call. Each later call releases the current loader
     * and replaces it.
     */
    internal var nonceLoader: Any? = null

    private lateinit var consentSettingsClass: Class<*>
    private lateinit var nonceLoaderClass: Class<*>
    private lateinit var nonceRequestClass: Class<*>
    private lateinit var onSuccessListenerInterface: Class<*>
    private lateinit var onFailureListenerInterface: Class<*>

    /**
     * If any class is missing, it and the classes after it stay uninitialised. Later reflective
     * calls that touch them then throw, and their own catch blocks handle it.
     */
    init {
        try {
            consentSettingsClass = Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings")
            nonceLoaderClass = Class.forName("com.google.ads.interactivemedia.pal.NonceLoader")
            nonceRequestClass = Class.forName("com.google.ads.interactivemedia.pal.NonceRequest")
            onSuccessListenerInterface = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
            onFailureListenerInterface = Class.forName("com.google.android.gms.tasks.OnFailureListener")
        } catch (e: Exception) {
           e.printStackTrace()
        }
    }

    override fun registerPalManagerCallback(callback: AdPalManagerCallback) {
        LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "Registering nonce generator callback")
        this.callbacks.add(callback)
    }

    /**
     * The superclass call runs first because the loader is built from mConsentSettings, not from
     * the argument itself.
     */
    override fun setConsentSettings(consentSettings: Any) {
        super.setConsentSettings(consentSettings)
        try {
            if(nonceLoader != null) {
                // The old loader is released before it is dropped, so at most one loader is held
                // at a time.
                nonceLoaderClass.getMethod("release").invoke(nonceLoader)
            }
            val constructor = nonceLoaderClass.getConstructor(Context::class.java, consentSettingsClass)
            nonceLoader = constructor.newInstance(this.context, mConsentSettings)
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    // Sets the nonce parameters on PAL.
    @Suppress("UNCHECKED_CAST")
    override fun generateAdPalSession()
    {
        // Safety check: warn when no ConsentSettings has been set.
        if (mConsentSettings == null || this.nonceLoader == null) {
            // This only logs and does not return. With no loader, invoking loadNonceManager on a
            // null receiver throws, and the catch below tells the callbacks of the failure.
            LoggerManager.instance.printErrorLogs(
                "BpkAdPalManager17.1.0",
                "Cannot generate a nonce, please set a ConsentSettings through AdManager.getInstance().setConsentSettings(...)"
            )
        }

        // Any failure here only prints a stack trace. Only a failure inside loadNonceManager, in
        // the inner try, reaches the callbacks.
        try {
            val nonceRequestBuilderClassMethod = nonceRequestClass.getMethod("builder")
            // builder is static, so the receiver passed to invoke is ignored.
            val nonceRequestBuilder = nonceRequestBuilderClassMethod.invoke(nonceRequestClass)
            if(nonceRequestBuilder != null) {
                LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "Setting NonceRequest with:")
                // The let blocks skip unset values. Example: if only ppid and videoPlayerWidth
                // were set, the builder gets exactly those two calls.
                descriptionUrl?.let { setStringParam(nonceRequestBuilder, "descriptionURL", it) }
                omidVersion?.let { setStringParam(nonceRequestBuilder, "omidVersion", it) }
                omidPartnerName?.let { setStringParam(nonceRequestBuilder, "omidPartnerName", it) }
                omidPartnerVersion?.let { setStringParam(nonceRequestBuilder, "omidPartnerVersion", it) }
                playerType?.let { setStringParam(nonceRequestBuilder, "playerType", it) }
                playerVersion?.let { setStringParam(nonceRequestBuilder, "playerVersion", it) }
                ppid?.let { setStringParam(nonceRequestBuilder, "ppid", it) }
                videoPlayerHeight?.let { setIntegerParam(nonceRequestBuilder, "videoPlayerHeight", it) }
                videoPlayerWidth?.let { setIntegerParam(nonceRequestBuilder, "videoPlayerWidth", it) }
                willAdAutoPlay?.let { setBooleanParam(nonceRequestBuilder, "willAdAutoPlay", it) }
                willAdPlayMuted?.let { setBooleanParam(nonceRequestBuilder, "willAdPlayMuted", it) }

                // build is looked up on the builder's runtime class, not on a declared type.
                val buildClassMethod = nonceRequestBuilder.javaClass.getMethod("build")
                val nonceRequest = buildClassMethod.invoke(nonceRequestBuilder)

                // The listener interfaces are known only at runtime, so dynamic proxies implement
                // them. Each handler captures this manager so that it can reach its callbacks.
                val successListener = Proxy.newProxyInstance(onSuccessListenerInterface.classLoader,
                    arrayOf(onSuccessListenerInterface),
                    InvocationHandler { proxy, method, args -> handleSuccess(this, proxy, method, args) })
                val failureListener = Proxy.newProxyInstance(onFailureListenerInterface.classLoader,
                    arrayOf(onFailureListenerInterface),
                    InvocationHandler { proxy, method, args -> handleFailure(this, proxy, method, args) })

                val task: Any
                // If loadNonceManager returns null, the method returns here without telling any
                // callback.
                task = try {
                    val loadNonceManagerMethod = nonceLoaderClass.getMethod("loadNonceManager", nonceRequestClass)
                    (loadNonceManagerMethod.invoke(nonceLoader, nonceRequest)) ?: return
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The loop runs over a copy, so a callback can unregister itself during the
                    // loop.
                    for (callback in callbacks.toList()) callback.onPalSessionGenerationFailure(e)
                    return
                }
                // A Tasks listener still runs if the task completed before it was attached. The
                // methods come from the declared Task type: the task's own class is not public, so
                // its methods refuse reflective calls.
                val taskClass = nonceLoaderClass.getMethod("loadNonceManager", nonceRequestClass).returnType
                // Both listeners are attached to the same task. Exactly one of them fires,
                // depending on the outcome.
                val successListenerMethRef = taskClass.getMethod("addOnSuccessListener", onSuccessListenerInterface)
                successListenerMethRef.invoke(task, successListener)
                val failureListenerMethRef = taskClass.getMethod("addOnFailureListener", onFailureListenerInterface)
                failureListenerMethRef.invoke(task, failureListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passing null does nothing. Removing a callback that was never registered also has no effect.
     */
    override fun unregisterPalManagerCallback(callback: AdPalManagerCallback?) {
        LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "Unregistering nonce generator callback")
        callback?.let { this.callbacks.remove(it) };
    }

    override fun reset() {
        // nothing to reset for PAL nonce context
    }

    /**
     * Callbacks are cleared first, so a task still in flight finishes without telling anyone. The
     * loader field is not set to null, so a later setConsentSettings calls release on it again
     * before replacing it.
     */
    override fun release(){
        callbacks.clear()

        this.nonceLoader?.let {
            try {
                nonceLoaderClass.getMethod("release").invoke(it)
            } catch(e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ----- Nonce helper: how to send pings ---------------------------------
    override fun sendAdClick(nonceManager: Any?) {
        // The nonce manager is passed in, usually the object carried by an AdPalSession. Its
        // methods are looked up on its runtime class, and a null manager makes this a no-op.
        nonceManager?.let {
            try {
                LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "sendAdClick")
                nonceManager.javaClass.getMethod("sendAdClick").invoke(nonceManager)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Works the same way as sendAdClick, but calls sendAdImpression on the given manager.
     */
    override fun sendAdImpression(nonceManager: Any?) {
        nonceManager?.let {
            try {
                LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "sendAdImpression")
                nonceManager.javaClass.getMethod("sendAdImpression").invoke(nonceManager)
            } catch(e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun sendPlaybackStart(nonceManager: Any?) {
        // no use for PAL nonce
    }

    override fun sendPlaybackEnd(nonceManager: Any?) {
        // no use for PAL nonce
    }

    /**
     * The MotionEvent is passed on as given, even when it is null. Only the manager is checked.
     */
    override fun sendTouch(nonceManager: Any?, motionEvent: MotionEvent?) {
        nonceManager?.let {
            try {
                LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "sendTouch")
                nonceManager.javaClass.getMethod("sendTouch", MotionEvent::class.java).invoke(nonceManager, motionEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * The proxy routes every interface call here, including Object methods such as toString.
         * Only onSuccess acts, and every call returns null.
         */
        private fun handleSuccess(manager: AdPalManager17_1_0, proxy : Any, method : Method, args : Array<Any?>) : Any? {
            if (method.name == "onSuccess") {
                try {
                    val nonceResponse = args[0]
                    val getNonceClassMethod = nonceResponse?.javaClass?.getMethod("getNonce")
                    // If getNonce returns null or the response is null, the String cast throws.
                    // The catch prints it, and no callback hears of this response.
                    val nonce = (getNonceClassMethod?.invoke(nonceResponse)) as String
                    // Notify callbacks, from a copy so that a callback may unregister itself
                    for (callback in manager.callbacks.toList()) {
                        // Each callback gets its own AdPalSession, which holds this manager, the
                        // nonce string and the raw response for later event calls.
                        callback.onPalSessionGeneration(AdPalSession(manager, nonce, nonceResponse))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

        private fun handleFailure(manager: AdPalManager17_1_0, proxy : Any, method : Method, args : Array<Any?>) : Any? {
            // A failure argument that is not an Exception is ignored, so no callback hears of it.
            if (method.name == "onFailure" && args[0] is Exception) {
                for (callback in manager.callbacks.toList()) {
                    callback.onPalSessionGenerationFailure(args[0] as Exception)
                }
            }
            return null
        }

        /**
         * The value is logged before the null check, so a null still shows up in the debug log.
         * Lookup or call failures are printed, and that field is then left off the request.
         */
        private fun setStringParam(builder : Any, name : String, value : String?) {
            LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "       ${name}=${value}")
            if(value ==null) return

            try {
                val method = builder.javaClass.getMethod(name, String::class.java)
                method.invoke(builder, value)
            } catch (e  :Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The method is looked up with a boxed Integer parameter type. On a mismatch it is printed
         * and skipped, like the string setter.
         */
        private fun setIntegerParam(builder : Any, name : String, value : Int?) {
            LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "       ${name}=${value}")
            if(value ==null) return

            try {
                val method = builder.javaClass.getMethod(name, Integer::class.java)
                method.invoke(builder, value)
            } catch (e  :Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Matches a builder method that takes a boxed java.lang.Boolean. Failures are handled the
         * same way as in the other two setters.
         */
        private fun setBooleanParam(builder : Any, name : String, value : Boolean?) {
            LoggerManager.instance.printDebugLogs("BpkAdPalManager17.1.0", "       ${name}=${value}")
            if(value ==null) return

            try {
                val method = builder.javaClass.getMethod(name, java.lang.Boolean::class.java)
                method.invoke(builder, value)
            } catch (e  :Exception) {
                e.printStackTrace()
            }
        }
    }



    /**
     * The setters only store values. generateAdPalSession reads them, so a change takes effect on
     * the next generation, not on one already running.
     */
    override fun setPpid(value : String?) {
        ppid = value
    }

    override fun setVideoPlayerWidth(width : Int?) {
        videoPlayerWidth = width
    }

    override fun setVideoPlayerHeight(height : Int?) {
        videoPlayerHeight = height
    }

    override fun setDescriptionURL(descriptionURL : String?) {
        this.descriptionUrl = descriptionURL
    }

    /**
     * Both values are replaced together. Passing null for one of them removes it from later
     * requests.
     */
    override fun setOmidPartner(partnerName : String?, partnerVersion : String?) {
        omidPartnerName = partnerName
        omidPartnerVersion = partnerVersion
    }

    override fun setOmidVersion(version : String?) {
        omidVersion = version
    }

    override fun setPlayerType(type : String?) {
        playerType = type
    }

    override fun setPlayerVersion(version : String?) {
        playerVersion = version
    }

    override fun setValue(methodName: String, value: String?) {
        // no use for PAL nonce. It uses dedicated setters for each property
    }

    override fun setValue(methodName: String, value1: String?, value2: String?) {
        // no use for PAL nonce. It uses dedicated setters for each property
    }

    override fun setValue(methodName: String, value: Int?) {
        // no use for PAL nonce. It uses dedicated setters for each property
    }

    /**
     * Stores the autoplay flag. It is sent only when non-null, through setBooleanParam.
     */
    override fun setWillAdAutoPlay(value : Boolean?) {
        willAdAutoPlay = value
    }

    override fun setWillAdPlayMuted(value : Boolean?) {
        willAdPlayMuted = value
    }

    override fun setValue(methodName: String, value: Boolean?) {
        // no use for PAL nonce. It uses dedicated setters for each property
    }
}
