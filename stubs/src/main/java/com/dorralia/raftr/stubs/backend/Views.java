// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders stored rows as the app's entities see them (keys as in api/entities), for one viewer:
 * drops what the store keeps for itself (passwords, member lists, ...) and adds the viewer's
 * relation (following, my_rank, my_vote, ...).
 */
final class Views {

    private static final List<String> PROFILE_PUBLIC = List.of(
            "pk", "first_name", "last_name", "phone", "profile_image", "social_media", "bio", "pronoun",
            "residence_location", "native_location", "company", "industry", "job_title", "job_department",
            "graduation_year", "phones", "read_only", "is_pro", "explore_editor", "online",
            "has_admin_portal_access", "persona_id");
    private static final List<String> PROFILE_OWN = List.of(
            "email", "analytics_id", "date_format", "student_id", "unviewed_tooltips");
    private static final Set<String> COMMUNITY_INTERNAL = Set.of("sso_enabled", "account_creation", "registration_codes");
    private static final Set<String> RAFT_INTERNAL = Set.of(
            "community_id", "members", "requests", "banned_users", "restricted_users", "topic_ids",
            "muted_until", "preference_values", "preference_muted_until");
    private static final Set<String> ROOM_INTERNAL = Set.of("members", "invited", "admins");
    private static final Set<String> POST_INTERNAL = Set.of(
            "raft_id", "chatroom_id", "topic_ids", "bookmarked_by", "interested_by");

    private Views() {
    }

    static JsonObject profile(Store store, JsonObject user, JsonObject viewer) {
        int pk = user.get("pk").getAsInt();
        boolean own = viewer != null && viewer.get("pk").getAsInt() == pk;
        JsonObject out = new JsonObject();
        for (String key : PROFILE_PUBLIC) if (user.has(key)) out.add(key, user.get(key).deepCopy());
        if (!out.has("social_media")) out.add("social_media", new JsonObject());
        if (own) for (String key : PROFILE_OWN) if (user.has(key)) out.add(key, user.get(key).deepCopy());
        out.addProperty("name", fullName(user));
        out.add("profile_image", avatar(user));
        if (user.has("phones")) {
            JsonArray phones = new JsonArray();
            for (JsonElement phone : user.getAsJsonArray("phones")) {
                if (own || Store.bool(phone.getAsJsonObject(), "show_on_profile")) phones.add(PeopleRoutes.phone(phone.getAsJsonObject()));
            }
            out.add("phones", phones);
        }

        JsonObject active = store.find("communities", Store.integer(user, "active_community", 0));
        if (active != null) out.add("active_community", community(active));
        JsonObject home = store.find("communities", Store.integer(user, "home_community", 0));
        if (home != null) out.add("home_community", community(home));
        JsonArray communities = new JsonArray();
        for (int c : Store.ints(user, "communities")) {
            JsonObject community = store.find("communities", c);
            if (community != null) communities.add(community(community));
        }
        out.add("communities", communities);
        if (own) {
            JsonArray codeAccess = new JsonArray();
            for (int c : Store.ints(user, "code_access_communities")) {
                JsonObject community = store.find("communities", c);
                if (community != null) codeAccess.add(community(community));
            }
            out.add("code_access_communities", codeAccess);
        }

        JsonArray rafts = new JsonArray();
        for (JsonObject raft : store.rows("rafts")) if (rank(raft, pk) != null) rafts.add(raft(store, raft, user));
        out.addProperty("rafts_following_count", rafts.size());
        if (own) {
            out.add("my_rafts", rafts);
            JsonArray tooltips = new JsonArray();
            for (int t : Store.ints(user, "unviewed_tooltips")) {
                JsonObject tooltip = store.find("tooltips", t);
                if (tooltip != null) tooltips.add(tooltip.deepCopy());
            }
            out.add("unviewed_tooltip_objs", tooltips);
        }

        out.addProperty("following_count", Store.ints(user, "following").size());
        int followers = 0;
        for (JsonObject other : store.rows("users")) if (Store.containsInt(other, "following", pk)) followers++;
        out.addProperty("followers_count", followers);
        if (viewer != null && !own) {
            out.addProperty("following", Store.containsInt(viewer, "following", pk));
            out.addProperty("blocked", Store.containsInt(viewer, "blocked", pk));
            out.addProperty("conversation_muted", Store.containsInt(viewer, "muted_dms", pk));
        }

        Integer personaId = user.has("persona_id") ? user.get("persona_id").getAsInt() : null;
        if (personaId != null && active != null && active.has("personas")) {
            for (JsonElement persona : active.getAsJsonArray("personas")) {
                if (persona.getAsJsonObject().get("pk").getAsInt() == personaId) out.add("persona", persona.deepCopy());
            }
        }
        return out;
    }

