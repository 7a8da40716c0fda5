/*
 * Runs ApiRequestTask against a JDK HttpServer on a loopback port the system picks, where each
 * path answers with a fixed status and body, and logs every callback as one line in events. fetch
 * clears the log, starts one task and waits for it to end. The tests then compare the whole
 * sequence of callbacks, so order matters as much as content.
 */
package org.telvatra.app.comm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvatra.app.JsonLoadCallback;
import org.telvatra.app.Settle;

/**
 * Fetches from a local server that answers each path with a fixed status and body.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonFetchTaskTest implements JsonLoadCallback {

    private HttpServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/missing.json", 404, "{}");
        answer("/failing.json", 503, "{\"0\":[]}");
        answer("/broken.json", 200, "{\"0\": [");
        answer("/empty.json", 200, "");
        answer("/page.json", 200, "{\"0\":[]}");
        // Declares a 100-byte body but writes five bytes and closes, so the client reads a body
        // cut short.
        server.createContext("/cut.json", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("{\"0\":".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For the JDK server a length of 0 means chunked output and -1 means no body, so an
            // empty body is sent as none.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".json";
    }

    private List<String> fetch(String name) throws Exception {
        events.clear();
        String base = url(name).replace(".json", "");
        ApiRequestTask.newBuilder(null, this, "unused").setBaseUrl(base).setNewest(false).build().execute();
        // A failed load ends as [started, error] and a good one as [started, finished, json];
        // waiting while the last entry is "finished" holds out until the JSON arrives.
        Settle.until(() -> events.size() > 1 && !events.get(events.size() - 1).startsWith("finished"));
        return new ArrayList<>(events);
    }

    @Test
    public void errorStatusesAndInvalidJsonReportAnError() throws Exception {
        for (String name : new String[] {"missing", "failing", "broken", "cut"}) {
            // A 503 is expected to be an error even with valid JSON, and no finished event comes
            // before the error.
            assertEquals(List.of("started " + url(name), "error " + url(name)), fetch(name));
        }
    }

    @Test
    public void aBodyArrivesAfterTheLoadEndsAndAnEmptyBodyIsAnEmptyObject() throws Exception {
        assertEquals(List.of("started " + url("page"), "finished " + url("page"), "json {\"0\":[]}"), fetch("page"));
        assertEquals("json {}", fetch("empty").get(2));
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        events.add("json " + json);
    }

    @Override
    public void onLoadError(String url) {
        events.add("error " + url);
    }

    @Override
    public void onLoadFinished(String url) {
        events.add("finished " + url);
    }

    @Override
    public void onLoadStarted(String url) {
        events.add("started " + url);
    }
}
