// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat messages: those of channels (table "messages", by `chatroom_id`) and direct messages (table
 * "direct_messages", by `sender_id` and `recipient_id`), one pk space for both. Sending, editing,
 * deleting, reactions, bookmarks, who has seen a message, files, and the direct conversations'
 * read, hide, mute and block.
 */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(Router router) {
        ChannelRoutes.register(router);
        router.add("GET", "/api/message/", ChatRoutes::list)
                .add("POST", "/api/message/", ChatRoutes::send)
                .add("GET", "/api/message/{pk}/", call -> Reply.ok(view(call.store, visible(call), call.myPk())))
                .add("PATCH", "/api/message/{pk}/", ChatRoutes::edit)
                .add("DELETE", "/api/message/{pk}/", ChatRoutes::delete)
                .add("POST", "/api/message/{pk}/react/", ChatRoutes::react)
                .add("DELETE", "/api/message/{pk}/react/", ChatRoutes::react)
                .add("POST", "/api/message/{pk}/bookmark/", ChatRoutes::bookmark)
                .add("DELETE", "/api/message/{pk}/bookmark/", ChatRoutes::bookmark)
                .add("GET", "/api/message/{pk}/seen_by/", call -> seenBy(call, true))
                .add("GET", "/api/message/{pk}/not_seen_by/", call -> seenBy(call, false))
                .add("GET", "/api/attachment/", ChatRoutes::files)
                .add("POST", "/api/user/{pk}/conversation_read/", ChatRoutes::conversationRead)
                .add("POST", "/api/user/{pk}/hide_conversation/", ChatRoutes::hideConversation);
    }

    /**
     * The messages of a channel (`chatroom_id`, for its members and, when public, for anyone who
     * may see it) or of the conversation with a user (`user_id`), newest first; else the caller's
     * own messages everywhere. Filters: `media=1`, `polls=1`, `events=1`, `bookmarked=1` (by the
     * caller), `search` (in the text), `upcoming=1`/`past=1` (events).
     */
    static Reply list(Call call) {
        int me = call.myPk();
        Integer roomPk = call.queryInt("chatroom_id");
        Integer userPk = call.queryInt("user_id");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        if (roomPk != null) {
            JsonObject room = ChannelRoutes.readable(call, roomPk);
            for (JsonObject m : call.store.rows("messages")) if (Store.integer(m, "chatroom_id", 0) == room.get("pk").getAsInt()) found.add(m);
        } else if (userPk != null) {
            found.addAll(conversation(call.store, me, userPk));
        } else {
            for (JsonObject m : call.store.rows("messages")) {
                JsonObject room = call.store.find("chatrooms", Store.integer(m, "chatroom_id", 0));
                if (room != null && Store.containsInt(room, "members", me)) found.add(m);
            }
            for (JsonObject m : call.store.rows("direct_messages")) if (partOf(m, me)) found.add(m);
        }
        long now = System.currentTimeMillis();
        found.removeIf(m -> Store.bool(m, "deleted") && !call.flag("with_deleted")
                || call.flag("media") && Store.ints(m, "images").isEmpty()
                || call.flag("polls") && !postHas(call.store, m, "poll")
                || call.flag("events") && !postHas(call.store, m, "event")
                || call.flag("bookmarked") && !Store.containsInt(m, "bookmarked_by", me)
                || call.flag("upcoming") && eventEnd(call.store, m) < now
                || call.flag("past") && eventEnd(call.store, m) >= now
                || search != null && !Store.string(m, "text").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)));
        found.sort(Comparator.comparingLong(ChatRoutes::time).reversed());
        return Paging.page(call, found, m -> view(call.store, m, me));
    }

    /**
     * Sends a message to a channel (`chatroom_id`; members only, not while frozen unless an admin,
     * not when banned or restricted) or to a user (`recipient_id`; not when either blocked the
     * other). The text is `text`, or `description` as a notification's reply sends it; a `video`
     * is one of the caller's uploaded videos.
     */
    static Reply send(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        String text = call.bodyString("text");
        if (text == null) text = call.bodyString("description");
        JsonArray images = ints(call.body, "images");
        JsonArray attachments = ints(call.body, "attachments");
        Integer video = optionalInt(call.body, "video");
        if ((text == null || text.isBlank()) && images.isEmpty() && attachments.isEmpty() && video == null && !call.body.has("post_id")) {
            throw ApiError.badRequest("A message needs a text, an image, a video or an attachment.");
        }
        JsonObject message = new JsonObject();
        message.addProperty("pk", nextPk(call.store));
        message.addProperty("text", text == null ? "" : text);
        message.addProperty("created", Store.formatDate(new Date()));
        message.add("images", images);
        message.add("attachments", attachments);
        if (video != null) message.addProperty("video", ComposerRoutes.media(call, "videos", video).get("pk").getAsInt());
        if (call.body.has("post_id")) message.add("post_id", call.body.get("post_id"));
        JsonElement quoted = call.body.get("quoted_message_id");
        if (quoted != null && !quoted.isJsonNull()) message.add("quote_id", quoted);
        Integer roomPk = optionalInt(call.body, "chatroom_id");
        Integer recipient = optionalInt(call.body, "recipient_id");
        if (roomPk != null) {
            JsonObject room = ChannelRoutes.room(call, roomPk);
            if (!Store.containsInt(room, "members", myPk)) throw ApiError.notMember();
            if (Store.containsInt(room, "banned_users", myPk) || Store.containsInt(room, "restricted_users", myPk)) {
                throw ApiError.forbidden("You can't post in this channel.");
            }
            if (Store.bool(room, "frozen") && !ChannelRoutes.isAdmin(call.store, room, myPk)) throw ApiError.forbidden("This channel is frozen.");
            message.add("chatroom_id", room.get("pk"));
            message.addProperty("author_id", myPk);
            Store.addInt(message, "seen_by", myPk);
            call.store.rows("messages").add(message);
        } else if (recipient != null) {
            JsonObject other = call.store.get("users", recipient);
            if (recipient == myPk) throw ApiError.badRequest("You can't message yourself.");
            if (Store.containsInt(other, "blocked", myPk) || Store.containsInt(me, "blocked", recipient)) {
                throw ApiError.forbidden("You can't message this user.");
            }
            message.addProperty("sender_id", myPk);
            message.addProperty("recipient_id", recipient);
            message.addProperty("community_id", Store.integer(me, "active_community", 0));
            message.addProperty("read", false);
            Store.removeInt(me, "hidden_conversations", recipient);
            Store.removeInt(other, "hidden_conversations", myPk);
            call.store.rows("direct_messages").add(message);
        } else {
            throw ApiError.badRequest("\"chatroom_id\" or \"recipient_id\" is required.");
        }
        return Reply.created(view(call.store, message, myPk));
    }

    /** The author changes the text, images, attachments or quote; the message shows as edited. */
    static Reply edit(Call call) {
        JsonObject message = visible(call);
        if (author(message) != call.myPk()) throw ApiError.forbidden("Only the author can edit a message.");
        String text = call.bodyString("text");
        if (text != null) message.addProperty("text", text);
        if (call.body.has("images")) message.add("images", ints(call.body, "images"));
        if (call.body.has("attachments")) message.add("attachments", ints(call.body, "attachments"));
        if (call.body.has("quoted_message_id")) {
            JsonElement quoted = call.body.get("quoted_message_id");
            if (quoted.isJsonNull()) message.remove("quote_id");
            else message.add("quote_id", quoted);
        }
        message.addProperty("edited", true);
        return Reply.ok(view(call.store, message, call.myPk()));
    }

    /** The author, or an admin of the message's channel, deletes it; it stays as a deleted message. */
    static Reply delete(Call call) {
        JsonObject message = visible(call);
        JsonObject room = call.store.find("chatrooms", Store.integer(message, "chatroom_id", 0));
        if (author(message) != call.myPk() && (room == null || !ChannelRoutes.isAdmin(call.store, room, call.myPk()))) {
            throw ApiError.forbidden("You can't delete this message.");
        }
        message.addProperty("deleted", true);
        message.addProperty("text", "");
        return Reply.ok(new JsonObject());
    }

    /** POST sets the caller's reaction (`reaction`), DELETE takes it back. */
    static Reply react(Call call) {
        JsonObject message = visible(call);
        if (!message.has("reactions")) message.add("reactions", new JsonObject());
        String mine = String.valueOf(call.myPk());
        if (call.method.equals("POST")) {
            String reaction = call.bodyString("reaction");
            if (reaction == null || reaction.isBlank()) throw ApiError.badRequest("\"reaction\" is required.");
            message.getAsJsonObject("reactions").addProperty(mine, reaction);
        } else {
            message.getAsJsonObject("reactions").remove(mine);
        }
        return Reply.ok(view(call.store, message, call.myPk()));
    }

    static Reply bookmark(Call call) {
        JsonObject message = visible(call);
        if (call.method.equals("POST")) Store.addInt(message, "bookmarked_by", call.myPk());
        else Store.removeInt(message, "bookmarked_by", call.myPk());
        return Reply.ok(view(call.store, message, call.myPk()));
    }

    /** The channel's members who have (or have not) seen a channel message; `search` in the name. */
    static Reply seenBy(Call call, boolean seen) {
        JsonObject message = visible(call);
        JsonObject room = call.store.find("chatrooms", Store.integer(message, "chatroom_id", 0));
        List<Integer> audience = room != null ? Store.ints(room, "members")
                : List.of(Store.integer(message, "sender_id", 0), Store.integer(message, "recipient_id", 0));
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (int pk : audience) {
            JsonObject user = call.store.find("users", pk);
            if (user == null || pk == author(message)) continue;
            boolean hasSeen = room != null ? Store.containsInt(message, "seen_by", pk) : Store.bool(message, "read");
            if (hasSeen != seen) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            found.add(user);
        }
        return Paging.page(call, found, user -> Views.author(user));
    }

    /** The files attached to the messages of a channel (`chatroom_id`), newest first; a conversation's (`user_id`) are PeopleRoutes'. */
    static Reply files(Call call) {
        Integer roomPk = call.queryInt("chatroom_id");
        Integer userPk = call.queryInt("user_id");
        List<JsonObject> messages = new ArrayList<>();
        if (roomPk != null) {
            int pk = ChannelRoutes.readable(call, roomPk).get("pk").getAsInt();
            for (JsonObject m : call.store.rows("messages")) if (Store.integer(m, "chatroom_id", 0) == pk) messages.add(m);
        } else if (userPk != null) {
            return PeopleRoutes.attachments(call);
        } else {
            throw ApiError.badRequest("\"chatroom_id\" or \"user_id\" is required.");
        }
        messages.sort(Comparator.comparingLong(ChatRoutes::time).reversed());
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : messages) {
            if (Store.bool(m, "deleted")) continue;
            for (int pk : Store.ints(m, "attachments")) {
                JsonObject file = call.store.find("attachments", pk);
                if (file != null) found.add(file);
            }
        }
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    /** Marks the messages the user sent the caller read. */
    static Reply conversationRead(Call call) {
        int other = call.pathInt("pk");
        call.store.get("users", other);
        for (JsonObject m : call.store.rows("direct_messages")) {
            if (Store.integer(m, "sender_id", 0) == other && Store.integer(m, "recipient_id", 0) == call.myPk()) m.addProperty("read", true);
        }
        return Reply.ok(new JsonObject());
    }

    /** Hides the conversation from the caller's lists until a new message comes. */
    static Reply hideConversation(Call call) {
        int other = call.pathInt("pk");
        call.store.get("users", other);
        Store.addInt(call.me(), "hidden_conversations", other);
        return Reply.ok(new JsonObject());
    }

    /** A message as the viewer sees it (the app's MessageDetail). */
    static JsonObject view(Store store, JsonObject m, int viewer) {
        JsonObject out = new JsonObject();
        out.add("pk", m.get("pk"));
        out.addProperty("text", Store.string(m, "text"));
        out.addProperty("timestamp", Store.string(m, "created"));
        out.addProperty("created", Store.string(m, "created"));
        JsonObject author = store.find("users", author(m));
        if (author != null) out.add("author", Views.author(author));
        if (m.has("chatroom_id")) out.addProperty("chatroom_id", m.get("chatroom_id").getAsString());
        JsonObject recipient = store.find("users", Store.integer(m, "recipient_id", 0));
        if (recipient != null) out.add("recipient", Views.author(recipient));
        out.addProperty("is_mine", author(m) == viewer);
        out.addProperty("is_read", m.has("recipient_id") ? Store.bool(m, "read") : Store.containsInt(m, "seen_by", viewer));
        out.addProperty("bookmark", Store.containsInt(m, "bookmarked_by", viewer));
        out.addProperty("deleted", Store.bool(m, "deleted"));
        out.addProperty("edited", Store.bool(m, "edited"));
        JsonArray images = new JsonArray();
        for (int pk : Store.ints(m, "images")) {
            JsonObject image = store.find("images", pk);
            if (image != null) images.add(image.deepCopy());
        }
        out.add("images", images);
        JsonArray attachments = new JsonArray();
        for (int pk : Store.ints(m, "attachments")) {
            JsonObject file = store.find("attachments", pk);
            if (file != null) attachments.add(file.deepCopy());
        }
        out.add("attachments", attachments);
        JsonObject video = store.find("videos", Store.integer(m, "video", 0));
        if (video != null) out.add("video", without(video, "owner_id"));
        JsonObject quoted = find(store, Store.integer(m, "quote_id", 0));
        if (quoted != null) {
            JsonObject quote = view(store, without(quoted, "quote_id"), viewer);
            out.add("quote_message", quote);
        }
        JsonObject post = store.find("posts", Store.integer(m, "post_id", 0));
        if (post != null) {
            JsonObject shown = Views.post(store, post, store.find("users", viewer));
            out.add("post", shown);
            if (shown.has("poll")) out.add("poll", shown.get("poll"));
        }
        JsonObject reactions = CommentRoutes.view(store, m, viewer);
        for (String key : new String[]{"reactions", "reactions_group_count", "has_default_reaction"}) out.add(key, reactions.get(key));
        return out;
    }

    /** The message of the path, when the caller may read it (a member of its channel, or in the conversation). */
    static JsonObject visible(Call call) {
        JsonObject m = find(call.store, call.pathInt("pk"));
        if (m == null) throw ApiError.notFound();
        if (m.has("chatroom_id")) ChannelRoutes.readable(call, m.get("chatroom_id").getAsInt());
        else if (!partOf(m, call.myPk())) throw ApiError.notFound();
        return m;
    }

    static JsonObject find(Store store, int pk) {
        JsonObject m = store.find("messages", pk);
        return m != null ? m : store.find("direct_messages", pk);
    }

    /** The direct messages between two users. */
    static List<JsonObject> conversation(Store store, int me, int other) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : store.rows("direct_messages")) {
            if (partOf(m, me) && partOf(m, other) && me != other) found.add(m);
        }
        return found;
    }

    static int author(JsonObject m) {
        return m.has("author_id") ? Store.integer(m, "author_id", 0) : Store.integer(m, "sender_id", 0);
    }

    static long time(JsonObject row) {
        Date created = Store.parseDate(Store.string(row, "created"));
        return created == null ? 0 : created.getTime();
    }

    private static boolean partOf(JsonObject m, int user) {
        return Store.integer(m, "sender_id", 0) == user || Store.integer(m, "recipient_id", 0) == user;
    }

    private static int nextPk(Store store) {
        return Math.max(CommentRoutes.nextPk(store.rows("messages")), CommentRoutes.nextPk(store.rows("direct_messages")));
    }

    private static boolean postHas(Store store, JsonObject m, String key) {
        JsonObject post = store.find("posts", Store.integer(m, "post_id", 0));
        return post != null && post.has(key);
    }

    /** When a message's event ends (or starts, without an end); 0 for a message without an event. */
    private static long eventEnd(Store store, JsonObject m) {
        JsonObject post = store.find("posts", Store.integer(m, "post_id", 0));
        if (post == null || !post.has("event")) return 0;
        JsonObject event = post.getAsJsonObject("event");
        Date end = Store.parseDate(Store.string(event, event.has("end_date") ? "end_date" : "start_date"));
        return end == null ? 0 : end.getTime();
    }

    private static JsonObject without(JsonObject row, String key) {
        JsonObject copy = row.deepCopy();
        copy.remove(key);
        return copy;
    }

    private static Integer optionalInt(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    /** A body list of pks, the nulls left out. */
    private static JsonArray ints(JsonObject body, String key) {
        JsonArray out = new JsonArray();
        JsonElement value = body.get(key);
        if (value != null && value.isJsonArray()) for (JsonElement e : value.getAsJsonArray()) if (!e.isJsonNull()) out.add(e.getAsInt());
        return out;
    }
}
