/*
 * Lets script start and stop mDNS discovery for one service type. Each start creates a fresh
 * InternalMdnsManager and MdnsDiscoveryListener. The discovering flag turns repeated starts into
 * no-ops until stop or release clears it.
 */
package tv.zenmetor.smartlib.engine.system

import android.content.Context

import com.hippo.quickjs.android.JSObject

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.InternalMdnsManager

class MdnsHandler(
    context: Context,
    private val coreEngine: CoreEngine
) {

    private val context: Context
    private val jsContext: JSContext
    private var discoveryManager: InternalMdnsManager? = null
    private var discoveryListener: MdnsDiscoveryListener? = null
    /**
     * Stays true from start until stop. While it is true, start ignores its argument, so changing
     * the service type needs a stop first.
     */
    private var discovering: Boolean = false

    init {
        // Uses the application context when there is one, so the handler does not hold on to the
        // context it was given.
        this.context = if (context.applicationContext != null) context.applicationContext else context
        this.jsContext = coreEngine.jsContext
    }

    fun createJSObject(): JSObject {
        val mdnsHandlerJS = jsContext.createJSObject()
        val methodDefinitions = listOf(
            JSHelper.MethodDefinition(
                name = "start",
                returnType = Void::class.java,
                params = arrayOf(String::class.java)
            ),
            JSHelper.MethodDefinition(
                name = "stop",
                returnType = Void::class.java
            )
        )

        for (def in methodDefinitions) {
            val success = JSHelper.addMethod(
                jsContext,
                this,
                mdnsHandlerJS,
                def.name,
                def.returnType,
                *def.params
            )

            if (!success) {
                break
            }
        }

        return mdnsHandlerJS
    }

    fun release() {
        stop()
    }

    /**
     * Any previous manager is stopped with the old listener before it is replaced. The new
     * listener is created after the new manager, and discoverServices starts sending results to
     * it.
     */
    fun start(serviceType: String) {
        if (!discovering) {
            discovering = true
            if (discoveryManager != null) {
                discoveryManager!!.stopServiceDiscovery(discoveryListener)
            }
            discoveryManager = InternalMdnsManager(context, serviceType)
            discoveryManager!!.stopServiceDiscovery(discoveryListener)
            discoveryListener = null
            val listener = MdnsDiscoveryListener(coreEngine)
            discoveryListener = listener
            discoveryManager!!.discoverServices(listener)
        }
    }

    /**
     * Works whether or not start ran: with no manager it only clears the listener and the flag.
     * The manager is kept, so the next start stops it again before replacing it.
     */
    fun stop() {
        if (discoveryManager != null) {
            discoveryManager!!.stopServiceDiscovery(discoveryListener)
        }
        discoveryListener = null
        discovering = false
    }
}
