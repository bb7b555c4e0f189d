// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What a member sets for one raft: muting its notifications and the notification preferences
 * (the kinds in "raft_preference_kinds", each member's values kept on the raft); the messages to
 * the community's team and the product emails a raft's new leader asks for, kept in "outbox".
 */
final class RaftInfoRoutes {

    /** The end of a mute that was asked for with no date. */
    static final String FOREVER = "9999-12-31T00:00:00.000Z";

    private RaftInfoRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/raft/{pk}/mute/", RaftInfoRoutes::mute)
                .add("DELETE", "/api/raft/{pk}/mute/", RaftInfoRoutes::unmute)
                .add("GET", "/api/raft/{pk}/preferences/", RaftInfoRoutes::preferences)
                .add("PATCH", "/api/raft/{pk}/preferences/{preference}/", RaftInfoRoutes::editPreference)
                .add("POST", "/api/raft/pending_product_email/", RaftInfoRoutes::pendingProductEmail)
                .add("POST", "/api/contact/", RaftInfoRoutes::contact);
    }

    /** Body {muted_until}: a blank date mutes until unmuted. */
    static Reply mute(Call call) {
        JsonObject raft = memberRaft(call);
        String until = call.bodyString("muted_until");
        settings(raft, "muted_until").addProperty(String.valueOf(call.myPk()), until == null || until.isBlank() ? FOREVER : until);
        return Reply.ok(new JsonObject());
    }

    static Reply unmute(Call call) {
        settings(memberRaft(call), "muted_until").remove(String.valueOf(call.myPk()));
        return Reply.ok(new JsonObject());
    }

    /** The caller's value of each kind of raft notification (the kind's default when never set). */
    static Reply preferences(Call call) {
        JsonObject raft = memberRaft(call);
        JsonArray out = new JsonArray();
        for (JsonObject kind : call.store.rows("raft_preference_kinds")) out.add(preference(call, raft, kind));
        return Reply.ok(out);
    }

    /** Body {notifications_preference, muted_until}: sets the caller's value of one kind. */
    static Reply editPreference(Call call) {
        JsonObject raft = memberRaft(call);
        JsonObject kind = call.store.get("raft_preference_kinds", call.pathInt("preference"));
        JsonElement value = call.body.get("notifications_preference");
        if (value == null || value.isJsonNull()) throw ApiError.badRequest("\"notifications_preference\" is required.");
        String key = call.myPk() + ":" + kind.get("pk").getAsInt();
        settings(raft, "preference_values").addProperty(key, value.getAsInt());
        String until = call.bodyString("muted_until");
        if (until == null || until.isBlank()) settings(raft, "preference_muted_until").remove(key);
        else settings(raft, "preference_muted_until").addProperty(key, until);
        return Reply.ok(preference(call, raft, kind));
    }

    /**
     * Body {product_link}: mails the caller the link of the product of a raft they lead; answers
     * the {title, text} the app shows.
     */
    static Reply pendingProductEmail(Call call) {
        JsonObject me = call.me();
        String link = call.bodyString("product_link");
        JsonObject raft = null;
        for (JsonObject r : call.store.rows("rafts")) if (link != null && link.equals(Store.string(r, "product_link"))) raft = r;
        if (raft == null) throw ApiError.badRequest("Unknown product link.");
        if (!"LEADER".equals(Views.rank(raft, call.myPk()))) throw ApiError.forbidden("Only the raft's leader gets its product link.");
        AuthRoutes.send(call.store, Store.string(me, "email"), "product_link", null, link);
        JsonObject out = new JsonObject();
        out.addProperty("title", "Check your email");
        out.addProperty("text", "We sent the link to set up " + Store.string(raft, "name") + " to " + Store.string(me, "email") + ".");
        return Reply.ok(out);
    }

    /** Body {message, anonymous} or {subject, message, raft_id}: a message to the community's team. */
    static Reply contact(Call call) {
        JsonObject me = call.me();
        String message = call.bodyString("message");
        if (message == null || message.isBlank()) throw ApiError.badRequest("Write a message.");
        JsonObject mail = new JsonObject();
        mail.addProperty("pk", CommentRoutes.nextPk(call.store.rows("outbox")));
        mail.addProperty("kind", "contact");
        mail.addProperty("from_id", Store.bool(call.body, "anonymous") ? 0 : call.myPk());
        mail.add("community_id", me.get("active_community"));
        for (String key : new String[]{"subject", "message", "raft_id"}) if (call.body.has(key)) mail.add(key, call.body.get(key));
        call.store.rows("outbox").add(mail);
        return Reply.created(new JsonObject());
    }

    private static JsonObject preference(Call call, JsonObject raft, JsonObject kind) {
        JsonObject out = kind.deepCopy();
        String key = call.myPk() + ":" + kind.get("pk").getAsInt();
        JsonObject values = settings(raft, "preference_values");
        if (values.has(key)) out.add("value", values.get(key));
        JsonObject muted = settings(raft, "preference_muted_until");
        if (muted.has(key)) out.add("muted_until", muted.get(key));
        return out;
    }

    private static JsonObject memberRaft(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (Views.rank(raft, call.myPk()) == null) throw ApiError.notMember();
        return raft;
    }

    /** A map kept on the raft, keyed by user (and kind). */
    private static JsonObject settings(JsonObject raft, String name) {
        if (!raft.has(name)) raft.add(name, new JsonObject());
        return raft.getAsJsonObject(name);
    }
}
