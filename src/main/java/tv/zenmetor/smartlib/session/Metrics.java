package tv.zenmetor.smartlib.session;

import android.annotation.SuppressLint;

import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSUndefined;
import com.hippo.quickjs.android.JSValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;

/**
 * Playback measurements copied from a script-side object into plain public fields.
 */
public class Metrics implements Serializable {

    /**
     * Redirection time.
     */
    public int redirectionTime;

    /**
     * Startup time.
     */
    public int startupTime;

    /**
     * Playback completion.
     */
    public int completion;

    /**
     * Type of the session played and measured
     */
    public String playbackType;

    /**
     * Playback duration.
     */
    public int playbackDuration;

    /**
     * Session duration.
     */
    public int sessionDuration;

    /**
     * Content duration.
     **/
    public int contentDuration;


    /**
     * Total number of stalls
     */
    public int stallsNumber;

    /**
     * Maximum stall duration
     */
    public int maxStallDuration;

    /**
     * Total duration of stalls
     */
    public int totalStallsDuration;

    /**
     * Total number of re-bufferings
     */
    public int rebufferingsNumber;

    /**
     * Maximum re-buffering duration
     */
    public int maxRebufferingDuration;

    /**
     * Total duration of re-bufferings
     */
    public int totalRebufferingDuration;

    /**
     * Minimum bitrate for the current session
     */
    public int minBitrate;

    /**
     * Maximum bitrate for the current session
     */
    public int maxBitrate;

    /**
     * Average bitrate
     */
    public int averageBitrate;

    /**
     * Total number of layer switches for the current session
     */
    public int layerSwitchesNumber;

    /**
     * Provides a map giving the time spent in each layer:
     * the key is the layer and the value is the time spent in it.
     */
    public HashMap timeSpentPerLayer;

    /**
     * Pre-startup time.
     */
    public int preStartupTime;


