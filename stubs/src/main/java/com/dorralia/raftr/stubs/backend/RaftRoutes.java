// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The list of rafts of the caller's active community. */
final class RaftRoutes {

    private RaftRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/raft/", RaftRoutes::list);
    }

    /**
     * Rafts of the active community that the caller belongs to or that are listed.
     * Filters: `my_rafts=1` (the caller's), `user_id` (that user's), `search` (in the name).
     */
    static Reply list(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        int community = Store.integer(me, "active_community", 0);
        Integer userPk = call.queryInt("user_id");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject raft : call.store.rows("rafts")) {
            if (Store.integer(raft, "community_id", 0) != community) continue;
            if (Views.rank(raft, myPk) == null && !Store.bool(raft, "visible_search_and_explore")) continue;
            if (call.flag("my_rafts") && Views.rank(raft, myPk) == null) continue;
            if (userPk != null && Views.rank(raft, userPk) == null) continue;
            String name = Store.string(raft, "name");
            if (search != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) continue;
            found.add(raft);
        }
        return Paging.page(call, found, raft -> Views.raft(call.store, raft, me));
    }
}
