/*
 * Checks the results getURL gives: the final address after redirects, an error code and message
 * per kind of CDN failure, and refusals for an SDK that is not initialised and for an empty URL.
 * It also checks that getQuery carries the session id and custom parameters, and that stopping a
 * started session gives a report of the URLs it was started with.
 */
package tv.zenmetor.smartlib.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.zenmetor.smartlib.session.streaming.StreamingSessionResult.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.ServerTestBase;
import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

public class StreamingSessionTest extends ServerTestBase {

    @Test
    public void getURLAnswersTheUrlAfterTheRedirects() {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();

        StreamingSessionResult result = session.getURL(url("/redirect/redirect/live.m3u8"));

        assertFalse(result.toString(), result.isError());
        assertEquals(url("/live.m3u8"), result.getURL());
        assertFalse(result.isNanoCDNUsed());
        assertFalse(session.isNanoCDNUsed());
    }

    @Test
    public void getURLAnswersCdnFailuresWithTheirCodesAndMessages() throws IOException {
        initSdk("127.0.0.1", "");
        MockWebServer gone = new MockWebServer();
        // Port 0 takes a free port; shutting the server down right away leaves an address where
        // nothing answers, so no HTTP status comes back at all.
        gone.start(InetAddress.getByName("127.0.0.1"), 0);
        String goneUrl = "http://127.0.0.1:" + gone.getPort() + "/live.m3u8";
        gone.shutdown();

        // Each request uses a new session, so one failure cannot affect the next.
        StreamingSessionResult notFound = SmartLib.getInstance().createStreamingSession().getURL(url("/status/404"));
        StreamingSessionResult cdnError = SmartLib.getInstance().createStreamingSession().getURL(url("/status/503"));
        StreamingSessionResult noAnswer = SmartLib.getInstance().createStreamingSession().getURL(goneUrl);

        // A 404 maps to not found and a 503 to a CDN error, each with the HTTP status kept as the
        // detailed code, while no connection at all maps to no streaming URL found.
        assertEquals(RESULT_REQUESTED_URL_NOT_FOUND_ON_CDN, notFound.getErrorCode());
        assertEquals(404, notFound.getDetailedErrorCode());
        assertEquals(RESULT_REQUESTED_URL_CDN_ERROR, cdnError.getErrorCode());
        assertEquals(503, cdnError.getDetailedErrorCode());
        assertEquals(RESULT_NO_STREAMING_URL_FOUND, noAnswer.getErrorCode());
        // Three messages in a set of size three means all of them differ.
        assertEquals(3, new HashSet<>(Arrays.asList(notFound.getErrorMessage(), cdnError.getErrorMessage(),
                noAnswer.getErrorMessage())).size());
    }

    @Test
    public void getURLRefusesAnUninitialisedSdkAndAnEmptyUrl() {
        // initAnalytics alone leaves streaming not initialised, so this getURL is refused; initSdk
        // afterwards lets the empty URL reach the format check.
        SmartLib.getInstance().initAnalytics(RuntimeEnvironment.getApplication(), url("/analytics"));
        StreamingSessionResult notInitialised = SmartLib.getInstance().createStreamingSession().getURL(url("/live.m3u8"));
        initSdk("127.0.0.1", "");
        StreamingSessionResult empty = SmartLib.getInstance().createStreamingSession().getURL("");

        assertEquals(RESULT_API_NOT_INITIALIZED, notInitialised.getErrorCode());
        assertEquals(RESULT_API_PARAMETER_FORMAT_ERROR, empty.getErrorCode());
    }

    @Test
    public void getQueryCarriesTheSessionAndItsCustomParameters() {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        session.setCustomParameter("channel", "news");

        String query = session.getQuery();

        assertTrue(query, query.contains("channel=news"));
        // The session id in the query is the one in the report returned by the stop, which runs
        // after getQuery.
        assertTrue(query, query.contains("sessionId=" + session.stopStreamingSession().getSessionId()));
    }

    @Test
    public void startThenStopGivesTheReportOfWhatWasStarted() {
        initSdk("127.0.0.1", "");
        StreamingSession session = SmartLib.getInstance().createStreamingSession();
        // The report echoes these two addresses as the requested and redirected URLs without
        // fetching them.
        session.startStreamingSession(url("/live.m3u8"), url("/edge/live.m3u8"));
        StreamingSession unreported = SmartLib.getInstance().createStreamingSession();
        unreported.startStreamingSession(url("/vod.m3u8"), url("/vod.m3u8"));

        // The given status code is kept in the report instead of the one for a normal end.
        SessionReport report = session.stopStreamingSession(SmartLib.BPNetworkingError);

        assertEquals(url("/live.m3u8"), report.getRequestedURL());
        assertEquals(url("/edge/live.m3u8"), report.getRedirectedURL());
        assertEquals(SmartLib.BPNetworkingError, report.getStatusCode());
        assertFalse(report.isSessionRunning());
        // Stopping with false gives no report, and a getURL on the stopped session answers that
        // the session was stopped during the request.
        assertNull(unreported.stopStreamingSession(false));
        assertEquals(RESULT_SESSION_HAS_BEEN_STOPPED_DURING_REQUEST, unreported.getURL(url("/vod.m3u8")).getErrorCode());
    }
}