    /** The few author fields a post or comment carries. */
    static JsonObject author(JsonObject user) {
        JsonObject out = new JsonObject();
        out.add("pk", user.get("pk"));
        out.addProperty("name", fullName(user));
        for (String key : new String[]{"first_name", "last_name"}) {
            if (user.has(key)) out.add(key, user.get(key).deepCopy());
        }
        out.add("profile_image", avatar(user));
        return out;
    }

    /** The user's photo, or the default avatar every profile carries until a photo is uploaded. */
    static JsonObject avatar(JsonObject user) {
        if (user.has("profile_image") && user.get("profile_image").isJsonObject()) {
            return user.getAsJsonObject("profile_image").deepCopy();
        }
        return defaultImage("https://cdn.example/avatars/default.png");
    }

    /** The default image served where none was uploaded, marked as such. */
    static JsonObject defaultImage(String url) {
        JsonObject image = new JsonObject();
        image.addProperty("url", url);
        image.addProperty("is_default", true);
        return image;
    }

    static String fullName(JsonObject user) {
        String first = Store.string(user, "first_name");
        String last = Store.string(user, "last_name");
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    static JsonObject community(JsonObject community) {
        return without(community, COMMUNITY_INTERNAL);
    }

    /** The user's rank in the raft ("LEADER", "CO_LEADER", "CURATOR", "MEMBER"), or null. */
    static String rank(JsonObject raft, int userPk) {
        JsonObject members = raft.getAsJsonObject("members");
        if (members == null || !members.has(String.valueOf(userPk))) return null;
        return members.get(String.valueOf(userPk)).getAsString();
    }

    static boolean isRaftAdmin(JsonObject raft, int userPk) {
        String rank = rank(raft, userPk);
        return rank != null && !rank.equals("MEMBER");
    }

    static JsonObject raft(Store store, JsonObject raft, JsonObject viewer) {
        JsonObject out = without(raft, RAFT_INTERNAL);
        if (!out.has("image")) out.add("image", defaultImage(store.baseUrl() + "/media/image/default-raft"));
        Integer viewerPk = viewer == null ? null : viewer.get("pk").getAsInt();
        String rank = viewerPk == null ? null : rank(raft, viewerPk);
        JsonObject members = raft.getAsJsonObject("members");
        out.addProperty("followers_count", members == null ? 0 : members.size());
        out.addProperty("is_following", rank != null);
        out.addProperty("my_rank", rank == null ? "NONE" : rank);
        if (members != null) {
            for (Map.Entry<String, JsonElement> m : members.entrySet()) {
                if (m.getValue().getAsString().equals("LEADER")) out.addProperty("leader_pk", Integer.parseInt(m.getKey()));
            }
        }
        if (viewerPk != null) {
            out.addProperty("banned", Store.containsInt(raft, "banned_users", viewerPk));
            out.addProperty("restricted", Store.containsInt(raft, "restricted_users", viewerPk));
            JsonObject muted = raft.getAsJsonObject("muted_until");
            if (muted != null && muted.has(String.valueOf(viewerPk))) out.add("muted_until", muted.get(String.valueOf(viewerPk)));
        }
        List<JsonObject> requests = MembershipRoutes.requests(store, raft.get("pk").getAsInt());
        out.addProperty("requests_count", viewerPk != null && isRaftAdmin(raft, viewerPk) ? requests.size() : 0);
        for (JsonObject request : requests) {
            if (viewerPk != null && Store.integer(request, "user_id", 0) == viewerPk) out.addProperty("request_id", request.get("pk").getAsString());
        }
        out.addProperty("restricted_count", Store.ints(raft, "restricted_users").size());
        out.addProperty("banned_count", Store.ints(raft, "banned_users").size());
        if (raft.has("topic_id")) {
            JsonObject topic = store.find("topics", raft.get("topic_id").getAsInt());
            if (topic != null) out.add("topic", topic.deepCopy());
        }
        for (JsonObject room : store.rows("chatrooms")) {
            if (Store.integer(room, "raft_id", -1) == raft.get("pk").getAsInt() && Store.bool(room, "default")) {
                out.add("default_chat_room", room(room));
            }
        }
        return out;
    }

    static JsonObject room(JsonObject room) {
        JsonObject out = without(room, ROOM_INTERNAL);
        out.addProperty("id", room.get("pk").getAsString());
        if (room.has("raft_id")) out.addProperty("raft_id", room.get("raft_id").getAsString());
        out.addProperty("participants_count", Store.ints(room, "members").size());
        return out;
    }

    static JsonObject post(Store store, JsonObject post, JsonObject viewer) {
        JsonObject out = without(post, POST_INTERNAL);
        if (!out.has("title")) out.addProperty("title", "");
        int pk = post.get("pk").getAsInt();
        JsonObject author = store.find("users", Store.integer(post, "author_id", 0));
        if (author != null) out.add("author", author(author));
        JsonObject raft = store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft != null) out.add("raft", raft(store, raft, viewer));
        JsonObject room = store.find("chatrooms", Store.integer(post, "chatroom_id", 0));
        if (room != null) out.add("chatroom", room(room));
        JsonArray topics = new JsonArray();
        for (int t : Store.ints(post, "topic_ids")) {
            JsonObject topic = store.find("topics", t);
            if (topic != null) topics.add(topic.deepCopy());
        }
        out.add("topics", topics);
        int comments = 0;
        for (JsonObject comment : store.rows("comments")) if (Store.integer(comment, "post_id", 0) == pk) comments++;
        out.addProperty("replies_count", comments);
        out.addProperty("comments_count", comments);
        if (viewer != null) out.addProperty("bookmark", Store.containsInt(post, "bookmarked_by", viewer.get("pk").getAsInt()));
        if (post.has("event")) {
            JsonObject interest = new JsonObject();
            interest.addProperty("total", Store.ints(post, "interested_by").size());
            interest.addProperty("is_my_interest", viewer != null && Store.containsInt(post, "interested_by", viewer.get("pk").getAsInt()));
            out.add("interest", interest);
        }
        if (post.has("event")) out.add("event", EventRoutes.event(store, post, viewer));
        if (post.has("poll")) out.add("poll", poll(store, post.getAsJsonObject("poll"), viewer));
        JsonObject list = store.find("content_lists", Store.integer(post, "contentlist_id", 0));
        if (list != null) out.add("content_list", ListItemRoutes.contentList(store, list, viewer == null ? 0 : viewer.get("pk").getAsInt()));
        if (!out.has("pins")) out.add("pins", new JsonArray());
        PostActionRoutes.decorate(store, post, out, viewer);
        return out;
    }

