// Stand-in for the app's backend, which can't be had here: event check-in.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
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
                .add("GET", "/api/event/{pk}/my_checkin/", CheckInRoutes::myCheckIn)
                .add("POST", "/api/event/{pk}/check_out/", CheckInRoutes::checkOut)
                .add("DELETE", "/api/event/{pk}/check_in/", CheckInRoutes::removeCheckIn)
                .add("GET", "/api/event/{pk}/attendees/", CheckInRoutes::attendees)
                .add("GET", "/api/event/{pk}/pending_users/", CheckInRoutes::pendingUsers);
    }

    /**
     * Body {check_in_method, users}: while check-in is open (from `checkin_open_time`, else the
     * start, to `checkin_close_time`, else the end), by a method the event allows. The Admin
     * method is for the raft's admins, the post's author and the event's assistants, and checks in
     * any who can see the event; the other methods check in the caller alone, but an admin who
     * scans an attendee's pass (QR_Scan) checks that attendee in. Answers the
     * checked-in users.
     */
    static Reply checkIn(Call call) {
        int me = call.myPk();
        JsonObject post = eventPost(call);
        JsonObject event = post.getAsJsonObject("event");
        String method = call.bodyString("check_in_method");
        if (!Store.bool(event, "checkin_allowed") || method == null || !METHODS.containsKey(method)
                || !Store.bool(event, METHODS.get(method))) {
            throw ApiError.badRequest("This event doesn't take that check-in.");
        }
        if (!open(event)) throw ApiError.badRequest("Check-in is closed.");
        List<Integer> users = users(call);
        if (method.equals("Admin")) {
            if (!isAdmin(call.store, post, me)) throw ApiError.forbidden("Only the event's admins check others in.");
        } else if (!users.equals(List.of(me)) && !(method.equals("QR_Scan") && isAdmin(call.store, post, me))) {
            throw ApiError.forbidden("You can only check yourself in.");
        }

        for (int userPk : users) {
            if (call.store.find("users", userPk) == null || !EventRoutes.canSee(call.store, post, userPk)) {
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

    /**
     * Body {check_in_method, users}: checks out users who are checked in, when the event takes
     * check-out by that method: an admin (as for check-in) checks out anyone once check-in opened,
     * an attendee (Manual or QR_Scan) only themselves within the check-out window (from
     * `checkout_open_time`, else check-in's close, to `checkout_close_time`, else the end).
     */
    static Reply checkOut(Call call) {
        int me = call.myPk();
        JsonObject post = eventPost(call);
        JsonObject event = post.getAsJsonObject("event");
        String method = call.bodyString("check_in_method");
        String flag = method == null ? null : switch (method) {
            case "Admin" -> "admin_checkout_allowed";
            case "Manual" -> "manual_checkout_allowed";
            case "QR_Scan" -> "qrscan_checkout_allowed";
            default -> null;
        };
        if (!Store.bool(event, "checkout_allowed") || flag == null || !Store.bool(event, flag)) {
            throw ApiError.badRequest("This event doesn't take that check-out.");
        }
        List<Integer> users = users(call);
        Date now = new Date();
        if (method.equals("Admin")) {
            if (!isAdmin(call.store, post, me)) {
                throw ApiError.forbidden("Only the event's admins check others out.");
            }
            if (now.before(date(event, "checkin_open_time", "start_date"))) throw ApiError.badRequest("Check-out is closed.");
        } else {
            if (!users.equals(List.of(me))) throw ApiError.forbidden("You can only check yourself out.");
            Date open = date(event, "checkout_open_time", event.has("checkin_close_time") ? "checkin_close_time" : "end_date");
            Date close = date(event, "checkout_close_time", "end_date");
            if (now.before(open) || now.after(close)) throw ApiError.badRequest("Check-out is closed.");
        }
        JsonArray answer = new JsonArray();
        for (int userPk : users) {
            JsonObject checkIn = find(call.store, event, userPk);
            if (checkIn == null) throw ApiError.badRequest("User " + userPk + " isn't checked in.");
            if (!checkIn.has("check_out_method")) {
                checkIn.addProperty("check_out_method", method);
                checkIn.addProperty("check_out_date", Store.formatDate(now));
            }
            answer.add(attendee(call.store.find("users", userPk), checkIn));
        }
        return Reply.ok(answer);
    }

    /** Body {users}: an admin takes back the check-ins of those users. */
    static Reply removeCheckIn(Call call) {
        JsonObject post = eventPost(call);
        if (!isAdmin(call.store, post, call.myPk())) {
            throw ApiError.forbidden("Only the event's admins remove check-ins.");
        }
        JsonObject event = post.getAsJsonObject("event");
        for (int userPk : users(call)) call.store.rows("checkins").remove(find(call.store, event, userPk));
        return Reply.noContent();
    }

    /**
     * For the event's admins, the checked-in users with their check-in, `search` in their names,
     * paged: all of them, or with `filter_checked_in_only=true` those not checked out yet, or with
     * `filter_checked_out=true` those checked out.
     */
    static Reply attendees(Call call) {
        JsonObject post = eventPost(call);
        if (!isAdmin(call.store, post, call.myPk())) {
            throw ApiError.forbidden("Only the event's admins see who attended.");
        }
        JsonObject event = post.getAsJsonObject("event");
        settle(event, call.store);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject checkIn : call.store.rows("checkins")) {
            if (Store.integer(checkIn, "event_id", 0) != event.get("pk").getAsInt()) continue;
            boolean out = checkIn.has("check_out_method");
            if (call.flag("filter_checked_in_only") && out || call.flag("filter_checked_out") && !out) continue;
            JsonObject user = call.store.find("users", Store.integer(checkIn, "user_id", 0));
            if (user != null && EventRoutes.named(user, call.query("search"))) found.add(checkIn);
        }
        return Paging.page(call, found, checkIn -> attendee(call.store.find("users", Store.integer(checkIn, "user_id", 0)), checkIn));
    }

    /** For the event's admins, the members of its raft (or room) not checked in yet, `search` in their names, by name, paged. */
    static Reply pendingUsers(Call call) {
        JsonObject post = eventPost(call);
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (!isAdmin(call.store, post, call.myPk())) throw ApiError.forbidden("Only the event's admins see who is to check in.");
        JsonObject event = post.getAsJsonObject("event");
        JsonObject room = call.store.find("chatrooms", Store.integer(post, "chatroom_id", 0));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            int pk = user.get("pk").getAsInt();
            boolean member = raft != null ? Views.rank(raft, pk) != null : room != null && Store.containsInt(room, "members", pk);
            if (member && find(call.store, event, pk) == null && EventRoutes.named(user, call.query("search"))) found.add(user);
        }
        found.sort(Comparator.comparing(Views::fullName));
        return Paging.page(call, found, user -> Views.profile(call.store, user, call.me()));
    }

    /** The caller with their check-in; 404 when they aren't checked in. */
    static Reply myCheckIn(Call call) {
        JsonObject event = eventPost(call).getAsJsonObject("event");
        settle(event, call.store);
        JsonObject checkIn = find(call.store, event, call.myPk());
        if (checkIn == null) throw ApiError.notFound();
        return Reply.ok(attendee(call.me(), checkIn));
    }

    /** The post whose event has the path's pk, when the caller can see it. */
    static JsonObject eventPost(Call call) {
        int eventPk = call.pathInt("pk");
        for (JsonObject post : call.store.rows("posts")) {
            if (!post.has("event") || Store.integer(post.getAsJsonObject("event"), "pk", 0) != eventPk) continue;
            if (EventRoutes.canSee(call.store, post, call.myPk())) return post;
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

    /** The raft's admins, the room's admins, the post's author and the event's assistants. */
    static boolean isAdmin(Store store, JsonObject post, int userPk) {
        JsonObject raft = store.find("rafts", Store.integer(post, "raft_id", 0));
        JsonObject room = store.find("chatrooms", Store.integer(post, "chatroom_id", 0));
        return raft != null && Views.isRaftAdmin(raft, userPk) || room != null && Store.containsInt(room, "admins", userPk)
                || Store.integer(post, "author_id", 0) == userPk || Store.containsInt(post.getAsJsonObject("event"), "assistants", userPk);
    }

    private static List<Integer> users(Call call) {
        List<Integer> users = new ArrayList<>();
        if (call.body.has("users")) for (JsonElement user : call.body.getAsJsonArray("users")) users.add(user.getAsInt());
        return users;
    }

    /** Once the check-out window of an event that checks out automatically closed, whoever is still checked in is checked out. */
    private static void settle(JsonObject event, Store store) {
        Date close = date(event, "checkout_close_time", "end_date");
        if (!Store.bool(event, "automatic_checkout_allowed") || close == null || new Date().before(close)) return;
        for (JsonObject checkIn : store.rows("checkins")) {
            if (Store.integer(checkIn, "event_id", 0) != event.get("pk").getAsInt() || checkIn.has("check_out_method")) continue;
            checkIn.addProperty("check_out_method", "Automatic");
            checkIn.addProperty("check_out_date", Store.formatDate(close));
        }
    }

    private static Date date(JsonObject event, String key, String fallback) {
        return EventRoutes.parse(Store.string(event, event.has(key) ? key : fallback));
    }

    private static boolean open(JsonObject event) {
        Date from = Store.parseDate(Store.string(event, event.has("checkin_open_time") ? "checkin_open_time" : "start_date"));
        Date to = Store.parseDate(Store.string(event, event.has("checkin_close_time") ? "checkin_close_time" : "end_date"));
        Date now = new Date();
        return (from == null || !now.before(from)) && (to == null || !now.after(to));
    }

    private static JsonObject attendee(JsonObject user, JsonObject checkIn) {
        JsonObject out = Views.author(user);
        for (String key : new String[]{"check_in_method", "check_in_time", "check_out_method", "check_out_date"}) {
            if (checkIn.has(key)) out.add(key, checkIn.get(key));
        }
        return out;
    }
}
