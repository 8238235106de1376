// Stand-in for the app's backend: a small HTTP server on a free loopback port that answers the
// endpoints of the app's own Retrofit interfaces from in-memory state. Each area installs its
// routes from its own class (see startAll); every answer is computed from what it was sent.
package com.calsara.wiu.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes are matched segment by segment, and {name} segments are captured as params. The newest
 * route is checked first, so a later on() overrides an earlier one for the same path. A handler's
 * object is sent as JSON through gson with status 200, null gives 204 and a Reply sets status and
 * type. A thrown exception gives 500 and an unmatched path 404. state() makes one instance per
 * class for each server, so areas on the same server share it, as TripRoutes shares
 * SinopticRoutes.State. inFlight counts the requests in serve until they are closed.
 */
public class StubServer {

    /** Answers one request: an object (200, JSON), null (204) or a Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public final Map<String, String> params;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        /** The body as JSON when it is a JSON object, else null. */
        public final JsonObject body;

        Request(Map<String, String> params, Map<String, String> query, Map<String, List<String>> headers, JsonObject body) {
            this.params = params;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    public static class Reply {
        public final int status;
        public final Object body;
        public final String type;

        public Reply(int status, Object body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public Reply(int status, Object body) {
            this(status, body, "application/json");
        }
    }

    /** Like the app's GsonHelper: dates as epoch milliseconds, byte arrays as Base64. */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .registerTypeHierarchyAdapter(byte[].class, (JsonSerializer<byte[]>) (b, t, c) ->
                    new JsonPrimitive(Base64.getEncoder().encodeToString(b)))
            .registerTypeHierarchyAdapter(byte[].class, (JsonDeserializer<byte[]>) (j, t, c) ->
                    Base64.getDecoder().decode(j.getAsString()))
            .create();

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.replaceAll("^/+", "").split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equalsIgnoreCase(method) || path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String segment = segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params.put(segment.substring(1, segment.length() - 1), path[i]);
                } else if (!segment.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Class<?>, Object> states = new ConcurrentHashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /** A server with every area's routes. */
    public static StubServer startAll() throws IOException {
        return startAll(0);
    }

    /** The same on that port (0: a free one). */
    public static StubServer startAll(int port) throws IOException {
        StubServer server = new StubServer(port);
        AppStartRoutes.install(server);
        StopRoutes.install(server);
        SearchRoutes.install(server);
        BipCardsRoutes.install(server);
        AccountRoutes.install(server);
        CardReadingRoutes.install(server);
        SinopticRoutes.install(server);
        PushRoutes.install(server);
        TripRoutes.install(server);
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public StubServer on(String method, String pattern, Handler handler) {
        synchronized (routes) {
            routes.add(0, new Route(method, pattern, handler));
        }
        return this;
    }

    /** The state an area keeps on this server, made on first use with its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public <T> T state(Class<T> type) {
        return (T) states.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Requests being answered now. */
    public int inFlight() {
        return inFlight.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String[] path = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<Route> candidates;
            synchronized (routes) {
                candidates = new ArrayList<>(routes);
            }
            for (Route route : candidates) {
                Map<String, String> params = route.match(exchange.getRequestMethod(), path);
                if (params != null) {
                    Request request = new Request(params, query(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders(), json(raw));
                    Object result;
                    try {
                        result = route.handler.handle(request);
                    } catch (Exception e) {
                        result = new Reply(500, "{\"message\":\"" + e + "\"}");
                    }
                    send(exchange, result);
                    return;
                }
            }
            send(exchange, new Reply(404, "{\"message\":\"not found\"}"));
        } finally {
            exchange.close();
            inFlight.decrementAndGet();
        }
    }

    /** The app's seed file, which the routes answer from. */
    public static JsonObject seed() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("src/main/res/raw/seed.json"))) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** A string member of a request body; "" when the body or the member is missing or null. */
    public static String text(JsonObject body, String name) {
        return body == null || !body.has(name) || body.get(name).isJsonNull() ? "" : body.get(name).getAsString();
    }

    private static JsonObject json(String raw) {
        try {
            JsonElement element = JsonParser.parseString(raw);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, Object result) throws IOException {
        if (result == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        Reply reply = result instanceof Reply ? (Reply) result : new Reply(200, result);
        byte[] bytes;
        if (reply.body instanceof byte[]) {
            bytes = (byte[]) reply.body;
        } else if (reply.body instanceof String) {
            bytes = ((String) reply.body).getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
