/*
 * Calls RequestManager.getURL directly with options from createOptions: a localhost URL comes back
 * moved onto the nanoCDN host at the mock server's port, while a url(...) address on a redirect
 * path comes back as the address the redirect leads to.
 */
package tv.zenmetor.smartlib.request;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import tv.zenmetor.smartlib.ServerTestBase;
import tv.zenmetor.smartlib.SmartLib;

public class RequestManagerTest extends ServerTestBase {

    @Test
    public void getURLAnswersTheManagedUrlForTheOptions() {
        initSdk("127.0.0.1", "");
        RequestManager requestManager = SmartLib.getInstance().getRequestManager();
        String nanoCDNHost = "127.0.0.1:" + server.getPort();
        HashMap<String, Object> options = requestManager.createOptions(url("/analytics"), nanoCDNHost, "", "localhost",
                SmartLib.FORCE_TEARDOWN_DEFAULT, "test-agent");

        String managed = requestManager.getURL("http://localhost:" + server.getPort() + "/live/channel.m3u8", options);
        String direct = requestManager.getURL(url("/redirect/vod.m3u8"), options);

        assertEquals("http://" + nanoCDNHost + "/live/channel.m3u8", managed);
        // The path /redirect/vod.m3u8 ends at /vod.m3u8 once the redirect is followed.
        assertEquals(url("/vod.m3u8"), direct);
    }
}
