package tv.zenmetor.smartlib.ad.simid

import com.hippo.quickjs.android.JSObject

class GenericSimidControllerAdapter : SimidControllerAdapterHandler() {
    private var controllerApi: IGenericSimidControllerApi? = null
    private var controllerImpl: GenericSimidControllerApi? = null

    override fun getName(): String {
        return controllerApi?.let { it.simidControllerName } ?: "Generic"
    }

    override fun checkSimidController(player: Any): Boolean {
        return (player is IGenericSimidControllerApi) || (player is GenericSimidControllerApi)
    }

    override fun attachSimidController(adapter: JSObject, player: Any, origin: String?): Boolean {
        if (checkSimidController(player)) {
            super.attachSimidController(adapter, player, origin)
            controllerApi = player as IGenericSimidControllerApi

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
