/*
 * Finds which ad PAL SDK version is on the classpath by probing for its classes, wraps it in the
 * matching AdPalManager, and exposes that manager's setters to the JavaScript engine.
 * initOnSameThread probes the two newer versions. init falls back to the oldest version only if no
 * manager exists yet, registers the nonce callbacks, and hands a JS object of bound setter
 * functions to the script-side internalAdManager. generateAdPalSession starts at most one
 * generation per pending request and returns whatever session the callbacks have stored in that
 * shared request. release tears this down so probing and init can run again.
 */
package tv.zenmetor.smartlib.ad

import android.content.Context
import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import com.hippo.quickjs.android.JavaMethod
import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.ad.pal.AdPalManager
import tv.zenmetor.smartlib.ad.pal.AdPalManager16_3_4
import tv.zenmetor.smartlib.ad.pal.AdPalManager17_1_0
import tv.zenmetor.smartlib.ad.pal.AdPalManager22_1_0
import tv.zenmetor.smartlib.ad.pal.AdPalSession
import tv.zenmetor.smartlib.ad.pal.AdPalSessionRequest
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class InternalAdManager(context: Context, private val coreEngine: CoreEngine) {
    /**
     * Holds the application context when one is available, so the PAL managers never keep a
     * shorter-lived context alive.
     */
    private val appContext: Context

    private lateinit var jsContext: JSContext
    private lateinit var jsInternalAdManager: JSObject

    /**
     * Makes initOnSameThread probe only once. It is set before probing, so a failed probe is not
     * retried until release clears it.
     */
    private var initAttempted = false
    /**
     * Set only after the JS side has received the manager object. It stays false if any step of
     * init throws, so a later init call tries again.
     */
    private var palManagerLoaded = false
    private var palManager: AdPalManager? = null
    /**
     * The pending session request. generateAdPalSession, the two nonce callbacks and
     * ResetRequestTask all share it, and null means no generation is in flight.
     */
    private var sessionRequest: AdPalSessionRequest? = null
    /**
     * The most recent delayed-clear thread. A new generateAdPalSession call cancels it before
     * doing anything else.
     */
    private var resetTask: ResetRequestTask? = null

    init {
        // Falls back to the given context if applicationContext returns null.
        this.appContext = context.applicationContext ?: context
    }

    /**
     * Class.forName throws ClassNotFoundException as soon as any listed class is missing. In that
     * case the assignment at the end is skipped and palManager keeps its previous value.
     */
    @Throws(Exception::class)
    fun tryLoad16_3_4() {
        LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "Trying to load PAL SDK 16.3.4...")
        Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator")
        Class.forName("com.google.ads.interactivemedia.pal.NonceGeneratorException")
        Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator\$NonceGeneratorCallback")
        Class.forName("com.google.android.gms.dynamic.RemoteCreator")
        palManager = AdPalManager16_3_4(appContext)
    }

    /**
     * Requires the NonceLoader/NonceRequest classes and the task listener classes. Like the other
     * probes, it assigns palManager only if every lookup succeeds.
     */
    @Throws(Exception::class)
    fun tryLoad17_1_0() {
        LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "Trying to load PAL SDK 17.1.0...")
        Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings")
        Class.forName("com.google.ads.interactivemedia.pal.NonceLoader")
        Class.forName("com.google.ads.interactivemedia.pal.NonceRequest")
        Class.forName("com.google.android.gms.tasks.OnSuccessListener")
        Class.forName("com.google.android.gms.tasks.OnFailureListener")
        Class.forName("com.google.ads.interactivemedia.pal.NonceManager")
        palManager = AdPalManager17_1_0(appContext)
    }

    /**
     * Checks the same classes as the 17.1.0 probe plus GoogleAdManagerSettings. That extra class
     * is what tells 22.1.0 apart from 17.1.0.
     */
    @Throws(Exception::class)
    fun tryLoad22_1_0() {
        LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "Trying to load PAL SDK 22.1.0...")
        Class.forName("com.google.ads.interactivemedia.pal.GoogleAdManagerSettings")
        Class.forName("com.google.ads.interactivemedia.pal.ConsentSettings")
        Class.forName("com.google.ads.interactivemedia.pal.NonceLoader")
        Class.forName("com.google.ads.interactivemedia.pal.NonceRequest")
        Class.forName("com.google.android.gms.tasks.OnSuccessListener")
        Class.forName("com.google.android.gms.tasks.OnFailureListener")
        Class.forName("com.google.ads.interactivemedia.pal.NonceManager")
        palManager = AdPalManager22_1_0(appContext)
    }

    /**
     * Tries 22.1.0 first and returns on success, so the 17.1.0 probe cannot replace a newer
     * manager. If both probes fail, palManager stays null and init later tries 16.3.4.
     */
    fun initOnSameThread() {
        if(!initAttempted) {
            initAttempted = true
            try {
                tryLoad22_1_0()
                LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "PAL SDK 22.1.0 loaded")
                return
            } catch (e: Exception) {
                LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "PAL SDK 22.1.0 not present (${e.message}, ${e.cause})")
            }

            try {
                tryLoad17_1_0()
                LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "PAL SDK 17.1.0 loaded")
            } catch (e: Exception) {
                LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "PAL SDK 17.1.0 not present (${e.message}, ${e.cause})")
            }
        }
    }

    /**
     * Runs its body only while palManagerLoaded is false. Calling initOnSameThread beforehand lets
     * a newer SDK win, because the 16.3.4 probe here runs only when palManager is still null.
     */
    fun init() {
        if(!palManagerLoaded) {
            coreEngine.coreExecutor
            // Assigned before anything can fail, because the lateinit jsContext is needed below to
            // create the JS object and its functions.
            jsContext = coreEngine.jsContext

            if (palManager == null) {
                try {
                    tryLoad16_3_4()
                    LoggerManager.instance.printDebugLogs(
                        "BpkInternalAdMgr",
                        "PAL SDK 16.3.4 loaded"
                    )
                } catch (e: java.lang.Exception) {
                    LoggerManager.instance.printDebugLogs(
                        "BpkInternalAdMgr",
                        "PAL SDK not loaded (${e.message}, ${e.cause})"
                    )
                }
            }

            if (palManager != null) {
                try {
                    // Both callbacks read sessionRequest when the result arrives. If a request was
                    // cleared by the sync path, the reset thread or release, the result is logged
                    // and dropped instead of being stored.
                    palManager!!.registerPalManagerCallback(object : AdPalManager.AdPalManagerCallback {
                        override fun onPalSessionGeneration(adPalSession: AdPalSession?) {
                            val request = sessionRequest
                            if (request != null) {
                                // Stores the session in the request, where a later
                                // generateAdPalSession call picks it up.
                                request.adPalSession = adPalSession
                            } else {
                                LoggerManager.instance.printDebugLogs(
                                    "BpkInternalAdMgr",
                                    "Received a nonce success while the request has been reset"
                                )
                            }
                        }

                        override fun onPalSessionGenerationFailure(exception: Exception?) {
                            val request = sessionRequest
                            if (request != null) {
                                // Stores null on failure, so callers reading the request get no
                                // session rather than an earlier one.
                                request.adPalSession = null
                            } else {
                                LoggerManager.instance.printDebugLogs(
                                    "BpkInternalAdMgr",
                                    "Received a nonce failure while the request has been reset"
                                )
                            }
                        }
                    })

                    // Looks up the script-side internalAdManager on the SmartLib singleton. If
                    // this fails, the outer catch leaves palManagerLoaded false.
                    jsInternalAdManager = coreEngine.coreSingleton.getSingleton("SmartLib")
                        .getProperty("internalAdManager").cast(JSObject::class.java)

                    // Each property set below is a JS function bound to palManager, so a call from
                    // script runs the same-named AdPalManager method on the loaded SDK wrapper.
                    val palManagerObj =
                        QuickJSUtils.create(jsContext, "smartlib.AdPalManager")
                    // getMethod matches parameter classes exactly, so the boxed types used below
                    // must match how AdPalManager declares them. A NoSuchMethodException stops the
                    // remaining properties from being set, but the partly filled object is still
                    // handed to JS afterwards.
                    try {
                        palManagerObj.setProperty(
                            "setDescriptionURL",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setDescriptionURL",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setOmidPartner",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setOmidPartner",
                                        String::class.java, String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setOmidVersion",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setOmidVersion",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setPlayerType",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setPlayerType",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setPlayerVersion",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setPlayerVersion",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setPpid",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod("setPpid", String::class.java)
                                )
                            )
                        )
                        // Uses Int::class.javaObjectType, which is the boxed java.lang.Integer,
                        // not the primitive int. The signature lookup depends on that difference.
                        palManagerObj.setProperty(
                            "setVideoPlayerHeight",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setVideoPlayerHeight",
                                        Int::class.javaObjectType
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setVideoPlayerWidth",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setVideoPlayerWidth",
                                        Int::class.javaObjectType
                                    )
                                )
                            )
                        )
                        // The boolean setters likewise look up their methods with the boxed
                        // java.lang.Boolean class.
                        palManagerObj.setProperty(
                            "setWillAdAutoPlay",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setWillAdAutoPlay",
                                        Boolean::class.javaObjectType
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setWillAdPlayMuted",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setWillAdPlayMuted",
                                        Boolean::class.javaObjectType
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setSupportedApiFrameworks",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setSupportedApiFrameworks",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setSessionId",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setSessionId",
                                        String::class.java
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setContinuousPlayback",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setContinuousPlayback",
                                        Boolean::class.javaObjectType
                                    )
                                )
                            )
                        )
                        palManagerObj.setProperty(
                            "setIconsSupported",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod(
                                        "setIconsSupported",
                                        Boolean::class.javaObjectType
                                    )
                                )
                            )
                        )
                        // Exposes reset with no arguments. From script it resets the manager
                        // without touching this class's sessionRequest.
                        palManagerObj.setProperty(
                            "reset",
                            jsContext.createJSFunction(
                                palManager,
                                JavaMethod.create(
                                    Void::class.java,
                                    AdPalManager::class.java.getMethod("reset")
                                )
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Passes the finished object to the script's setPalManager, with the JS
                    // internalAdManager as this.
                    jsInternalAdManager.getProperty("setPalManager")
                        .cast(JSFunction::class.java)
                        .invoke(jsInternalAdManager, arrayOf<JSValue>(palManagerObj))

                    // Reached only after setPalManager has returned, so a thrown JS call leaves
                    // init retryable.
                    palManagerLoaded = true
                    LoggerManager.instance.printDebugLogs("BpkInternalAdMgr", "PAL manager loaded")
                } catch (e: java.lang.Exception) {
                    LoggerManager.instance.printDebugLogs(
                        "BpkInternalAdMgr",
                        "PAL manager not loaded (${e.message}, ${e.cause})"
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless a PAL manager was created, even if init() did not complete. Reset runs
     * before release, and clearing both flags lets the next init probe the SDK versions again.
     */
    fun release() {
        if (palManager != null) {
            palManager?.reset()
            palManager?.release()
            palManager = null
            // Dropping the request makes any callback that arrives after release log and discard
            // its result.
            sessionRequest = null
            palManagerLoaded = false
            initAttempted = false
        }
    }

    /**
     * Synchronized on this instance, the same lock ResetRequestTask takes before clearing the
     * request, so the cancel-check-create steps cannot interleave with a delayed clear.
     */
    @Synchronized
    fun generateAdPalSession(async: Boolean): AdPalSession? {
        var palSession: AdPalSession? = null
        if (palManager != null) {
            if (resetTask != null) {
                // active is cleared before the interrupt, so a task woken early by the interrupt
                // finds it false and leaves the request alone.
                resetTask!!.active = false
                resetTask!!.interrupt()
            }

            // Starts a generation only when no request is pending. Repeated calls while one is
            // pending just read the session the callbacks have stored so far, which may still be
            // null.
            if (sessionRequest == null) {
                sessionRequest = AdPalSessionRequest()
                palManager!!.generateAdPalSession()
            }

            // Example: an async call at 0 s creates a request and may return null. A callback then
            // stores the session, and an async call at 1 s cancels the old task, returns that
            // session and starts a new three-second timer. The request is cleared near 4 s.
            palSession = sessionRequest?.adPalSession
            // In async mode the request is kept for three seconds so later calls can collect the
            // result. In sync mode it is dropped at once, so the next call always starts a new
            // generation.
            if (async) {
                resetTask = ResetRequestTask()
                resetTask!!.start()
            } else {
                sessionRequest = null
            }
        }
        return palSession
    }

    /**
     * Does nothing when no manager is loaded. The value is passed through as Any, and the loaded
     * manager implementation decides how to use it.
     */
    fun setConsentSettings(consentSettings: Any) {
        palManager?.setConsentSettings(consentSettings)
    }

    companion object {}

    /**
     * A one-shot thread that clears the pending request about three seconds after an async
     * generateAdPalSession call, unless a newer call cancels it first.
     */
    inner class ResetRequestTask : Thread() {
        var active: Boolean = true

        override fun run() {
            try {
                // An interrupt from generateAdPalSession ends the sleep early. The empty catch
                // lets the code fall through to the locked check, where active is already false.
                sleep(3000)
            } catch (e: InterruptedException) {
            }

            // Checked and cleared under the manager's lock, so a generateAdPalSession call either
            // cancels this first or starts after the clear.
            synchronized(this@InternalAdManager) {
                if (active) {
                    sessionRequest = null
                }
            }
        }
    }
}
