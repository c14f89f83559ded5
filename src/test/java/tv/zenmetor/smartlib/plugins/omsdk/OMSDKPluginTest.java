/*
 * With the shared ad-test setup already run, the OM SDK plugin has logged under BpkOMSDKMgr that
 * it is not loaded, yet the SDK is initialised and a new session still builds a query with a
 * sessionId.
 */
package tv.zenmetor.smartlib.plugins.omsdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.ad.AdTestSupport;

@RunWith(RobolectricTestRunner.class)
public class OMSDKPluginTest extends AdTestSupport {
    @Test
    public void withoutItsHandlerThePluginLogsNotLoadedAndTheSdkRunsOn() {
        assertTrue(logs.stream().anyMatch(l -> l.contains("/BpkOMSDKMgr: OM SDK not loaded")));
        assertTrue(SmartLib.getInstance().isInitialized());
        assertTrue(SmartLib.getInstance().createStreamingSession().getQuery().contains("sessionId="));
    }
}
