/*
 * Connects a host player that implements IGenericPlayerApi to the engine's PlayerAdapterHandler.
 * The metadata getters read from the attached player and fall back to fixed values when no player
 * is attached. attachPlayer stores the player, and if it is a GenericPlayerApi, it also registers
 * this handler so that the player's notify calls reach the engine; detachPlayer breaks that link
 * before calling the superclass. The singleton hooks add this adapter to
 * CGenericPlayerEventListener or remove it, and that listener then sends session events to it.
 */
package tv.zenmetor.smartlib.player

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler

class GenericPlayerAdapter: PlayerAdapterHandler() {

    companion object {
        private const val TAG = "BpkGenericPlayerAdapter"
    }

    override val name: String get() {
        return iPlayer?.playerName ?: "Generic"
    }

    override val version: String get() {
        return iPlayer?.version ?: "0"
    }

    /**
     * -1 means no player is attached, so before attachPlayer, bitrate reads -1.
     */
    override val bitrate: Int get() {
        return iPlayer?.currentBitrate ?: -1
    }

    override val position: Double get() {
        // The Long value from the player is widened to Double; no unit conversion happens here.
        return iPlayer?.currentPosition?.toDouble() ?: 0.0
    }

    override val duration: Double get() {
        return iPlayer?.totalDuration?.toDouble() ?: 0.0
    }

    override fun initSessionPlayerObjects() {
    }

    override fun releaseSessionPlayerObjects() {
    }

    override fun checkPlayer(player: Any, listener: Any?): Boolean {
        return (player is IGenericPlayerApi || player is GenericPlayerApi)
    }

    override fun attachPlayer(adapter: JSObject, player: Any, listener: Any?): Boolean {
        // A player of an unsupported type makes this return false without calling the superclass
        // or changing the stored references.
        if (checkPlayer(player, listener)) {
            super.attachPlayer(adapter, player, listener)
            // The cast holds because checkPlayer passed and GenericPlayerApi implements
            // IGenericPlayerApi.
            iPlayer = player as IGenericPlayerApi
            if (player is GenericPlayerApi) {
                this.player = player
                // From here on, that player's notify methods forward to this handler instead of
                // logging an implementation error.
                player.setPlayerAdapterHandler(this)
            }
            return true
        }
        return false
    }

    override val capabilities: JSValue get() {
        val context = CoreEngine.instance.jsContext
        val capabilities = context.createJSObject()
        capabilities.setProperty("adTracking", context.createJSBoolean(false))
        // A capability map from the host replaces the default object entirely, so adTracking=false
        // is reported only when the host returns null.
        return iPlayer?.capabilities?.let { QuickJSUtils.toJS(context, it).cast(JSObject::class.java) } ?: capabilities
    }

    override fun attachPlayerFromSmartLibSingleton() {
        LoggerManager.instance.printDebugLogs(TAG, "Attaching generic player to SmartLib singleton")
        CGenericPlayerEventListener.getInstance().addPlayerAdapter(this)
    }

    override fun detachPlayer() {
        // Clearing the handler first means that later notify calls from the host log an error
        // instead of reaching a detached adapter.
        player?.setPlayerAdapterHandler(null)
        player = null
        iPlayer = null
        super.detachPlayer()
    }

    override fun detachPlayerFromSmartLibSingleton() {
        LoggerManager.instance.printDebugLogs(TAG, "Detaching generic player from SmartLib singleton")
        CGenericPlayerEventListener.getInstance().removePlayerAdapter(this)
    }

    /**
     * iPlayer is set for every accepted player, but player is set only when the player is a
     * GenericPlayerApi.
     */
    private var iPlayer: IGenericPlayerApi? = null
    private var player: GenericPlayerApi? = null
}
