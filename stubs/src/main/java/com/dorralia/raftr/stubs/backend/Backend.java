// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's REST backend on loopback: `Backend.start(0)` serves the seed data on a free port,
 * [url] is the value for the app's `raftr.backend` setting, [stop] ends it. Requests are handled
 * one at a time against the in-memory [Store]. The same port serves the socket.io namespaces
 * ([Sockets]): the REST requests pass through the socket.io server's pipeline to the [Router].
 */
public final class Backend {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final int port;
    private final Store store;
    private final Router router = new Router();
    private final Sockets sockets;

    private Backend(int port, Store store) {
        this.port = port;
        this.store = store;
        AuthRoutes.register(router);
        ProfileRoutes.register(router);
        PeopleRoutes.register(router);
        CommunityRoutes.register(router);
        FeedRoutes.register(router);
        PostRoutes.register(router);
        RaftRoutes.register(router);
        MembershipRoutes.register(router);
        RaftAdminRoutes.register(router);
        RaftInfoRoutes.register(router);
        CommunityJoinRoutes.register(router);
        ImageRoutes.register(router);
        EmailConfirmationRoutes.register(router);
        CommentRoutes.register(router);
        IsolatedViewRoutes.register(router);
        CheckInRoutes.register(router);
        HomeRoutes.register(router);
        ChatRoutes.register(router);
        PollRoutes.register(router);
        ListItemRoutes.register(router);
        ComposerRoutes.register(router);
        PostActionRoutes.register(router);
        EventRoutes.register(router);
        SearchRoutes.register(router);
        ExploreRoutes.register(router);
        CampusRoutes.register(router);
        NotificationRoutes.register(router);
        NotificationSettingsRoutes.register(router);
        AccountSettingsRoutes.register(router);
        sockets = new Sockets(store, port, new RestHandler());
    }

    /** Starts a server with a fresh store from backend-seed.json; port 0 picks a free port. */
    public static Backend start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        Backend backend = new Backend(port, Store.fromResource("/backend-seed.json"));
        backend.sockets.start();
        backend.store.setBaseUrl(backend.url());
        return backend;
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** What the backend holds now. */
    public Store store() {
        return store;
    }

    /** How many socket.io clients are on a room of a namespace (for tests that wait for the app to listen). */
    public int listeners(String namespace, String room) {
        return sockets.listeners(namespace, room);
    }

    public void stop() {
        sockets.stop();
    }

    /** Answers each request that is not socket.io's through the [Router]. */
    @ChannelHandler.Sharable
    private final class RestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            int status;
            JsonElement body;
            try {
                Reply reply = dispatch(request);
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
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
            if (body != null) response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            HttpUtil.setContentLength(response, bytes.length);
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) ctx.writeAndFlush(response);
            else ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private Reply dispatch(FullHttpRequest request) {
        String method = request.method().name();
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        String path = uri.rawPath();
        Router.Match match = router.find(method, path);
        Map<String, List<String>> query = parseQuery(uri.rawQuery());
        String type = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
        JsonObject body = type != null && type.startsWith("multipart/") ? ComposerRoutes.multipart(request)
                : parseBody(request.content().toString(StandardCharsets.UTF_8));
        String auth = request.headers().get(HttpHeaderNames.AUTHORIZATION);
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
        synchronized (store) {
            Call call = new Call(method, path, match.params(), query, body, store, sockets, token);
            // A read-only user sees posts, comments and rafts, but neither adds nor changes any.
            if (call.user != null && Store.bool(call.user, "read_only") && !method.equals("GET")
                    && path.matches("/api/(post|postreply|raft)/.*")) throw ApiError.forbidden("Read-only users can only look.");
            return match.handler().handle(call);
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
