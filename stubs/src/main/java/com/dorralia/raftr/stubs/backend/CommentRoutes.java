// Stand-in for the app's backend, which can't be had here: the comments of posts.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The comments of posts (post replies, table "comments"): the list, the replies to a comment,
 * adding and editing (with an uploaded image or video), deleting and reactions. A comment's reactions are kept as {"user pk": emoji}, one a user;
 * a reaction group is one emoji. Adding or editing emits `create` / `update` on "/posts" to the
 * post's room, a change of reactions `private_message` on "/private".
 */
final class CommentRoutes {

    private CommentRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/postreply/", CommentRoutes::list)
                .add("POST", "/api/postreply/", CommentRoutes::add)
                .add("PATCH", "/api/postreply/{pk}/", CommentRoutes::edit)
                .add("DELETE", "/api/postreply/{pk}/", CommentRoutes::delete)
                .add("POST", "/api/postreply/{pk}/react/", CommentRoutes::react)
                .add("DELETE", "/api/postreply/{pk}/react/", CommentRoutes::unreact);
    }

    /** `post_id`: the post's top-level comments; `reply_id`: the replies to that comment. Oldest first. */
    static Reply list(Call call) {
        int me = call.myPk();
        Integer replyTo = call.queryInt("reply_id");
        Integer postPk = replyTo != null ? Store.integer(comment(call, replyTo), "post_id", 0) : call.queryInt("post_id");
        if (postPk == null) throw ApiError.badRequest("\"post_id\" or \"reply_id\" is required.");
        visiblePost(call, postPk);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : call.store.rows("comments")) {
            if (Store.integer(c, "post_id", 0) != postPk) continue;
            Integer parent = c.has("reply_id") && !c.get("reply_id").isJsonNull() ? c.get("reply_id").getAsInt() : null;
            if (replyTo == null ? parent == null : replyTo.equals(parent)) found.add(c);
        }
        found.sort(Comparator.comparingLong(CommentRoutes::created));
        return Paging.page(call, found, c -> view(call.store, c, me));
    }

    /** Body {post_id, text, reply_id?}: members of the post's raft who are not restricted may comment. */
    static Reply add(Call call) {
        int me = call.myPk();
        String postId = call.bodyString("post_id");
        if (postId == null) throw ApiError.badRequest("\"post_id\" is required.");
        JsonObject post = call.store.find("posts", "pk", postId);
        if (post == null) throw ApiError.notFound();
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft == null || Views.rank(raft, me) == null) throw ApiError.notMember();
        if (Store.containsInt(raft, "restricted_users", me)) throw ApiError.forbidden("You are restricted in this raft.");
        String text = text(call);
        String replyId = call.bodyString("reply_id");
        JsonObject parent = replyId == null ? null : call.store.find("comments", "pk", replyId);
        if (replyId != null && (parent == null || Store.integer(parent, "post_id", 0) != post.get("pk").getAsInt()
                || parent.has("reply_id"))) {
            throw ApiError.badRequest("A reply answers a comment of the same post.");
        }

        JsonObject comment = new JsonObject();
        comment.addProperty("pk", nextPk(call.store.rows("comments")));
        comment.add("post_id", post.get("pk"));
        comment.addProperty("author_id", me);
        comment.addProperty("text", text);
        comment.addProperty("created", Store.formatDate(new Date()));
        if (parent != null) comment.add("reply_id", parent.get("pk"));
        attachMedia(call, comment);
        call.store.rows("comments").add(comment);
        call.sockets.toPostRoom(Sockets.POSTS, post, "create", viewer -> updates(call.store, comment, viewer));
        return Reply.created(view(call.store, comment, me));
    }

    /** Body {text}: only the author edits a comment. */
    static Reply edit(Call call) {
        int me = call.myPk();
        JsonObject comment = comment(call, call.pathInt("pk"));
        JsonObject post = visiblePost(call, Store.integer(comment, "post_id", 0));
        if (Store.integer(comment, "author_id", 0) != me) throw ApiError.forbidden("Only the author edits a comment.");
        comment.addProperty("text", text(call));
        attachMedia(call, comment);
        call.sockets.toPostRoom(Sockets.POSTS, post, "update", viewer -> updates(call.store, comment, viewer));
        return Reply.ok(view(call.store, comment, me));
    }

    /** Its author or a leader of the post's raft deletes a comment, and its replies with it. */
    static Reply delete(Call call) {
        int me = call.myPk();
        JsonObject comment = comment(call, call.pathInt("pk"));
        JsonObject post = visiblePost(call, Store.integer(comment, "post_id", 0));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (Store.integer(comment, "author_id", 0) != me && !Views.isRaftAdmin(raft, me)) throw ApiError.forbidden("Only the author deletes a comment.");
        int pk = comment.get("pk").getAsInt();
        call.store.rows("comments").removeIf(c -> Store.integer(c, "pk", 0) == pk || Store.integer(c, "reply_id", 0) == pk);
        return Reply.noContent();
    }

    /** `image_id` / `video_id` of the body: an uploaded image or video of the caller, or null for none. */
    private static void attachMedia(Call call, JsonObject comment) {
        for (String[] kind : new String[][]{{"image_id", "images", "image"}, {"video_id", "videos", "video"}}) {
            if (!call.body.has(kind[0])) continue;
            if (call.body.get(kind[0]).isJsonNull()) comment.remove(kind[2]);
            else comment.add(kind[2], ComposerRoutes.media(call, kind[1], call.body.get(kind[0]).getAsInt()));
        }
    }

    /** Body {reaction}: the caller's reaction (an emoji) replaces their earlier one. Members only. */
    static Reply react(Call call) {
        String reaction = call.bodyString("reaction");
        if (reaction == null || reaction.isBlank()) throw ApiError.badRequest("\"reaction\" is required.");
        return changeReaction(call, reactions -> reactions.addProperty(String.valueOf(call.myPk()), reaction));
    }

    /** Query `reaction`: takes back the caller's reaction of that group. */
    static Reply unreact(Call call) {
        String group = call.query("reaction");
        String mine = String.valueOf(call.myPk());
        return changeReaction(call, reactions -> {
            if (!reactions.has(mine) || !reactions.get(mine).getAsString().equals(group)) throw ApiError.notFound();
            reactions.remove(mine);
        });
    }

    private static Reply changeReaction(Call call, java.util.function.Consumer<JsonObject> change) {
        int me = call.myPk();
        JsonObject comment = comment(call, call.pathInt("pk"));
        JsonObject post = visiblePost(call, Store.integer(comment, "post_id", 0));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (Views.rank(raft, me) == null) throw ApiError.notMember();
        if (!comment.has("reactions")) comment.add("reactions", new JsonObject());
        change.accept(comment.getAsJsonObject("reactions"));
        call.sockets.toPostRoom(Sockets.PRIVATE, post, "private_message", viewer -> {
            JsonObject seen = view(call.store, comment, viewer);
            JsonObject message = new JsonObject();
            message.add("postreply_id", comment.get("pk"));
            for (String key : new String[]{"reactions", "reactions_group_count", "has_default_reaction"}) message.add(key, seen.get(key));
            return message;
        });
        return Reply.ok(view(call.store, comment, me));
    }

    /** A comment as [viewerPk] sees it: author (and whether they follow them), replies count and reaction groups, their own first. */
    static JsonObject view(Store store, JsonObject comment, Integer viewerPk) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"pk", "reply_id", "text", "created", "image", "video"}) {
            if (comment.has(key)) out.add(key, comment.get(key).deepCopy());
        }
        JsonObject author = store.find("users", Store.integer(comment, "author_id", 0));
        if (author != null) out.add("author", Views.author(author));
        JsonObject viewer = viewerPk == null ? null : store.find("users", viewerPk);
        if (author != null && viewer != null) out.getAsJsonObject("author").addProperty("following", Store.containsInt(viewer, "following", author.get("pk").getAsInt()));
        int replies = 0;
        for (JsonObject c : store.rows("comments")) if (Store.integer(c, "reply_id", 0) == comment.get("pk").getAsInt()) replies++;
        out.addProperty("replies_count", replies);

        JsonObject reactions = comment.has("reactions") ? comment.getAsJsonObject("reactions") : new JsonObject();
        String mine = viewerPk == null || !reactions.has(String.valueOf(viewerPk)) ? null
                : reactions.get(String.valueOf(viewerPk)).getAsString();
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
        out.add("reactions", groups);
        out.addProperty("reactions_group_count", groups.size());
        out.addProperty("has_default_reaction", mine != null);
        return out;
    }

    private static JsonElement updates(Store store, JsonObject comment, Integer viewerPk) {
        JsonObject payload = new JsonObject();
        payload.add("updates", view(store, comment, viewerPk));
        return payload;
    }

    private static JsonObject comment(Call call, int pk) {
        return call.store.get("comments", pk);
    }

    /** The post, when the caller can see it (a member of its raft, or the raft is open and listed). */
    private static JsonObject visiblePost(Call call, int postPk) {
        JsonObject post = call.store.get("posts", postPk);
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
        return post;
    }

    private static String text(Call call) {
        String text = call.bodyString("text");
        if (text == null || text.isBlank()) throw ApiError.badRequest("This field may not be blank.");
        return text;
    }

    private static long created(JsonObject comment) {
        Date created = Store.parseDate(Store.string(comment, "created"));
        return created == null ? 0 : created.getTime();
    }

    static int nextPk(List<JsonObject> rows) {
        int max = 0;
        for (JsonObject row : rows) max = Math.max(max, Store.integer(row, "pk", 0));
        return max + 1;
    }
}
