// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Search over people, rafts, channels, messages and posts; the caller's search history; suggestions; companies and industries. */
final class SearchRoutes {

    private SearchRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/search/", SearchRoutes::search)
                .add("GET", "/api/searchhistory/", SearchRoutes::history)
                .add("POST", "/api/searchhistory/", SearchRoutes::saveHistory)
                .add("POST", "/api/searchhistory/clear/", SearchRoutes::clearHistory)
                .add("GET", "/api/user/search_suggestions/", SearchRoutes::suggestedUsers)
                .add("GET", "/api/raft/search_suggestions/", SearchRoutes::suggestedRafts);
    }

    /**
     * What `q` finds in the active community (or `community_id`, a joined one), as search cards
     * `{pk, title, text, content_type, image}`: people (USER), rafts the caller may see (RAFT), their
     * channels (CHAT_ROOM), messages of the caller's channels (CHAT_MESSAGE, with the `url` of their
     * room), posts (POST); in that order.
     */
    static Reply search(Call call) {
        JsonObject me = call.me();
        String q = call.query("q");
        List<JsonObject> found = new ArrayList<>();
        if (q == null) return Paging.page(call, found, JsonObject::deepCopy);
        int community = community(call);
        for (JsonObject user : call.store.rows("users")) {
            if (user.get("pk").getAsInt() != call.myPk() && person(call, user, community) && has(Views.fullName(user), q)) {
                found.add(card(user, "USER", Views.fullName(user), Store.string(user, "bio"), Views.avatar(user)));
            }
        }
        for (JsonObject raft : call.store.rows("rafts")) {
            if (Store.integer(raft, "community_id", 0) == community && seen(raft, call.myPk()) && has(Store.string(raft, "name"), q)) {
                found.add(card(raft, "RAFT", Store.string(raft, "name"), Store.string(raft, "description"), raft.getAsJsonObject("image")));
            }
        }
        for (JsonObject room : call.store.rows("chatrooms")) {
            JsonObject raft = call.store.find("rafts", Store.integer(room, "raft_id", 0));
            if (raft != null && Store.integer(raft, "community_id", 0) == community && room(room, raft, call.myPk())
                    && (has(Store.string(room, "name"), q) || has(Store.string(raft, "name"), q))) {
                found.add(card(room, "CHAT_ROOM", Store.string(raft, "name") + " #" + Store.string(room, "name"), null, raft.getAsJsonObject("image")));
            }
        }
        for (JsonObject message : call.store.rows("messages")) {
            JsonObject room = call.store.find("chatrooms", Store.integer(message, "chatroom_id", 0));
            if (room != null && Store.containsInt(room, "members", call.myPk()) && has(Store.string(message, "text"), q)) {
                JsonObject author = call.store.find("users", Store.integer(message, "author_id", 0));
                JsonObject card = card(message, "CHAT_MESSAGE", author == null ? "" : Views.fullName(author), Store.string(message, "text"), null);
                card.addProperty("url", call.store.baseUrl() + "/room/" + room.get("pk").getAsInt() + "/?message=" + message.get("pk").getAsInt());
                found.add(card);
            }
        }
        for (JsonObject post : call.store.rows("posts")) {
            JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
            if (raft != null && Store.integer(raft, "community_id", 0) == community && PostRoutes.visible(raft, call.myPk())
                    && (has(Store.string(post, "title"), q) || has(Store.string(post, "text"), q))) {
                found.add(card(post, "POST", Store.string(post, "title"), Store.string(post, "text"), raft.getAsJsonObject("image")));
            }
        }
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    /** The caller's searches in the active community, newest first, each with the result it opened. */
    static Reply history(Call call) {
        JsonObject me = call.me();
        int community = Store.integer(me, "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : call.store.rows("search_history")) {
            if (Store.integer(entry, "user", 0) == call.myPk() && Store.integer(entry, "community", 0) == community) found.add(entry);
        }
        found.sort(Comparator.comparing((JsonObject e) -> Store.string(e, "created")).reversed()
                .thenComparing(e -> -e.get("pk").getAsInt()));
        return Paging.page(call, found, entry -> {
            JsonObject out = entry.deepCopy();
            JsonObject result = result(call.store, Store.string(entry, "content_type"), Store.integer(entry, "object_id", 0));
            if (result != null) {
                out.add("search_result", result);
                if (result.has("image")) out.add("icon_image", result.get("image").deepCopy());
            }
            return out;
        });
    }

    /** Keeps a search: `search_query`, and the result opened (`content_type`, `object_id`) when one was. */
    static Reply saveHistory(Call call) {
        JsonObject me = call.me();
        String query = call.bodyString("search_query");
        if (query == null || query.isBlank()) throw ApiError.badRequest("search_query is required.");
        JsonObject entry = new JsonObject();
        List<JsonObject> rows = call.store.rows("search_history");
        entry.addProperty("pk", CommentRoutes.nextPk(rows));
        entry.addProperty("user", call.myPk());
        entry.addProperty("community", Store.integer(me, "active_community", 0));
        entry.addProperty("search_query", query);
        for (String key : new String[]{"search_type", "content_type", "object_id"}) {
            if (call.body.has(key) && !call.body.get(key).isJsonNull()) entry.add(key, call.body.get(key).deepCopy());
        }
        entry.addProperty("created", Store.formatDate(new Date()));
        rows.add(entry);
        return Reply.created(entry.deepCopy());
    }

    /** Forgets the caller's searches in the active community. */
    static Reply clearHistory(Call call) {
        int community = Store.integer(call.me(), "active_community", 0);
        call.store.rows("search_history").removeIf(e -> Store.integer(e, "user", 0) == call.myPk() && Store.integer(e, "community", 0) == community);
        return Reply.ok(new JsonObject());
    }

    /** People of the active community whom the caller doesn't follow yet, by name. */
    static Reply suggestedUsers(Call call) {
        JsonObject me = call.me();
        int community = Store.integer(me, "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : call.store.rows("users")) {
            int pk = user.get("pk").getAsInt();
            if (pk != call.myPk() && person(call, user, community) && !Store.containsInt(me, "following", pk)) found.add(user);
        }
        found.sort(Comparator.comparing(u -> Views.fullName(u).toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, user -> Views.profile(call.store, user, me));
    }

    /** Listed rafts of the active community that the caller isn't in (`all_rafts=1`: those too), by name. */
    static Reply suggestedRafts(Call call) {
        JsonObject me = call.me();
        int community = Store.integer(me, "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject raft : call.store.rows("rafts")) {
            if (Store.integer(raft, "community_id", 0) != community || !Store.bool(raft, "visible_search_and_explore")) continue;
            if (!call.flag("all_rafts") && Views.rank(raft, call.myPk()) != null) continue;
            found.add(raft);
        }
        found.sort(Comparator.comparing(r -> Store.string(r, "name").toLowerCase(Locale.ROOT)));
        return Paging.page(call, found, raft -> Views.raft(call.store, raft, me));
    }

    /**
     * The people search's filters on [user]: `class_year`, `company_id`, `industry_id`, `job_title`
     * and `job_department` (in the text), `online=1`, `raft_status=1` (shares a raft with the caller),
     * `residence_lat`/`residence_lng` and `native_lat`/`native_lng` (lives or comes from within 50 miles).
     */
    static boolean peopleFilters(Call call, JsonObject user) {
        Integer year = call.queryInt("class_year");
        if (year != null && Store.integer(user, "graduation_year", 0) != year) return false;
        if (!same(call.queryInt("company_id"), user, "company") || !same(call.queryInt("industry_id"), user, "industry")) return false;
        if (call.query("job_title") != null && !has(Store.string(user, "job_title"), call.query("job_title"))) return false;
        if (call.query("job_department") != null && !has(Store.string(user, "job_department"), call.query("job_department"))) return false;
        if (call.flag("online") && !Store.bool(user, "online")) return false;
        if (call.flag("raft_status") && call.store.rows("rafts").stream()
                .noneMatch(r -> Views.rank(r, call.myPk()) != null && Views.rank(r, user.get("pk").getAsInt()) != null)) return false;
        return near(call, "residence", user, "residence_location") && near(call, "native", user, "native_location");
    }

    private static boolean same(Integer pk, JsonObject user, String key) {
        return pk == null || user.has(key) && user.get(key).isJsonObject() && Store.integer(user.getAsJsonObject(key), "pk", 0) == pk;
    }

    private static boolean near(Call call, String prefix, JsonObject user, String key) {
        String lat = call.query(prefix + "_lat"), lng = call.query(prefix + "_lng");
        if (lat == null || lng == null) return true;
        if (!user.has(key) || !user.get(key).isJsonObject()) return false;
        JsonObject place = user.getAsJsonObject(key);
        double dLat = Math.toRadians(place.get("latitude").getAsDouble() - Double.parseDouble(lat));
        double dLng = Math.toRadians(place.get("longitude").getAsDouble() - Double.parseDouble(lng));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(Double.parseDouble(lat)))
                * Math.cos(Math.toRadians(place.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 3959 * 2 * Math.asin(Math.sqrt(a)) <= 50;
    }

    /** An active user of the community, blocked neither way by the caller. */
    static boolean person(Call call, JsonObject user, int community) {
        int pk = user.get("pk").getAsInt();
        return Store.containsInt(user, "communities", community) && "active".equals(Store.string(user, "account_status"))
                && !Store.containsInt(call.me(), "blocked", pk) && !Store.containsInt(user, "blocked", call.myPk());
    }

    /** A raft the caller is in or that is listed. */
    private static boolean seen(JsonObject raft, int userPk) {
        return Views.rank(raft, userPk) != null || Store.bool(raft, "visible_search_and_explore");
    }

    /** A channel the caller is in, or a public one of a raft the caller may see. */
    private static boolean room(JsonObject room, JsonObject raft, int userPk) {
        return Store.containsInt(room, "members", userPk) || Store.bool(room, "public") && PostRoutes.visible(raft, userPk);
    }

    /** The search card of a kept search's result, or null when it is gone. */
    private static JsonObject result(Store store, String type, int pk) {
        if (type == null) return null;
        JsonObject row;
        switch (type) {
            case "USER":
                row = store.find("users", pk);
                return row == null ? null : card(row, type, Views.fullName(row), null, Views.avatar(row));
            case "RAFT":
                row = store.find("rafts", pk);
                return row == null ? null : card(row, type, Store.string(row, "name"), null, row.getAsJsonObject("image"));
            case "CHAT_ROOM":
                row = store.find("chatrooms", pk);
                return row == null ? null : card(row, type, Store.string(row, "name"), null, null);
            case "CHAT_MESSAGE":
                row = store.find("messages", pk);
                return row == null ? null : card(row, type, null, Store.string(row, "text"), null);
            case "POST":
                row = store.find("posts", pk);
                return row == null ? null : card(row, type, Store.string(row, "title"), Store.string(row, "text"), null);
            default:
                return null;
        }
    }

    private static JsonObject card(JsonObject row, String type, String title, String text, JsonObject image) {
        JsonObject card = new JsonObject();
        card.add("pk", row.get("pk"));
        card.addProperty("content_type", type);
        card.addProperty("title", title == null ? "" : title);
        card.addProperty("text", text == null ? "" : text);
        if (image != null) card.add("image", image.deepCopy());
        return card;
    }

    private static boolean has(String value, String part) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** `community_id` when the caller joined it, else the active community. */
    private static int community(Call call) {
        Integer wanted = call.queryInt("community_id");
        if (wanted != null && Store.containsInt(call.me(), "communities", wanted)) return wanted;
        return Store.integer(call.me(), "active_community", 0);
    }
}
