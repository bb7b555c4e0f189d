// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * What a profile shows of other people and of the caller: followers and following, badges, a DM's existence and files, phone numbers, companies and industries, activity.
 */
final class PeopleRoutes {

    private static final String[] PHONE_TYPES = {"mobile", "home", "work", "other"};

    private PeopleRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/user/{pk}/followers/", PeopleRoutes::followers)
                .add("GET", "/api/user/me/badges/", PeopleRoutes::myBadges)
                .add("GET", "/api/user/me/badges/in_progress/", PeopleRoutes::inProgressBadges)
                .add("GET", "/api/user/{pk}/badges/", PeopleRoutes::userBadges)
                .add("PATCH", "/api/user/me/badges/{pk}/", PeopleRoutes::hideBadge)
                .add("GET", "/api/chatprofile/", PeopleRoutes::chatProfiles)
                .add("GET", "/api/attachment/", PeopleRoutes::attachments)
                .add("GET", "/api/phone/types/", PeopleRoutes::phoneTypes)
                .add("POST", "/api/phone/", PeopleRoutes::addPhone)
                .add("PATCH", "/api/phone/{pk}/", PeopleRoutes::editPhone)
                .add("DELETE", "/api/phone/{pk}/", PeopleRoutes::deletePhone)
                .add("GET", "/api/company/", call -> named(call, "companies"))
                .add("GET", "/api/industry/", call -> named(call, "industries"))
                .add("GET", "/api/user/{pk}/activity/", PeopleRoutes::activity)
                .add("GET", "/api/communityprofilesettings/", PeopleRoutes::communitySettings);
    }

    /**
     * Whom the user follows (`type=following`), who follows them (`type=followers`), or both when
     * no type is given; only active users not blocked either way by the caller, in `community_id`
     * when given, `search` in the name. By name, paged.
     */
    static Reply followers(Call call) {
        JsonObject me = call.me();
        JsonObject user = call.store.get("users", call.pathInt("pk"));
        int pk = user.get("pk").getAsInt();
        String type = call.query("type");
        Integer community = call.queryInt("community_id");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject other : call.store.rows("users")) {
            int otherPk = other.get("pk").getAsInt();
            boolean follower = Store.containsInt(other, "following", pk);
            boolean followed = Store.containsInt(user, "following", otherPk);
            boolean wanted = "followers".equals(type) ? follower : "following".equals(type) ? followed : follower || followed;
            if (!wanted || otherPk == pk || !"active".equals(Store.string(other, "account_status"))
                    || Store.containsInt(me, "blocked", otherPk) || Store.containsInt(other, "blocked", call.myPk())) continue;
            if (community != null && !Store.containsInt(other, "communities", community)) continue;
            if (search != null && !Views.fullName(other).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            found.add(other);
        }
        found.sort(Comparator.comparing(u -> Views.fullName(u).toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, other -> Views.profile(call.store, other, me));
    }

    /** The caller's earned badges, hidden ones included (each marked). */
    static Reply myBadges(Call call) {
        JsonObject me = call.me();
        return Paging.page(call, earned(call.store, me, true), badge -> badge(badge, me));
    }

    /** Another user's earned badges, less those the user hid. */
    static Reply userBadges(Call call) {
        JsonObject me = call.me();
        JsonObject user = call.store.get("users", call.pathInt("pk"));
        if (Store.containsInt(user, "blocked", call.myPk())) throw ApiError.notFound();
        return Paging.page(call, earned(call.store, user, false), badge -> badge(badge, user));
    }

    /** Body {hidden}: hides one of the caller's earned badges from the profile, or shows it again. */
    static Reply hideBadge(Call call) {
        JsonObject me = call.me();
        JsonObject badge = call.store.get("badges", call.pathInt("pk"));
        if (!Store.containsInt(badge, "awarded_to", call.myPk())) throw ApiError.notFound();
        if (call.body.has("hidden") && call.body.get("hidden").getAsBoolean()) Store.addInt(badge, "hidden_by", call.myPk());
        else Store.removeInt(badge, "hidden_by", call.myPk());
        return Reply.ok(badge(badge, me));
    }

    /** Badges the caller hasn't earned yet, most progress first; `visible=true` leaves out hidden ones. */
    static Reply inProgressBadges(Call call) {
        JsonObject me = call.me();
        boolean visibleOnly = call.flag("visible");
        String pk = me.get("pk").getAsString();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject badge : call.store.rows("badges")) {
            if (Store.containsInt(badge, "awarded_to", me.get("pk").getAsInt())) continue;
            if (visibleOnly && Store.containsInt(badge, "hidden_by", me.get("pk").getAsInt())) continue;
            found.add(badge);
        }
        found.sort(Comparator.comparingInt((JsonObject b) -> progress(b, pk)).reversed());
        return Paging.page(call, found, badge -> badge(badge, me));
    }

    private static List<JsonObject> earned(Store store, JsonObject user, boolean withHidden) {
        int pk = user.get("pk").getAsInt();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject badge : store.rows("badges")) {
            if (!Store.containsInt(badge, "awarded_to", pk)) continue;
            if (!withHidden && Store.containsInt(badge, "hidden_by", pk)) continue;
            found.add(badge);
        }
        return found;
    }

    private static int progress(JsonObject badge, String userPk) {
        return badge.has("progress") && badge.getAsJsonObject("progress").has(userPk)
                ? badge.getAsJsonObject("progress").get(userPk).getAsInt() : 0;
    }

    /** A badge as the app's Badge reads it, for [owner]. */
    private static JsonObject badge(JsonObject badge, JsonObject owner) {
        int pk = owner.get("pk").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("id", badge.get("pk").getAsString());
        for (String key : new String[]{"name", "description", "allow_linkedin_export"}) {
            if (badge.has(key)) out.add(key, badge.get(key).deepCopy());
        }
        if (badge.has("image")) out.addProperty("image", badge.getAsJsonObject("image").get("url").getAsString());
        out.addProperty("hidden", Store.containsInt(badge, "hidden_by", pk));
        out.addProperty("progress", Store.containsInt(badge, "awarded_to", pk) ? 100 : progress(badge, String.valueOf(pk)));
        return out;
    }

    /** `user_id`: the caller's conversation with that user, if any message passed between them. */
    static Reply chatProfiles(Call call) {
        JsonObject me = call.me();
        Integer userPk = call.queryInt("user_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            int pk = user.get("pk").getAsInt();
            if (pk == call.myPk() || (userPk != null && pk != userPk)) continue;
            if (!between(call.store, call.myPk(), pk).isEmpty()) found.add(user);
        }
        return Paging.page(call, found, user -> {
            JsonObject out = new JsonObject();
            out.add("pk", user.get("pk"));
            out.add("user", Views.profile(call.store, user, me));
            return out;
        });
    }

    /** `user_id`: the files sent in the caller's DM with that user, newest first. */
    static Reply attachments(Call call) {
        call.me();
        Integer userPk = call.queryInt("user_id");
        if (userPk == null) throw ApiError.badRequest("\"user_id\" is required.");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject dm : between(call.store, call.myPk(), userPk)) {
            if (dm.has("attachment")) found.add(dm);
        }
        found.sort(Comparator.comparing((JsonObject dm) -> Store.string(dm, "created")).reversed());
        return Paging.page(call, found, dm -> dm.getAsJsonObject("attachment").deepCopy());
    }

    private static List<JsonObject> between(Store store, int a, int b) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject dm : store.rows("direct_messages")) {
            int sender = Store.integer(dm, "sender_id", 0);
            int recipient = Store.integer(dm, "recipient_id", 0);
            if ((sender == a && recipient == b) || (sender == b && recipient == a)) found.add(dm);
        }
        return found;
    }

    static Reply phoneTypes(Call call) {
        call.me();
        List<String> types = List.of(PHONE_TYPES);
        return Paging.page(call, types, com.google.gson.JsonPrimitive::new);
    }

    /** Body: a Phone. Adds it to the caller's profile, unverified. */
    static Reply addPhone(Call call) {
        JsonObject me = call.me();
        String number = call.bodyString("number");
        if (number == null || number.replaceAll("\\D", "").length() < 7) throw ApiError.badRequest("Enter a valid phone number.");
        JsonObject phone = new JsonObject();
        List<JsonObject> phones = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            for (JsonElement p : user.has("phones") ? user.getAsJsonArray("phones") : new JsonArray()) phones.add(p.getAsJsonObject());
        }
        phone.addProperty("pk", CommentRoutes.nextPk(phones));
        phone.addProperty("is_verified", false);
        setPhone(phone, call.body);
        if (!me.has("phones")) me.add("phones", new JsonArray());
        me.getAsJsonArray("phones").add(phone);
        return Reply.created(phone(phone));
    }

    /** Body: a Phone; a changed number is unverified again. */
    static Reply editPhone(Call call) {
        JsonObject phone = ownPhone(call);
        String number = call.bodyString("number");
        if (number != null && !number.equals(Store.string(phone, "number"))) phone.addProperty("is_verified", false);
        setPhone(phone, call.body);
        return Reply.ok(phone(phone));
    }

    static Reply deletePhone(Call call) {
        JsonObject phone = ownPhone(call);
        call.me().getAsJsonArray("phones").remove(phone);
        return Reply.noContent();
    }

    private static JsonObject ownPhone(Call call) {
        int pk = call.pathInt("pk");
        JsonObject me = call.me();
        for (JsonElement phone : me.has("phones") ? me.getAsJsonArray("phones") : new JsonArray()) {
            if (phone.getAsJsonObject().get("pk").getAsInt() == pk) return phone.getAsJsonObject();
        }
        throw ApiError.notFound();
    }

    private static void setPhone(JsonObject phone, JsonObject body) {
        for (String key : new String[]{"number", "type", "show_on_profile", "accept_announcements", "hide_on_communities_ids"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) phone.add(key, body.get(key).deepCopy());
        }
    }

    /** A stored phone as the app's Phone reads it. */
    static JsonObject phone(JsonObject phone) {
        JsonObject out = phone.deepCopy();
        out.remove("is_verified");
        out.addProperty("verified", Store.bool(phone, "is_verified"));
        return out;
    }

    /** Companies or industries whose name holds `search`, by name. */
    static Reply named(Call call, String table) {
        call.me();
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : call.store.rows(table)) {
            if (search == null || Store.string(row, "display_name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) found.add(row);
        }
        found.sort(Comparator.comparing(row -> Store.string(row, "display_name")));
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    /**
     * The user's activity that the caller may see, newest first: posts (`activity_type=2`), events
     * (3) and comments (1, interactions); all when no type is given. Paged.
     */
    static Reply activity(Call call) {
        JsonObject me = call.me();
        JsonObject user = call.store.get("users", call.pathInt("pk"));
        if (Store.containsInt(user, "blocked", call.myPk())) throw ApiError.notFound();
        int pk = user.get("pk").getAsInt();
        Integer type = call.queryInt("activity_type");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : call.store.rows("posts")) {
            if (Store.integer(post, "author_id", 0) != pk || !EventRoutes.canSee(call.store, post, call.myPk())) continue;
            int kind = post.has("event") ? 3 : 2;
            if (type != null && type != kind) continue;
            found.add(entry(call.store, me, Store.integer(post, "pk", 0), Views.fullName(user)
                    + (kind == 3 ? " created the event " : " posted ") + Store.string(post, "title"), Store.string(post, "created"), post));
        }
        if (type == null || type == 1) {
            for (JsonObject comment : call.store.rows("comments")) {
                if (Store.integer(comment, "author_id", 0) != pk) continue;
                JsonObject post = call.store.find("posts", Store.integer(comment, "post_id", 0));
                if (post == null || !EventRoutes.canSee(call.store, post, call.myPk())) continue;
                found.add(entry(call.store, me, Store.integer(comment, "pk", 0), Views.fullName(user) + " commented on "
                        + Store.string(post, "title"), Store.string(comment, "created"), post));
            }
        }
        found.sort(Comparator.comparing((JsonObject a) -> Store.string(a, "created")).reversed());
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    private static JsonObject entry(Store store, JsonObject me, int pk, String text, String created, JsonObject post) {
        JsonObject out = new JsonObject();
        out.addProperty("pk", pk);
        out.addProperty("text", text);
        out.addProperty("created", created);
        out.add("post", Views.post(store, post, me));
        return out;
    }

    /** What the caller shows of the profile in each joined community: all of it unless set otherwise. */
    static Reply communitySettings(Call call) {
        JsonObject me = call.me();
        JsonObject stored = me.has("community_profile_settings") ? me.getAsJsonObject("community_profile_settings") : new JsonObject();
        return Paging.page(call, Store.ints(me, "communities"), community -> {
            JsonObject out = new JsonObject();
            out.addProperty("community_pk", community);
            for (String key : new String[]{"show_career", "show_native_location", "show_residence_location", "show_bio", "show_social"}) {
                JsonObject settings = stored.has(String.valueOf(community)) ? stored.getAsJsonObject(String.valueOf(community)) : new JsonObject();
                out.addProperty(key, !settings.has(key) || settings.get(key).getAsBoolean());
            }
            return out;
        });
    }
}
