// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A successful answer: a status and a JSON body, or no body (204). */
final class Reply {

    final int status;
    final JsonElement body;

    private Reply(int status, JsonElement body) {
        this.status = status;
        this.body = body;
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    static Reply ok(int number) {
        return new Reply(200, new JsonPrimitive(number));
    }

    static Reply created(JsonElement body) {
        return new Reply(201, body);
    }

    static Reply noContent() {
        return new Reply(204, null);
    }
}
