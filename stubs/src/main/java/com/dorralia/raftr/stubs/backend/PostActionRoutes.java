// Stand-in for the app's backend, which can't be had here: what users do with a post.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The actions on a post: delete (a series with its parent), a leader's removal with a reason,
 * taking a cross-post out of a raft, bookmarks, emoji reactions (one a user, kept as
 * {"user pk": emoji}) and who reacted, pins with a note, reports, short links and sharing into a
 * channel. [decorate] adds what these keep to each rendered post.
 */
final class PostActionRoutes {

    static final int PIN_NOTE_LIMIT = 100;
    static final String SHORT_LINK_HOST = "https://go.shortlink.example/";
    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    private PostActionRoutes() {
    }

    static void register(Router router) {
        router.add("DELETE", "/api/post/{pk}/", PostActionRoutes::delete)
                .add("POST", "/api/post/{pk}/remove/", PostActionRoutes::remove)
                .add("DELETE", "/api/post/{pk}/crosspost/{raft_pk}/", PostActionRoutes::removeCrossPost)
                .add("POST", "/api/post/{pk}/bookmark/", call -> bookmark(call, true))
                .add("DELETE", "/api/post/{pk}/bookmark/", call -> bookmark(call, false))
                .add("POST", "/api/post/{pk}/react/", PostActionRoutes::react)
                .add("DELETE", "/api/post/{pk}/react/", PostActionRoutes::unreact)
                .add("GET", "/api/post/{pk}/liked_by/", call -> reactedBy(call, visiblePost(call, call.pathInt("pk"))))
                .add("GET", "/api/postreply/{pk}/liked_by/", PostActionRoutes::commentReactedBy)
                .add("POST", "/api/pin/", PostActionRoutes::pin)
                .add("DELETE", "/api/pin/{pk}/", PostActionRoutes::unpin)
                .add("PATCH", "/api/pin/{pk}/", PostActionRoutes::pinNote)
                .add("POST", "/api/report/", PostActionRoutes::report)
                .add("POST", "/api/shorturl/", PostActionRoutes::shortUrl)
                .add("GET", "/api/shorturl/{key}/", PostActionRoutes::expandShortUrl)
                .add("POST", "/api/post/{pk}/share/", PostActionRoutes::shareToRoom);
    }

