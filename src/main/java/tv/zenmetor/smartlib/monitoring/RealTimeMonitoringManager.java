/*
 * Passes a destination URL to the JavaScript engine's monitoring object. A lazily created shared
 * instance asks the core engine for the singleton named RealTimeMonitoringManager. It then calls
 * that object's init with the URL and drains pending JS jobs.
 */
package tv.zenmetor.smartlib.monitoring;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSString;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;

public class RealTimeMonitoringManager {

    public static RealTimeMonitoringManager instance;
    public static String TAG = "BpkRealTimeMonitoringMgr";

    public static RealTimeMonitoringManager getInstance() {
        if (instance == null) {
            instance = new RealTimeMonitoringManager();
        }
        return instance;
    }

    public void init(String url){

        CoreEngine.getInstance().getSingleton("RealTimeMonitoringManager",(jsObject ->{

            JSContext jsContext = CoreEngine.getInstance().getJSContext();

            JSFunction jsFunction = jsObject.getProperty("init").cast(JSFunction.class);
            JSString destinationUrl = jsContext.createJSString(url);

            jsFunction.invoke(jsObject,destinationUrl);

            // Runs jobs that init may have queued, such as promise continuations, so they run
            // before the callback returns.
            QuickJSUtils.executePendingJobs(jsContext);
        }));
    }

}
