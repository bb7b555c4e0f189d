// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The caller's notification settings: the categories, each category's preferences (the caller's
 * value, else the preference's default), a channel's own preferences, and the rafts and rooms the
 * caller set apart from the defaults.
 */
final class NotificationSettingsRoutes {

    private NotificationSettingsRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/preferencecategory/", NotificationSettingsRoutes::categories)
                .add("GET", "/api/preferencecategory/{pk}/", call -> Reply.ok(call.store.get("preference_categories", call.pathInt("pk")).deepCopy()))
                .add("GET", "/api/notificationpreference/", NotificationSettingsRoutes::preferences)
                .add("PATCH", "/api/notificationpreference/{pk}/", NotificationSettingsRoutes::editPreference)
                .add("GET", "/api/raftpreference/", NotificationSettingsRoutes::customRafts)
                .add("GET", "/api/chatroompreference/", NotificationSettingsRoutes::customRooms)
                .add("GET", "/api/chatroom/{pk}/preferences/", NotificationSettingsRoutes::roomPreferences)
                .add("PATCH", "/api/chatroom/{pk}/preferences/{preference}/", NotificationSettingsRoutes::editRoomPreference);
    }

    static Reply categories(Call call) {
        call.me();
        return Paging.page(call, call.store.rows("preference_categories"), JsonObject::deepCopy);
    }

    /** The preferences of `category_id`, in their order, with the caller's values. */
    static Reply preferences(Call call) {
        call.me();
        Integer category = call.queryInt("category_id");
        JsonArray out = new JsonArray();
        for (JsonObject p : call.store.rows("notification_preferences")) {
            if (category == null || Store.integer(p, "category_id", 0) == category) out.add(withValue(p, p, String.valueOf(call.myPk())));
        }
        return Reply.ok(out);
    }

    /** Body {value, muted_until}: the caller's value of one preference; a blank muted_until mutes for good. */
    static Reply editPreference(Call call) {
        call.me();
        JsonObject p = call.store.get("notification_preferences", call.pathInt("pk"));
        setValue(call, p, String.valueOf(call.myPk()));
        return Reply.ok(withValue(p, p, String.valueOf(call.myPk())));
    }

    /** Rafts of which the caller set any preference, with the first one set. */
    static Reply customRafts(Call call) {
        JsonObject me = call.me();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject raft : call.store.rows("rafts")) {
            if (firstSet(call, raft, "raft_preference_kinds") != null && Views.rank(raft, call.myPk()) != null) found.add(raft);
        }
        return Paging.page(call, found, raft -> {
            JsonObject out = new JsonObject();
            out.add("pk", raft.get("pk"));
            out.add("raft", Views.raft(call.store, raft, me));
            JsonObject kind = firstSet(call, raft, "raft_preference_kinds");
            out.add("preference", withValue(kind, raft, call.myPk() + ":" + kind.get("pk").getAsInt()));
            return out;
        });
    }

    /** `type` channel (rooms of a raft) or pmg (private groups): the rooms of which the caller set a preference. */
    static Reply customRooms(Call call) {
        call.me();
        boolean channels = !"pmg".equals(call.query("type"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject room : call.store.rows("chatrooms")) {
            if (room.has("raft_id") == channels && firstSet(call, room, "chatroom_preference_kinds") != null
                    && Store.containsInt(room, "members", call.myPk())) found.add(room);
        }
        return Paging.page(call, found, room -> {
            JsonObject out = new JsonObject();
            out.add("pk", room.get("pk"));
            out.add("chatroom", Views.room(room));
            JsonObject kind = firstSet(call, room, "chatroom_preference_kinds");
            out.add("preference", withValue(kind, room, call.myPk() + ":" + kind.get("pk").getAsInt()));
            return out;
        });
    }

    static Reply roomPreferences(Call call) {
        JsonObject room = memberRoom(call);
        JsonArray out = new JsonArray();
        for (JsonObject kind : call.store.rows("chatroom_preference_kinds")) {
            out.add(withValue(kind, room, call.myPk() + ":" + kind.get("pk").getAsInt()));
        }
        return Reply.ok(out);
    }

    /** Body {notifications_preference, muted_until}: the caller's value of one kind of the channel's notifications. */
    static Reply editRoomPreference(Call call) {
        JsonObject room = memberRoom(call);
        JsonObject kind = call.store.get("chatroom_preference_kinds", call.pathInt("preference"));
        String key = call.myPk() + ":" + kind.get("pk").getAsInt();
        setValue(call, room, key);
        return Reply.ok(withValue(kind, room, key));
    }

    private static JsonObject memberRoom(Call call) {
        JsonObject room = call.store.find("chatrooms", "pk", call.params.get("pk"));
        if (room == null) room = call.store.find("chatrooms", "id", call.params.get("pk"));
        if (room == null) throw ApiError.notFound();
        if (!Store.containsInt(room, "members", call.myPk())) throw ApiError.notMember();
        return room;
    }

    /** The first kind of which [holder] keeps a value of the caller, or null. */
    private static JsonObject firstSet(Call call, JsonObject holder, String kinds) {
        JsonObject values = map(holder, holder.has("membership") ? "preference_values" : "values");
        for (JsonObject kind : call.store.rows(kinds)) {
            if (values.has(call.myPk() + ":" + kind.get("pk").getAsInt())) return kind;
        }
        return null;
    }

    private static void setValue(Call call, JsonObject holder, String key) {
        JsonElement value = call.body.has("value") ? call.body.get("value") : call.body.get("notifications_preference");
        if (value == null || value.isJsonNull()) throw ApiError.badRequest("\"value\" is required.");
        map(holder, "values").addProperty(key, value.getAsInt());
        String until = call.bodyString("muted_until");
        if (until == null) map(holder, "muted_until_by").remove(key);
        else map(holder, "muted_until_by").addProperty(key, until.isBlank() ? RaftInfoRoutes.FOREVER : until);
        map(holder, "updated_by").addProperty(key, Store.formatDate(new java.util.Date()));
    }

    /** The kind with the caller's value and mute kept on [holder] (a raft keeps them as RaftInfoRoutes does). */
    private static JsonObject withValue(JsonObject kind, JsonObject holder, String key) {
        JsonObject out = kind.deepCopy();
        for (String internal : new String[]{"values", "muted_until_by", "updated_by", "category_id"}) out.remove(internal);
        boolean raft = holder.has("membership");
        JsonObject values = map(holder, raft ? "preference_values" : "values");
        if (values.has(key)) out.add("value", values.get(key));
        JsonObject muted = map(holder, raft ? "preference_muted_until" : "muted_until_by");
        if (muted.has(key)) out.add("muted_until", muted.get(key));
        if (map(holder, "updated_by").has(key)) out.add("last_update_timestamp", map(holder, "updated_by").get(key));
        return out;
    }

    /** A map kept on [holder], keyed by user (and kind). */
    private static JsonObject map(JsonObject holder, String name) {
        if (!holder.has(name)) holder.add(name, new JsonObject());
        return holder.getAsJsonObject(name);
    }
}
