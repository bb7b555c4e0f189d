// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Joining and leaving rafts by their membership: OPEN rafts take anyone, BY_REQUEST rafts take a
 * request that an admin approves (by inviting the requester), INVITE_ONLY and BY_INVITATION rafts
 * take only the invited. A raft without a leader is claimed by whoever joins it first. Banned users
 * join nothing; frozen rafts take no one.
 */
final class MembershipRoutes {

    private MembershipRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/raft/{pk}/join/", MembershipRoutes::join)
                .add("POST", "/api/raft/{pk}/leave/", MembershipRoutes::leave)
                .add("POST", "/api/raft/{pk}/request/", MembershipRoutes::request)
                .add("DELETE", "/api/raftrequest/{pk}/", MembershipRoutes::cancelRequest)
                .add("GET", "/api/raftrequest/", MembershipRoutes::listRequests)
                .add("GET", "/api/raftinvite/", MembershipRoutes::myInvites)
                .add("POST", "/api/raft/{pk}/invite/", MembershipRoutes::invite)
                .add("GET", "/api/raft/{pk}/pending_invites/", MembershipRoutes::pendingInvites)
                .add("POST", "/api/raft/{pk}/remind_invites/", MembershipRoutes::remindInvites)
                .add("POST", "/api/raft/{pk}/transfer_leadership/", MembershipRoutes::transferLeadership);
    }

    /** The pending requests to join a raft. */
    static List<JsonObject> requests(Store store, int raftPk) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : store.rows("raft_requests")) {
            if (Store.integer(request, "raft_id", 0) == raftPk) found.add(request);
        }
        return found;
    }

    static JsonObject invitation(Store store, int raftPk, int userPk) {
        for (JsonObject invite : store.rows("raft_invites")) {
            if (Store.integer(invite, "raft_id", 0) == raftPk && Store.integer(invite, "user_id", 0) == userPk) return invite;
        }
        return null;
    }

    /** Joins by the raft's membership; answers the raft as the new member sees it. */
    static Reply join(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (Views.rank(raft, myPk) != null) return Reply.ok(Views.raft(call.store, raft, me));
        checkCanEnter(raft, myPk);
        boolean invited = invitation(call.store, raft.get("pk").getAsInt(), myPk) != null;
        String membership = Store.string(raft, "membership");
        if (!"OPEN".equals(membership) && !invited && leader(raft) != null) {
            throw ApiError.forbidden("BY_REQUEST".equals(membership)
                    ? "This raft takes members by request." : "This raft takes members by invitation.");
        }
        addMember(call.store, raft, myPk, leader(raft) == null ? "LEADER" : "MEMBER");
        return Reply.ok(Views.raft(call.store, raft, me));
    }

    /** Leaves the raft; its leader must hand over the leadership first. */
    static Reply leave(Call call) {
        int myPk = call.myPk();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        String rank = Views.rank(raft, myPk);
        if (rank == null) throw ApiError.notMember();
        if (rank.equals("LEADER")) throw ApiError.forbidden("Transfer the leadership before leaving.");
        if (raft.has("users_can_leave") && !Store.bool(raft, "users_can_leave")) throw ApiError.forbidden("Members can't leave this raft.");
        removeMember(call.store, raft, myPk);
        return Reply.ok(new JsonObject());
    }

    /** Body {message}: asks to join a BY_REQUEST raft; answers the request. */
    static Reply request(Call call) {
        int myPk = call.myPk();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (Views.rank(raft, myPk) != null) throw ApiError.badRequest("You are already a member.");
        checkCanEnter(raft, myPk);
        if (!"BY_REQUEST".equals(Store.string(raft, "membership"))) throw ApiError.forbidden("This raft takes no requests.");
        int raftPk = raft.get("pk").getAsInt();
        for (JsonObject request : requests(call.store, raftPk)) {
            if (Store.integer(request, "user_id", 0) == myPk) return Reply.created(request(call, request));
        }
        JsonObject request = new JsonObject();
        request.addProperty("pk", CommentRoutes.nextPk(call.store.rows("raft_requests")));
        request.addProperty("raft_id", raftPk);
        request.addProperty("user_id", myPk);
        String message = call.bodyString("message");
        if (message != null) request.addProperty("message", message);
        call.store.rows("raft_requests").add(request);
        return Reply.created(request(call, request));
    }

    /** The requester withdraws the request, or an admin of the raft declines it. */
    static Reply cancelRequest(Call call) {
        int myPk = call.myPk();
        JsonObject request = call.store.get("raft_requests", call.pathInt("pk"));
        JsonObject raft = call.store.get("rafts", Store.integer(request, "raft_id", 0));
        if (Store.integer(request, "user_id", 0) != myPk && !Views.isRaftAdmin(raft, myPk)) {
            throw ApiError.forbidden("Only the requester or an admin may remove a request.");
        }
        call.store.rows("raft_requests").remove(request);
        return Reply.ok(new JsonObject());
    }

    /** `raft_id`: the raft's pending requests, for its admins. */
    static Reply listRequests(Call call) {
        Integer raftPk = call.queryInt("raft_id");
        if (raftPk == null) throw ApiError.badRequest("\"raft_id\" is required.");
        JsonObject raft = call.store.get("rafts", raftPk);
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only admins see the requests.");
        return Paging.page(call, requests(call.store, raftPk), request -> request(call, request));
    }

    /** `raft_id`: the caller's invitations to that raft. */
    static Reply myInvites(Call call) {
        int myPk = call.myPk();
        Integer raftPk = call.queryInt("raft_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject invite : call.store.rows("raft_invites")) {
            if (Store.integer(invite, "user_id", 0) == myPk && (raftPk == null || Store.integer(invite, "raft_id", 0) == raftPk)) {
                found.add(invite);
            }
        }
        return Paging.page(call, found, invite -> invite(call, invite));
    }

    /**
     * Body {invited_users}: members invite others; a user who asked to join is taken in at once,
     * which only an admin may do. Banned users and members are left out.
     */
    static Reply invite(Call call) {
        int myPk = call.myPk();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int raftPk = raft.get("pk").getAsInt();
        if (Views.rank(raft, myPk) == null) throw ApiError.notMember();
        if (!call.body.has("invited_users") || !call.body.get("invited_users").isJsonArray()) {
            throw ApiError.badRequest("\"invited_users\" is required.");
        }
        for (JsonElement element : call.body.getAsJsonArray("invited_users")) {
            int userPk = element.getAsInt();
            call.store.get("users", userPk);
            if (Views.rank(raft, userPk) != null || Store.containsInt(raft, "banned_users", userPk)) continue;
            JsonObject request = null;
            for (JsonObject r : requests(call.store, raftPk)) if (Store.integer(r, "user_id", 0) == userPk) request = r;
            if (request != null) {
                if (!Views.isRaftAdmin(raft, myPk)) throw ApiError.forbidden("Only admins approve requests.");
                call.store.rows("raft_requests").remove(request);
                addMember(call.store, raft, userPk, "MEMBER");
            } else if (invitation(call.store, raftPk, userPk) == null) {
                JsonObject invite = new JsonObject();
                invite.addProperty("pk", CommentRoutes.nextPk(call.store.rows("raft_invites")));
                invite.addProperty("raft_id", raftPk);
                invite.addProperty("user_id", userPk);
                invite.addProperty("invited_by", myPk);
                call.store.rows("raft_invites").add(invite);
            }
        }
        return Reply.ok(new JsonObject());
    }

    /** The raft's invitations not yet taken up, for its admins. */
    static Reply pendingInvites(Call call) {
        int raftPk = call.pathInt("pk");
        JsonObject raft = call.store.get("rafts", raftPk);
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only admins see the invitations.");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject invite : call.store.rows("raft_invites")) if (Store.integer(invite, "raft_id", 0) == raftPk) found.add(invite);
        return Paging.page(call, found, invite -> invite(call, invite));
    }

    /** Counts a reminder on each pending invitation of the raft. */
    static Reply remindInvites(Call call) {
        int raftPk = call.pathInt("pk");
        JsonObject raft = call.store.get("rafts", raftPk);
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only admins remind the invited.");
        for (JsonObject invite : call.store.rows("raft_invites")) {
            if (Store.integer(invite, "raft_id", 0) == raftPk) invite.addProperty("reminders", Store.integer(invite, "reminders", 0) + 1);
        }
        return Reply.ok(new JsonObject());
    }

    /** Body {user_id}: the leader hands the raft to a member and becomes a co-leader. */
    static Reply transferLeadership(Call call) {
        int myPk = call.myPk();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (!"LEADER".equals(Views.rank(raft, myPk))) throw ApiError.forbidden("Only the leader may hand over the raft.");
        JsonElement target = call.body.get("user_id");
        if (target == null || target.isJsonNull()) throw ApiError.badRequest("\"user_id\" is required.");
        int userPk = target.getAsInt();
        if (Views.rank(raft, userPk) == null || userPk == myPk) throw ApiError.badRequest("The new leader must be another member.");
        raft.getAsJsonObject("members").addProperty(String.valueOf(userPk), "LEADER");
        raft.getAsJsonObject("members").addProperty(String.valueOf(myPk), "CO_LEADER");
        return Reply.ok(new JsonObject());
    }

    /** Banned users enter no raft, and a frozen raft takes no one in. */
    private static void checkCanEnter(JsonObject raft, int userPk) {
        if (Store.containsInt(raft, "banned_users", userPk)) throw ApiError.detail(403, "E4032", "You were banned from this raft.");
        if (Store.bool(raft, "frozen")) throw ApiError.detail(403, "E4033", "This raft is frozen.");
    }

    static String leader(JsonObject raft) {
        JsonObject members = raft.getAsJsonObject("members");
        if (members != null) for (String pk : members.keySet()) if (members.get(pk).getAsString().equals("LEADER")) return pk;
        return null;
    }

    /** Adds a member; the user's request and invitation to the raft are used up. */
    static void addMember(Store store, JsonObject raft, int userPk, String rank) {
        if (!raft.has("members")) raft.add("members", new JsonObject());
        raft.getAsJsonObject("members").addProperty(String.valueOf(userPk), rank);
        int raftPk = raft.get("pk").getAsInt();
        store.rows("raft_requests").removeIf(r -> Store.integer(r, "raft_id", 0) == raftPk && Store.integer(r, "user_id", 0) == userPk);
        store.rows("raft_invites").removeIf(i -> Store.integer(i, "raft_id", 0) == raftPk && Store.integer(i, "user_id", 0) == userPk);
        for (JsonObject room : store.rows("chatrooms")) {
            if (Store.integer(room, "raft_id", -1) == raftPk && Store.bool(room, "default")) Store.addInt(room, "members", userPk);
        }
    }

    /** Takes the user out of the raft and of its channels. */
    static void removeMember(Store store, JsonObject raft, int userPk) {
        raft.getAsJsonObject("members").remove(String.valueOf(userPk));
        Store.removeInt(raft, "restricted_users", userPk);
        for (JsonObject room : store.rows("chatrooms")) {
            if (Store.integer(room, "raft_id", -1) == raft.get("pk").getAsInt()) Store.removeInt(room, "members", userPk);
        }
    }

    private static JsonObject request(Call call, JsonObject request) {
        JsonObject out = new JsonObject();
        out.add("pk", request.get("pk"));
        if (request.has("message")) out.add("message", request.get("message"));
        JsonObject user = call.store.find("users", Store.integer(request, "user_id", 0));
        if (user != null) out.add("user", Views.profile(call.store, user, call.user));
        out.add("raft", Views.raft(call.store, call.store.get("rafts", Store.integer(request, "raft_id", 0)), call.user));
        return out;
    }

    private static JsonObject invite(Call call, JsonObject invite) {
        JsonObject out = new JsonObject();
        out.add("pk", invite.get("pk"));
        JsonObject user = call.store.find("users", Store.integer(invite, "user_id", 0));
        if (user != null) out.add("user", Views.profile(call.store, user, call.user));
        JsonObject by = call.store.find("users", Store.integer(invite, "invited_by", 0));
        if (by != null) out.add("invited_by", Views.author(by));
        return out;
    }
}
