/*
 * Reports the host process's foreground and background moves, its network connectivity and its
 * media volume to a JS singleton named "AppStateManager", reached through the engine's
 * getSingleton. init registers a network callback, a 5-second poll on a single scheduler thread, a
 * settings observer for volume and a process lifecycle observer, then works out the device type
 * and passes it to JS. Network reads are funnelled through updateNetworkState, which turns the
 * active network into a numeric code via networkTypeFromSystem and queues the JS calls on a single
 * notifier thread. Lifecycle events pause and resume the poll, and release undoes the
 * registrations and clears initialized so init can run again.
 */
package tv.zenmetor.smartlib.engine.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.sqrt

import tv.zenmetor.smartlib.engine.CoreEngine

/**
 * Extends BroadcastReceiver so that onReceive can serve as the one entry point for network events;
 * the NetworkCallback built in registerNetworkObserver calls it with a null intent.
 */
class AppStateManager(context: Context, coreEngine: CoreEngine) :
    BroadcastReceiver(),
    LifecycleObserver {

    /**
     * Uses the application context whenever there is one, and falls back to the given context only
     * when applicationContext is null.
     */
    private val context: Context = if (context.applicationContext != null) {
        context.applicationContext
    } else {
        context
    }
    private val engine: CoreEngine = coreEngine

    private var initialized = false
    private var volumeObserver: ContentObserver? = null
    /**
     * Starts at 2, above the mute threshold of 1. The first checkVolume therefore sends notifyMute
     * if the volume is already 0 or 1, and sends nothing otherwise.
     */
    private val lastVolume = AtomicInteger(2)

    private var networkCallback: NetworkCallback? = null
    /**
     * Non-null exactly while the 5-second poll is scheduled. onReceive reads this to decide
     * whether to restart polling after its own update.
     */
    private var networkObserverTask: ScheduledFuture<*>? = null
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * The JS network notifications run on this single thread, one at a time in the order queued.
     */
    private val notifier = Executors.newSingleThreadExecutor()
    /**
     * typeName of the last CONNECTED active network seen, or null. It only controls when the
     * interface list is logged, not which JS notification is sent.
     */
    private var activeNetworkType: String? = null

    /**
     * Must run inside a getSingleton callback. It calls setDeviceInfo("Android", OS release, type)
     * and then bind with no arguments, so device info is set before bind runs.
     */
    private fun initJsDevice(type: String, appInfos: JSObject) {
        val jsContext = engine.jsContext;

        val jsSetDeviceInfo =
            appInfos.getProperty("setDeviceInfo").cast(JSFunction::class.java)
        jsSetDeviceInfo.invoke(
            appInfos, arrayOf<JSValue>(
                jsContext.createJSString("Android"),
                jsContext.createJSString(Build.VERSION.RELEASE),
                jsContext.createJSString(type)
            )
        )

        val jsBind =
            appInfos.getProperty("bind").cast(JSFunction::class.java)
        jsBind.invoke(appInfos, arrayOf())
    }

    private fun addLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun removeLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    /**
     * Process-wide ON_START. resumeNetworkObserver schedules with zero delay, so an update runs
     * right away on the scheduler, and then notifyForeground is called on this thread.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        resumeNetworkObserver()
        engine.getSingleton("AppStateManager") { appInfos: JSObject ->
            val jsFunction =
                appInfos.getProperty("notifyForeground").cast(JSFunction::class.java)
            jsFunction.invoke(appInfos, arrayOf())
        }
    }

    /**
     * Only the poll stops here. The network callback stays registered, so onReceive still updates,
     * but it does not restart polling because networkObserverTask is now null.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        pauseNetworkObserver()
        engine.getSingleton("AppStateManager") { appInfos: JSObject ->
            val jsFunction =
                appInfos.getProperty("notifyBackground").cast(JSFunction::class.java)
            jsFunction.invoke(appInfos, arrayOf())
        }
    }

    fun init() {
        LoggerManager.instance
            .printDebugLogs(TAG, "Initializing target app state manager...")

        // A second init before release does nothing beyond the debug log.
        if (!initialized) {
            networkCallback = null
            // Runs one updateNetworkState synchronously on the calling thread, starts the poll and
            // then registers the callback.
            registerNetworkObserver()
            registerVolumeObserver()

            // ProcessLifecycleOwner's lifecycle must be observed from the main thread, hence the
            // post. An observer added after the process has started is brought up to the current
            // state, so onMoveToForeground can fire soon after this.
            Handler(Looper.getMainLooper()).post { addLifecycleObserver() }

            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (connectivityManager != null) {
                val networkInfos = connectivityManager.allNetworkInfo
                for (networkInfo in networkInfos) {
                    if (networkInfo != null) {
                        val netState = networkInfo.typeName + "=" + networkInfo.state
                        LoggerManager.instance.printDebugLogs(TAG, "Network:$netState")
                    }
                }
            }

            // Set before the device type is worked out, which never fails init.
            initialized = true

            //notify user type device during first Init of state manager
            var type: String = "smartphone"
            // Reads the context from CoreEngine.instance rather than this manager's context.
            // Either feature flag is enough to report "tv", and the screen size is then never
            // checked.
            if (CoreEngine.instance.context != null && CoreEngine.instance.context.packageManager != null &&
                (CoreEngine.instance.context.packageManager.hasSystemFeature("com.google.android.tv") ||
                        CoreEngine.instance.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
            ) {
                type = "tv"
            } else {
                val currentContext: Context? = CoreEngine.instance.context
                if (currentContext != null) {
                    val dm: DisplayMetrics = DisplayMetrics()
                    val windowManager: WindowManager? =
                        currentContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                    if (windowManager != null) {
                        windowManager.getDefaultDisplay().getMetrics(dm)
                        // Physical size in inches per axis. For example, 1080x2400 pixels at 400
                        // dpi on both axes gives x = 2.7 and y = 6.0, a diagonal of sqrt(7.29 +
                        // 36) ≈ 6.58, which is at least 6.5, so the type is "tablet".
                        val x: Float = (dm.widthPixels / dm.xdpi)
                        val y: Float = (dm.heightPixels / dm.ydpi)
                        val screenInches: Double = sqrt((x * x + y * y).toDouble())
                        if (screenInches >= 6.5) {
                            type = "tablet"
                        }
                    }
                }
            }

            // The type reaches JS only once per init, as the sole argument that varies in
            // setDeviceInfo.
            engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                initJsDevice(type, appInfos)
            }
        }
    }

    /**
     * Undoes init in reverse: the lifecycle observer is removed on the main thread, and the
     * callback, the poll and the volume observer are dropped here. Clearing initialized lets a
     * later init register everything again.
     */
    fun release() {
        Handler(Looper.getMainLooper()).post { removeLifecycleObserver() }

        unregisterNetworkObserver()
        unregisterVolumeObserver()

        initialized = false
    }

    /**
     * Also called by the network callback with a null intent. Pausing first stops a poll from
     * running during this update. A poll that was running is resumed with zero delay, so one more
     * update runs right away on the scheduler thread; in the background it stays paused.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val polling = networkObserverTask != null
        pauseNetworkObserver()
        updateNetworkState()
        if (polling) resumeNetworkObserver()
    }

    /**
     * The interface list is logged only when the active type changes. The JS notifications below
     * are sent on every call, including every 5-second poll, whether or not anything changed.
     * Synchronized, so the notifications are queued in the order the states were read.
     */
    @Synchronized
    fun updateNetworkState() {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            val lastActiveNetwork = activeNetworkType

            // Logs only on a change of connected type, for example the first connected read after
            // startup or a switch from WIFI to MOBILE. Repeated polls on the same network log
            // nothing.
            if (activeNetworkInfo != null && activeNetworkInfo.state == NetworkInfo.State.CONNECTED && (lastActiveNetwork == null || lastActiveNetwork != activeNetworkInfo.typeName)) {
                val networkInfos = connectivityManager.allNetworkInfo
                for (networkInfo in networkInfos) {
                    if (networkInfo != null) {
                        val netState = networkInfo.typeName + "=" + networkInfo.state
                        LoggerManager.instance.printDebugLogs(TAG, "Network:$netState")
                    }
                }
                val netState =
                    "Active interface: " + activeNetworkInfo.typeName + "=" + activeNetworkInfo.state
                LoggerManager.instance.printDebugLogs(TAG, "Network:$netState")

                activeNetworkType = activeNetworkInfo.typeName
            }

            // There are three cases. No active network and DISCONNECTED both send
            // notifyNetworkLost. CONNECTED sends notifyNetworkAvailable with the code. Any other
            // state, such as CONNECTING, sends nothing and leaves activeNetworkType unchanged.
            if (activeNetworkInfo == null) {
                // The interface list is logged only on the first read after a connected state, and
                // clearing activeNetworkType makes the next connection log again.
                if (lastActiveNetwork != null) {
                    //Dump Network Interfaces list when switching from connected to disconnected state
                    val networkInfos = connectivityManager.allNetworkInfo
                    for (networkInfo in networkInfos) {
                        if (networkInfo != null) {
                            val netState = networkInfo.typeName + "=" + networkInfo.state
                            LoggerManager.instance.printDebugLogs(TAG, "Network:$netState")
                        }
                    }

                    activeNetworkType = null
                }

                // JS is called from a task queued on the notifier thread, so the caller, whether the
                // main thread, the scheduler or a callback thread, does not block on the engine, and
                // the notifications reach JS in the order they were queued.
                notifier.execute {
                    engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                        val jsFunction = appInfos.getProperty("notifyNetworkLost")
                            .cast(JSFunction::class.java)
                        jsFunction.invoke(appInfos, arrayOf())
                    }
                }
            } else if (activeNetworkInfo.state == NetworkInfo.State.CONNECTED) {
                // Read here, before the task is queued, so the value passed to JS is computed on
                // the calling thread. It reads the active network again: 0 or 99 means it dropped
                // since the read above, which the update that follows reports instead.
                val systemNetworkType = networkTypeFromSystem
                if (systemNetworkType == 0 || systemNetworkType == 99) return

                notifier.execute {
                    engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                        val jsFunction = appInfos.getProperty("notifyNetworkAvailable")
                            .cast(JSFunction::class.java)
                        val jsNetworkType = engine.jsContext
                            .createJSNumber(systemNetworkType)
                        jsFunction.invoke(
                            appInfos,
                            arrayOf<JSValue>(jsNetworkType)
                        )
                    }
                }
            } else if (activeNetworkInfo.state == NetworkInfo.State.DISCONNECTED) {
                // Same handling as the null case above, for an active network that reports
                // DISCONNECTED.
                if (lastActiveNetwork != null) {
                    //Dump Network Interfaces list when switching from connected to disconnected state
                    val networkInfos = connectivityManager.allNetworkInfo
                    for (networkInfo in networkInfos) {
                        if (networkInfo != null) {
                            val netState = networkInfo.typeName + "=" + networkInfo.state
                            LoggerManager.instance.printDebugLogs(TAG, "Network:$netState")
                        }
                    }

                    activeNetworkType = null
                }

                notifier.execute {
                    engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                        val jsFunction = appInfos.getProperty("notifyNetworkLost")
                            .cast(JSFunction::class.java)
                        jsFunction.invoke(appInfos, arrayOf())
                    }
                }
            }
        }
    }

    /**
     * Maps the active network to a code by branch. DISCONNECTED gives 0, and no active network or
     * a state other than CONNECTED or DISCONNECTED gives 99. A connected network gives 10 to 12
     * for Wi-Fi, 20 to 24 for mobile, 30 for Ethernet and 1 for any other type.
     */
    val networkTypeFromSystem: Int
        get() {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNetworkInfo =
                if (connectivityManager != null) connectivityManager.activeNetworkInfo else null

            return if (activeNetworkInfo != null && activeNetworkInfo.state == NetworkInfo.State.DISCONNECTED) {
                0
            } else if (activeNetworkInfo != null && activeNetworkInfo.state == NetworkInfo.State.CONNECTED) {
                if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    try {
                        // Shadows the field with its applicationContext, which can be null here,
                        // in which case the result is 10.
                        val context = context.applicationContext
                        val wifiManager =
                            context?.getSystemService(Context.WIFI_SERVICE) ?: return 10
                        // WifiManager and WifiInfo are reached by reflection. Any failure,
                        // including a security or cast error, is caught and yields 10.
                        val wifiManagerClass = Class.forName("android.net.wifi.WifiManager")
                        val getConnectionInfo =
                            wifiManagerClass.getMethod("getConnectionInfo")
                        val wifiInfo = getConnectionInfo.invoke(wifiManager) ?: return 10
                        val wifiInfoClass = Class.forName("android.net.wifi.WifiInfo")
                        val getFrequency = wifiInfoClass.getMethod("getFrequency")
                        val wifiFreq = getFrequency.invoke(wifiInfo) as Int
                        // The frequency is in MHz. 2437 gives 11 and 5180 gives 12, while exactly
                        // 5000, 0 or a negative value gives 10.
                        if (wifiFreq in 1..4999) 11 else if (wifiFreq > 5000) 12 else 10
                    } catch (e: Exception) {
                        10
                    }
                } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    when (activeNetworkInfo.subtype) {
                        // Mobile subtypes are grouped by generation into 21, 22, 23 and 24, and
                        // any subtype not listed, including unknown, gives 20.
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM -> 21
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 22
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_IWLAN,
                        19 -> 23 // LTE_CA, not public in the SDK
                        TelephonyManager.NETWORK_TYPE_NR -> 24
                        else -> 20
                    }
                } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                    30
                } else {
                    1
                }
            } else {
                99
            }
        }

    /**
     * The first state is read before the callback exists, so JS hears about the current network
     * even if the callback fires nothing.
     */
    fun registerNetworkObserver() {
        updateNetworkState()
        resumeNetworkObserver()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            val builder: NetworkRequest.Builder = NetworkRequest.Builder()
            networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onReceive(context, null)
                }

                override fun onLost(network: Network) {
                    onReceive(context, null)
                }
            }
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback!!)
        }
    }

    /**
     * This shares the instance lock with updateNetworkState. A poll that is mid-update holds the
     * lock, so pausing waits for it to finish, and cancel(true) then stops later runs.
     */
    @Synchronized
    fun pauseNetworkObserver() {
        if (networkObserverTask != null) {
            networkObserverTask!!.cancel(true)
            networkObserverTask = null
        }
    }

    @Synchronized
    fun resumeNetworkObserver() {
        // Pausing first means repeated resumes, such as from onReceive and onMoveToForeground,
        // never leave two periodic tasks running. The initial delay of 0 triggers an immediate
        // update.
        pauseNetworkObserver()
        networkObserverTask = scheduler.scheduleAtFixedRate({
            updateNetworkState()
        }, 0, 5, TimeUnit.SECONDS)
    }

    /**
     * Clears networkCallback whether or not unregistering happened, then stops the poll.
     */
    fun unregisterNetworkObserver() {
        val context = context
        if (context != null) {
            val networkCallback = networkCallback
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
            this.networkCallback = null
        }
        pauseNetworkObserver()
    }

    /**
     * Only crossings of the threshold at 1 are reported. For example, 5 to 1 sends notifyMute, 1
     * to 0 sends nothing, and 0 to 3 sends notifyUnmute.
     */
    private fun checkVolume() {
        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        var volume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Read and replaced in one step, so checks running at once each see a different previous
        // value and a crossing is notified once.
        val previousVolume = lastVolume.getAndSet(volume)

        if (volume <= 1 && previousVolume > 1) {
            engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                val jsFunction =
                    appInfos.getProperty("notifyMute").cast(JSFunction::class.java)
                jsFunction.invoke(appInfos, arrayOf())
            }
        } else if (volume > 1 && previousVolume <= 1) {
            engine.getSingleton("AppStateManager") { appInfos: JSObject ->
                val jsFunction =
                    appInfos.getProperty("notifyUnmute").cast(JSFunction::class.java)
                jsFunction.invoke(appInfos, arrayOf())
            }
        }
    }

    /**
     * A new thread per check keeps the main-thread ContentObserver from blocking on the engine.
     * Checks may therefore overlap, which the getAndSet in checkVolume allows for.
     */
    private fun checkVolumeAsync() {
        Thread {
            checkVolume()
        }.start()
    }

    fun registerVolumeObserver() {
        checkVolumeAsync()
        // Watches all of Settings.System, including descendants, so any system setting change
        // triggers a check. Changes that do not cross the mute threshold send nothing.
        volumeObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                checkVolumeAsync()
            }
        }
        if (volumeObserver != null) {
            context.contentResolver?.registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver!!
            )
        }
    }

    /**
     * Unregisters the observer but keeps the reference. A later registerVolumeObserver replaces it
     * with a new one.
     */
    fun unregisterVolumeObserver() {
        val volumeObserver = volumeObserver
        val contentResolver = context.contentResolver
        if (volumeObserver != null && contentResolver != null) {
            contentResolver.unregisterContentObserver(volumeObserver)
        }
    }

    companion object {
        private const val TAG = "BpkAppStateMgr"
    }
}
