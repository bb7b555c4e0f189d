// Stand-in for the app's backend, which can't be had here: its socket.io namespaces.
package com.dorralia.raftr.stubs.backend;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.util.Locale;
import java.util.function.Function;

/**
 * The socket.io server (netty-socketio) on the backend's port, which hands every other request to
 * the REST handler; the app's utils/SocketUtils reaches it through the same `raftr.backend` setting.
 * A `token` in the handshake query must be a valid one. Namespaces:
 * - "/users": a client subscribes to an email and gets `update` {"updates": {"validated": true}}
 *   once that email is confirmed. Sign-up waits on it before it holds a token, so none is needed.
 * - "/posts" (token needed): a client subscribes to the socket room of a post it can see and gets
 *   `create` / `update` {"updates": comment} when a comment is added to or edited on that post.
 * - "/private" (token needed): the same rooms, with what each user sees alone: `private_message`
 *   with a comment's reactions as that user sees them, `check_in` when the user is checked in.
 */
final class Sockets {

    static final String POSTS = "/posts";
    static final String PRIVATE = "/private";
    private static final String USER = "user";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    private final SocketIOServer server;
    private final SocketIONamespace users;

    Sockets(Store store, int port, ChannelHandler rest) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setAuthorizationListener(handshake -> {
            String token = handshake.getSingleUrlParam("token");
            return new AuthorizationResult(token == null || userPk(token) != null);
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", rest);
            }
        });
        users = server.addNamespace("/users");
        users.addEventListener("subscribe", String.class, (client, email, ack) -> client.joinRoom(emailRoom(email)));
        users.addEventListener("unsubscribe", String.class, (client, email, ack) -> client.leaveRoom(emailRoom(email)));
        postRooms(POSTS);
        postRooms(PRIVATE);
    }

    void start() {
        server.start();
    }

    /** Stops in the background: netty's graceful shutdown waits seconds for nothing here. */
    void stop() {
        Thread stopping = new Thread(server::stop, "socket.io stop");
        stopping.setDaemon(true);
        stopping.start();
    }

    /** `update` on "/users" to whoever waits on [email]. */
    void emailConfirmed(String email) {
        JsonObject updates = new JsonObject();
        updates.addProperty("validated", true);
        JsonObject payload = new JsonObject();
        payload.add("updates", updates);
        users.getRoomOperations(emailRoom(email)).sendEvent("update", node(payload));
    }

    /**
     * [event] on [namespace] ("/posts" or "/private") to the clients on the post's room, each with
     * what [asSeenBy] gives for its user (nothing when null).
     */
    void toPostRoom(String namespace, JsonObject post, String event, Function<Integer, JsonElement> asSeenBy) {
        String room = Store.string(post, "socket_room");
        if (room == null) return;
        for (SocketIOClient client : server.getNamespace(namespace).getRoomOperations(room).getClients()) {
            JsonElement payload = asSeenBy.apply(client.get(USER));
            if (payload != null) client.sendEvent(event, node(payload));
        }
    }

    int listeners(String namespace, String room) {
        return server.getNamespace(namespace).getRoomOperations(room).getClients().size();
    }

    /** A namespace for signed-in users, whose rooms are the socket rooms of the posts they can see. */
    private void postRooms(String name) {
        SocketIONamespace namespace = server.addNamespace(name);
        namespace.addConnectListener(client -> {
            Integer pk = userPk(client.getHandshakeData().getSingleUrlParam("token"));
            if (pk == null) client.disconnect();
            else client.set(USER, pk);
        });
        namespace.addEventListener("subscribe", String.class, (client, room, ack) -> {
            if (canSee(client.get(USER), room)) client.joinRoom(room);
        });
        namespace.addEventListener("unsubscribe", String.class, (client, room, ack) -> client.leaveRoom(room));
    }

    private Integer userPk(String token) {
        if (token == null) return null;
        synchronized (store) {
            JsonObject user = store.userForToken(token);
            return user == null ? null : user.get("pk").getAsInt();
        }
    }

    private boolean canSee(Integer userPk, String room) {
        if (userPk == null || room == null) return false;
        synchronized (store) {
            JsonObject post = store.find("posts", "socket_room", room);
            JsonObject raft = post == null ? null : store.find("rafts", Store.integer(post, "raft_id", 0));
            return raft != null && PostRoutes.visible(raft, userPk);
        }
    }

    private static String emailRoom(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static JsonNode node(JsonElement element) {
        try {
            return JSON.readTree(element.toString());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
