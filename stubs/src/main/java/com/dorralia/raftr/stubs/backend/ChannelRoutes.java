// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Channels (chat rooms) one by one: create, edit, freeze, delete; join, ask to join, leave, mute,
 * mark read; members and their ranks (the leader `leader_id`, co-leaders `admins`), bans and
 * restrictions; invitations, suggestions and join requests (table "chatroom_requests"); private
 * message groups (rooms without a raft). Notification preferences: NotificationSettingsRoutes.
 */
final class ChannelRoutes {

    /** Privacy levels: public (anyone in the raft may join), private (by request), secret (by invitation). */
    private static final int PUBLIC = 1;

    private ChannelRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/chatroom/{pk}/", call -> Reply.ok(view(call.store, room(call, call.pathInt("pk")), call.myPk())))
                .add("POST", "/api/chatroom/", ChannelRoutes::create)
                .add("POST", "/api/chatroom/private_message_group/", ChannelRoutes::createGroup)
                .add("PATCH", "/api/chatroom/{pk}/", ChannelRoutes::edit)
                .add("DELETE", "/api/chatroom/{pk}/", ChannelRoutes::delete)
                .add("POST", "/api/chatroom/{pk}/join/", ChannelRoutes::join)
                .add("POST", "/api/chatroom/{pk}/request/", ChannelRoutes::request)
                .add("POST", "/api/chatroom/{pk}/leave/", ChannelRoutes::leave)
                .add("POST", "/api/chatroom/{pk}/viewed/", ChannelRoutes::viewed)
                .add("POST", "/api/chatroom/{pk}/mute/", ChannelRoutes::mute)
                .add("DELETE", "/api/chatroom/{pk}/mute/", ChannelRoutes::mute)
                .add("GET", "/api/chatroom/{pk}/members/", ChannelRoutes::members)
                .add("GET", "/api/chatroom/{pk}/search_members/", ChannelRoutes::members)
                .add("POST", "/api/chatroom/{pk}/promote/", call -> changeMember(call, "promote"))
                .add("POST", "/api/chatroom/{pk}/demote/", call -> changeMember(call, "demote"))
                .add("POST", "/api/chatroom/{pk}/remove/", call -> changeMember(call, "remove"))
                .add("POST", "/api/chatroom/{pk}/ban/", call -> changeMember(call, "ban"))
                .add("DELETE", "/api/chatroom/{pk}/ban/", call -> changeMember(call, "unban"))
                .add("POST", "/api/chatroom/{pk}/restrict/", call -> changeMember(call, "restrict"))
                .add("DELETE", "/api/chatroom/{pk}/restrict/", call -> changeMember(call, "unrestrict"))
                .add("POST", "/api/chatroom/{pk}/invite/", call -> invite(call, true))
                .add("POST", "/api/chatroom/{pk}/suggest/", call -> invite(call, false))
                .add("GET", "/api/chatroom/{pk}/pending_invites/", ChannelRoutes::pendingInvites)
                .add("POST", "/api/chatroom/{pk}/remind_invites/", ChannelRoutes::remindInvites)
                .add("GET", "/api/chatroomrequest/", ChannelRoutes::requests)
                .add("DELETE", "/api/chatroomrequest/{pk}/", ChannelRoutes::cancelRequest)
                .add("POST", "/api/chatroomrequest/{pk}/approve/", ChannelRoutes::approve);
    }

    /** A raft channel (`raft_id`; raft admins, or members where the raft lets members create channels); the caller leads it. */
    static Reply create(Call call) {
        int me = call.myPk();
        Integer raftPk = call.body.has("raft_id") && !call.body.get("raft_id").isJsonNull() ? call.body.get("raft_id").getAsInt() : null;
        if (raftPk == null) throw ApiError.badRequest("\"raft_id\" is required.");
        JsonObject raft = call.store.get("rafts", raftPk);
        if (Views.rank(raft, me) == null) throw ApiError.notMember();
        if (!Views.isRaftAdmin(raft, me) && Store.integer(raft, "chat_channels_allowed_status", 0) != 1) {
            throw ApiError.forbidden("Only the raft's leaders can create channels here.");
        }
        JsonObject room = newRoom(call, me);
        room.add("raft_id", raft.get("pk"));
        apply(call, room);
        call.store.rows("chatrooms").add(room);
        return Reply.created(view(call.store, room, me));
    }

    /** A private message group of the caller and `members`, in the caller's active community. */
    static Reply createGroup(Call call) {
        int me = call.myPk();
        JsonObject room = newRoom(call, me);
        room.addProperty("community_id", Store.integer(call.me(), "active_community", 0));
        room.addProperty("privacy_level", 3);
        room.addProperty("public", false);
        JsonElement members = call.body.get("members");
        if (members == null || !members.isJsonArray() || members.getAsJsonArray().isEmpty()) throw ApiError.badRequest("\"members\" is required.");
        for (JsonElement pk : members.getAsJsonArray()) {
            JsonObject user = call.store.find("users", pk.getAsInt());
            if (user == null || Store.containsInt(user, "blocked", me)) throw ApiError.badRequest("You can't message user " + pk + ".");
            Store.addInt(room, "members", pk.getAsInt());
        }
        List<String> names = new ArrayList<>();
        for (int pk : Store.ints(room, "members")) names.add(Store.string(call.store.find("users", pk), "first_name"));
        room.addProperty("name", String.join(", ", names));
        call.store.rows("chatrooms").add(room);
        return Reply.created(view(call.store, room, me));
    }

    private static JsonObject newRoom(Call call, int me) {
        JsonObject room = new JsonObject();
        int pk = CommentRoutes.nextPk(call.store.rows("chatrooms"));
        room.addProperty("pk", pk);
        room.addProperty("id", "room-" + pk);
        room.addProperty("socket_room", "chatroom_" + pk);
        room.addProperty("default", false);
        room.addProperty("user_generated", true);
        room.addProperty("leader_id", me);
        room.addProperty("created", Store.formatDate(new Date()));
        Store.addInt(room, "members", me);
        return room;
    }

    /** An admin changes the name, description, privacy, icon (`avatar`, an uploaded image), topic, `frozen` or `disabled`. */
    static Reply edit(Call call) {
        JsonObject room = adminRoom(call);
        apply(call, room);
        for (String key : new String[]{"frozen", "disabled"}) if (call.body.has(key)) room.add(key, call.body.get(key));
        return Reply.ok(view(call.store, room, call.myPk()));
    }

    private static void apply(Call call, JsonObject room) {
        String name = call.bodyString("name");
        if (call.body.has("name") && (name == null || name.isBlank())) throw ApiError.badRequest("name: This field may not be blank.");
        if (name != null) room.addProperty("name", name.trim());
        if (call.body.has("description")) room.add("description", call.body.get("description"));
        if (call.body.has("privacy_level")) {
            int level = call.body.get("privacy_level").getAsInt();
            room.addProperty("privacy_level", level);
            room.addProperty("public", level == PUBLIC);
        }
        if (call.body.has("topic")) room.add("topic", call.body.get("topic"));
        JsonElement avatar = call.body.get("avatar");
        if (avatar != null && !avatar.isJsonNull()) room.addProperty("image", Store.string(call.store.get("images", avatar.getAsInt()), "url"));
    }

    /** The channel's leader deletes it, with its messages. */
    static Reply delete(Call call) {
        JsonObject room = adminRoom(call);
        if (Store.integer(room, "leader_id", 0) != call.myPk() && !raftAdmin(call.store, room, call.myPk())) {
            throw ApiError.forbidden("Only the channel's leader can delete it.");
        }
        call.store.rows("chatrooms").remove(room);
        call.store.rows("messages").removeIf(m -> Store.integer(m, "chatroom_id", 0) == room.get("pk").getAsInt());
        return Reply.noContent();
    }

    /** Joins a public channel, or one the caller was invited to; not when banned. */
    static Reply join(Call call) {
        int me = call.myPk();
        JsonObject room = room(call, call.pathInt("pk"));
        if (Store.containsInt(room, "banned_users", me)) throw ApiError.forbidden("You were banned from this channel.");
        if (!Store.bool(room, "public") && !Store.containsInt(room, "invited", me)) throw ApiError.forbidden("This channel is private: ask to join.");
        JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
        if (raft != null && !PostRoutes.visible(raft, me)) throw ApiError.notFound();
        Store.addInt(room, "members", me);
        Store.removeInt(room, "invited", me);
        call.store.rows("chatroom_requests").removeIf(r -> isRequest(r, room, me));
        return Reply.ok(view(call.store, room, me));
    }

    /** Asks to join a private channel; answers the request `{pk}`. */
    static Reply request(Call call) {
        int me = call.myPk();
        JsonObject room = room(call, call.pathInt("pk"));
        if (Store.containsInt(room, "members", me)) throw ApiError.badRequest("You are already a member.");
        if (Store.containsInt(room, "banned_users", me)) throw ApiError.forbidden("You were banned from this channel.");
        for (JsonObject r : call.store.rows("chatroom_requests")) if (isRequest(r, room, me)) return Reply.ok(requestView(call.store, r));
        JsonObject request = new JsonObject();
        request.addProperty("pk", CommentRoutes.nextPk(call.store.rows("chatroom_requests")));
        request.add("chatroom_id", room.get("pk"));
        request.addProperty("user_id", me);
        request.addProperty("type", "join");
        call.store.rows("chatroom_requests").add(request);
        return Reply.created(requestView(call.store, request));
    }

    static Reply leave(Call call) {
        int me = call.myPk();
        JsonObject room = room(call, call.pathInt("pk"));
        if (!Store.containsInt(room, "members", me)) throw ApiError.notMember();
        if (Store.bool(room, "default")) throw ApiError.forbidden("You can't leave the raft's general channel.");
        Store.removeInt(room, "members", me);
        Store.removeInt(room, "admins", me);
        return Reply.ok(new JsonObject());
    }

    /** The caller has read the channel up to now. */
    static Reply viewed(Call call) {
        int me = call.myPk();
        JsonObject room = readable(call, call.pathInt("pk"));
        for (JsonObject m : call.store.rows("messages")) {
            if (Store.integer(m, "chatroom_id", 0) == room.get("pk").getAsInt()) Store.addInt(m, "seen_by", me);
        }
        return Reply.noContent();
    }

    /** POST mutes the channel for the caller until `muted_until` (for ever without one), DELETE unmutes. */
    static Reply mute(Call call) {
        JsonObject room = room(call, call.pathInt("pk"));
        if (!Store.containsInt(room, "members", call.myPk())) throw ApiError.notMember();
        if (!room.has("muted")) room.add("muted", new JsonObject());
        String me = String.valueOf(call.myPk());
        if (call.method.equals("DELETE")) {
            room.getAsJsonObject("muted").remove(me);
        } else {
            String until = date(call.bodyString("muted_until"));
            room.getAsJsonObject("muted").addProperty(me, until != null ? until : Store.formatDate(new Date(System.currentTimeMillis() + 3650L * 86_400_000L)));
        }
        return Reply.ok(view(call.store, room, call.myPk()));
    }

    /**
     * The channel's people with their `chat_rank`: members (or `admins=1` the leader and co-leaders,
     * `banned=1`, `restricted=1` the admins' lists); `search` in the name; `user_ids` and
     * `exclude_user_ids` narrow it; `sort_by` ALPHABETICAL sorts by name, else admins first.
     */
    static Reply members(Call call) {
        int me = call.myPk();
        JsonObject room = readable(call, call.pathInt("pk"));
        boolean admin = isAdmin(call.store, room, me);
        List<Integer> pks;
        if (call.flag("banned") || call.flag("restricted")) {
            if (!admin) throw ApiError.forbidden("Only the channel's admins can see this list.");
            pks = Store.ints(room, call.flag("banned") ? "banned_users" : "restricted_users");
        } else {
            pks = new ArrayList<>(Store.ints(room, "members"));
            if (call.flag("admins")) pks.removeIf(pk -> rank(call.store, room, pk).equals("MEMBER"));
            if (call.flag("members_only")) pks.removeIf(pk -> !rank(call.store, room, pk).equals("MEMBER"));
        }
        String search = call.query("search");
        List<String> only = call.query.get("user_ids");
        List<String> excluded = call.query.get("exclude_user_ids");
        List<JsonObject> found = new ArrayList<>();
        for (int pk : pks) {
            JsonObject user = call.store.find("users", pk);
            if (user == null) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            if (only != null && !only.contains(String.valueOf(pk)) || excluded != null && excluded.contains(String.valueOf(pk))) continue;
            found.add(user);
        }
        if ("ALPHABETICAL".equals(call.query("sort_by"))) found.sort((a, b) -> Views.fullName(a).compareToIgnoreCase(Views.fullName(b)));
        else found.sort((a, b) -> Integer.compare(order(call.store, room, a), order(call.store, room, b)));
        return Paging.page(call, found, user -> {
            JsonObject out = Views.profile(call.store, user, call.me());
            out.addProperty("chat_rank", rank(call.store, room, user.get("pk").getAsInt()));
            return out;
        });
    }

    private static int order(Store store, JsonObject room, JsonObject user) {
        return List.of("LEADER", "CO_LEADER", "MEMBER").indexOf(rank(store, room, user.get("pk").getAsInt()));
    }

    /**
     * An admin acts on a member (`user_id` in the body or the query): promote to co-leader, demote,
     * remove, ban (removes too) or restrict (may read, not write), and lifts a ban or restriction.
     * The leader can't be acted on.
     */
    static Reply changeMember(Call call, String action) {
        JsonObject room = adminRoom(call);
        String userParam = call.bodyString("user_id") != null ? call.bodyString("user_id") : call.query("user_id");
        if (userParam == null) throw ApiError.badRequest("\"user_id\" is required.");
        int user = call.store.get("users", Integer.parseInt(userParam)).get("pk").getAsInt();
        if (Store.integer(room, "leader_id", 0) == user) throw ApiError.forbidden("The channel's leader can't be changed.");
        boolean member = Store.containsInt(room, "members", user);
        switch (action) {
            case "promote" -> {
                if (!member) throw ApiError.notMember();
                Store.addInt(room, "admins", user);
            }
            case "demote" -> Store.removeInt(room, "admins", user);
            case "remove", "ban" -> {
                Store.removeInt(room, "members", user);
                Store.removeInt(room, "admins", user);
                if (action.equals("ban")) Store.addInt(room, "banned_users", user);
            }
            case "restrict" -> Store.addInt(room, "restricted_users", user);
            case "unban" -> Store.removeInt(room, "banned_users", user);
            default -> Store.removeInt(room, "restricted_users", user);
        }
        return Reply.ok(view(call.store, room, call.myPk()));
    }

    /**
     * `users` are invited by an admin (they may then join, even a private channel) or suggested by
     * a member (a suggestion request for the admins to approve).
     */
    static Reply invite(Call call, boolean byAdmin) {
        int me = call.myPk();
        JsonObject room = byAdmin ? adminRoom(call) : readable(call, call.pathInt("pk"));
        if (!Store.containsInt(room, "members", me)) throw ApiError.notMember();
        JsonElement users = call.body.get("users");
        if (users == null || !users.isJsonArray() || users.getAsJsonArray().isEmpty()) throw ApiError.badRequest("\"users\" is required.");
        for (JsonElement element : users.getAsJsonArray()) {
            int pk = call.store.get("users", element.getAsInt()).get("pk").getAsInt();
            if (Store.containsInt(room, "members", pk)) continue;
            if (byAdmin) {
                Store.addInt(room, "invited", pk);
                if (!room.has("invited_by")) room.add("invited_by", new JsonObject());
                room.getAsJsonObject("invited_by").addProperty(String.valueOf(pk), me);
            } else {
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("pk", CommentRoutes.nextPk(call.store.rows("chatroom_requests")));
                suggestion.add("chatroom_id", room.get("pk"));
                suggestion.addProperty("user_id", pk);
                suggestion.addProperty("suggested_by", me);
                suggestion.addProperty("type", "suggest");
                call.store.rows("chatroom_requests").add(suggestion);
            }
        }
        return Reply.ok(new JsonObject());
    }

    static Reply pendingInvites(Call call) {
        JsonObject room = adminRoom(call);
        List<JsonObject> found = new ArrayList<>();
        for (int pk : Store.ints(room, "invited")) {
            JsonObject user = call.store.find("users", pk);
            if (user != null) found.add(user);
        }
        return Paging.page(call, found, user -> Views.author(user));
    }

    /** Sends each pending invitee a reminder (kept in the store's outbox). */
    static Reply remindInvites(Call call) {
        JsonObject room = adminRoom(call);
        for (int pk : Store.ints(room, "invited")) {
            JsonObject mail = new JsonObject();
            mail.addProperty("to_user", pk);
            mail.addProperty("subject", "You are invited to " + Store.string(room, "name"));
            call.store.rows("outbox").add(mail);
        }
        return Reply.ok(new JsonObject());
    }

    /** A channel's join requests (`type=join`) or members' suggestions (`type=suggest`): all for its admins, else the caller's own. */
    static Reply requests(Call call) {
        Integer roomPk = call.queryInt("chatroom_id");
        if (roomPk == null) throw ApiError.badRequest("\"chatroom_id\" is required.");
        boolean admin = isAdmin(call.store, room(call, roomPk), call.myPk());
        String type = call.query("type") == null ? "join" : call.query("type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : call.store.rows("chatroom_requests")) {
            if (Store.integer(r, "chatroom_id", 0) == roomPk && type.equals(Store.string(r, "type"))
                    && (admin || Store.integer(r, "user_id", 0) == call.myPk())) found.add(r);
        }
        return Paging.page(call, found, r -> requestView(call.store, r));
    }

    /** The requester takes the request back, or an admin declines it. */
    static Reply cancelRequest(Call call) {
        JsonObject request = call.store.get("chatroom_requests", call.pathInt("pk"));
        JsonObject room = call.store.get("chatrooms", Store.integer(request, "chatroom_id", 0));
        if (Store.integer(request, "user_id", 0) != call.myPk() && !isAdmin(call.store, room, call.myPk())) throw ApiError.notFound();
        call.store.rows("chatroom_requests").remove(request);
        return Reply.noContent();
    }

    /** An admin lets the requester (or the suggested user) in. */
    static Reply approve(Call call) {
        JsonObject request = call.store.get("chatroom_requests", call.pathInt("pk"));
        JsonObject room = call.store.get("chatrooms", Store.integer(request, "chatroom_id", 0));
        if (!isAdmin(call.store, room, call.myPk())) throw ApiError.forbidden("Only the channel's admins can approve requests.");
        Store.addInt(room, "members", Store.integer(request, "user_id", 0));
        call.store.rows("chatroom_requests").remove(request);
        return Reply.ok(new JsonObject());
    }

    private static JsonObject requestView(Store store, JsonObject request) {
        JsonObject out = new JsonObject();
        out.add("pk", request.get("pk"));
        out.add("type", request.get("type"));
        JsonObject user = store.find("users", Store.integer(request, "user_id", 0));
        if (user != null) out.add("user", Views.author(user));
        JsonObject room = store.find("chatrooms", Store.integer(request, "chatroom_id", 0));
        if (room != null) out.add("chatroom", Views.room(room));
        return out;
    }

    private static boolean isRequest(JsonObject request, JsonObject room, int user) {
        return Store.integer(request, "chatroom_id", 0) == room.get("pk").getAsInt() && Store.integer(request, "user_id", 0) == user
                && "join".equals(Store.string(request, "type"));
    }

    /** A channel as the viewer sees it (the app's Room): their rank, mute, unread count, request, and the channel's counts. */
    static JsonObject view(Store store, JsonObject room, int viewer) {
        JsonObject out = Views.room(room);
        for (String key : new String[]{"admins", "invited", "invited_by", "banned_users", "restricted_users", "muted", "preference_values", "leader_id"}) {
            out.remove(key);
        }
        int pk = room.get("pk").getAsInt();
        JsonObject raft = store.find("rafts", Store.integer(room, "raft_id", 0));
        if (raft != null) {
            JsonObject summary = new JsonObject();
            summary.add("pk", raft.get("pk"));
            summary.add("name", raft.get("name"));
            out.add("raft", summary);
        }
        if (!out.has("privacy_level")) out.addProperty("privacy_level", Store.bool(room, "public") ? PUBLIC : 2);
        out.addProperty("my_rank", Store.containsInt(room, "invited", viewer) ? "INVITEE" : rank(store, room, viewer));
        JsonObject muted = room.getAsJsonObject("muted");
        if (muted != null && muted.has(String.valueOf(viewer))) out.add("muted_until", muted.get(String.valueOf(viewer)));
        out.addProperty("banned", Store.containsInt(room, "banned_users", viewer));
        out.addProperty("restricted", Store.containsInt(room, "restricted_users", viewer));
        out.addProperty("banned_user_count", Store.ints(room, "banned_users").size());
        out.addProperty("restricted_count", Store.ints(room, "restricted_users").size());
        JsonObject invitedBy = room.getAsJsonObject("invited_by");
        if (invitedBy != null && invitedBy.has(String.valueOf(viewer))) {
            JsonObject inviter = store.find("users", invitedBy.get(String.valueOf(viewer)).getAsInt());
            if (inviter != null) out.add("invited_by", Views.author(inviter));
        }
        boolean admin = isAdmin(store, room, viewer);
        int requests = 0, suggestions = 0;
        for (JsonObject r : store.rows("chatroom_requests")) {
            if (Store.integer(r, "chatroom_id", 0) != pk) continue;
            if ("join".equals(Store.string(r, "type"))) requests++;
            else suggestions++;
            if (Store.integer(r, "user_id", 0) == viewer && "join".equals(Store.string(r, "type"))) out.addProperty("request_id", r.get("pk").getAsString());
        }
        out.addProperty("request_count", admin ? requests : 0);
        out.addProperty("suggestion_count", admin ? suggestions : 0);
        int unread = 0, media = 0, polls = 0, events = 0, files = 0;
        JsonObject last = null;
        for (JsonObject m : store.rows("messages")) {
            if (Store.integer(m, "chatroom_id", 0) != pk || Store.bool(m, "deleted")) continue;
            if (Store.containsInt(room, "members", viewer) && ChatRoutes.author(m) != viewer && !Store.containsInt(m, "seen_by", viewer)) unread++;
            if (!Store.ints(m, "images").isEmpty()) media++;
            files += Store.ints(m, "attachments").size();
            JsonObject post = store.find("posts", Store.integer(m, "post_id", 0));
            if (post != null && post.has("poll")) polls++;
            if (post != null && post.has("event")) events++;
            if (last == null || ChatRoutes.time(m) > ChatRoutes.time(last)) last = m;
        }
        out.addProperty("offline_message_count", unread);
        out.addProperty("media_count", media);
        out.addProperty("poll_count", polls);
        out.addProperty("event_count", events);
        out.addProperty("attachments_count", files);
        if (last != null) {
            JsonObject message = new JsonObject();
            message.add("pk", last.get("pk"));
            message.add("text", last.get("text"));
            message.add("created", last.get("created"));
            JsonObject author = store.find("users", ChatRoutes.author(last));
            if (author != null) message.add("author", Views.author(author));
            out.add("last_message", message);
        }
        JsonArray preview = new JsonArray();
        for (int member : Store.ints(room, "members")) {
            JsonObject user = store.find("users", member);
            if (user != null && preview.size() < 3) preview.add(Views.author(user));
        }
        out.add("members_preview", preview);
        return out;
    }

    /** A date the app sends (`yyyy-MM-dd'T'HH:mm:ss` in UTC, or the store's own form) in the store's form; null for none. */
    static String date(String value) {
        if (value == null) return null;
        Date parsed = Store.parseDate(value);
        if (parsed == null) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                parsed = utc.parse(value);
            } catch (ParseException e) {
                throw ApiError.badRequest("\"muted_until\" must be a date.");
            }
        }
        return Store.formatDate(parsed);
    }

    /** The user's rank in the channel: LEADER (`leader_id`), CO_LEADER (`admins`), MEMBER, or NONE. */
    static String rank(Store store, JsonObject room, int user) {
        if (!Store.containsInt(room, "members", user)) return "NONE";
        if (Store.integer(room, "leader_id", 0) == user) return "LEADER";
        return Store.containsInt(room, "admins", user) ? "CO_LEADER" : "MEMBER";
    }

    /** The channel's leader and co-leaders, and the leaders of its raft, manage it. */
    static boolean isAdmin(Store store, JsonObject room, int user) {
        return !rank(store, room, user).equals("MEMBER") && !rank(store, room, user).equals("NONE") || raftAdmin(store, room, user);
    }

    private static boolean raftAdmin(Store store, JsonObject room, int user) {
        JsonObject raft = store.find("rafts", Store.integer(room, "raft_id", 0));
        return raft != null && Views.isRaftAdmin(raft, user);
    }

    /** A channel of one of the caller's communities; 404 for others. */
    static JsonObject room(Call call, int pk) {
        JsonObject room = call.store.get("chatrooms", pk);
        JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
        int community = raft != null ? Store.integer(raft, "community_id", 0) : Store.integer(room, "community_id", 0);
        if (!Store.containsInt(call.me(), "communities", community)) throw ApiError.notFound();
        return room;
    }

    /** A channel whose messages the caller may read: a member, or a public channel of a raft they may see. */
    static JsonObject readable(Call call, int pk) {
        JsonObject room = room(call, pk);
        int me = call.myPk();
        if (Store.containsInt(room, "members", me) || raftAdmin(call.store, room, me)) return room;
        JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
        if (Store.bool(room, "public") && raft != null && PostRoutes.visible(raft, me) && !Store.containsInt(room, "banned_users", me)) return room;
        throw ApiError.notMember();
    }

    private static JsonObject adminRoom(Call call) {
        JsonObject room = room(call, call.pathInt("pk"));
        if (!isAdmin(call.store, room, call.myPk())) throw ApiError.forbidden("Only the channel's admins can do this.");
        return room;
    }
}
