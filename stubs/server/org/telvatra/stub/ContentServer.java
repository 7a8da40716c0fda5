/*
 * Stand-in for the app's content API, which can't be reached from here. It serves the JSON files
 * under a data folder (stubs/data) by path, so /api/phone/1.0/blog.newest.json is
 * stubs/data/api/phone/1.0/blog.newest.json (404 when absent), and answers the search endpoint
 * /app/?query=&page=&filter[]= by searching the titles of the items in that data. Start it with
 * the README's command; tests start it in-process.
 */
package org.telvatra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {

    private static final int PAGE_SIZE = 10;

    private final Path dataDir;
    private final HttpServer server;
    /** The searchable items, read from the data folder on the first search. */
    private Map<String, JSONObject> index;
    /** Every request's path and query, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ContentServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app as its "telvatra.api" setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            if (path.equals("/app/") || path.equals("/app")) {
                send(exchange, 200, search(parseQuery(query)).toString());
                return;
            }
            Path file = dataDir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "{\"error\":\"bad data\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    /**
     * Results are the items whose title (an expert's name) holds the query, ignoring case, of the
     * content type the filter names, or of any type for "all".
     */
    JSONObject search(Map<String, String> params) throws IOException, JSONException {
        String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        String filter = params.getOrDefault("filter[]", "all");
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));

        if (index == null) {
            index = buildIndex();
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject item : index.values()) {
            boolean typeMatches = filter.equals("all") || filter.equals(item.getString("contentType"));
            if (typeMatches && !query.isEmpty() && item.getString("title").toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(item);
            }
        }
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matches.size(), page * PAGE_SIZE); i++) {
            results.put(matches.get(i));
        }
        JSONObject meta = new JSONObject()
                .put("pageNumber", page)
                .put("totalPages", (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return new JSONObject().put("meta", meta).put("results", results);
    }

    /** Every item of the blog, research teaser and expert data, once per URL. */
    private Map<String, JSONObject> buildIndex() throws IOException, JSONException {
        Map<String, JSONObject> items = new LinkedHashMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            files = walk.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            String type = contentType(dataDir.relativize(file).toString());
            if (type != null) {
                Object root = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                collect(root, type, items);
            }
        }
        return items;
    }

    private static String contentType(String relativePath) {
        String name = Paths.get(relativePath).getFileName().toString();
        if (relativePath.contains("/research/")) {
            return "research";
        } else if (name.startsWith("blog.")) {
            return "blog";
        } else if (name.startsWith("experts.")) {
            return "experts";
        }
        return null;
    }

    private static void collect(Object node, String type, Map<String, JSONObject> items) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collect(array.get(i), type, items);
            }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            String title = obj.has("title") ? obj.optString("title") : obj.optString("name", null);
            if (obj.has("url") && title != null && !items.containsKey(obj.getString("url"))) {
                items.put(obj.getString("url"), new JSONObject()
                        .put("title", title)
                        .put("url", obj.getString("url"))
                        .put("contentType", type)
                        .put("date", obj.optString("date", "")));
            }
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                collect(obj.get(keys.next()), type, items);
            }
        }
    }

    /** Arguments: the data folder (default stubs/data) and the port (default 8080). */
    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ContentServer server = new ContentServer(data, port);
        server.start();
        System.out.println("Content stand-in serving " + data + " at " + server.getUrl());
    }
}
