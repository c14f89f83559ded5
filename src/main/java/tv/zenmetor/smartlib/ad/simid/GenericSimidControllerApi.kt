/*
 * Base for app-side SIMID controllers that report PostMessage traffic. Each sent or received
 * message goes to the adapter handler that GenericSimidControllerAdapter sets on attach. When no
 * handler is set, before attach or after detach, an error is logged instead.
 */
package tv.zenmetor.smartlib.ad.simid

import tv.zenmetor.smartlib.engine.manager.LoggerManager

abstract class GenericSimidControllerApi : IGenericSimidControllerApi {
    private var adapterHandler: SimidControllerAdapterHandler?=null

    /**
     * Passing null unlinks the controller, so later messages are only logged.
     */
    fun setSimidControllerAdapterHandler(simidControllerAdapterHandler: SimidControllerAdapterHandler?) {
        adapterHandler = simidControllerAdapterHandler
    }

    fun onMessageSent(message: String) {
        adapterHandler?.let {
            it.onMessageSent(message)
        } ?: LoggerManager.instance.printErrorLogs(
            TAG,
            "Implementation error: session.attachSimidController(...) should be called prior to onMessageSent. This event is called when a PostMessage is sent."
        )
    }

    fun onMessageReceived(message: String) {
        adapterHandler?.let {
            it.onMessageReceived(message)
        } ?: LoggerManager.instance.printErrorLogs(
            TAG,
            "Implementation error: session.attachSimidController(...) should be called prior to onMessageReceived. This event is called when a PostMessage is received."
        )
    }

    companion object {
        private const val TAG = "BpkGenericSimidControllerApi"
    }
}
