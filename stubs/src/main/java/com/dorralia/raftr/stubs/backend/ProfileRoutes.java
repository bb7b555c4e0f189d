// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The own profile, other users' profiles, the people suggested at onboarding, following and tooltips. */
final class ProfileRoutes {

    /** Text fields a PATCH of /api/user/me/ may set. */
    private static final String[] TEXT_FIELDS = {
            "first_name", "last_name", "bio", "pronoun", "student_id", "date_format", "job_title",
            "job_department", "referral_link", "google_place_id", "phone"};

    /** Social handles a PATCH of /api/user/me/ may set one by one (null clears). */
    private static final String[] SOCIAL_NETWORKS = {
            "instagram", "snapchat", "twitter", "facebook", "linkedin", "youtube", "discord", "tiktok"};

    private ProfileRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/user/me/", ProfileRoutes::me)
                .add("PATCH", "/api/user/me/", ProfileRoutes::updateMe)
                .add("GET", "/api/user/{pk}/", ProfileRoutes::profile)
                .add("GET", "/api/user/", ProfileRoutes::users)
                .add("POST", "/api/user/{pk}/follow/", ProfileRoutes::follow)
                .add("DELETE", "/api/user/{pk}/follow/", ProfileRoutes::follow)
                .add("GET", "/api/tooltip/{pk}/", ProfileRoutes::tooltip)
                .add("POST", "/api/tooltip/{pk}/viewed/", ProfileRoutes::tooltipViewed);
    }

    static Reply me(Call call) {
        return Reply.ok(Views.profile(call.store, call.me(), call.user));
    }

    /**
     * Changes only the fields sent. "name" stands for the first name, "class_year" for
     * "graduation_year"; an image pk ("profile_image", "profile_image_id" or "image_id") sets the
     * picture. Blank names are field errors.
     */
    static Reply updateMe(Call call) {
        JsonObject user = call.me();
        JsonObject body = call.body;
        if (body.has("name") && !body.has("first_name")) body.add("first_name", body.get("name"));

        JsonObject errors = new JsonObject();
        for (String key : new String[]{"first_name", "last_name"}) {
            if (body.has(key) && (body.get(key).isJsonNull() || body.get(key).getAsString().isBlank())) {
                JsonArray messages = new JsonArray();
                messages.add("This field may not be blank.");
                errors.add(key, messages);
            }
        }
        if (errors.size() > 0) throw new ApiError(400, errors);

        for (String key : TEXT_FIELDS) {
            if (body.has(key)) user.add(key, body.get(key).isJsonNull() ? null : body.get(key).deepCopy());
        }
        JsonElement year = body.has("graduation_year") ? body.get("graduation_year") : body.get("class_year");
        if (year != null && !year.isJsonNull()) {
            try {
                user.addProperty("graduation_year", Integer.parseInt(year.getAsString().trim()));
            } catch (NumberFormatException e) {
                JsonArray messages = new JsonArray();
                messages.add("A valid integer is required.");
                JsonObject error = new JsonObject();
                error.add("graduation_year", messages);
                throw new ApiError(400, error);
            }
        }
        if (body.has("hide_sensitive_content")) {
            user.addProperty("hide_sensitive_content", body.get("hide_sensitive_content").getAsBoolean());
        }
        if (body.has("social_media") && body.get("social_media").isJsonObject()) {
            JsonObject social = user.has("social_media") ? user.getAsJsonObject("social_media") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("social_media").entrySet()) {
                social.add(e.getKey(), e.getValue().deepCopy());
            }
            user.add("social_media", social);
        }
        for (String key : SOCIAL_NETWORKS) {
            if (!body.has(key)) continue;
            JsonObject social = user.has("social_media") ? user.getAsJsonObject("social_media") : new JsonObject();
            if (body.get(key).isJsonNull()) social.remove(key);
            else social.add(key, body.get(key).deepCopy());
            user.add("social_media", social);
        }
        for (String[] field : new String[][]{{"company_id", "company", "companies"}, {"industry_id", "industry", "industries"}}) {
            if (!body.has(field[0])) continue;
            if (body.get(field[0]).isJsonNull()) user.remove(field[1]);
            else user.add(field[1], call.store.get(field[2], body.get(field[0]).getAsInt()).deepCopy());
        }
        for (String[] field : new String[][]{{"residence_place_id", "residence_location"}, {"native_place_id", "native_location"}}) {
            if (!body.has(field[0])) continue;
            if (body.get(field[0]).isJsonNull()) user.remove(field[1]);
            else user.add(field[1], EventRoutes.location(call.store, body.get(field[0]).getAsString()).deepCopy());
        }
        if (body.has("image_id") && body.get("image_id").isJsonNull()) user.remove("profile_image");
        for (String key : new String[]{"profile_image", "profile_image_id", "image_id"}) {
            JsonElement image = body.get(key);
            if (image == null || image.isJsonNull()) continue;
            if (image.isJsonObject()) {
                user.add("profile_image", image.deepCopy());
            } else {
                JsonObject picture = new JsonObject();
                picture.addProperty("pk", image.getAsInt());
                picture.addProperty("url", call.store.baseUrl() + "/media/images/" + image.getAsInt() + ".jpg");
                user.add("profile_image", picture);
            }
        }
        // Stored rows hold no nulls; a null sent for a text field clears it.
        user.entrySet().removeIf(e -> e.getValue() == null || e.getValue().isJsonNull());
        return Reply.ok(Views.profile(call.store, user, user));
    }

    /** Another user's profile as the caller sees it; hidden (404) when that user blocked the caller. */
    static Reply profile(Call call) {
        JsonObject me = call.me();
        JsonObject user = call.store.get("users", call.pathInt("pk"));
        if (Store.containsInt(user, "blocked", call.myPk()) || "deleted".equals(Store.string(user, "account_status"))) {
            throw ApiError.notFound();
        }
        return Reply.ok(Views.profile(call.store, user, me));
    }

    /**
     * Active users other than the caller, blocked neither way: the people suggested to a new member
     * (`onboarding=1`) and those the invite and member pickers search. Filters: `community_id` (else
     * the active community), `search` (in the name), `raft_id` (members of that raft),
     * `invite_to_raft_id` (those the raft may still invite: not members, not banned), the people
     * search's filters (see SearchRoutes.peopleFilters). By name, paged.
     */
    static Reply users(Call call) {
        JsonObject me = call.me();
        if (call.flag("blocked") || call.flag("muted_dms")) return AccountSettingsRoutes.listed(call, me, call.flag("blocked") ? "blocked" : "muted_dms");
        Integer community = call.queryInt("community_id");
        int communityPk = community != null ? community : Store.integer(me, "active_community", 0);
        String search = call.query("search");
        JsonObject raft = call.queryInt("raft_id") == null ? null : call.store.get("rafts", call.queryInt("raft_id"));
        JsonObject inviteTo = call.queryInt("invite_to_raft_id") == null ? null : call.store.get("rafts", call.queryInt("invite_to_raft_id"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            int pk = user.get("pk").getAsInt();
            if (pk == call.myPk() || !Store.containsInt(user, "communities", communityPk)
                    || !"active".equals(Store.string(user, "account_status"))
                    || Store.containsInt(me, "blocked", pk) || Store.containsInt(user, "blocked", call.myPk())) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            if (raft != null && Views.rank(raft, pk) == null) continue;
            if (inviteTo != null && (Views.rank(inviteTo, pk) != null || Store.containsInt(inviteTo, "banned_users", pk))) continue;
            if (!SearchRoutes.peopleFilters(call, user)) continue;
            found.add(user);
        }
        found.sort(Comparator.comparing(u -> Views.fullName(u).toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, user -> Views.profile(call.store, user, me));
    }

    /** POST follows the user, DELETE unfollows; answers the user's profile as the caller now sees it. */
    static Reply follow(Call call) {
        JsonObject me = call.me();
        int pk = call.pathInt("pk");
        JsonObject user = call.store.get("users", pk);
        if (pk == call.myPk() || Store.containsInt(user, "blocked", call.myPk())) throw ApiError.forbidden("You can't follow this user.");
        if (call.method.equals("POST")) Store.addInt(me, "following", pk);
        else Store.removeInt(me, "following", pk);
        return Reply.ok(Views.profile(call.store, user, me));
    }

    static Reply tooltip(Call call) {
        call.me();
        return Reply.ok(call.store.get("tooltips", call.pathInt("pk")).deepCopy());
    }

    /** Takes the tooltip off the caller's unviewed list. */
    static Reply tooltipViewed(Call call) {
        JsonObject me = call.me();
        int pk = call.pathInt("pk");
        call.store.get("tooltips", pk);
        Store.removeInt(me, "unviewed_tooltips", pk);
        JsonObject body = new JsonObject();
        body.add("unviewed_tooltips", me.has("unviewed_tooltips") ? me.get("unviewed_tooltips").deepCopy() : new JsonArray());
        return Reply.ok(body);
    }
}
