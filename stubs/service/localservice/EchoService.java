// Stand-in for the app's back-end service, which is not in the sources: a small HTTPS server on localhost
// (its key, CN=localhost, is stubs/service/server.jks, and the app's bundled truststore trusts it).
package localservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every request with a JSON echo of what it received: method, path, body, headers and
 * cookies. It sets a plain cookie "plain" and an http-only cookie "session", gzips when the request
 * accepts gzip, and takes the status ("status", default 200) and a delay in ms ("delay") from the
 * query. A path under /moved/ answers 302 with the rest of the path as a relative Location.
 */
public class EchoService implements AutoCloseable {

    private static final char[] PASSWORD = "password".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts the service on a free port of the loopback address. */
    public EchoService() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/service/server.jks")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address of a path (and query) on this service. */
    public String url(String pathAndQuery) {
        return "https://localhost:" + server.getAddress().getPort() + pathAndQuery;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            JSONObject query = pairs(exchange.getRequestURI().getQuery(), "&");
            Thread.sleep(query.optLong("delay", 0));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/moved/")) {
                // A relative redirect to the rest of the path
                exchange.getResponseHeaders().add("Location", path.substring("/moved".length()));
                exchange.sendResponseHeaders(302, -1);
                return;
            }

            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), String.join(", ", header.getValue()));
            }
            // Both cookie forms: name=value; ... and RFC 2965's $Version="1"; name="value";$Path="/"
            JSONObject cookies = pairs(exchange.getRequestHeaders().getFirst("Cookie"), "[;,]");
            JSONObject echo = new JSONObject()
                    .put("method", exchange.getRequestMethod())
                    .put("path", path)
                    .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .put("headers", headers)
                    .put("cookies", cookies);
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);

            Headers response = exchange.getResponseHeaders();
            response.add("Content-Type", "application/json");
            response.add("Set-Cookie", "plain=visible; Path=/");
            response.add("Set-Cookie", "session=hidden; Path=/; HttpOnly");
            String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                response.add("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(query.optInt("status", 200), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException | InterruptedException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The name=value pairs of a query or Cookie header, without quotes and without $attributes. */
    private static JSONObject pairs(String text, String separator) throws JSONException {
        JSONObject pairs = new JSONObject();
        for (String pair : text == null ? new String[0] : text.split(separator)) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && !nameValue[0].startsWith("$")) {
                pairs.put(nameValue[0], nameValue[1].replace("\"", ""));
            }
        }
        return pairs;
    }
}
