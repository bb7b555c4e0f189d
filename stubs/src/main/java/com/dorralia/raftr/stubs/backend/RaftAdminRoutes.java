// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A raft's members and their management by rank: LEADER (4) over CO_LEADER (3) over CURATOR (2)
 * over MEMBER (1). Leaders and co-leaders promote, demote and ban those below them; curators too
 * may remove and restrict those below them. Restricted members stay but may post nothing.
 */
final class RaftAdminRoutes {

    private static final List<String> RANKS = List.of("MEMBER", "CURATOR", "CO_LEADER", "LEADER");

    private RaftAdminRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/raft/{pk}/members/", RaftAdminRoutes::members)
                .add("POST", "/api/raft/{pk}/promote/", call -> changeRank(call, true))
                .add("POST", "/api/raft/{pk}/demote/", call -> changeRank(call, false))
                .add("POST", "/api/raft/{pk}/remove/", RaftAdminRoutes::remove)
                .add("POST", "/api/raft/{pk}/ban/", RaftAdminRoutes::ban)
                .add("DELETE", "/api/raft/{pk}/ban/", call -> lift(call, "banned_users"))
                .add("POST", "/api/raft/{pk}/restrict/", RaftAdminRoutes::restrict)
                .add("DELETE", "/api/raft/{pk}/restrict/", call -> lift(call, "restricted_users"));
    }

    static int level(String rank) {
        return RANKS.indexOf(rank) + 1;
    }

    /**
     * Members with their `raft_rank`. Filters: `admins=1`, `online=1`, `search` (in the name),
     * `exclude_user_id`, and for admins `restricted=1` or `banned=1` (banned users are no longer
     * members). `sort_by`: ALPHABETICAL (default) or RECENT (last joined first).
     */
    static Reply members(Call call) {
        JsonObject me = call.me();
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        boolean banned = call.flag("banned");
        boolean restricted = call.flag("restricted");
        if ((banned || restricted) && !Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only admins see these lists.");
        String search = call.query("search");
        Integer exclude = call.queryInt("exclude_user_id");

        List<Integer> pks = new ArrayList<>();
        if (banned) pks.addAll(Store.ints(raft, "banned_users"));
        else for (String pk : raft.getAsJsonObject("members").keySet()) pks.add(Integer.parseInt(pk));
        List<JsonObject> found = new ArrayList<>();
        for (int pk : pks) {
            JsonObject user = call.store.find("users", pk);
            if (user == null || exclude != null && exclude == pk) continue;
            if (call.flag("admins") && !Views.isRaftAdmin(raft, pk)) continue;
            if (call.flag("online") && !Store.bool(user, "online")) continue;
            if (restricted && !Store.containsInt(raft, "restricted_users", pk)) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            found.add(user);
        }
        if ("RECENT".equals(call.query("sort_by"))) Collections.reverse(found);
        else found.sort(Comparator.comparing(u -> Views.fullName(u).toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, user -> {
            JsonObject out = Views.profile(call.store, user, me);
            String rank = Views.rank(raft, user.get("pk").getAsInt());
            if (rank != null) out.addProperty("raft_rank", rank);
            out.addProperty("admin_for_current_raft", rank != null && !rank.equals("MEMBER"));
            return out;
        });
    }

    /** Body {user_id}, `status` the new rank (1 member ... 3 co-leader); leaders and co-leaders only. */
    static Reply changeRank(Call call, boolean up) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int target = bodyUser(call);
        String rank = checkOutranks(call, raft, target, "CO_LEADER");
        Integer status = call.queryInt("status");
        int to = status == null ? level(rank) + (up ? 1 : -1) : status;
        if (to < 1 || to > 3 || (up ? to <= level(rank) : to >= level(rank))) {
            throw ApiError.badRequest("A " + rank + " can't be " + (up ? "promoted" : "demoted") + " to that rank.");
        }
        if (to >= level(Views.rank(raft, call.myPk()))) throw ApiError.forbidden("You can't raise a member to your own rank.");
        raft.getAsJsonObject("members").addProperty(String.valueOf(target), RANKS.get(to - 1));
        return Reply.ok(new JsonObject());
    }

    /** Body {user_id}: curators and above remove those below them. */
    static Reply remove(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int target = bodyUser(call);
        checkOutranks(call, raft, target, "CURATOR");
        MembershipRoutes.removeMember(call.store, raft, target);
        return Reply.ok(new JsonObject());
    }

    /** `user_id`: leaders and co-leaders ban those below them, who leave the raft for good. */
    static Reply ban(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int target = queryUser(call);
        checkOutranks(call, raft, target, "CO_LEADER");
        MembershipRoutes.removeMember(call.store, raft, target);
        Store.addInt(raft, "banned_users", target);
        return Reply.ok(new JsonObject());
    }

    /** `user_id`: curators and above restrict members below them, who stay but may post nothing. */
    static Reply restrict(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int target = queryUser(call);
        checkOutranks(call, raft, target, "CURATOR");
        Store.addInt(raft, "restricted_users", target);
        return Reply.ok(new JsonObject());
    }

    /** `user_id`: admins lift a ban (leaders and co-leaders) or a restriction. */
    static Reply lift(Call call, String list) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        int target = queryUser(call);
        String mine = Views.rank(raft, call.myPk());
        if (mine == null || level(mine) < level(list.equals("banned_users") ? "CO_LEADER" : "CURATOR")) {
            throw ApiError.forbidden("You can't change this member.");
        }
        if (!Store.containsInt(raft, list, target)) throw ApiError.notFound();
        Store.removeInt(raft, list, target);
        return Reply.ok(new JsonObject());
    }

    /** The target's rank, when the caller holds at least [least] and outranks the target member. */
    private static String checkOutranks(Call call, JsonObject raft, int target, String least) {
        String mine = Views.rank(raft, call.myPk());
        String theirs = Views.rank(raft, target);
        if (theirs == null) throw ApiError.badRequest("That user is not a member.");
        if (mine == null || level(mine) < level(least) || level(mine) <= level(theirs)) {
            throw ApiError.forbidden("You can't change this member.");
        }
        return theirs;
    }

    private static int bodyUser(Call call) {
        JsonElement user = call.body.get("user_id");
        if (user == null || user.isJsonNull()) throw ApiError.badRequest("\"user_id\" is required.");
        return user.getAsInt();
    }

    private static int queryUser(Call call) {
        Integer user = call.queryInt("user_id");
        if (user == null) throw ApiError.badRequest("\"user_id\" is required.");
        return user;
    }
}
