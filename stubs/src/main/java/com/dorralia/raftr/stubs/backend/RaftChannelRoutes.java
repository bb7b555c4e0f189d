// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The channels (chat rooms) of rafts, as a raft's channels tab and its leaders' checks list them. */
final class RaftChannelRoutes {

    private RaftChannelRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/chatroom/", RaftChannelRoutes::list);
    }

    /**
     * Channels of rafts of the caller's communities: public ones and those the caller is in.
     * Filters: `raft_id`, `joined=1`, `search` (in the name). Each carries the caller's `my_rank`:
     * LEADER for the channel's leader (`leader_id`), MEMBER for its other members.
     */
    static Reply list(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        Integer raftPk = call.queryInt("raft_id");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject room : call.store.rows("chatrooms")) {
            JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
            if (raft == null || !Store.containsInt(me, "communities", Store.integer(raft, "community_id", 0))) continue;
            boolean member = Store.containsInt(room, "members", myPk);
            if (!member && !Store.bool(room, "public")) continue;
            if (raftPk != null && raft.get("pk").getAsInt() != raftPk) continue;
            if (call.flag("joined") && !member) continue;
            String name = Store.string(room, "name");
            if (search != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) continue;
            found.add(room);
        }
        return Paging.page(call, found, room -> {
            JsonObject out = Views.room(room);
            if (Store.integer(room, "leader_id", 0) == myPk) out.addProperty("my_rank", "LEADER");
            else if (Store.containsInt(room, "members", myPk)) out.addProperty("my_rank", "MEMBER");
            return out;
        });
    }
}
