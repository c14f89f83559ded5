/*
 * Adapts a controller that implements IGenericSimidControllerApi to the JS SIMID adapter.
 * Attaching installs the shared JS functions through the base class. When the controller is a
 * GenericSimidControllerApi, it also registers this adapter as that controller's handler, so the
 * controller's onMessageSent and onMessageReceived calls reach JS. Detaching removes that link
 * before clearing the base state.
 */
package tv.zenmetor.smartlib.ad.simid

import com.hippo.quickjs.android.JSObject

class GenericSimidControllerAdapter : SimidControllerAdapterHandler() {
    private var controllerApi: IGenericSimidControllerApi? = null
    private var controllerImpl: GenericSimidControllerApi? = null

    override fun getName(): String {
        // Returns "Generic" before a controller is attached and after detach, because
        // controllerApi is null then.
        return controllerApi?.let { it.simidControllerName } ?: "Generic"
    }

    override fun checkSimidController(simidController: Any): Boolean {
        return (simidController is IGenericSimidControllerApi) || (simidController is GenericSimidControllerApi)
    }

    override fun attachSimidController(adapter: JSObject, simidController: Any, origin: String?): Boolean {
        if (checkSimidController(simidController)) {
            super.attachSimidController(adapter, simidController, origin)
            controllerApi = simidController as IGenericSimidControllerApi

            controllerApi?.let {
                if (it is GenericSimidControllerApi) {
                    controllerImpl = it
                    it.setSimidControllerAdapterHandler(this)
                }
                return true
            } ?: return false
        }

        return false
    }

    override fun detachSimidController() {
        controllerImpl?.let {
            it.setSimidControllerAdapterHandler(null)
        }
        controllerImpl = null
        controllerApi = null

        super.detachSimidController()
    }

    companion object
}
