// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Communities: the filtered list, one community, switching the active one, the registration codes
 * and the requests to sign up with an email outside a community's domains; the demographics.
 */
final class CommunityRoutes {

    private CommunityRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/community/", CommunityRoutes::list)
                .add("GET", "/api/community/{pk}/", CommunityRoutes::detail)
                .add("POST", "/api/community/{pk}/set_active/", CommunityRoutes::setActive)
                .add("POST", "/api/community/verify_code/", CommunityRoutes::verifyCode)
                .add("POST", "/api/community/{pk}/domain_request/", CommunityRoutes::domainRequest)
                .add("GET", "/api/demographic/", CommunityRoutes::demographics);
    }

    /**
     * Filters: `sso=1` (SSO communities), `account_creation=1` (open to sign-up), `joined=1` (the
     * caller's), `pre_authorized=1` (not joined yet, but the caller's email domain belongs to it),
     * `search` (in name or display name), `exclude_slug` (name), `demographic` (pk or name),
     * `email_domain`.
     */
    static Reply list(Call call) {
        boolean joined = call.flag("joined");
        boolean preAuthorized = call.flag("pre_authorized");
        JsonObject me = joined || preAuthorized ? call.me() : call.user;
        String search = call.query("search");
        String excludeSlug = call.query("exclude_slug");
        String demographic = call.query("demographic");
        String emailDomain = call.query("email_domain");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject community : call.store.rows("communities")) {
            int pk = community.get("pk").getAsInt();
            if (call.flag("sso") && !Store.bool(community, "sso_enabled")) continue;
            if (call.flag("account_creation") && !Store.bool(community, "account_creation")) continue;
            if (joined && !Store.containsInt(me, "communities", pk)) continue;
            if (preAuthorized && (Store.containsInt(me, "communities", pk) || strings(community, "email_domains").stream()
                    .noneMatch(Store.string(me, "email").substring(Store.string(me, "email").lastIndexOf('@') + 1)::equalsIgnoreCase))) continue;
            if (search != null && !contains(community, "name", search) && !contains(community, "display_name", search)) continue;
            if (excludeSlug != null && excludeSlug.equals(Store.string(community, "name"))) continue;
            if (demographic != null && !matchesDemographic(community, demographic)) continue;
            if (emailDomain != null && strings(community, "email_domains").stream().noneMatch(emailDomain::equalsIgnoreCase)) continue;
            found.add(community);
        }
        return Paging.page(call, found, Views::community);
    }

    static Reply detail(Call call) {
        return Reply.ok(Views.community(call.store.get("communities", call.pathInt("pk"))));
    }

    /** Makes a joined community the caller's active one; 403 E4031 for one not joined. */
    static Reply setActive(Call call) {
        JsonObject me = call.me();
        int pk = call.pathInt("pk");
        call.store.get("communities", pk);
        if (!Store.containsInt(me, "communities", pk)) throw ApiError.notMember();
        me.addProperty("active_community", pk);
        return Reply.ok(Views.profile(call.store, me, me));
    }

    /** Body {code}: the community whose registration code it is; 404 for no such code. */
    static Reply verifyCode(Call call) {
        String code = call.bodyString("code");
        for (JsonObject community : call.store.rows("communities")) {
            if (code != null && strings(community, "registration_codes").contains(code.trim())) return Reply.ok(Views.community(community));
        }
        throw ApiError.notFound();
    }

    /** Body {email}: asks the community's admins to let this email sign up; kept as pending. */
    static Reply domainRequest(Call call) {
        JsonObject community = call.store.get("communities", call.pathInt("pk"));
        String email = call.bodyString("email");
        if (email == null || !email.contains("@")) throw ApiError.badRequest("Enter a valid email.");
        JsonObject request = new JsonObject();
        request.addProperty("pk", CommentRoutes.nextPk(call.store.rows("domain_requests")));
        request.add("community_id", community.get("pk"));
        request.addProperty("email", email.trim().toLowerCase());
        request.addProperty("status", "pending");
        call.store.rows("domain_requests").add(request);
        return Reply.created(request.deepCopy());
    }

    /** The demographics of the communities open to sign-up, each once. */
    static Reply demographics(Call call) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject community : call.store.rows("communities")) {
            JsonObject demographic = community.getAsJsonObject("demographic");
            if (Store.bool(community, "account_creation") && demographic != null && !found.contains(demographic)) found.add(demographic);
        }
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    static List<String> strings(JsonObject row, String key) {
        List<String> values = new ArrayList<>();
        JsonElement array = row.get(key);
        if (array != null && array.isJsonArray()) for (JsonElement e : array.getAsJsonArray()) values.add(e.getAsString());
        return values;
    }

    private static boolean contains(JsonObject row, String key, String part) {
        String value = Store.string(row, key);
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static boolean matchesDemographic(JsonObject community, String demographic) {
        JsonObject d = community.getAsJsonObject("demographic");
        return d != null && (demographic.equals(Store.string(d, "pk")) || demographic.equalsIgnoreCase(Store.string(d, "name")));
    }
}
