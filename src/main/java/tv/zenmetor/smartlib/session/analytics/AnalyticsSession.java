/*
 * Session subclass with no behavior of its own; it hands its QuickJS object to AbstractSession.
 */
package tv.zenmetor.smartlib.session.analytics;

import com.hippo.quickjs.android.JSObject;

import tv.zenmetor.smartlib.session.streaming.AbstractSession;

public class AnalyticsSession extends AbstractSession {

    public AnalyticsSession(JSObject jsSmartLibSession) {
        super(jsSmartLibSession);
    }

}
