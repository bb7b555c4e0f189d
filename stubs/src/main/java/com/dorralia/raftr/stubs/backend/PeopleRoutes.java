// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The people of the caller's communities, as the invite and member pickers search them. */
final class PeopleRoutes {

    private PeopleRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/user/", PeopleRoutes::search);
    }

    /**
     * Active users other than the caller, who don't block the caller. Filters: `community_id` (else
     * the active community), `search` (in the name), `raft_id` (members of that raft),
     * `invite_to_raft_id` (those the raft may still invite: not members, not banned). By name.
     */
    static Reply search(Call call) {
        JsonObject me = call.me();
        Integer community = call.queryInt("community_id");
        int communityPk = community != null ? community : Store.integer(me, "active_community", 0);
        String search = call.query("search");
        JsonObject raft = call.queryInt("raft_id") == null ? null : call.store.get("rafts", call.queryInt("raft_id"));
        JsonObject inviteTo = call.queryInt("invite_to_raft_id") == null ? null : call.store.get("rafts", call.queryInt("invite_to_raft_id"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            int pk = user.get("pk").getAsInt();
            if (pk == call.myPk() || !Store.containsInt(user, "communities", communityPk)) continue;
            if (!"active".equals(Store.string(user, "account_status")) || Store.containsInt(user, "blocked", call.myPk())) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            if (raft != null && Views.rank(raft, pk) == null) continue;
            if (inviteTo != null && (Views.rank(inviteTo, pk) != null || Store.containsInt(inviteTo, "banned_users", pk))) continue;
            found.add(user);
        }
        found.sort(Comparator.comparing(u -> Views.fullName(u).toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, user -> Views.profile(call.store, user, me));
    }
}
