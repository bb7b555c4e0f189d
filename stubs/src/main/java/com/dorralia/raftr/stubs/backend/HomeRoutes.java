// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Home's chat list and a raft's channels: the chat rooms of a community and the chat updates under the Home filters. */
final class HomeRoutes {

    /** The Home chat filters, by the ids the app sends. */
    private static final int ALL = 0, RAFT_CHANNELS = 1, DIRECT_MESSAGES = 2, GROUPS_MANAGED = 3, PENDING_INVITES = 4;

    private HomeRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/chatroom/", HomeRoutes::rooms)
                .add("GET", "/api/stream/chat/", HomeRoutes::chatUpdates);
    }

    /**
     * Rooms of the active community (or of `community_id`, a joined one) that the caller is in, is
     * invited to, or may see in a raft. Filters: `joined=1`, `pending_invites=1`, `raft_id`, `search`
     * (in the name). Each carries the caller's `my_rank`: LEADER for the room's leader (`leader_id`),
     * MEMBER for its other members.
     */
    static Reply rooms(Call call) {
        int me = call.myPk();
        int community = community(call);
        Integer raftPk = call.queryInt("raft_id");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject room : call.store.rows("chatrooms")) {
            JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
            if (communityOf(room, raft) != community) continue;
            boolean member = Store.containsInt(room, "members", me);
            boolean invited = Store.containsInt(room, "invited", me);
            if (!member && !invited && (raft == null || !PostRoutes.visible(raft, me) || !Store.bool(room, "public"))) continue;
            if (call.flag("joined") && !member) continue;
            if (call.flag("pending_invites") && !invited) continue;
            if (raftPk != null && (raft == null || raft.get("pk").getAsInt() != raftPk)) continue;
            String name = Store.string(room, "name");
            if (search != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) continue;
            found.add(room);
        }
        return Paging.page(call, found, room -> {
            JsonObject out = room(call.store, room);
            if (Store.integer(room, "leader_id", 0) == me) out.addProperty("my_rank", "LEADER");
            else if (Store.containsInt(room, "members", me)) out.addProperty("my_rank", "MEMBER");
            return out;
        });
    }

    /**
     * One `{content_type: "post", post}` item per conversation of the caller in the community, the
     * latest message as the post (with its `chatroom` for a room, the other person as `author` for
     * direct messages), newest first. `filter`: 0 all, 1 raft channels, 2 direct messages, 3 rooms
     * the caller manages, 4 rooms the caller is invited to.
     */
    static Reply chatUpdates(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        int community = community(call);
        Integer filterParam = call.queryInt("filter");
        int filter = filterParam == null ? ALL : filterParam;
        List<JsonObject> found = new ArrayList<>();
        if (filter != DIRECT_MESSAGES) {
            for (JsonObject room : call.store.rows("chatrooms")) {
                JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
                if (communityOf(room, raft) != community) continue;
                boolean member = Store.containsInt(room, "members", myPk);
                boolean keep = switch (filter) {
                    case RAFT_CHANNELS -> member && raft != null;
                    case GROUPS_MANAGED -> member && (Store.containsInt(room, "admins", myPk)
                            || raft != null && Views.isRaftAdmin(raft, myPk));
                    case PENDING_INVITES -> Store.containsInt(room, "invited", myPk);
                    default -> member;
                };
                if (keep) found.add(roomUpdate(call.store, room));
            }
        }
        if (filter == ALL || filter == DIRECT_MESSAGES) {
            Map<Integer, JsonObject> latest = new LinkedHashMap<>();
            for (JsonObject dm : call.store.rows("direct_messages")) {
                if (Store.integer(dm, "community_id", community) != community) continue;
                int sender = Store.integer(dm, "sender_id", 0);
                int recipient = Store.integer(dm, "recipient_id", 0);
                if (sender != myPk && recipient != myPk) continue;
                int other = sender == myPk ? recipient : sender;
                if (Store.containsInt(me, "blocked", other)) continue;
                JsonObject known = latest.get(other);
                if (known == null || time(dm) > time(known)) latest.put(other, dm);
            }
            for (Map.Entry<Integer, JsonObject> conversation : latest.entrySet()) {
                JsonObject user = call.store.find("users", conversation.getKey());
                if (user == null) continue;
                JsonObject post = message(conversation.getValue());
                post.add("author", Views.author(user));
                found.add(post);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject p) -> -time(p)));
        return Paging.page(call, found, post -> {
            JsonObject item = new JsonObject();
            item.addProperty("content_type", "post");
            item.add("post", post);
            return item;
        });
    }

    /** A room's latest message (or the room alone) as a post carrying the room. */
    private static JsonObject roomUpdate(Store store, JsonObject room) {
        JsonObject last = null;
        for (JsonObject message : store.rows("messages")) {
            if (Store.integer(message, "chatroom_id", 0) == room.get("pk").getAsInt() && (last == null || time(message) > time(last))) {
                last = message;
            }
        }
        JsonObject post = last == null ? new JsonObject() : message(last);
        if (last == null) post.add("pk", room.get("pk"));
        JsonObject author = last == null ? null : store.find("users", Store.integer(last, "author_id", 0));
        if (author != null) post.add("author", Views.author(author));
        post.add("chatroom", room(store, room));
        return post;
    }

    private static JsonObject message(JsonObject message) {
        JsonObject post = new JsonObject();
        for (String key : new String[]{"pk", "text", "created"}) if (message.has(key)) post.add(key, message.get(key).deepCopy());
        return post;
    }

    /** A room with its raft's pk and name, which the app names a raft's general room by. */
    private static JsonObject room(Store store, JsonObject room) {
        JsonObject out = Views.room(room);
        JsonObject raft = store.find("rafts", Store.integer(room, "raft_id", 0));
        if (raft != null) {
            JsonObject summary = new JsonObject();
            summary.add("pk", raft.get("pk"));
            summary.add("name", raft.get("name"));
            out.add("raft", summary);
        }
        return out;
    }

    private static int communityOf(JsonObject room, JsonObject raft) {
        return raft != null ? Store.integer(raft, "community_id", 0) : Store.integer(room, "community_id", 0);
    }

    /** `community_id` when the caller joined it, else the active community. */
    private static int community(Call call) {
        Integer wanted = call.queryInt("community_id");
        if (wanted != null && Store.containsInt(call.me(), "communities", wanted)) return wanted;
        return Store.integer(call.me(), "active_community", 0);
    }

    private static long time(JsonObject row) {
        Date created = row.has("created") ? Store.parseDate(Store.string(row, "created")) : null;
        return created == null ? 0 : created.getTime();
    }
}
