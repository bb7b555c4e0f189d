// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the account settings change: blocked users and muted direct messages, a message to the
 * community's team, suspending or deleting the account, and the email unsubscription.
 */
final class AccountSettingsRoutes {

    private AccountSettingsRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/user/{pk}/block/", call -> mark(call, "blocked"))
                .add("DELETE", "/api/user/{pk}/block/", call -> mark(call, "blocked"))
                .add("POST", "/api/user/{pk}/mute/", call -> mark(call, "muted_dms"))
                .add("DELETE", "/api/user/{pk}/mute/", call -> mark(call, "muted_dms"))
                .add("POST", "/api/community/{pk}/contact/", AccountSettingsRoutes::contact)
                .add("POST", "/api/user/me/suspend/", AccountSettingsRoutes::suspend)
                .add("DELETE", "/api/user/me/", AccountSettingsRoutes::delete)
                .add("POST", "/api/user/me/unsubscribe_email/", AccountSettingsRoutes::unsubscribe);
    }

    /** POST adds the user to the caller's list (`blocked` or `muted_dms`), DELETE takes them off. */
    static Reply mark(Call call, String list) {
        JsonObject me = call.me();
        int pk = call.pathInt("pk");
        call.store.get("users", pk);
        if (pk == call.myPk()) throw ApiError.badRequest("That is you.");
        if (call.method.equals("POST")) {
            if (!Store.containsInt(me, list, pk)) Store.addInt(me, list, pk);
            if (list.equals("blocked")) Store.removeInt(me, "following", pk);
        } else {
            Store.removeInt(me, list, pk);
        }
        return Reply.ok(new JsonObject());
    }

    /** The users on the caller's list (`blocked` or `muted_dms`), for `GET /api/user/?blocked=1` and `?muted_dms=1`. */
    static Reply listed(Call call, JsonObject me, String list) {
        List<JsonObject> found = new ArrayList<>();
        for (int pk : Store.ints(me, list)) {
            JsonObject user = call.store.find("users", pk);
            if (user != null) found.add(user);
        }
        return Paging.page(call, found, user -> Views.profile(call.store, user, me));
    }

    /** Body {message}: a message to the team of one of the caller's communities. */
    static Reply contact(Call call) {
        JsonObject me = call.me();
        int community = call.pathInt("pk");
        if (!Store.containsInt(me, "communities", community)) throw ApiError.forbidden("You are not in this community.");
        String message = call.bodyString("message");
        if (message == null || message.isBlank()) throw ApiError.badRequest("Write a message.");
        JsonObject mail = new JsonObject();
        mail.addProperty("pk", CommentRoutes.nextPk(call.store.rows("outbox")));
        mail.addProperty("kind", "contact");
        mail.addProperty("from_id", call.myPk());
        mail.addProperty("community_id", community);
        mail.addProperty("message", message);
        call.store.rows("outbox").add(mail);
        return Reply.created(new JsonObject());
    }

    /** The account is set aside until the user logs in again; the session ends. */
    static Reply suspend(Call call) {
        JsonObject me = call.me();
        me.addProperty("account_status", "suspended");
        call.store.dropToken(call.token);
        return Reply.ok(new JsonObject());
    }

    /** Body {communities, reason}: leaves those communities; leaving all of them deletes the account. */
    static Reply delete(Call call) {
        JsonObject me = call.me();
        JsonElement communities = call.body.get("communities");
        if (communities == null || !communities.isJsonArray() || communities.getAsJsonArray().isEmpty()) {
            throw ApiError.badRequest("Choose the communities to leave.");
        }
        for (JsonElement c : communities.getAsJsonArray()) Store.removeInt(me, "communities", c.getAsInt());
        if (call.body.has("reason")) me.add("deletion_reason", call.body.get("reason"));
        if (Store.ints(me, "communities").isEmpty()) {
            me.addProperty("account_status", "deleted");
            call.store.dropToken(call.token);
        } else if (!Store.containsInt(me, "communities", Store.integer(me, "active_community", 0))) {
            me.addProperty("active_community", Store.ints(me, "communities").get(0));
        }
        return Reply.ok(Views.profile(call.store, me, me));
    }

    static Reply unsubscribe(Call call) {
        call.me().addProperty("email_unsubscribed", true);
        return Reply.ok(new JsonObject());
    }
}
