package tv.zenmetor.smartlib.session;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSUndefined;
import com.hippo.quickjs.android.JSValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that contains the session report
 */
public class SessionReport implements Serializable {

    public String requestedURL;
    public String redirectedURL;
    public boolean sessionRunning;
    public String sessionId;
    public boolean teardownActivated;
    public HashMap<String, Object> smartLibParameters;
    public String playerName;
    public String playerVersion;
    public String osName;
    public String osVersion;
    public String deviceType;
    public String smartLibVersion;
    public String networkTypeListStr;
    public int nanoCDNStatus;
    public int statusCode;
    public int cdnStatusCode;
    public int nanoCDNStatusCode;
    public Metrics metrics;
    public ArrayList<AdMetrics> adMetrics;
    public long endSessionDate;
    public long endSessionRequestDate;
    public long keepaliveRequestDate;
    public long teardownRequestDate;

    /**
     * Everything is parsed in one try block, in this order. A failure stops parsing, and every
     * later field keeps its default. If requestedURL fails, smartLibParameters and adMetrics are
     * still null, because they are assigned further down.
     */
    public SessionReport(JSObject jsReport) {
        try {
            // Both URL properties are objects read through their href property, not plain strings.
            requestedURL = jsReport.getProperty("requestedURL").cast(JSObject.class).getProperty("href").cast(JSString.class).getString();
            redirectedURL = jsReport.getProperty("redirectedURL").cast(JSObject.class).getProperty("href").cast(JSString.class).getString();
            sessionRunning = jsReport.getProperty("sessionRunning").cast(JSBoolean.class).getBoolean();
            sessionId = jsReport.getProperty("sessionId").cast(JSString.class).getString();
            teardownActivated =jsReport.getProperty("teardownActivated").cast(JSBoolean.class).getBoolean();

            HashMap<String, Object> parameters = new HashMap<>();
            // The map is attached to the field before it is filled. Entries added before a failure
            // therefore remain visible in the report.
            smartLibParameters = parameters;
            JSValue value = jsReport.getProperty("smartLibParameters");
            // Only undefined skips this block and leaves an empty map. Any other value goes
            // through the object cast.
            if (!(value instanceof JSUndefined)) {
                JSObject smartLibParametersObj = value.cast(JSObject.class);
                parameters.put("analyticsAddress", smartLibParametersObj.getProperty("analyticsAddress").cast(JSString.class).getString());
                parameters.put("nanoCDNHost", smartLibParametersObj.getProperty("nanoCDNHost").cast(JSString.class).getString());
                parameters.put("zenmetorDomainNames", smartLibParametersObj.getProperty("zenmetorDomainNames").cast(JSString.class).getString());
                // forceTeardown is stored as an Integer while the other entries are Strings, so
                // readers of the map must check value types.
                parameters.put("forceTeardown", smartLibParametersObj.getProperty("forceTeardown").cast(JSNumber.class).getInt());
                parameters.put("uuid", smartLibParametersObj.getProperty("uuid").cast(JSString.class).getString());
                parameters.put("deviceType", smartLibParametersObj.getProperty("deviceType").cast(JSString.class).getString());
            }

            playerName = jsReport.getProperty("playerName").cast(JSString.class).getString();
            playerVersion = jsReport.getProperty("playerVersion").cast(JSString.class).getString();
            osName = jsReport.getProperty("osName").cast(JSString.class).getString();
            osVersion = jsReport.getProperty("osVersion").cast(JSString.class).getString();
            deviceType = jsReport.getProperty("deviceType").cast(JSString.class).getString();
            smartLibVersion = jsReport.getProperty("smartLibVersion").cast(JSString.class).getString();
            // This value comes from calling the JS method with jsReport as the receiver, not from
            // reading a property.
            networkTypeListStr = jsReport.getProperty("getNetworkTypeListStr").cast(JSFunction.class).invoke(jsReport, new JSValue[0]).cast(JSString.class).getString();
            nanoCDNStatus = jsReport.getProperty("nanoCDNStatus").cast(JSNumber.class).getInt();
            statusCode = jsReport.getProperty("statusCode").cast(JSNumber.class).getInt();
            cdnStatusCode = jsReport.getProperty("cdnStatusCode").cast(JSNumber.class).getInt();
            nanoCDNStatusCode = jsReport.getProperty("nanoCDNStatusCode").cast(JSNumber.class).getInt();

            // Metrics receives the raw JSValue and does its own conversion.
            metrics = new Metrics(jsReport.getProperty("metrics"));

            ArrayList<AdMetrics> adMetrics = new ArrayList<>();
            // As with the parameters map, the list is attached first, so ads parsed before a
            // failure are kept.
            this.adMetrics = adMetrics;
            value = jsReport.getProperty("adMetrics");
            // A missing or non-array value leaves the list empty. AdMetrics catches its own
            // errors, but a failed element cast here ends the loop and skips the date fields.
            if (value instanceof JSArray) {
                JSArray array = value.cast(JSArray.class);
                for (int i = 0; i < array.getLength(); i++) {
                    adMetrics.add(new AdMetrics(array.getProperty(i).cast(JSObject.class)));
                }
            }

            // The JS numbers are read as double and cast to long, which drops any fraction (1234.9
            // becomes 1234). The read order differs from the field order, so a failure on
            // teardownRequestDate also leaves endSessionRequestDate at 0.
            endSessionDate = (long)(jsReport.getProperty("endSessionDate").cast(JSNumber.class)).getDouble();
            keepaliveRequestDate = (long)(jsReport.getProperty("keepaliveRequestDate").cast(JSNumber.class)).getDouble();
            teardownRequestDate = (long)(jsReport.getProperty("teardownRequestDate").cast(JSNumber.class)).getDouble();
            endSessionRequestDate = (long)(jsReport.getProperty("endSessionRequestDate").cast(JSNumber.class)).getDouble();
        } catch (Exception e) {
            // As in AdMetrics, failures are only printed, and the caller gets a partly filled
            // report.
            e.printStackTrace();
        }
    }

