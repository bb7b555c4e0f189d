// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's REST backend on loopback: `Backend.start(0)` serves the seed data on a free port,
 * [url] is the value for the app's `raftr.backend` setting, [stop] ends it. Requests are handled
 * one at a time against the in-memory [Store].
 */
public final class Backend {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Router router = new Router();

    private Backend(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
        this.executor = Executors.newFixedThreadPool(4);
        AuthRoutes.register(router);
        ProfileRoutes.register(router);
        CommunityRoutes.register(router);
        FeedRoutes.register(router);
        PostRoutes.register(router);
        RaftRoutes.register(router);
        MembershipRoutes.register(router);
        RaftAdminRoutes.register(router);
        RaftChannelRoutes.register(router);
        RaftInfoRoutes.register(router);
        ImageRoutes.register(router);
        PeopleRoutes.register(router);
        CommunityJoinRoutes.register(router);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
    }

    /** Starts a server with a fresh store from backend-seed.json; port 0 picks a free port. */
    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend(server, Store.fromResource("/backend-seed.json"));
        server.start();
        backend.store.setBaseUrl(backend.url());
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** What the backend holds now. */
    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            Reply reply = dispatch(exchange);
            status = reply.status;
            body = reply.body;
        } catch (ApiError e) {
            status = e.status;
            body = e.body;
        } catch (RuntimeException e) {
            status = 500;
            body = ApiError.detail(500, "E5000", String.valueOf(e)).body;
        }
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Router.Match match = router.find(method, path);
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject body = parseBody(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
        synchronized (store) {
            return match.handler().handle(new Call(method, path, match.params(), query, body, store, token));
        }
    }

    private static JsonObject parseBody(String text) {
        // A multipart upload (it starts with its boundary) carries no JSON fields.
        if (text.isBlank() || text.startsWith("--")) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            throw ApiError.badRequest("JSON parse error.");
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Serves until the process ends: `java ... Backend [port]` prints the URL. */
    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.url());
    }
}
