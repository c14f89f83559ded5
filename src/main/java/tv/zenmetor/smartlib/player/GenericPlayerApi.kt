package tv.zenmetor.smartlib.player

import tv.zenmetor.smartlib.engine.manager.LoggerManager
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler

/**
 * Base class for app players. Each notify* call forwards to the handler set by
 * GenericPlayerAdapter.attachPlayer. If no handler is attached, it logs an implementation error
 * and the event is dropped; nothing is thrown.
 */
abstract class GenericPlayerApi: IGenericPlayerApi {

    companion object {
        private const val TAG = "BpkGenericPlayerApi"
    }

    /**
     * Notifies core engine that the precache is finished when the player starts buffering chunks
     */
    fun notifyPrecacheEnded() {
        // The safe call still matters after the null check. If detachPlayer clears the handler in
        // between, the call becomes a silent no-op instead of throwing.
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyPrecacheEnded()
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer should be called prior to onPrecachedEnded event. This event is called when the player starts buffering chunks.")
        }

    }
    /**
     * Notify to video analytics that the first image is displayed
     */

    fun notifyFirstImage() {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyFirstImage()
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyFirstImage. This event is called when the first image is displayed.")
        }
    }

    /**
     * Notify to video analytics of a pause on the player
     */
    fun notifyPause()  {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyPause()
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyPause.")
        }
    }

    /**
     * Notify to video analytics of a resume on the player
     */
    fun notifyResume()  {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyResume()
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyResume.")
        }
    }

    /**
     * Notify to video analytics of a layer switch with new bitrate
     * @param newBitrate the new bitrate
     */
    fun notifyLayerSwitch(newBitrate: Int)  {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyLayerSwitch(newBitrate)
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyLayerSwitch.")
        }
    }

    /**
     * Notify to video analytics of a start stall on the player
     */
    fun notifyStallStart() {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyStallStart()
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyStallStart.")
        }
    }

    /**
     * Notify to video analytics of an end stall on the player
     * @param isPlaying    true if the player is playing a content. False otherwise
     */
    fun notifyStallEnd(isPlaying: Boolean)  {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifyStallEnd(isPlaying)
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifyStallEnd.")
        }
    }

    /**
     * Notify to video analytics of a seek
     * @param previousPosition  the position before the seek request
     * @param newPosition the position when the seek is finished
     */
    fun notifySeek(previousPosition: Long, newPosition: Long)  {
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.notifySeek(previousPosition, newPosition)
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to notifySeek.")
        }
    }

    /**
     * Notify an error code to BPK reporter
     * @param playerErrorCode the code of error. It must be a string
     */
    fun setPlayerErrorCode(playerErrorCode: String?) {
        // The error code has to be set before stopStreamingSession, as the logged message states.
        // A null code is passed through unchanged.
        if(playerAdapterHandler != null) {
            playerAdapterHandler?.setPlayerErrorCode(playerErrorCode)
        } else {
            LoggerManager.instance.printErrorLogs(TAG, "Implementation error: session.attachPlayer(...) should be called prior to setPlayerErrorCode. This has to be called before stopStreamingSession when the player error code as a string.")
        }
    }

    /**
     * GenericPlayerAdapter.attachPlayer sets this, and detachPlayer resets it to null. Passing
     * null turns every notify* call into a logged error.
     */
    fun setPlayerAdapterHandler(playerAdapterHandler: PlayerAdapterHandler?) {
        this.playerAdapterHandler = playerAdapterHandler
    }

    /**
     * This stays null until a GenericPlayerAdapter attaches, so events sent before attachPlayer
     * are lost.
     */
    private var playerAdapterHandler: PlayerAdapterHandler? = null
}
