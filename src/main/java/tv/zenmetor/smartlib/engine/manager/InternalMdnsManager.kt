package tv.zenmetor.smartlib.engine.manager

import android.content.Context
import android.net.wifi.WifiManager

import java.io.IOException
import java.net.InetAddress

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

/**
 * Runs JmDNS discovery for one service type on a background thread, with at most one runner per
 * instance.
 */
class InternalMdnsManager(private val context: Context, private val serviceType: String) {
    private var discoveryListener: DiscoveryListener? = null
    private var runner: InternalMdnsRunner? = null

    fun discoverServices(discoveryListener: DiscoveryListener) {
        // Discovery starts unless it is already running; stopServiceDiscovery clears the
        // listener, so a later call starts a new runner.
        if (this.discoveryListener == null) {
            this.discoveryListener = discoveryListener
            if (runner != null) {
                runner!!.stopRunner()
            }
            runner = InternalMdnsRunner(context, serviceType, discoveryListener)
            runner!!.startRunner()
        }
    }

    /**
     * The interrupt wakes the runner from its sleep, so it sees the stop flag without waiting up
     * to one second.
     */
    fun stopServiceDiscovery(discoveryListener: DiscoveryListener?) {
        runner?.stopRunner()
        runner?.interrupt()
        this.discoveryListener = null
    }

    class InternalMdnsRunner(
        private val context: Context,
        private val serviceType: String,
        private val listener: DiscoveryListener
    ) : Thread() {
        private var running = true
        private var multicastLock: WifiManager.MulticastLock? = null
        private var jmdns: JmDNS? = null
        private var serviceListener: ServiceListener? = null

        fun startRunner() {
            start()
        }

        fun stopRunner() {
            running = false
        }

        override fun run() {
            // Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS depends on
            // them. The lock is released in releaseResources on every exit path.
            multicastLock = (context.applicationContext.getSystemService(
                Context.WIFI_SERVICE
            ) as WifiManager).createMulticastLock("SmartLib.DNSLock")
            multicastLock?.setReferenceCounted(true)
            multicastLock?.acquire()

            try {
                // print message
                LoggerManager.instance
                    .printDebugLogs(TAG, "Discovery runner started " + this.hashCode())

                //create the JmDNS service
                for (i in 0..19) {
                    // JmDNS creation is tried up to 20 times, 50 ms apart, giving roughly one
                    // second before discovery is reported as failed.
                    try {
                        jmdns = JmDNS.create(InetAddress.getByName("0.0.0.0"), "")
                        break
                    } catch (e: IOException) {
                        try {
                            sleep(50L)
                        } catch (e1: Exception) {
                        }
                    }
                }

                // On failure the lock is released and onStartDiscoveryFailed is sent with error
                // code 0. onDiscoveryStarted is never sent in this case.
                if (jmdns == null) {
                    // print message
                    LoggerManager.instance
                        .printDebugLogs(TAG, "Discovery runner start failed " + this.hashCode())

                    //release resources
                    releaseResources()
                    stopRunner()
                    listener.onStartDiscoveryFailed(serviceType, 0)
                    return
                }

                //stop request during the create
                if (!running) {
                    //release resources
                    releaseResources()
                    return
                }

                //return the callback to the listener
                listener.onDiscoveryStarted(serviceType)

                //create a listener for the services which found later
                serviceListener = object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                    }

                    override fun serviceRemoved(event: ServiceEvent) {
                        //return the callback to the listener
                        listener.onServiceLost(event.info)
                    }

                    // serviceAdded events are ignored. The listener only learns of a service once
                    // serviceResolved delivers it.
                    override fun serviceResolved(event: ServiceEvent) {
                        //return the callback to the listener
                        listener.onServiceFound(event.info)
                    }
                }

                //add service listener to the JmDNS service
                jmdns?.addServiceListener(serviceType, serviceListener)

                //start the while loop
                while (true) {
                    try {
                        //stop request
                        if (!running) {
                            //release resources
                            releaseResources()

                            // print message
                            LoggerManager.instance.printDebugLogs(
                                TAG, "Discovery runner stopped " + this.hashCode()
                            )

                            //return the callback to the listener
                            listener.onDiscoveryStopped(serviceType)
                            return
                        }

                        //wait before checking the stop request again
                        try {
                            // The stop flag is checked about once a second. An interrupt ends the
                            // sleep early and the loop re-checks the flag.
                            sleep(1000L)
                        } catch (e: Exception) {
                        } //ignore
                    } catch (e: Exception) {
                        //release resources
                        releaseResources()
                        return
                    }
                }
            } catch (e: Exception) {
                //release resources
                releaseResources()
                return
            }
        }

        // release resources
        private fun releaseResources() {
            // unregister all services
            jmdns?.unregisterAllServices()
            // remove the service listener
            if (serviceListener != null && jmdns != null) {
                jmdns?.removeServiceListener(serviceType, serviceListener)
            }

            // A close failure is reported as onStopDiscoveryFailed with code 0. The multicast lock
            // is still released afterwards.
            try {
                // close the JmDNS instance
                jmdns?.close()
            } catch (e: IOException) {
                //return the callback to the listener
                listener.onStopDiscoveryFailed(serviceType, 0)
            }

            //  release the lock
            multicastLock?.release()
        }
    }

    /**
     * Callbacks come from the runner thread or from JmDNS's own threads, not the main thread.
     */
    interface DiscoveryListener {
        fun onStartDiscoveryFailed(serviceType: String, errorCode: Int)
        fun onStopDiscoveryFailed(serviceType: String, errorCode: Int)
        fun onDiscoveryStarted(serviceType: String)
        fun onDiscoveryStopped(serviceType: String)
        fun onServiceFound(serviceInfo: ServiceInfo)
        fun onServiceLost(serviceInfo: ServiceInfo)
    }

    companion object {
        private const val TAG = "BpkInternalMdnsManager"
    }
}
