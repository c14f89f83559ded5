package tv.zenmetor.smartlib.ad.pal;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Generic class to generate PAL session
 */
public abstract class AdPalManager {

    /**
     * Null until setConsentSettings is called. Subclasses decide how and when it is used.
     */
    protected Object mConsentSettings = null;

    /**
     * Creator
     * @param applicationContext Application context
     */
    public AdPalManager(Context applicationContext) {

    }

    /**
     * Register PAL session generation callback
     * @param callback
     */
    public abstract void registerPalManagerCallback(AdPalManagerCallback callback);

    /**
     * Initiate the generation of a PAL session
     */
    public abstract void generateAdPalSession();

    /**
     * Unregister PAL session generation callback
     * @param callback
     */
    public abstract void unregisterPalManagerCallback(AdPalManagerCallback callback);

    /**
     * Reset the manager
     */
    public abstract void reset();

    /**
     * Release the manager
     */
    public abstract void release();

    /**
     * Set the mConsentSettings
     * @param consentSettings
     */
    public void setConsentSettings(Object consentSettings) {
        // Only stores the object. Nothing is forwarded to the SDK here.
        this.mConsentSettings = consentSettings;
    };

    /**
     * Send an ad click event to the related nonce manager.
     * @param nonceManager The related nonce manager.
     */
    public void sendAdClick(Object nonceManager) {

    };

    /**
     * Send an ad impression event to the related nonce manager.
     * @param nonceManager The related nonce manager.
     */
    public void sendAdImpression(Object nonceManager) {

    };

    /**
     * 	Send a playback end event to the related nonce manager.
     * @param nonceManager The related nonce manager.
     */
    public void sendPlaybackEnd(Object nonceManager) {

    };

    /**
     * 	Send a playback start event to the related nonce manager.
     * @param nonceManager The related nonce manager.
     */
    public void sendPlaybackStart(Object nonceManager) {

    };

    /**
     * 	Send a touch event to the related nonce manager.
     * @param nonceManager The related nonce manager.
     * @param motionEvent The tapped MotionEvent.
     */
    public void sendTouch(Object nonceManager, MotionEvent motionEvent) {

    };

    /**
     * Set field to be used in ad targeting
     * @param key String key to set
     * @param value Value to set
     */
    public abstract void setValue(String key, String value);
    /**
     * The key is the name of the SDK method the subclass invokes. The overload picks the parameter
     * types looked up: two Strings, int or boolean.
     */
    public abstract void setValue(String key, String name, String value);
    public abstract void setValue(String key, int value);
    public abstract void setValue(String key, boolean value);

    /**
     * Provide the URL of the video content to Google Ad Manager.
     * @param descriptionUrl The content URL.
     */
    public void setDescriptionURL(String descriptionUrl) {
        // Each setter passes its own name as the key, so the setter name must equal the SDK method
        // name for reflection-based subclasses.
        this.setValue("setDescriptionURL", descriptionUrl);
    }

    /**
     * Set OMID partner information.
     * @param partnerName Partner name.
     * @param partnerVersion Partner version.
     */
    public void setOmidPartner(String partnerName, String partnerVersion) {
        // Uses the two-String overload, so the SDK method must take exactly two String parameters.
        this.setValue("setOmidPartner", partnerName, partnerVersion);
    }

    /**
     * Provide the version of the Open Measurement SDK to Google Ad Manager.
     * @param omidVersion The version of the OM SDK.
     */
    public void setOmidVersion(String omidVersion) {
        this.setValue("setOmidVersion", omidVersion);
    }

    /**
     * Provide the player type of your video player to Google Ad Manager.
     * @param playerType One of the Android player types.
     */
    public void setPlayerType(String playerType) {
        this.setValue("setPlayerType", playerType);
    }

    /**
     * Provide version of your video player to Google Ad Manager.
     * @param playerVersion Player version.
     */
    public void setPlayerVersion(String playerVersion) {
        this.setValue("setPlayerVersion", playerVersion);
    }

    /**
     * 	Provide a PPID signal to Google Ad Manager.
     * @param ppid The PPID value.
     */
    public void setPpid(String ppid) {
        this.setValue("setPpid", ppid);
    }

    /**
     * Provide the height of your video player to Google Ad Manager.
     * @param videoPlayerHeight The height of your player in pixels.
     */
    public void setVideoPlayerHeight(int videoPlayerHeight) {
        // Uses the int overload, which subclasses match against a primitive int parameter.
        this.setValue("setVideoPlayerHeight", videoPlayerHeight);
    }

    /**
     * Provide the width of your video player to Google Ad Manager.
     * @param videoPlayerWidth The width of your player in pixels.
     */
    public void setVideoPlayerWidth(int videoPlayerWidth) {
        this.setValue("setVideoPlayerWidth", videoPlayerWidth);
    }

    /**
     * Provide the information if video ad autoplay is enabled in your player.
     * @param willAdAutoPlay True if video ad autoplay is enabled, false otherwise.
     */
    public void setWillAdAutoPlay(boolean willAdAutoPlay) {
        this.setValue("setWillAdAutoPlay", willAdAutoPlay);
    }

    /**
     * Provide the information if video ads will be played muted.
     * @param willAdPlayMuted True if video ads are played muted, false otherwise.
     */
    public void setWillAdPlayMuted(boolean willAdPlayMuted) {
        this.setValue("setWillAdPlayMuted", willAdPlayMuted);
    }

    /**
     * PAL session generation callback interface
     */
    public interface AdPalManagerCallback {

        /**
         * Receives a session built around the generated nonce.
         */
        public void onPalSessionGeneration(AdPalSession sess);

        /**
         * Called instead of onPalSessionGeneration when nonce generation fails.
         */
        public void onPalSessionGenerationFailure(Exception e);
    }
}
