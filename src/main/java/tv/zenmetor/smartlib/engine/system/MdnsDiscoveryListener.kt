/*
 * Receives mDNS discovery callbacks from InternalMdnsManager, logs start, stop and failures, and
 * passes found and lost services on to script. For those two events it asks the core engine for
 * the MdnsManager singleton. In the callback given to getSingleton, it calls that object's
 * onServiceFound or onServiceLost with the service name and an IPv4 address string.
 */
package tv.zenmetor.smartlib.engine.system

import com.hippo.quickjs.android.JSFunction
import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import javax.jmdns.ServiceInfo

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class MdnsDiscoveryListener(
    private val coreEngine: CoreEngine
) : InternalMdnsManager.DiscoveryListener {

    /**
     * Taken once from the engine at construction; both notify helpers build their argument strings
     * in this context.
     */
    private val jsContext: JSContext = coreEngine.jsContext

    /**
     * Start and stop failures are only logged with their error code, so script is not told that
     * discovery failed.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        LoggerManager.instance.printWarnLogs(TAG, "Discovery failed: Error code:$errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        LoggerManager.instance.printWarnLogs(TAG, "Discovery failed: Error code:$errorCode")
    }

    override fun onDiscoveryStarted(serviceType: String) {
        LoggerManager.instance.printDebugLogs(TAG, "Service discovery started")
    }

    override fun onDiscoveryStopped(serviceType: String) {
        LoggerManager.instance.printDebugLogs(TAG, "Discovery stopped: $serviceType")
    }

    override fun onServiceFound(serviceInfo: ServiceInfo) {
        LoggerManager.instance.printDebugLogs(TAG, "Service discovery success: $serviceInfo")
        // Only the first IPv4 address is passed on. A service with no IPv4 address is not: the
        // core takes IPv4 hosts.
        val address = serviceInfo.inet4Addresses.firstOrNull() ?: return
        val ipAddress = address.hostAddress
        // The address is worked out here, before the singleton lookup, and captured by the
        // callback for whenever that callback runs.
        coreEngine.getSingleton("MdnsManager") { obj ->
            notifyServiceFound(this@MdnsDiscoveryListener, serviceInfo, ipAddress, obj)
        }
    }

    override fun onServiceLost(serviceInfo: ServiceInfo) {
        // A removal may carry no address: the core then drops the host by its service name.
        val address = serviceInfo.inet4Addresses.firstOrNull()
        val ipAddress = address?.hostAddress
        // Unlike onServiceFound, this does not return early, so ipAddress may be null here.
        coreEngine.getSingleton("MdnsManager") { obj ->
            notifyServiceLost(this@MdnsDiscoveryListener, serviceInfo, ipAddress, obj)
        }
    }

    companion object {
        private const val TAG = "BpkMdnsDiscoveryListener"

        /**
         * Looks up the function on the singleton object at call time and invokes it with that
         * object as this. It passes the name and then the address as two JS strings.
         */
        private fun notifyServiceFound(
            mdnsDiscoveryListener: MdnsDiscoveryListener,
            serviceInfo: ServiceInfo,
            ipAddress: String?,
            obj: JSObject
        ) {
            val function = obj.getProperty("onServiceFound").cast(JSFunction::class.java)
            function.invoke(
                obj,
                arrayOf<JSValue>(
                    mdnsDiscoveryListener.jsContext.createJSString(serviceInfo.name),
                    mdnsDiscoveryListener.jsContext.createJSString(ipAddress)
                )
            )
        }

        private fun notifyServiceLost(
            mdnsDiscoveryListener: MdnsDiscoveryListener,
            serviceInfo: ServiceInfo,
            ipAddress: String?,
            obj: JSObject
        ) {
            val function = obj.getProperty("onServiceLost").cast(JSFunction::class.java)
            function.invoke(
                obj,
                arrayOf<JSValue>(
                    mdnsDiscoveryListener.jsContext.createJSString(serviceInfo.name),
                    mdnsDiscoveryListener.jsContext.createJSString(ipAddress)
                )
            )
        }
    }
}
