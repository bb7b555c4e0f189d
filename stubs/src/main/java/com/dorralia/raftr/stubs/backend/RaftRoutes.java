// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rafts: the list of the caller's active community, one raft, creating, editing and deleting one. */
final class RaftRoutes {

    private RaftRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/raft/", RaftRoutes::list)
                .add("POST", "/api/raft/", RaftRoutes::create)
                .add("GET", "/api/raft/{pk}/", RaftRoutes::detail)
                .add("PATCH", "/api/raft/{pk}/", RaftRoutes::edit)
                .add("DELETE", "/api/raft/{pk}/", RaftRoutes::delete)
                .add("POST", "/api/raft/{pk}/delete_content/", RaftRoutes::deleteContent);
    }

    /**
     * Rafts of the active community that the caller belongs to or that are listed.
     * Filters: `my_rafts=1` (the caller's), `exclude_member_rafts=1` (the others), `user_id` (that user's), `search` (in the name),
     * `raft_status=1` (the caller's, as the search has it), `topics` (of one of these topics).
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
            if (call.flag("exclude_member_rafts") && Views.rank(raft, myPk) != null) continue;
            if (call.flag("raft_status") && Views.rank(raft, myPk) == null) continue;
            if (call.query("topics") != null && !call.query.get("topics").contains(Store.string(raft, "topic_id"))) continue;
            if (userPk != null && Views.rank(raft, userPk) == null) continue;
            String name = Store.string(raft, "name");
            if (search != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) continue;
            found.add(raft);
        }
        return Paging.page(call, found, raft -> Views.raft(call.store, raft, me));
    }

    /** A raft of one of the caller's communities. */
    static Reply detail(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (!Store.containsInt(call.me(), "communities", Store.integer(raft, "community_id", 0))) throw ApiError.notFound();
        return Reply.ok(Views.raft(call.store, raft, call.me()));
    }

    /**
     * Creates a raft in the active community, led by the caller, with the default image until one
     * is set, unless the community restricts
     * raft creation (or private or secret rafts); the refusal is a non-field error.
     */
    static Reply create(Call call) {
        JsonObject me = call.me();
        JsonObject community = call.store.get("communities", Store.integer(me, "active_community", 0));
        String membership = call.bodyString("membership") == null ? "OPEN" : call.bodyString("membership");
        boolean secret = call.body.has("visible_search_and_explore") && !call.body.get("visible_search_and_explore").getAsBoolean();
        if (Store.bool(community, "restrict_all_raft_creation")
                || !"OPEN".equals(membership) && Store.bool(community, "restrict_private_rafts")
                || secret && Store.bool(community, "restrict_secret_rafts")) {
            throw ApiError.nonField(403, "E4030", "This community doesn't allow you to create this raft.");
        }
        String name = call.bodyString("name");
        if (name == null || name.isBlank()) throw ApiError.nonField(400, "E4000", "A raft needs a name.");
        JsonObject raft = new JsonObject();
        raft.addProperty("pk", CommentRoutes.nextPk(call.store.rows("rafts")));
        raft.addProperty("community_id", community.get("pk").getAsInt());
        raft.addProperty("membership", membership);
        raft.addProperty("visible_search_and_explore", !secret);
        raft.addProperty("users_can_leave", true);
        raft.addProperty("frozen", false);
        raft.addProperty("verified", false);
        for (String key : new String[]{"posts_allowed_status", "events_allowed_status", "cross_posts_allowed_status", "chat_channels_allowed_status"}) {
            raft.addProperty(key, 1);
        }
        JsonObject members = new JsonObject();
        members.addProperty(String.valueOf(call.myPk()), "LEADER");
        raft.add("members", members);
        for (String key : new String[]{"banned_users", "restricted_users"}) raft.add(key, new JsonArray());
        JsonObject image = new JsonObject();
        image.addProperty("pk", 0);
        image.addProperty("url", call.store.baseUrl() + "/media/image/default-raft");
        image.addProperty("is_default", true);
        raft.add("image", image);
        apply(call, raft);
        call.store.rows("rafts").add(raft);
        return Reply.created(Views.raft(call.store, raft, me));
    }

    /** Changes the fields sent; leaders and co-leaders only. */
    static Reply edit(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        String rank = Views.rank(raft, call.myPk());
        if (!"LEADER".equals(rank) && !"CO_LEADER".equals(rank)) throw ApiError.forbidden("Only leaders edit the raft.");
        apply(call, raft);
        return Reply.ok(Views.raft(call.store, raft, call.me()));
    }

    /** Deletes the raft with its posts and channels; its leader only. */
    static Reply delete(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (!"LEADER".equals(Views.rank(raft, call.myPk()))) throw ApiError.forbidden("Only the leader deletes the raft.");
        int pk = raft.get("pk").getAsInt();
        call.store.rows("rafts").remove(raft);
        call.store.rows("posts").removeIf(post -> Store.integer(post, "raft_id", 0) == pk);
        call.store.rows("chatrooms").removeIf(room -> Store.integer(room, "raft_id", 0) == pk);
        return Reply.noContent();
    }

    /**
     * `type`: deletes the raft's posts (not events), its events, or takes the posts of other rafts
     * cross-posted into it out of it; leaders and co-leaders only.
     */
    static Reply deleteContent(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        String rank = Views.rank(raft, call.myPk());
        if (!"LEADER".equals(rank) && !"CO_LEADER".equals(rank)) throw ApiError.forbidden("Only leaders delete the raft's content.");
        int pk = raft.get("pk").getAsInt();
        String type = call.query("type");
        if ("cross_posts".equals(type)) {
            for (JsonObject post : call.store.rows("posts")) Store.removeInt(post, "crosspost_raft_ids", pk);
        } else if ("posts".equals(type) || "events".equals(type)) {
            boolean events = "events".equals(type);
            call.store.rows("posts").removeIf(post -> Store.integer(post, "raft_id", 0) == pk && post.has("event") == events);
        } else {
            throw ApiError.badRequest("\"type\" is posts, events or cross_posts.");
        }
        return Reply.ok(new JsonObject());
    }

    /** Text, flag and status fields are kept as sent; image, cover, topic and place ids become objects. */
    private static void apply(Call call, JsonObject raft) {
        for (String key : EDITABLE) {
            if (!call.body.has(key)) continue;
            JsonElement value = call.body.get(key);
            if (value.isJsonNull()) raft.remove(key);
            else raft.add(key, value.deepCopy());
        }
        for (String[] image : new String[][]{{"image_id", "image"}, {"cover_id", "cover"}, {"video_cover_id", "video_cover"}}) {
            if (!call.body.has(image[0])) continue;
            JsonElement id = call.body.get(image[0]);
            if (id.isJsonNull()) {
                raft.remove(image[1]);
            } else {
                JsonObject uploaded = call.store.find("images", id.getAsInt());
                JsonObject picture = new JsonObject();
                picture.addProperty("pk", id.getAsInt());
                picture.addProperty("url", uploaded != null ? Store.string(uploaded, "url")
                        : call.store.baseUrl() + "/media/" + image[1] + "/" + id.getAsInt());
                raft.add(image[1], picture);
            }
        }
        if (call.body.has("topic_id")) {
            JsonElement topic = call.body.get("topic_id");
            if (topic.isJsonNull()) raft.remove("topic_id");
            else raft.addProperty("topic_id", call.store.get("topics", topic.getAsInt()).get("pk").getAsInt());
        }
        if (call.body.has("google_place_id")) {
            String place = call.bodyString("google_place_id");
            if (place == null) raft.remove("location");
            else raft.add("location", place(call.store, place));
        }
    }

    private static final String[] EDITABLE = {
            "name", "teaser", "description", "welcome_message", "rules", "frozen", "membership",
            "visible_search_and_explore", "members_visible_non_members", "messages_visible_non_members",
            "posts_visible_non_members", "users_can_leave", "chat_channels_allowed_status",
            "posts_allowed_status", "events_allowed_status", "cross_posts_allowed_status"};

    /** A location by place id: one of the community's suggested locations, else a place of places.json. */
    static JsonObject place(Store store, String id) {
        for (JsonObject suggested : store.rows("community_locations")) {
            if (id.equals(Store.string(suggested, "id"))) {
                JsonObject location = suggested.getAsJsonObject("location").deepCopy();
                location.addProperty("google_place_id", id);
                return location;
            }
        }
        try (InputStreamReader reader = new InputStreamReader(RaftRoutes.class.getResourceAsStream("/places.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("places")) {
                JsonObject known = element.getAsJsonObject();
                if (!id.equals(Store.string(known, "id"))) continue;
                JsonObject location = new JsonObject();
                location.addProperty("name", Store.string(known, "name"));
                location.addProperty("address", Store.string(known, "address"));
                location.add("latitude", known.get("lat"));
                location.add("longitude", known.get("lng"));
                location.addProperty("google_place_id", id);
                return location;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw ApiError.badRequest("Unknown place.");
    }
}
