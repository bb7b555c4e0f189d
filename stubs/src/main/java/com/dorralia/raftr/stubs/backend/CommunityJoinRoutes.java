// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

/** Joining another community: one the caller's email domain belongs to, or one whose access code they give. */
final class CommunityJoinRoutes {

    private CommunityJoinRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/community/{pk}/join/", CommunityJoinRoutes::join);
    }

    /**
     * Body {persona, code}: the persona must be one of the community's; without one of its
     * "registration_codes", the caller's email domain must be one of its "email_domains".
     */
    static Reply join(Call call) {
        JsonObject me = call.me();
        JsonObject community = call.store.get("communities", call.pathInt("pk"));
        int pk = community.get("pk").getAsInt();
        if (Store.containsInt(me, "communities", pk)) return Reply.ok(new JsonObject());
        String code = call.bodyString("code");
        String email = Store.string(me, "email");
        String domain = email.substring(email.lastIndexOf('@') + 1);
        boolean byCode = code != null && CommunityRoutes.strings(community, "registration_codes").contains(code.trim());
        boolean byDomain = CommunityRoutes.strings(community, "email_domains").stream().anyMatch(domain::equalsIgnoreCase);
        if (!byCode && !byDomain) throw ApiError.forbidden("You need an access code to join " + Store.string(community, "display_name") + ".");
        String persona = call.bodyString("persona");
        boolean knownPersona = false;
        if (community.has("personas")) {
            for (var p : community.getAsJsonArray("personas")) knownPersona |= p.getAsJsonObject().get("pk").getAsString().equals(persona);
        }
        if (!knownPersona) throw ApiError.badRequest("Pick one of the community's personas.");
        Store.addInt(me, "communities", pk);
        if (!me.has("community_personas")) me.add("community_personas", new JsonObject());
        me.getAsJsonObject("community_personas").addProperty(String.valueOf(pk), Integer.parseInt(persona));
        return Reply.ok(new JsonObject());
    }
}
