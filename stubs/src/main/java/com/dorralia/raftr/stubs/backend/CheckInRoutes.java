// Stand-in for the app's backend, which can't be had here: event check-in.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checking members in to an event (the "event" of a post) and the caller's own check-in. Check-ins
 * are rows {event_id, user_id, check_in_method, check_in_time} of table "checkins". A check-in
 * emits `check_in` on "/private" to the checked-in users who are on the post's room.
 */
final class CheckInRoutes {

    /** Each method and the event flag that allows it. */
    private static final Map<String, String> METHODS = Map.of(
            "Admin", "admin_checkin_allowed",
            "Manual", "manual_checkin_allowed",
            "QR_Scan", "qrscan_checkin_allowed",
            "Location", "location_checkin_allowed");

    private CheckInRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/event/{pk}/check_in/", CheckInRoutes::checkIn)
                .add("GET", "/api/event/{pk}/my_checkin/", CheckInRoutes::myCheckIn);
    }

    /**
     * Body {check_in_method, users}: while check-in is open (from `checkin_open_time`, else the
     * start, to `checkin_close_time`, else the end), by a method the event allows. The Admin
     * method is for the raft's admins, the post's author and the event's assistants, and checks in
     * any who can see the event; the other methods check in the caller alone. Answers the
     * checked-in users.
     */
    static Reply checkIn(Call call) {
        int me = call.myPk();
        JsonObject post = eventPost(call);
        JsonObject event = post.getAsJsonObject("event");
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        String method = call.bodyString("check_in_method");
        if (!Store.bool(event, "checkin_allowed") || method == null || !METHODS.containsKey(method)
                || !Store.bool(event, METHODS.get(method))) {
            throw ApiError.badRequest("This event doesn't take that check-in.");
        }
        if (!open(event)) throw ApiError.badRequest("Check-in is closed.");
        List<Integer> users = new ArrayList<>();
        if (call.body.has("users")) for (JsonElement user : call.body.getAsJsonArray("users")) users.add(user.getAsInt());
        if (method.equals("Admin")) {
            boolean admin = Views.isRaftAdmin(raft, me) || Store.integer(post, "author_id", 0) == me
                    || Store.containsInt(event, "assistants", me);
            if (!admin) throw ApiError.forbidden("Only the event's admins check others in.");
        } else if (!users.equals(List.of(me))) {
            throw ApiError.forbidden("You can only check yourself in.");
        }

        for (int userPk : users) {
            if (call.store.find("users", userPk) == null || !PostRoutes.visible(raft, userPk)) {
                throw ApiError.badRequest("User " + userPk + " can't attend this event.");
            }
        }

        Map<Integer, JsonObject> checkedIn = new HashMap<>();
        JsonArray answer = new JsonArray();
        for (int userPk : users) {
            JsonObject user = call.store.find("users", userPk);
            JsonObject checkIn = find(call.store, event, userPk);
            if (checkIn == null) {
                checkIn = new JsonObject();
                checkIn.add("event_id", event.get("pk"));
                checkIn.addProperty("user_id", userPk);
                checkIn.addProperty("check_in_method", method);
                checkIn.addProperty("check_in_time", Store.formatDate(new Date()));
                call.store.rows("checkins").add(checkIn);
            }
            checkedIn.put(userPk, attendee(user, checkIn));
            answer.add(attendee(user, checkIn));
        }
        call.sockets.toPostRoom(Sockets.PRIVATE, post, "check_in", checkedIn::get);
        return Reply.ok(answer);
    }

    /** The caller with their check-in; 404 when they aren't checked in. */
    static Reply myCheckIn(Call call) {
        JsonObject event = eventPost(call).getAsJsonObject("event");
        JsonObject checkIn = find(call.store, event, call.myPk());
        if (checkIn == null) throw ApiError.notFound();
        return Reply.ok(attendee(call.me(), checkIn));
    }

    /** The post whose event has the path's pk, when the caller can see it. */
    private static JsonObject eventPost(Call call) {
        int eventPk = call.pathInt("pk");
        for (JsonObject post : call.store.rows("posts")) {
            if (!post.has("event") || Store.integer(post.getAsJsonObject("event"), "pk", 0) != eventPk) continue;
            JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
            if (raft != null && PostRoutes.visible(raft, call.myPk())) return post;
        }
        throw ApiError.notFound();
    }

    private static JsonObject find(Store store, JsonObject event, int userPk) {
        for (JsonObject checkIn : store.rows("checkins")) {
            if (Store.integer(checkIn, "event_id", 0) == event.get("pk").getAsInt()
                    && Store.integer(checkIn, "user_id", 0) == userPk) return checkIn;
        }
        return null;
    }

    private static boolean open(JsonObject event) {
        Date from = Store.parseDate(Store.string(event, event.has("checkin_open_time") ? "checkin_open_time" : "start_date"));
        Date to = Store.parseDate(Store.string(event, event.has("checkin_close_time") ? "checkin_close_time" : "end_date"));
        Date now = new Date();
        return (from == null || !now.before(from)) && (to == null || !now.after(to));
    }

    private static JsonObject attendee(JsonObject user, JsonObject checkIn) {
        JsonObject out = Views.author(user);
        for (String key : new String[]{"check_in_method", "check_in_time"}) out.add(key, checkIn.get(key));
        return out;
    }
}
