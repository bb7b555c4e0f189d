// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** An error answer: a status and a JSON body, `{"detail": "CODE: message"}` by default. */
final class ApiError extends RuntimeException {

    final int status;
    final JsonElement body;

    ApiError(int status, JsonElement body) {
        super(body.toString());
        this.status = status;
        this.body = body;
    }

    static ApiError detail(int status, String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", code + ": " + message);
        return new ApiError(status, body);
    }

    static ApiError notFound() {
        return detail(404, "E4040", "Not found.");
    }

    static ApiError unauthorized() {
        return detail(401, "E4010", "Authentication credentials were not provided.");
    }

    static ApiError forbidden(String message) {
        return detail(403, "E4030", message);
    }

    static ApiError notMember() {
        return detail(403, "E4031", "You are not a member");
    }

    static ApiError badRequest(String message) {
        return detail(400, "E4000", message);
    }

    /** A validation error as the app reads it: `{"non_field_errors": ["CODE:message"]}`. */
    static ApiError nonField(int status, String code, String message) {
        JsonArray errors = new JsonArray();
        errors.add(code + ":" + message);
        JsonObject body = new JsonObject();
        body.add("non_field_errors", errors);
        return new ApiError(status, body);
    }
}
