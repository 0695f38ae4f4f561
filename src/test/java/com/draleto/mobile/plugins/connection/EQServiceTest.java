/*
 * Drives EQService through the activity's exec entry point, the same path page JavaScript uses,
 * against a new local HTTPS echo server in each test. The exec helper waits for the callback and
 * marks errors with a prefix; error() checks for that prefix, strips it and parses the JSON error.
 * init() runs the skipRedirection init that most call tests need first, and the plugin keeps that
 * init state between exec calls on the same activity.
 */
package com.draleto.mobile.plugins.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draleto.mobile.MainActivity;

import localservice.EchoService;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** EQService as the host loads it from res/xml/config.xml, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class EQServiceTest {

    private MainActivity activity;
    private EchoService service;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = new EchoService();
    }

    @After
    public void stop() {
        // Closing stops the server and its executor; without it each test would leave a listener
        // and threads behind.
        service.close();
    }

    /** Sends the action as page JavaScript would; the answer text, prefixed "error: " for an error. */
    private String exec(String action, Object options) throws Exception {
        CallbackContext callback = new CallbackContext();
        // A null options value gives an empty argument array, so a test can send an action with no
        // options at all.
        JSONArray args = options == null ? new JSONArray() : new JSONArray().put(options);
        // exec must report the action as accepted even when the answer that follows is an error.
        assertTrue(activity.exec("EQService", action, args, callback));
        String answer = callback.await(30);
        return callback.isError() ? "error: " + answer : answer;
    }

    private void init() throws Exception {
        exec("init", new JSONObject().put("url", service.url("/api")).put("skipRedirection", true));
    }

    private JSONObject error(String answer) throws Exception {
        // The answer text is the assertion message, so a failed check shows what actually came
        // back.
        assertTrue(answer, answer.startsWith("error: "));
        return new JSONObject(answer.substring("error: ".length()));
    }

    @Test
    public void initAnswersServiceUrlWithoutQuery() throws Exception {
        // The query of the given URL is dropped from the service URL that init answers.
        assertEquals(service.url("/api"),
                exec("init", new JSONObject().put("url", service.url("/api?session=1")).put("skipRedirection", true)));
    }

    @Test
    public void initFollowingRedirectsRefusesUnpinnedServerInBothModes() throws Exception {
        // Neither mode's pin set holds the local server's key, so both modes end in the 526 error.
        for (String mode : new String[]{"RELEASE", "DEBUG"}) {
            JSONObject error = error(exec("init", new JSONObject().put("url", service.url("/api")).put("mode", mode)));
            assertEquals(526, error.getInt("statusCode"));
            assertEquals("validate certificate pinning failed", error.getString("statusText"));
        }
    }

    @Test
    public void initFollowsRelativeRedirectOnPinnedServer() throws Exception {
        // The stand-in's public key, pinned for debug builds during this test only.
        String standInPin = "gBEMqRMx8hKZZXgM1vMi+qGD07eZ4ARiWImnTSrPhEY=";
        // The debug pin set is shared, mutable state; the finally block removes the added pin so
        // that other tests still find the server unpinned.
        Set<String> debugPins = SslPinner.PINS_BY_MODE.get(ConnectionService.BuildMode.debug_mode);
        debugPins.add(standInPin);
        try {
            // /moved/api redirects relatively to /api, and init answers the final URL.
            assertEquals(service.url("/api"), exec("init", new JSONObject().put("url", service.url("/moved/api")).put("mode", "DEBUG")));
        } finally {
            debugPins.remove(standInPin);
        }
    }

    @Test
    public void callPostsDataWithHeadersAndCookies() throws Exception {
        init();
        // The Cookie entry in headers must not reach the server, while the cookies object must.
        JSONObject answer = new JSONObject(exec("call", new JSONObject().put("url", service.url("/api/echo?x=1"))
                .put("data", "{\"a\":1}")
                .put("headers", new JSONObject().put("Accept", "text/plain").put("X-Client", "test").put("Cookie", "injected=1"))
                .put("cookies", new JSONObject().put("lang", "de"))));
        assertEquals(200, answer.getInt("statusCode"));
        JSONObject echo = new JSONObject(answer.getString("data"));
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals("text/plain", echo.getJSONObject("headers").getString("Accept"));
        // The server's header map stores names with only the first letter upper case, hence
        // X-client and, below, Content-length.
        assertEquals("test", echo.getJSONObject("headers").getString("X-client"));
        assertEquals("de", echo.getJSONObject("cookies").getString("lang"));
        assertFalse(echo.getJSONObject("cookies").has("injected"));
        JSONObject headers = answer.getJSONObject("headers");
        assertFalse(headers.has("Set-Cookie") || headers.has("Set-cookie"));
        // readBytes matches the length the server sent, which is the gzipped size when the
        // response is compressed.
        assertEquals(headers.getLong("Content-length"), answer.getJSONObject("info").getLong("readBytes"));
        JSONObject cookies = answer.getJSONObject("cookies");
        // The plain cookie reaches JavaScript, but the HttpOnly session cookie must not.
        assertEquals("visible", cookies.getString("plain"));
        assertFalse(cookies.has("session"));
    }

    @Test
    public void callSendsEmptyObjectForEmptyData() throws Exception {
        init();
        JSONObject answer = new JSONObject(exec("call", new JSONObject().put("url", service.url("/api")).put("data", "")));
        // Empty data is sent as the body {} rather than as nothing.
        assertEquals("{}", new JSONObject(answer.getString("data")).getString("body"));
    }

    @Test
    public void callErrorsFrom400CarryStatusBodyAndHeaders() throws Exception {
        init();
        JSONObject error = error(exec("call", new JSONObject().put("url", service.url("/api?status=400")).put("data", "{\"a\":1}")));
        assertEquals(400, error.getInt("statusCode"));
        // For a 400 the statusText is the response body, already unzipped, so the echoed request
        // data can be read back from it.
        assertEquals("{\"a\":1}", new JSONObject(error.getString("statusText")).getString("body"));
        assertEquals("gzip", error.getJSONObject("headers").getString("Content-encoding"));
    }

    @Test
    public void callErrorsOnTimeoutUnknownHostAndBeforeInit() throws Exception {
        // An init that fails leaves a client that has no service URL.
        exec("init", new JSONObject().put("url", service.url("/api")));
        assertEquals("Not correctly initialized. Call init first.",
                error(exec("call", new JSONObject().put("url", service.url("/api")))).getString("message"));
        init();
        // The timeout is given as a string of milliseconds; 300 ms against a 3000 ms server delay
        // forces it, well inside the 30 s wait for the answer.
        JSONObject timeout = error(exec("call", new JSONObject().put("url", service.url("/api?delay=3000")).put("timeout", "300")));
        assertEquals("timeout", timeout.getString("message"));
        assertEquals(0, timeout.getInt("statusCode"));
        JSONObject pageTimeout = error(exec("call", new JSONObject().put("url", service.url("/page?delay=3000")).put("timeout", "300").put("nonServiceCall", true)));
        // A timeout in a nonServiceCall has its own message, so only the start of it is checked.
        assertTrue(pageTimeout.getString("message"), pageTimeout.getString("message").startsWith("Got a timeout exception."));
        // The ping to this machine answers, so the network works and the host itself is missing.
        JSONObject unknownHost = error(exec("call", new JSONObject().put("url", "https://no-such-host.invalid/api")));
        assertEquals(404, unknownHost.getInt("statusCode"));
    }

    @Test
    public void nonServiceCallGetsUrl() throws Exception {
        init();
        JSONObject answer = new JSONObject(exec("call", new JSONObject().put("url", service.url("/page")).put("nonServiceCall", true)));
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals("GET", new JSONObject(answer.getString("data")).getString("method"));
    }

    @Test
    public void statsCountCalls() throws Exception {
        init();
        exec("call", new JSONObject().put("url", service.url("/api")));
        exec("call", new JSONObject().put("url", service.url("/api")));
        JSONObject stats = new JSONObject(exec("stats", new JSONObject()));
        // Counts are filed under the class ConnectionService and the name callService, not under
        // the action name call.
        assertEquals(2, stats.getJSONObject("ConnectionService").getJSONObject("callService").getInt("count"));
    }

    @Test
    public void checkedErrorsReachJavaScript() throws Exception {
        // An unknown action gets a plain-text error, not JSON, that lists the known actions.
        assertEquals("error: FAILED. Unknown command. Use one of [init, call, stats]", exec("version", new JSONObject()));
        // A call with no url also answers in plain text.
        assertEquals("error: service url was null", exec("call", new JSONObject()));
        // Before any init, stats fails with the generic error, while after an init it answers, as
        // statsCountCalls shows.
        assertEquals("Unknown exception.", error(exec("stats", new JSONObject())).getString("message"));
        // init with an empty argument array also ends in the generic error.
        assertEquals("Unknown exception.", error(exec("init", null)).getString("message"));
    }
}