    /**
     * The lint check that suggests SparseArray for Integer keys is silenced because
     * getTimeSpentPerLayer returns HashMap<Integer, Integer>.
     */
    @SuppressLint("UseSparseArrays")
    public Metrics(JSValue jsValue) {
        // An undefined value gives an object with every field at its default: 0 for numbers, and
        // null for playbackType and timeSpentPerLayer.
        if  ( jsValue instanceof JSUndefined)
            return ;
        // This cast sits outside the try, so a value that is neither undefined nor castable to an
        // object throws out of the constructor.
        JSObject metrics = jsValue.cast(JSObject.class);
        // Reads run in order and stop at the first failure. That field and all later ones keep
        // their defaults. For example, if "minBitrate" is missing, the stall and rebuffering
        // fields are set, but the bitrates, layerSwitchesNumber, timeSpentPerLayer and
        // preStartupTime stay 0 or null.
        try {
            redirectionTime = metrics.getProperty("redirectionTime").cast(JSNumber.class).getInt();
            startupTime = metrics.getProperty("startupTime").cast(JSNumber.class).getInt();
            completion = metrics.getProperty("completion").cast(JSNumber.class).getInt();
            playbackType = metrics.getProperty("playbackType").cast(JSString.class).getString();
            playbackDuration = metrics.getProperty("playbackDuration").cast(JSNumber.class).getInt();
            sessionDuration = metrics.getProperty("sessionDuration").cast(JSNumber.class).getInt();
            contentDuration = metrics.getProperty("contentDuration").cast(JSNumber.class).getInt();

            stallsNumber = metrics.getProperty("stallsNumber").cast(JSNumber.class).getInt();
            maxStallDuration = metrics.getProperty("maxStallDuration").cast(JSNumber.class).getInt();
            totalStallsDuration = metrics.getProperty("totalStallsDuration").cast(JSNumber.class).getInt();

            rebufferingsNumber = metrics.getProperty("rebufferingsNumber").cast(JSNumber.class).getInt();
            maxRebufferingDuration = metrics.getProperty("maxRebufferingDuration").cast(JSNumber.class).getInt();
            totalRebufferingDuration = metrics.getProperty("totalRebufferingDuration").cast(JSNumber.class).getInt();

            minBitrate = metrics.getProperty("minBitrate").cast(JSNumber.class).getInt();
            maxBitrate = metrics.getProperty("maxBitrate").cast(JSNumber.class).getInt();
            averageBitrate = metrics.getProperty("averageBitrate").cast(JSNumber.class).getInt();

            layerSwitchesNumber = metrics.getProperty("layerSwitchesNumber").cast(JSNumber.class).getInt();


            // The map is created before the script object is read. Once the reads reach this
            // point, the getter returns a non-null map even if a later step fails.
            timeSpentPerLayer = new HashMap<Integer, Integer>();
            JSObject timeSpentPerLayerObject = metrics.getProperty("timeSpentPerLayer").cast(JSObject.class);

            JSContext jsContext = CoreEngine.getInstance().getJSContext();
            // toMap is used only to list the keys. The values are read again below as JSNumber
            // directly from the script object.
            Map<String, Object> timeSpentPerLayerMap = QuickJSUtils.toMap(jsContext,timeSpentPerLayerObject);

            // Script object keys are strings, and each one is parsed as a layer number. For
            // example, {"2": 1500, "3": 400} becomes {2=1500, 3=400}. A non-numeric key such as
            // "hd" is printed and skipped while the loop continues. A value that fails the
            // JSNumber cast is not a NumberFormatException, so it ends the loop through the outer
            // catch.
            for (String key : timeSpentPerLayerMap.keySet()) {
                try {
                    timeSpentPerLayer.put(Integer.parseInt(key), timeSpentPerLayerObject.getProperty(key).cast(JSNumber.class).getInt());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Read after the map, so any failure in the map step leaves preStartupTime at 0.
            preStartupTime = metrics.getProperty("preStartupTime").cast(JSNumber.class).getInt();

        } catch (Exception e) {
            // As in AdMetrics, the error is printed and not rethrown, so callers receive a partly
            // filled object.
            e.printStackTrace();
        }

    }

    /**
     * get the redirection time
     * @return redirection time
     */
    public int getRedirectionTime() {
        return redirectionTime;
    }

    /**
     * get the startup time
     * @return startup time
     */
    public int getStartupTime() {
        return startupTime;
    }

    /**
     * get the playback completion
     * @return the playback completion
     */
    public int getCompletion() {
        return completion;
    }

    /**
     * get the session type
     * @return the session type
     */
    public String getPlaybackType() {
        return playbackType;
    }

    /**
     * Playback duration
     * @return playback duration
     */
    public int getPlaybackDuration() {
        return playbackDuration;
    }

    /**
     * Session duration
     * @return session duration
     */
    public int getSessionDuration() {
        return sessionDuration;
    }

    /**
     * Content duration
     * @return content duration
     */
    public int getContentDuration() {
        return  contentDuration;
    }

    /**
     * Total number of stalls during the playback.
     * @return total number of stalls during the playback.
     */
    public int getStallsNumber() {
        return stallsNumber;
    }

    /**
     * Maximum stall duration during the playback.
     * @return maximum stall duration during the playback.
     */
    public int getMaxStallDuration() {
        return maxStallDuration;
    }

    /**
     * Sum duration of all stall events
     * @return sum duration of all stall events
     */
    public int getTotalStallsDuration() {
        return totalStallsDuration;
    }

    /**
     * Get the total number of rebuffering events
     * @return total number of rebuffering
     */
    public int getRebufferingsNumber() {
        return rebufferingsNumber;
    }

    /**
     * Maximum rebuffering duration during the playback.
     * @return maximum rebuffering duration during the playback.
     */
    public int getMaxRebufferingDuration() {
        return maxRebufferingDuration;
    }

    /**get total duration of re-bufferings
     * Sum duration of all re-buffering events.
     * @return total duration of re-bufferings
     */
    public int getTotalRebufferingDuration() {
        return totalRebufferingDuration;
    }

    /**
     * Minimum bitrate during the playback
     * for the current session
     * @return minimum bitrate during the playback
     * for the current session
     */
    public int getMinBitrate() {
        return minBitrate;
    }

    /**
     * Maximum bitrate during the playback
     * for the current session
     * @return maximum bitrate during the playback
     * for the current session
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Get average bitrate during the playback.
     * @return average bitrate during the playback.
     */
    public int getAverageBitrate() {
        return averageBitrate;
    }

    /**
     * Get total number of layer switches for the current session
     * @return total number of layer switches for the current session
     */
    public int getLayerSwitchesNumber() {
        return layerSwitchesNumber;
    }

    /**
     * get mapping [layer, time]:
     * The time spent in each layer
     * @return mapping [layer, time]
     */
    public HashMap<Integer, Integer> getTimeSpentPerLayer() {
        // Returns the field itself, so changes made by the caller show up in this object. The
        // result is null when the constructor stopped before the map was created.
        return timeSpentPerLayer;
    }


    /**
     * pre-startup time
     * @return pre-startup time
     */
    public int getPreStartupTime() {
        return preStartupTime;
    }

    /**
     * Prints one field per line and quotes only playbackType. A null map prints as null.
     */
    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Metrics {")
                .append("\n  RedirectionTime=")                 .append(redirectionTime)
                .append("\n  StartupTime=")                     .append(startupTime)
                .append("\n  Completion=")                      .append(completion)
                .append("\n  PlaybackType='")                   .append(playbackType)
                .append("\'\n  PlaybackDuration=")              .append(playbackDuration)
                .append("\n  SessionDuration=")                 .append(sessionDuration)
                .append("\n  ContentDuration=")                 .append(contentDuration)

                .append("\n  StallsNumber=")                    .append(stallsNumber)
                .append("\n  MaxStallDuration=")                .append(maxStallDuration)
                .append("\n  TotalStallsDuration=")             .append(totalStallsDuration)

                .append("\n  RebufferingsNumber=")              .append(rebufferingsNumber)
                .append("\n  MaxRebufferingDuration=")          .append(maxRebufferingDuration)
                .append("\n  TotalRebufferingDuration=")        .append(totalRebufferingDuration)

                .append("\n  MinBitrate=")                      .append(minBitrate)
                .append("\n  MaxBitrate=")                      .append(maxBitrate)
                .append("\n  AverageBitrate=")                  .append(averageBitrate)
                .append("\n  LayerSwitchesNumber=")             .append(layerSwitchesNumber)
                .append("\n  TimeSpentPerLayer=")               .append(timeSpentPerLayer)
                .append("\n  PreStartupTime=")                  .append(preStartupTime)
                .append("\n}");

        return stringBuilder.toString();

    }


}
