// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The Community (explore) tab: the section pages of the active community, their sections (a
 * dynamic section names the list it shows by `api_url`; the others hold their content), the pinned
 * announcements, and the community location the caller explores around.
 */
final class ExploreRoutes {

    private ExploreRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/sectionpage/", ExploreRoutes::pages)
                .add("GET", "/api/sectionpage/{pk}/", call -> Reply.ok(page(call, visiblePage(call, call.pathInt("pk")))))
                .add("GET", "/api/exploresection/", ExploreRoutes::sections)
                .add("GET", "/api/exploresection/{pk}/content/", ExploreRoutes::content)
                .add("GET", "/api/announcement/", ExploreRoutes::announcements)
                .add("GET", "/api/communitylocation/", PostRoutes::suggestedLocations)
                .add("GET", "/api/community/{pk}/loi_near_me/", ExploreRoutes::locationNearMe);
    }

    /** The section pages of the active community, in order. */
    static Reply pages(Call call) {
        int community = Store.integer(call.me(), "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject page : call.store.rows("section_pages")) if (Store.integer(page, "community_id", 0) == community) found.add(page);
        return Paging.page(call, found, page -> page(call, page));
    }

    /**
     * The sections of `section_page_id`, without its highlight; a section tied to a community
     * location only when `location_id` is that location.
     */
    static Reply sections(Call call) {
        JsonObject page = visiblePage(call, call.queryInt("section_page_id") == null ? 0 : call.queryInt("section_page_id"));
        Integer location = call.queryInt("location_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject section : call.store.rows("explore_sections")) {
            if (Store.integer(section, "section_page_id", 0) != page.get("pk").getAsInt()
                    || section.get("pk").equals(page.get("highlight_section_id"))) continue;
            if (section.has("location_id") && !section.get("location_id").getAsString().equals(String.valueOf(location))) continue;
            found.add(section);
        }
        return Paging.page(call, found, section -> section(call, section));
    }

    /** The items a section holds, as mixed content `{content_type, raft|post|profile}`; those the caller may not see are left out. */
    static Reply content(Call call) {
        JsonObject section = call.store.get("explore_sections", call.pathInt("pk"));
        visiblePage(call, Store.integer(section, "section_page_id", 0));
        JsonObject me = call.me();
        List<JsonObject> found = new ArrayList<>();
        if (section.has("content")) for (JsonElement e : section.getAsJsonArray("content")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            String type = Store.string(item, "content_type");
            out.addProperty("content_type", type);
            if ("raft".equals(type)) {
                JsonObject raft = call.store.find("rafts", Store.integer(item, "raft_id", 0));
                if (raft == null || Views.rank(raft, call.myPk()) == null && !Store.bool(raft, "visible_search_and_explore")) continue;
                out.add("raft", Views.raft(call.store, raft, me));
            } else if ("post".equals(type)) {
                JsonObject post = call.store.find("posts", Store.integer(item, "post_id", 0));
                JsonObject raft = post == null ? null : call.store.find("rafts", Store.integer(post, "raft_id", 0));
                if (raft == null || !PostRoutes.visible(raft, call.myPk())) continue;
                out.add("post", Views.post(call.store, post, me));
            } else {
                JsonObject user = call.store.find("users", Store.integer(item, "user_id", 0));
                if (user == null || !SearchRoutes.person(call, user, Store.integer(me, "active_community", 0))) continue;
                out.add("profile", Views.profile(call.store, user, me));
            }
            found.add(out);
        }
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    /** The announcements sent so far in the active community (their posts' rafts'), with their posts, newest first. */
    static Reply announcements(Call call) {
        JsonObject me = call.me();
        int community = Store.integer(me, "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject announcement : call.store.rows("announcements")) {
            JsonObject post = call.store.find("posts", Store.integer(announcement, "post_id", 0));
            JsonObject raft = post == null ? null : call.store.find("rafts", Store.integer(post, "raft_id", 0));
            Date sent = Store.parseDate(Store.string(announcement, "notification_date"));
            if (raft != null && Store.integer(raft, "community_id", 0) == community && sent != null && !sent.after(new Date())) found.add(announcement);
        }
        found.sort(Comparator.comparing((JsonObject a) -> Store.string(a, "notification_date")).reversed());
        return Paging.page(call, found, announcement -> {
            JsonObject out = new JsonObject();
            for (String key : new String[]{"pk", "text", "notification_date"}) out.add(key, announcement.get(key));
            out.add("post", Views.post(call.store, call.store.get("posts", Store.integer(announcement, "post_id", 0)), me));
            return out;
        });
    }

    /** The community location the caller chose (by its place id), else the community's first. */
    static Reply locationNearMe(Call call) {
        int community = call.pathInt("pk");
        if (!Store.containsInt(call.me(), "communities", community)) throw ApiError.notFound();
        String chosen = Store.string(call.me(), "google_place_id");
        JsonObject found = null;
        for (JsonObject place : call.store.rows("community_locations")) {
            if (Store.integer(place, "community_id", 0) != community) continue;
            if (found == null || chosen != null && chosen.equals(Store.string(place.getAsJsonObject("location"), "google_place_id"))) found = place;
        }
        if (found == null) throw ApiError.notFound();
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "location"}) out.add(key, found.get(key).deepCopy());
        return Reply.ok(out);
    }

    private static JsonObject visiblePage(Call call, int pk) {
        JsonObject page = call.store.get("section_pages", pk);
        if (Store.integer(page, "community_id", 0) != Store.integer(call.me(), "active_community", 0)) throw ApiError.notFound();
        return page;
    }

    private static JsonObject page(Call call, JsonObject page) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"pk", "name", "is_default"}) out.add(key, page.get(key));
        JsonObject highlight = call.store.find("explore_sections", Store.integer(page, "highlight_section_id", 0));
        if (highlight != null) out.add("highlight_section", section(call, highlight));
        return out;
    }

    private static JsonObject section(Call call, JsonObject section) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"pk", "name", "description", "api_url", "section_type", "is_compact"}) {
            if (section.has(key)) out.add(key, section.get(key).deepCopy());
        }
        out.addProperty("has_location", section.has("location_id"));
        JsonObject raft = call.store.find("rafts", Store.integer(section, "raft_id", 0));
        if (raft != null) out.add("raft", Views.raft(call.store, raft, call.me()));
        return out;
    }
}