    /**
     * Get the video URL used in the user request
     *
     * @return video URL used in the user request
     */
    public String getRequestedURL() {
        return requestedURL;
    }

    /**
     * Get the redirected URL
     *
     * @return redirected URL
     */
    public String getRedirectedURL() {
        return redirectedURL;
    }

    /**
     * Says if the session is still running
     *
     * @return if the session is still running
     */
    public boolean isSessionRunning() {
        return sessionRunning;
    }

    /**
     * Get the ID of the report session
     *
     * @return ID of the report session
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the teardown activated value
     *
     * @return teardown activated value
     */
    public boolean isTeardownActivated() {
        return teardownActivated;
    }

    /**
     * Get the SmartLib parameters of the session
     *
     * @return SmartLib parameters of the session
     */
    public HashMap<String, Object> getSmartLibParameters() {
        return smartLibParameters;
    }

    /**
     * Get the name of the application playing video
     *
     * @return name of the application playing video
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Get the version of the application playing video
     *
     * @return version of the application playing video
     */
    public String getPlayerVersion() {
        return playerVersion;
    }

    /**
     * Get the os name of the device
     *
     * @return os name of the device
     */
    public String getOsName() {
        return osName;
    }

    /**
     * Get the version of the equipment OS
     *
     * @return version of the equipment OS
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Get the type of the device
     *
     * @return type of the device
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Get the version of the smartlib used
     *
     * @return version of the smartlib used
     */
    public String getSmartLibVersion() {
        return smartLibVersion;
    }

    /**
     * Get the status of nanoCDN
     *
     * @return status of nanoCDN
     */
    public int getNanoCDNStatus() {
        return nanoCDNStatus;
    }

    /**
     * Get the status code of the session
     *
     * @return status code of the session
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Get the CDN status code of the session
     *
     * @return CDN status code of the session
     */
    public int getCDNStatusCode() {
        return cdnStatusCode;
    }

    /**
     * Get the nanoCDN status code of the session
     *
     * @return nanoCDN status code of the session
     */
    public int getNanoCDNStatusCode() {
        return nanoCDNStatusCode;
    }

    /**
     * Get the metrics of the report
     *
     * @return the metrics of the report
     */
    public Metrics getMetrics() {
        return metrics;
    }

    /**
     * Get the ad metrics of the report
     *
     * @return the ad metrics of the report
     */
    public ArrayList<AdMetrics> getAdMetrics() {
        return adMetrics;
    }

    /**
     * Timeline is not reported
     *
     * @return always null
     */
    public String getTimeline() {
        return null;
    }

    /**
     * Diversity is not reported
     *
     * @return always null
     */
    public String getDiversity() {
        return null;
    }

    /**
     * Get the end session date
     *
     * @return end session date
     */
    public long getEndSessionDate() {
        return endSessionDate;
    }

    /**
     * Get the end session request date
     *
     * @return end session request date
     */
    public long getEndSessionRequestDate() {
        return endSessionRequestDate;
    }

    /**
     * Get the keepalive request date
     *
     * @return keepalive request date
     */
    public long getKeepaliveRequestDate() {
        return keepaliveRequestDate;
    }

    /**
     * Get the teardown request date
     *
     * @return teardown request date
     */
    public long getTeardownRequestDate() {
        return teardownRequestDate;
    }

    @Override
    public String toString() {
        // endSessionDate and teardownRequestDate are not printed. Timeline and Diversity always
        // show as 'null'.
        return "SessionReport " +
                "{\n" +
                "RequestedURL='" + requestedURL + '\'' +
                "\nRedirectedURL='" + redirectedURL + '\'' +
                "\nSessionRunning=" + sessionRunning +
                "\nSessionId='" + sessionId + '\'' +
                "\nTeardownActivated=" + teardownActivated +
                "\nSmartLibParameters=" + smartLibParameters +
                "\nPlayerName='" + playerName + '\'' +
                "\nPlayerVersion='" + playerVersion + '\'' +
                "\nOsName='" + osName + '\'' +
                "\nOsVersion='" + osVersion + '\'' +
                "\nDeviceType='" + deviceType + '\'' +
                "\nSmartLibVersion='" + smartLibVersion + '\'' +
                "\nNanoCDNStatus=" + nanoCDNStatus +
                "\nStatusCode=" + statusCode +
                "\nCDNStatusCode=" + cdnStatusCode +
                "\nNanoCDNStatusCode=" + nanoCDNStatusCode +
                "\nMetrics=" + metrics +
                "\nAdMetrics=" + adMetrics +
                "\nTimeline='" + getTimeline() + '\'' +
                "\nDiversity='" + getDiversity() + '\'' +
                "\nEndSessionRequestDate=" + endSessionRequestDate +
                "\nKeepaliveRequestDate=" + keepaliveRequestDate +
                "\nNetworkType=" + networkTypeListStr +
                "\n}";
    }
}