    /** The author deletes their post; deleting the first of a recurring series deletes the series. */
    static Reply delete(Call call) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        if (Store.integer(post, "author_id", 0) != call.myPk()) throw ApiError.forbidden("Only the author deletes a post.");
        drop(call.store, post, true);
        return Reply.noContent();
    }

    /** Whether [post] is pinned in [raft]. */
    static boolean pinnedIn(Store store, JsonObject post, JsonObject raft) {
        if (raft == null) return false;
        for (JsonObject pin : store.rows("pins")) {
            if (Store.integer(pin, "post_id", 0) == post.get("pk").getAsInt() && Store.integer(pin, "raft_id", 0) == raft.get("pk").getAsInt()) return true;
        }
        return false;
    }

    /** Body {reason, remove_parent}: a leader of the post's raft removes someone else's post. */
    static Reply remove(Call call) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only the raft's leaders remove posts.");
        if (Store.integer(post, "author_id", 0) == call.myPk()) throw ApiError.badRequest("Delete your own post instead.");
        JsonObject removal = new JsonObject();
        removal.addProperty("pk", CommentRoutes.nextPk(call.store.rows("removals")));
        removal.add("post_id", post.get("pk"));
        removal.add("author_id", post.get("author_id"));
        removal.addProperty("removed_by", call.myPk());
        removal.addProperty("reason", call.bodyString("reason"));
        removal.addProperty("created", Store.formatDate(new Date()));
        call.store.rows("removals").add(removal);
        notifyRemoval(call, post, raft);
        JsonElement parent = call.body.get("remove_parent");
        drop(call.store, post, parent != null && !parent.isJsonNull() && parent.getAsBoolean());
        return Reply.ok(removal.deepCopy());
    }

    /** The author's notification of the removal (with the leader's reason), linking to the removed post. */
    private static void notifyRemoval(Call call, JsonObject post, JsonObject raft) {
        String title = Store.string(post, "title");
        String reason = call.bodyString("reason");
        JsonObject notice = new JsonObject();
        notice.addProperty("pk", CommentRoutes.nextPk(call.store.rows("notifications")));
        notice.add("user_id", post.get("author_id"));
        notice.add("community_id", raft.get("community_id"));
        notice.addProperty("message", "<strong>" + Store.string(raft, "name") + "</strong> . removed your post"
                + (title == null ? "" : " " + title) + (reason == null ? "" : ": " + reason));
        notice.addProperty("content_type", "post");
        notice.addProperty("created", Store.formatDate(new Date()));
        notice.addProperty("viewed", false);
        notice.addProperty("clicked", false);
        notice.addProperty("thread_id", "post-" + post.get("pk").getAsInt());
        notice.addProperty("collapse_id", "post-" + post.get("pk").getAsInt());
        JsonObject category = call.store.find("preference_categories", "uid", "essential");
        if (category != null) notice.add("preference_category_id", category.get("pk"));
        notice.addProperty("notification_type_name", "removed_content");
        notice.addProperty("url", call.store.baseUrl() + "/post/" + post.get("pk").getAsInt() + "/removed");
        call.store.rows("notifications").add(notice);
    }

    /** A leader of [raft_pk] takes the post, cross-posted there, out of that raft. */
    static Reply removeCrossPost(Call call) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        int raftPk = call.pathInt("raft_pk");
        if (!Store.containsInt(post, "crossposted_raft_ids", raftPk)) throw ApiError.notFound();
        if (!Views.isRaftAdmin(call.store.get("rafts", raftPk), call.myPk())) throw ApiError.forbidden("Only the raft's leaders remove posts.");
        Store.removeInt(post, "crossposted_raft_ids", raftPk);
        return Reply.noContent();
    }

    static Reply bookmark(Call call, boolean add) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        if (add) Store.addInt(post, "bookmarked_by", call.myPk());
        else Store.removeInt(post, "bookmarked_by", call.myPk());
        return Reply.noContent();
    }

    /** Body {reaction}: the member's reaction replaces their earlier one. */
    static Reply react(Call call) {
        JsonObject post = memberPost(call);
        String reaction = call.bodyString("reaction");
        if (reaction == null || reaction.isBlank()) throw ApiError.badRequest("\"reaction\" is required.");
        if (!post.has("reactions")) post.add("reactions", new JsonObject());
        post.getAsJsonObject("reactions").addProperty(String.valueOf(call.myPk()), reaction);
        return Reply.ok(reactions(post, call.myPk()));
    }

    /** Query `group`: takes back the caller's reaction of that group. */
    static Reply unreact(Call call) {
        JsonObject post = memberPost(call);
        String mine = String.valueOf(call.myPk());
        JsonObject reactions = post.has("reactions") ? post.getAsJsonObject("reactions") : new JsonObject();
        if (!reactions.has(mine) || !reactions.get(mine).getAsString().equals(call.query("group"))) throw ApiError.notFound();
        reactions.remove(mine);
        return Reply.ok(reactions(post, call.myPk()));
    }

    static Reply commentReactedBy(Call call) {
        JsonObject comment = call.store.get("comments", call.pathInt("pk"));
        visiblePost(call, Store.integer(comment, "post_id", 0));
        return reactedBy(call, comment);
    }

    /** The users who reacted to a post or comment, as the caller sees their profiles. */
    private static Reply reactedBy(Call call, JsonObject row) {
        List<JsonObject> users = new ArrayList<>();
        if (row.has("reactions")) for (String pk : row.getAsJsonObject("reactions").keySet()) {
            JsonObject user = call.store.find("users", Integer.parseInt(pk));
            if (user != null) users.add(user);
        }
        return Paging.page(call, users, user -> Views.profile(call.store, user, call.me()));
    }

    /** Body {post_id, raft_id}: a leader of the raft pins a post of it (or cross-posted to it). */
    static Reply pin(Call call) {
        JsonObject post = visiblePost(call, Store.integer(call.body, "post_id", 0));
        JsonObject raft = call.store.get("rafts", Store.integer(call.body, "raft_id", 0));
        int raftPk = raft.get("pk").getAsInt();
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only the raft's leaders pin posts.");
        if (Store.integer(post, "raft_id", 0) != raftPk && !Store.containsInt(post, "crossposted_raft_ids", raftPk)) throw ApiError.notFound();
        if (pinnedIn(call.store, post, raft)) throw ApiError.badRequest("The post is pinned already.");
        JsonObject pin = new JsonObject();
        pin.addProperty("pk", CommentRoutes.nextPk(call.store.rows("pins")));
        pin.add("post_id", post.get("pk"));
        pin.addProperty("raft_id", raftPk);
        pin.addProperty("user_id", call.myPk());
        pin.addProperty("created", Store.formatDate(new Date()));
        call.store.rows("pins").add(pin);
        return Reply.created(pinView(call.store, pin));
    }

    static Reply unpin(Call call) {
        JsonObject pin = adminPin(call);
        call.store.rows("pins").remove(pin);
        return Reply.noContent();
    }

    /** Body {comment}: the pin's note (at most 100 characters); null removes it. */
    static Reply pinNote(Call call) {
        JsonObject pin = adminPin(call);
        String comment = call.bodyString("comment");
        if (comment != null && comment.length() > PIN_NOTE_LIMIT) throw ApiError.badRequest("A note holds at most 100 characters.");
        if (comment == null || comment.isBlank()) {
            pin.remove("comment");
        } else {
            pin.addProperty("comment", comment);
            pin.addProperty("user_id", call.myPk());
        }
        return Reply.ok(pinView(call.store, pin));
    }

    private static JsonObject adminPin(Call call) {
        JsonObject pin = call.store.get("pins", call.pathInt("pk"));
        if (!Views.isRaftAdmin(call.store.get("rafts", Store.integer(pin, "raft_id", 0)), call.myPk())) {
            throw ApiError.forbidden("Only the raft's leaders pin posts.");
        }
        return pin;
    }

    /** Body {content_type: post|user|message, content_id, reason, comment}: kept for the moderators. */
    static Reply report(Call call) {
        String type = call.bodyString("content_type");
        String id = call.bodyString("content_id");
        String kind = "user".equals(type) ? "users" : "message".equals(type) ? "messages" : "post".equals(type) ? "posts" : null;
        if (kind == null || id == null) throw ApiError.badRequest("\"content_type\" and \"content_id\" are required.");
        if (call.bodyString("reason") == null) throw ApiError.badRequest("Pick a reason.");
        if (call.store.find(kind, "pk", id) == null) throw ApiError.notFound();
        JsonObject report = new JsonObject();
        report.addProperty("pk", CommentRoutes.nextPk(call.store.rows("reports")));
        report.addProperty("reporter_id", call.myPk());
        for (String key : new String[]{"content_type", "content_id", "reason", "comment"}) report.add(key, call.body.get(key));
        report.addProperty("created", Store.formatDate(new Date()));
        call.store.rows("reports").add(report);
        return Reply.created(report.deepCopy());
    }

    /** Body {url}: a short link for it; the same URL always gets the same link. */
    static Reply shortUrl(Call call) {
        call.me();
        String url = call.bodyString("url");
        if (url == null || url.isBlank()) throw ApiError.badRequest("\"url\" is required.");
        JsonObject found = call.store.find("short_urls", "url", url);
        if (found == null) {
            found = new JsonObject();
            int pk = CommentRoutes.nextPk(call.store.rows("short_urls"));
            found.addProperty("pk", pk);
            found.addProperty("key", Integer.toString(pk * 7919 + 100_000, 36));
            found.addProperty("url", url);
            call.store.rows("short_urls").add(found);
        }
        return Reply.created(shortUrlView(found));
    }

    static Reply expandShortUrl(Call call) {
        call.me();
        JsonObject found = call.store.find("short_urls", "key", call.params.get("key"));
        if (found == null) throw ApiError.notFound();
        return Reply.ok(shortUrlView(found));
    }

    /**
     * Body {chatroom_id}: the post goes into a channel the caller belongs to, as a message of
     * theirs that carries it.
     */
    static Reply shareToRoom(Call call) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        JsonObject room = call.store.get("chatrooms", Store.integer(call.body, "chatroom_id", 0));
        if (!Store.containsInt(room, "members", call.myPk())) throw ApiError.notMember();
        return Reply.created(postMessage(call.store, room, call.myPk(), post).deepCopy());
    }

    /** The message that carries [post] into [room], as its author's. A post made in a room shows there so. */
    static JsonObject postMessage(Store store, JsonObject room, int authorPk, JsonObject post) {
        JsonObject message = new JsonObject();
        message.addProperty("pk", CommentRoutes.nextPk(store.rows("messages")));
        message.add("chatroom_id", room.get("pk"));
        message.addProperty("author_id", authorPk);
        message.add("text", post.get("title"));
        message.add("post_id", post.get("pk"));
        message.addProperty("created", Store.formatDate(new Date()));
        store.rows("messages").add(message);
        return message;
    }

    /**
     * The raft a user sees a post in: one of [wanted] it is cross-posted to, else its own raft
     * when they belong to it, else a raft it is cross-posted to that they belong to, else its own.
     */
    static JsonObject seenIn(Store store, JsonObject post, int userPk, Set<Integer> wanted) {
        JsonObject own = store.find("rafts", Store.integer(post, "raft_id", 0));
        List<Integer> crossposts = Store.ints(post, "crossposted_raft_ids");
        for (int r : crossposts) if (wanted.contains(r)) return store.find("rafts", r);
        if (own == null || Views.rank(own, userPk) != null) return own;
        for (int r : crossposts) {
            JsonObject raft = store.find("rafts", r);
            if (raft != null && Views.rank(raft, userPk) != null) return raft;
        }
        return own;
    }

    /**
     * Adds to a rendered post its reactions, pins, the post it reposts, the rafts it is
     * cross-posted to and the links in its text; a viewer who sees it through a cross-post sees it
     * in that raft.
     */
    static void decorate(Store store, JsonObject post, JsonObject out, JsonObject viewer) {
        Integer viewerPk = viewer == null ? null : viewer.get("pk").getAsInt();
        JsonObject seen = viewerPk == null ? null : seenIn(store, post, viewerPk, Set.of());
        boolean original = seen == null || seen.get("pk").getAsInt() == Store.integer(post, "raft_id", 0);
        if (!original) out.add("raft", Views.raft(store, seen, viewer));
        for (Map.Entry<String, JsonElement> e : reactions(post, viewerPk).entrySet()) out.add(e.getKey(), e.getValue());
        JsonArray pins = new JsonArray();
        for (JsonObject pin : store.rows("pins")) {
            if (Store.integer(pin, "post_id", 0) == post.get("pk").getAsInt()) pins.add(pinView(store, pin));
        }
        out.add("pins", pins);
        out.remove("repost_id");
        JsonObject reposted = store.find("posts", Store.integer(post, "repost_id", 0));
        if (reposted != null) out.add("repost", Views.post(store, reposted, viewer));
        out.remove("crossposted_raft_ids");
        JsonArray rafts = new JsonArray();
        for (int r : Store.ints(post, "crossposted_raft_ids")) {
            JsonObject raft = store.find("rafts", r);
            if (raft != null) rafts.add(Views.raft(store, raft, viewer));
        }
        out.add("crossposted_rafts", rafts);
        out.addProperty("is_original_crosspost_raft", original);
        JsonArray urls = new JsonArray();
        Matcher links = LINK.matcher(Store.string(post, "text") == null ? "" : Store.string(post, "text"));
        while (links.find()) {
            JsonObject url = new JsonObject();
            url.addProperty("url", links.group());
            url.addProperty("expanded_url", links.group());
            urls.add(url);
        }
        out.add("urls", urls);
    }

    /** Reaction groups (one an emoji, the viewer's own first) and the counts the app shows. */
    static JsonObject reactions(JsonObject row, Integer viewerPk) {
        JsonObject reactions = row.has("reactions") && row.get("reactions").isJsonObject() ? row.getAsJsonObject("reactions") : new JsonObject();
        String mine = viewerPk == null || !reactions.has(String.valueOf(viewerPk)) ? null : reactions.get(String.valueOf(viewerPk)).getAsString();
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (mine != null) counts.put(mine, 0);
        for (Map.Entry<String, JsonElement> r : reactions.entrySet()) counts.merge(r.getValue().getAsString(), 1, Integer::sum);
        JsonArray groups = new JsonArray();
        for (Map.Entry<String, Integer> group : counts.entrySet()) {
            JsonObject reaction = new JsonObject();
            reaction.addProperty("group", group.getKey());
            JsonArray emojis = new JsonArray();
            emojis.add(group.getKey());
            reaction.add("emojis", emojis);
            reaction.addProperty("count", group.getValue());
            groups.add(reaction);
        }
        JsonObject out = new JsonObject();
        out.add("reactions", groups);
        out.addProperty("reactions_group_count", groups.size());
        out.addProperty("reactions_user_count", reactions.size());
        out.addProperty("has_default_reaction", mine != null);
        return out;
    }

    private static JsonObject pinView(Store store, JsonObject pin) {
        JsonObject out = new JsonObject();
        out.add("pk", pin.get("pk"));
        out.add("raft_id", pin.get("raft_id"));
        if (pin.has("comment")) out.add("comment", pin.get("comment"));
        JsonObject user = store.find("users", Store.integer(pin, "user_id", 0));
        if (user != null) out.add("user", Views.author(user));
        return out;
    }

    /** A short link as `{pk, url: where it leads, absolute_url: the short link itself}`. */
    private static JsonObject shortUrlView(JsonObject shortUrl) {
        JsonObject out = new JsonObject();
        out.add("pk", shortUrl.get("pk"));
        out.add("url", shortUrl.get("url"));
        out.addProperty("absolute_url", SHORT_LINK_HOST + shortUrl.get("key").getAsString());
        return out;
    }

    /** Deletes a post with its comments and pins; [series] also its recurring occurrences. */
    private static void drop(Store store, JsonObject post, boolean series) {
        int pk = post.get("pk").getAsInt();
        List<JsonObject> gone = new ArrayList<>();
        gone.add(post);
        Integer parent = post.has("event") ? Store.integer(post.getAsJsonObject("event"), "recurrence_parent_post_pk", pk) : null;
        if (series && parent != null && parent == pk) {
            for (JsonObject other : store.rows("posts")) {
                if (other.has("event") && Store.integer(other.getAsJsonObject("event"), "recurrence_parent_post_pk", 0) == pk) gone.add(other);
            }
        }
        for (JsonObject p : gone) {
            int id = p.get("pk").getAsInt();
            store.rows("posts").remove(p);
            store.rows("comments").removeIf(c -> Store.integer(c, "post_id", 0) == id);
            store.rows("pins").removeIf(pin -> Store.integer(pin, "post_id", 0) == id);
        }
    }

    private static JsonObject memberPost(Call call) {
        JsonObject post = visiblePost(call, call.pathInt("pk"));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (Views.rank(raft, call.myPk()) == null) throw ApiError.notMember();
        if (Store.bool(raft, "frozen")) throw ApiError.detail(403, "E4033", "This raft is frozen");
        return post;
    }

    /** The post, when the caller can see it (in its raft or one it is cross-posted to: a member, or the raft is open and listed). */
    static JsonObject visiblePost(Call call, int postPk) {
        JsonObject post = call.store.get("posts", postPk);
        JsonObject raft = seenIn(call.store, post, call.myPk(), Set.of());
        if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
        return post;
    }
}
