package tv.zenmetor.smartlib.ad.pal

import android.view.MotionEvent

/**
 *   Abstract class representing the PAL manager.
 */
abstract class AdPalManager
/**
 * Instantiates a new Ad PAL manager.
 */
{
    /**
     * Callback for PAL session generation.
     */
    interface AdPalManagerCallback {
        /**
         * On [AdPalSession] generated callback.
         *
         * @param adPalSession PAL Session object generated.
         */
        fun onPalSessionGeneration(adPalSession: AdPalSession?)

        /**
         * On [AdPalSession] error callback.
         *
         * @param exception Thrown exception describing the error.
         */
        fun onPalSessionGenerationFailure(exception: Exception?)
    }

    /**
     * Register a [AdPalManagerCallback] object to be notified about the PAL session generation.
     *
     * @param callback The callback to notify.
     */
    abstract fun registerPalManagerCallback(callback: AdPalManagerCallback)

    /**
     * Start the generation of the NONCE
     */
    abstract fun generateAdPalSession()

    /**
     * Unregister a [AdPalManagerCallback] object.
     *
     * @param callback The callback to unregister.
     */
    abstract fun unregisterPalManagerCallback(callback: AdPalManagerCallback?)

    /**
     * Reset the [AdPalManager]
     */
    abstract fun reset()

    /**
     * Release the [AdPalManager]
     */
    abstract fun release()

    // Actions


    /**
     * Send ad impression event to the manager.
     *
     * @param nonceManager the nonce manager concerned.
     */
    open fun sendAdImpression(nonceManager: Any?) {}

    /**
     * Send ad click event to the manager.
     *
     * @param nonceManager the nonce manager concerned.
     */
    open fun sendAdClick(nonceManager: Any?) {}

    /**
     * Send ad playback start event to the manager.
     *
     * @param nonceManager the nonce manager concerned.
     */
    open fun sendPlaybackStart(nonceManager: Any?) {}

    /**
     * Send ad playback end event to the manager.
     *
     * @param nonceManager the nonce manager concerned.
     */
    open fun sendPlaybackEnd(nonceManager: Any?) {}

    /**
     * Send ad touch event to the manager.
     *
     * @param nonceManager the nonce manager concerned.
     * @param motionEvent the [MotionEvent] triggered by the user touching the screen.
     */
    open fun sendTouch(nonceManager: Any?, motionEvent: MotionEvent?) {}

    /**
     * Set the ppid value.
     *
     * @param ppid the ppid value.
     */
    open fun setPpid(ppid: String?) {
        // The string is the method name that setValue looks up by reflection. It must match the
        // generator's setter name exactly. The overload is chosen by argument type, here String.
        setValue("setPpid", ppid)
    }

    /**
     * Set the description URL.
     * @param descriptionURL the URL value.
     */
    open fun setDescriptionURL(descriptionURL: String?) {
        setValue("setDescriptionURL", descriptionURL)
    }

    /**
     * Set the continuous playback flag.
     * @param enabled the value.
     */
    open fun setContinuousPlayback(enabled: Boolean?) {
        // AdPalManager16_3_4 filters this name out, so the flag never reaches its generator.
        setValue("setContinuousPlayback", enabled)
    }

    /**
     * Set the icons supported flag.
     * @param supported the value.
     */
    open fun setIconsSupported(supported: Boolean?) {
        // Also filtered out in AdPalManager16_3_4, like setContinuousPlayback.
        setValue("setIconsSupported", supported)
    }

    /**
     * Set the omid version.
     * @param omidVersion the omid version value.
     */
    open fun setOmidVersion(omidVersion: String?) {
        setValue("setOmidVersion", omidVersion)
    }

    /**
     * Set the omid partner.
     * @param omidPartnerName the partner name value.
     * @param omidPartnerVersion the partner version value.
     */
    open fun setOmidPartner(omidPartnerName: String?, omidPartnerVersion: String?) {
        // Both parts travel in one call. AdPalManager16_3_4 sends nothing when either part is
        // null.
        setValue("setOmidPartner", omidPartnerName, omidPartnerVersion)
    }

    /**
     * Set the player type.
     * @param playerType the player type value.
     */
    open fun setPlayerType(playerType: String?) {
        setValue("setPlayerType", playerType)
    }

    /**
     * Set the player version.
     * @param playerVersion the player version value.
     */
    open fun setPlayerVersion(playerVersion: String?) {
        setValue("setPlayerVersion", playerVersion)
    }

    /**
     * Set the supported api frameworks.
     * @param supportedApiFrameworks the supported api framework value.
     */
    open fun setSupportedApiFrameworks(supportedApiFrameworks: String?) {
        // AdPalManager16_3_4 drops this name before the reflective lookup, so the value is not
        // forwarded.
        setValue("setSupportedApiFrameworks", supportedApiFrameworks)
    }

    /**
     * Set the video player height.
     * @param height the height value.
     */
    open fun setVideoPlayerHeight(height: Int?) {
        // Resolves to the Int overload, which AdPalManager16_3_4 maps to a primitive int
        // parameter. A null height is skipped rather than passed.
        setValue("setVideoPlayerHeight", height)
    }

    /**
     * Set the video player width.
     * @param width the width value.
     */
    open fun setVideoPlayerWidth(width: Int?) {
        setValue("setVideoPlayerWidth", width)
    }

    /**
     * Set whether the ad will play muted.
     * @param muted the value.
     */
    open fun setWillAdPlayMuted(muted: Boolean?) {
        setValue("setWillAdPlayMuted", muted)
    }

    /**
     * Set whether the ad will auto play.
     * @param autoPlay the value.
     */
    open fun setWillAdAutoPlay(autoPlay: Boolean?) {
        setValue("setWillAdAutoPlay", autoPlay)
    }

    /**
     * Set the session id.
     * @param sessionId the id value.
     */
    open fun setSessionId(sessionId: String?) {
        // Dropped by AdPalManager16_3_4, like setSupportedApiFrameworks.
        setValue("setSessionId", sessionId)
    }

    /**
     * Get the consent settings.
     */
    /**
     * Set the consent settings.
     */
    var mConsentSettings: Any? = null

    /**
     * Set the consent settings.
     *
     * @param consentSettings the consent settings to set
     */
    open fun setConsentSettings(consentSettings: Any) {
        // The value is only stored here and no setValue overload carries it, so a subclass has to
        // read mConsentSettings itself. The property stays null until this is called.
        mConsentSettings = consentSettings
    }

    /**
     * Forward a value to the method named [methodName].
     *
     * @param methodName the method called.
     * @param value the data.
     */
    abstract fun setValue(methodName: String, value: String?)
    // Each overload fixes the parameter types used for the lookup. A setter taking a type not
    // covered here needs a new overload.
    abstract fun setValue(methodName: String, value1: String?, value2: String?)
    abstract fun setValue(methodName: String, value: Int?)
    abstract fun setValue(methodName: String, value: Boolean?)
}
