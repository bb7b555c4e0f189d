// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** One request as the handlers see it: path values, query, JSON body, the caller and the store. */
final class Call {

    final String method;
    final String path;
    final Map<String, String> params;
    final Map<String, List<String>> query;
    final JsonObject body;
    final Store store;
    /** The socket.io namespaces, for emits that follow a change. */
    final Sockets sockets;
    /** The user the `Authorization: Token <token>` header names, or null. */
    final JsonObject user;
    final String token;

    Call(String method, String path, Map<String, String> params, Map<String, List<String>> query,
         JsonObject body, Store store, Sockets sockets, String token) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.query = query;
        this.body = body;
        this.store = store;
        this.sockets = sockets;
        this.token = token;
        this.user = token == null ? null : store.userForToken(token);
    }

    /** The caller; 401 when the request carries no valid token. */
    JsonObject me() {
        if (user == null) throw ApiError.unauthorized();
        return user;
    }

    int myPk() {
        return me().get("pk").getAsInt();
    }

    /** The first value of a query parameter, or null when absent or empty. */
    String query(String name) {
        List<String> values = query.get(name);
        if (values == null || values.isEmpty() || values.get(0).isEmpty()) return null;
        return values.get(0);
    }

    Integer queryInt(String name) {
        String value = query(name);
        if (value == null) return null;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("\"" + name + "\" must be a number.");
        }
    }

    /** True for a query flag such as `?joined=1`. */
    boolean flag(String name) {
        String value = query(name);
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /** A `{name}` path value as a number; 404 when it is not one. */
    int pathInt(String name) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            throw ApiError.notFound();
        }
    }

    String bodyString(String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
