package tv.zenmetor.smartlib.session;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.io.Serializable;

/**
 * Class that contains ad metrics for the report
 */
public class AdMetrics implements Serializable {
    public boolean adSkippable;
    public boolean adSkipped;
    public int adProgress;
    public int adDuration;
    public int stallsNumber;
    public int stallsDuration;
    public int layerSwitchesNumber;
    public int averageBitrate;
    public String creativeId;
    public String adId;

    /**
     * Properties are read in field order inside one try block. The first missing or mistyped
     * property throws, and every later field keeps its default (false, 0 or null). For example, if
     * adDuration fails, adProgress is set but the remaining fields stay at their defaults.
     */
    public AdMetrics(JSObject adMetrics) {
        try {
            adSkippable = adMetrics.getProperty("adSkippable").cast(JSBoolean.class).getBoolean();
            adSkipped = adMetrics.getProperty("adSkipped").cast(JSBoolean.class).getBoolean();
            adProgress = adMetrics.getProperty("adProgress").cast(JSNumber.class).getInt();
            adDuration = adMetrics.getProperty("adDuration").cast(JSNumber.class).getInt();
            stallsNumber = adMetrics.getProperty("stallsNumber").cast(JSNumber.class).getInt();
            stallsDuration = adMetrics.getProperty("stallsDuration").cast(JSNumber.class).getInt();
            layerSwitchesNumber = adMetrics.getProperty("layerSwitchesNumber").cast(JSNumber.class).getInt();
            averageBitrate = adMetrics.getProperty("averageBitrate").cast(JSNumber.class).getInt();
            creativeId = adMetrics.getProperty("creativeId").cast(JSString.class).getString();
            adId = adMetrics.getProperty("adId").cast(JSString.class).getString();
        } catch (Exception e) {
            // A parse failure is only printed, so callers still get an object and cannot tell a
            // partial parse from a complete one.
            e.printStackTrace();
        }
    }

    /**
     * Get the skippable property of the ad
     *
     * @return skippable property
     */
    public boolean isAdSkippable() {
        return adSkippable;
    }

    /**
     * Get if the ad was skipped by the viewer
     *
     * @return true if ad was skipped by the viewer
     */
    public boolean isAdSkipped() {
        return adSkipped;
    }

    /**
     * Get the ad progression
     *
     * @return ad progression
     */
    public int getAdProgress() {
        return adProgress;
    }

    /**
     * Get the ad duration
     *
     * @return ad duration
     */
    public int getAdDuration() {
        return adDuration;
    }

    /**
     * Get the number of stalls during the ad
     *
     * @return number of stalls during the ad
     */
    public int getStallsNumber() {
        return stallsNumber;
    }

    /**
     * Get the duration of stalls during the ad
     *
     * @return duration of stalls during the ad
     */
    public int getStallsDuration() {
        return stallsDuration;
    }

    /**
     * Get the Number of quality switches during the ad
     *
     * @return Number of quality switches during the ad
     */
    public int getLayerSwitchesNumber() {
        return layerSwitchesNumber;
    }

    /**
     * Get the Average bitrate of the ad
     *
     * @return Average bitrate of the ad
     */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    /**
     * Get the creative Id of the ad
     *
     * @return creative Id of the ad
     */
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Get the ad Id of the ad
     *
     * @return ad Id of the ad
     */
    public String getAdId() {
        return adId;
    }

    @Override
    public String toString() {
        // The labels carry an "m" prefix that the field names do not, so log output does not match
        // the getter or field names.
        return "AdMetrics{" +
                "mAdSkippable=" + adSkippable +
                ", mAdSkipped=" + adSkipped +
                ", mAdProgress=" + adProgress +
                ", mAdDuration=" + adDuration +
                ", mStallsNumber=" + stallsNumber +
                ", mStallsDuration=" + stallsDuration +
                ", mLayerSwitchesNumber=" + layerSwitchesNumber +
                ", mAverageBitrate=" + averageBitrate +
                ", mCreativeId='" + creativeId + '\'' +
                ", mAdId='" + adId + '\'' +
                '}';
    }
}
