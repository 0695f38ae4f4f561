/*
 * Tests three pieces on their own: ConnectionService's URI adjusting, its conversion of response
 * header fields to JSON, and the RequestMetrics summary. No server is involved; each test builds
 * its input directly and compares exact strings or numbers.
 */
package com.draleto.mobile.plugins.connection;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.RequestMetrics;

/** The rules that the connection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    @Test
    public void adjustUriDropsQueryAndAddsOnlyLoginAndPasswordChangeQueries() throws Exception {
        ConnectionService service = new ConnectionService();
        assertEquals("https://host/a", service.normalizeUri(new URI("https://host/a?x=1&y=2")).toString());
        // A changePw path gets a fixed dummy query in place of its own, while other paths lose the
        // query entirely.
        assertEquals("https://host/changePw?dummy=1", service.normalizeUri(new URI("https://host/changePw?x=1")).toString());
        assertEquals("https://host/login", service.normalizeUri(new URI("https://host/login?x=1")).toString());
        // With true as the second argument, adjustUri adds the login and originator query to a
        // login path.
        assertEquals("https://host/login?login&originator=mobile", service.adjustUri(new URI("https://host/login?x=1"), true).toString());
    }

    @Test
    public void headersToJsonDropsCookieHeadersAndStatusLineAndJoinsValues() {
        Map<String, List<String>> fields = new HashMap<>();
        // HttpURLConnection files the status line under the null key, and it must not reach the
        // JSON.
        fields.put(null, List.of("HTTP/1.1 200 OK"));
        fields.put("Set-Cookie", List.of("a=1"));
        fields.put("cookie", List.of("b=2"));
        fields.put("Vary", List.of("Accept", "Origin"));
        // Cookie headers are dropped whatever their case, and the two Vary values are joined with
        // a comma and a space.
        assertEquals("{\"Vary\":\"Accept, Origin\"}", new ConnectionService().headersToJson(fields).toString());
    }

    @Test
    public void metricsSummarizeEachClassAndNameAndResetOnRequest() throws Exception {
        RequestMetrics metrics = new RequestMetrics();
        metrics.recordCall(String.class, "call", 10, "{\"readBytes\":5}");
        metrics.recordCall(String.class, "call", 30, "{\"readBytes\":7}");
        metrics.recordDuration(Integer.class, "init", 4);
        JSONObject summary = new JSONObject(metrics.summarize(true));
        JSONObject call = summary.getJSONObject("String").getJSONObject("call");
        assertEquals(2, call.getInt("count"));
        assertEquals(40, call.getLong("total"));
        assertEquals(10, call.getLong("min"));
        assertEquals(30, call.getLong("max"));
        // (10 + 30) / 2 gives 20.0.
        assertEquals(20.0, call.getDouble("average"), 0);
        // lastInfo comes from the second call, which was the last one recorded.
        assertEquals(7, call.getJSONObject("lastInfo").getInt("readBytes"));
        assertEquals(1, summary.getJSONObject("Integer").getJSONObject("init").getInt("count"));
        // summarize(true) emptied the metrics, so nothing is left to report here.
        assertEquals("{}", metrics.summarize(false));
    }
}
