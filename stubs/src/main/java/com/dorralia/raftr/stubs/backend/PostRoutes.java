// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The posts and events feeds, the topics posts are filed under and the suggested locations, all
 * within the caller's active community.
 */
final class PostRoutes {

    private PostRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/post/", PostRoutes::feed)
                .add("GET", "/api/post/location_search_suggestions/", PostRoutes::suggestedLocations)
                .add("GET", "/api/topic/", PostRoutes::topics);
    }

    /**
     * Posts of rafts of the active community (or of `community_id`, a joined one) that the caller
     * belongs to or that are open and listed, and of the caller's group chats there, from authors
     * not blocked. Filters: `raft_id` (one or
     * several), `topics` (pks), `events=1` (`0`: none), `polls=1`, `post_type`, `news` (auto-generated content or not),
     * `bookmarked`, `pinned` (in the raft it is seen in), `interested`, `my_rafts` (or `public=0`), `chatrooms` (1: only the posts of the
     * caller's group chats, rooms outside rafts; 0: none of them), `search`, `chatroom_id`, `shared_by` (the author),
     * `recurrence_parent_pk` (the events of that series),
     * `since`/`until` (event start), `latitude`/`longitude` with `radius` or `miles`. Events (and
     * `order_by=start_date`) soonest first, only those not over unless `since` is given; other
     * posts newest first; `trending=1` puts the most commented first.
     */
    static Reply feed(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        int community = community(call, me);
        Set<Integer> rafts = ints(call, "raft_id");
        Set<Integer> topics = ints(call, "topics");
        boolean events = call.flag("events");
        String news = call.query("news");
        Long since = instant(call.query("since"));
        Long until = instant(call.query("until"));
        String search = call.query("search");
        Integer chatroom = call.queryInt("chatroom_id");
        Integer series = call.queryInt("recurrence_parent_pk");
        Integer inRooms = call.queryInt("chatrooms");
        Integer sharedBy = call.queryInt("shared_by");
        String postType = call.query("post_type");
        Double latitude = number(call, "latitude");
        Double longitude = number(call, "longitude");
        Double miles = number(call, "radius") != null ? number(call, "radius") : number(call, "miles");
        boolean byStart = events || "start_date".equals(call.query("order_by"));
        long now = System.currentTimeMillis();

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : call.store.rows("posts")) {
            JsonObject raft = PostActionRoutes.seenIn(call.store, post, myPk, rafts);
            JsonObject room = call.store.find("chatrooms", Store.integer(post, "chatroom_id", 0));
            boolean inGroup = raft == null && room != null && Store.containsInt(room, "members", myPk)
                    && Store.integer(room, "community_id", 0) == community;
            if (!inGroup && (raft == null || Store.integer(raft, "community_id", 0) != community || !visible(raft, myPk))) continue;
            if (Store.containsInt(me, "blocked", Store.integer(post, "author_id", 0))) continue;
            if (!rafts.isEmpty() && (raft == null || !rafts.contains(raft.get("pk").getAsInt()))) continue;
            if (!topics.isEmpty() && Store.ints(post, "topic_ids").stream().noneMatch(topics::contains)) continue;
            if ((call.flag("my_rafts") || "0".equals(call.query("public"))) && raft != null && Views.rank(raft, myPk) == null) continue;
            if (postType != null && !postType.equals(Store.string(post, "post_type"))) continue;
            if (inRooms != null && (inRooms == 1) != inGroup) continue;
            if (call.flag("bookmarked") && !Store.containsInt(post, "bookmarked_by", myPk)) continue;
            if (call.flag("pinned") && !PostActionRoutes.pinnedIn(call.store, post, raft)) continue;
            if (call.flag("interested") && !Store.containsInt(post, "interested_by", myPk)) continue;
            if (call.flag("polls") && !post.has("poll")) continue;
            if ("0".equals(call.query("events")) && post.has("event")) continue;
            if (news != null && call.flag("news") != Store.bool(post, "auto_generated")) continue;
            if (chatroom != null && Store.integer(post, "chatroom_id", 0) != chatroom) continue;
            if (sharedBy != null && Store.integer(post, "author_id", 0) != sharedBy) continue;
            if (series != null && (!post.has("event") || Store.integer(post.getAsJsonObject("event"), "pk", 0) != series
                    && Store.integer(post.getAsJsonObject("event"), "recurrence_parent_pk", 0) != series)) continue;
            if (search != null && !contains(post, "title", search) && !contains(post, "text", search)) continue;
            Long start = start(post);
            if ((events || since != null || until != null) && start == null) continue;
            if (since != null && start < since) continue;
            if (until != null && start > until) continue;
            if (events && since == null && end(post) < now) continue;
            if (latitude != null && longitude != null && !near(post, latitude, longitude, miles)) continue;
            found.add(post);
        }
        Comparator<JsonObject> order = byStart
                ? Comparator.comparingLong(p -> start(p) == null ? Long.MAX_VALUE : start(p))
                : Comparator.comparingLong(p -> -created(p));
        if (call.flag("trending")) order = Comparator.comparingInt((JsonObject p) -> -comments(call.store, p)).thenComparing(order);
        found.sort(order);
        return Paging.page(call, found, post -> Views.post(call.store, post, me));
    }

    /** The locations of the active community, as `{id, name, location}`. */
    static Reply suggestedLocations(Call call) {
        int community = Store.integer(call.me(), "active_community", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : call.store.rows("community_locations")) {
            if (Store.integer(place, "community_id", 0) == community) found.add(place);
        }
        return Paging.page(call, found, place -> {
            JsonObject out = new JsonObject();
            for (String key : new String[]{"id", "name", "location"}) if (place.has(key)) out.add(key, place.get(key).deepCopy());
            return out;
        });
    }

    /** With `raft_topics=1` every topic a raft may take; else the topics of the posts the caller can see in the active community. */
    static Reply topics(Call call) {
        int community = Store.integer(call.me(), "active_community", 0);
        Set<Integer> used = new HashSet<>();
        for (JsonObject post : call.store.rows("posts")) {
            JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
            if (raft != null && Store.integer(raft, "community_id", 0) == community && visible(raft, call.myPk())) {
                used.addAll(Store.ints(post, "topic_ids"));
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject topic : call.store.rows("topics")) {
            if (call.flag("raft_topics") || used.contains(topic.get("pk").getAsInt())) found.add(topic);
        }
        return Paging.page(call, found, JsonObject::deepCopy);
    }

    /** Whether the user belongs to the raft or it is open and listed. */
    static boolean visible(JsonObject raft, int userPk) {
        return Views.rank(raft, userPk) != null
                || "OPEN".equals(Store.string(raft, "membership")) && Store.bool(raft, "visible_search_and_explore");
    }

    private static int community(Call call, JsonObject me) {
        Integer wanted = call.queryInt("community_id");
        if (wanted != null && Store.containsInt(me, "communities", wanted)) return wanted;
        return Store.integer(me, "active_community", 0);
    }

    /** Numbers of a query key given once or repeated, each value possibly comma-separated. */
    private static Set<Integer> ints(Call call, String key) {
        Set<Integer> values = new HashSet<>();
        for (String value : call.query.getOrDefault(key, List.of())) {
            for (String part : value.split(",")) {
                if (part.isBlank()) continue;
                try {
                    values.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    throw ApiError.badRequest("\"" + key + "\" must hold numbers.");
                }
            }
        }
        return values;
    }

    private static Double number(Call call, String key) {
        String value = call.query(key);
        if (value == null) return null;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("\"" + key + "\" must be a number.");
        }
    }

    /** An ISO date-time (with offset) or date from the query, as epoch millis. */
    private static Long instant(String value) {
        if (value == null) return null;
        try {
            return OffsetDateTime.parse(value.replace(' ', '+').replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                throw ApiError.badRequest("Dates must be ISO 8601.");
            }
        }
    }

    private static Long start(JsonObject post) {
        if (!post.has("event")) return null;
        Date start = Store.parseDate(Store.string(post.getAsJsonObject("event"), "start_date"));
        return start == null ? null : start.getTime();
    }

    private static long end(JsonObject post) {
        Date end = Store.parseDate(Store.string(post.getAsJsonObject("event"), "end_date"));
        return end != null ? end.getTime() : start(post);
    }

    private static long created(JsonObject post) {
        Date created = Store.parseDate(Store.string(post, "created"));
        return created == null ? 0 : created.getTime();
    }

    private static int comments(Store store, JsonObject post) {
        int count = 0;
        for (JsonObject c : store.rows("comments")) if (Store.integer(c, "post_id", 0) == post.get("pk").getAsInt()) count++;
        return count;
    }

    private static boolean contains(JsonObject row, String key, String part) {
        String value = Store.string(row, key);
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Whether the post's (or its event's) location lies within `miles` (25 when not given). */
    private static boolean near(JsonObject post, double latitude, double longitude, Double miles) {
        JsonObject place = post.has("location") && post.get("location").isJsonObject() ? post.getAsJsonObject("location")
                : post.has("event") && post.getAsJsonObject("event").has("location")
                ? post.getAsJsonObject("event").getAsJsonObject("location") : null;
        if (place == null || !place.has("latitude") || !place.has("longitude")) return false;
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(place.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(place.get("longitude").getAsDouble() - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return distance <= (miles == null ? 25 : miles);
    }
}