    /** A poll with vote counts and percentages per approved option and the viewer's own vote. */
    static JsonObject poll(Store store, JsonObject poll, JsonObject viewer) {
        JsonObject out = without(poll, Set.of("votes"));
        int unapproved = 0;
        JsonArray options = new JsonArray();
        for (JsonElement element : poll.getAsJsonArray("options")) {
            JsonObject option = pollOption(store, poll, element.getAsJsonObject());
            if (viewer != null && voters(poll, option).contains(viewer.get("pk"))) out.add("my_vote", option.deepCopy());
            if (PollRoutes.approved(option)) options.add(option);
            else unapproved++;
        }
        out.add("options", options);
        out.addProperty("vote_count", total(poll));
        out.addProperty("unapproved_option_count", unapproved);
        return out;
    }

    /** An option with its vote count and share of the poll's votes (on approved options), and voters where shown. */
    static JsonObject pollOption(Store store, JsonObject poll, JsonObject row) {
        JsonObject option = row.deepCopy();
        JsonArray voters = voters(poll, row);
        int total = total(poll);
        JsonObject counts = new JsonObject();
        counts.addProperty("count", voters.size());
        counts.addProperty("percentage", total == 0 ? 0 : Math.round(voters.size() * 100f / total));
        option.add("votes", counts);
        JsonArray preview = new JsonArray();
        for (JsonElement voter : voters) {
            JsonObject user = store.find("users", voter.getAsInt());
            if (user != null && preview.size() < 3 && Store.bool(poll, "show_voter_names")) preview.add(author(user));
        }
        option.add("voters_preview", preview);
        return option;
    }

    private static JsonArray voters(JsonObject poll, JsonObject option) {
        JsonObject votes = poll.has("votes") ? poll.getAsJsonObject("votes") : new JsonObject();
        String key = option.get("pk").getAsString();
        return votes.has(key) ? votes.getAsJsonArray(key) : new JsonArray();
    }

    private static int total(JsonObject poll) {
        int total = 0;
        for (JsonElement option : poll.getAsJsonArray("options")) {
            if (PollRoutes.approved(option.getAsJsonObject())) total += voters(poll, option.getAsJsonObject()).size();
        }
        return total;
    }

    private static JsonObject without(JsonObject row, Set<String> internal) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!internal.contains(e.getKey())) out.add(e.getKey(), e.getValue().deepCopy());
        }
        return out;
    }
}
