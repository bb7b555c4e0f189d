// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the app fetches after login and at start: alert messages, nudges, the notifications count,
 * the unread direct messages count and the timely content of Home.
 */
final class FeedRoutes {

    /** Events starting within this time from now count as timely. */
    private static final long TIMELY_WINDOW = TimeUnit.DAYS.toMillis(14);

    private FeedRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/alertmessages/", FeedRoutes::alertMessages)
                .add("POST", "/api/alertmessages/{id}/read/", FeedRoutes::readAlertMessage)
                .add("GET", "/api/usernudge/", FeedRoutes::nudges)
                .add("POST", "/api/usernudge/{id}/read/", FeedRoutes::readNudge)
                .add("GET", "/api/notification/count/", FeedRoutes::notificationsCount)
                .add("POST", "/api/notification/mark_all_as_read/", FeedRoutes::markAllNotificationsRead)
                .add("GET", "/api/chatprofile/total_unread/", FeedRoutes::unreadDirectMessages)
                .add("GET", "/api/post/timely_content/", FeedRoutes::timelyContent);
    }

    /** Unread alert messages for the caller's communities (a message without community_id is for all). */
    static Reply alertMessages(Call call) {
        int me = call.myPk();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : call.store.rows("alert_messages")) {
            if (forCaller(call, message) && !Store.containsInt(message, "read_by", me)) found.add(message);
        }
        return Paging.page(call, found, FeedRoutes::alertMessage);
    }

    static Reply readAlertMessage(Call call) {
        int me = call.myPk();
        JsonObject message = call.store.find("alert_messages", "id", call.params.get("id"));
        if (message == null || !forCaller(call, message)) throw ApiError.notFound();
        Store.addInt(message, "read_by", me);
        return Reply.ok(alertMessage(message));
    }

    /** The caller's nudges not yet marked read. */
    static Reply nudges(Call call) {
        int me = call.myPk();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject nudge : call.store.rows("nudges")) {
            if (Store.integer(nudge, "user_id", 0) == me && !Store.bool(nudge, "read")) found.add(nudge);
        }
        return Paging.page(call, found, FeedRoutes::nudge);
    }

    /** Marks one of the caller's nudges read; the path holds its pk or its title. */
    static Reply readNudge(Call call) {
        int me = call.myPk();
        String id = call.params.get("id");
        for (JsonObject nudge : call.store.rows("nudges")) {
            if (Store.integer(nudge, "user_id", 0) != me) continue;
            if (id.equals(Store.string(nudge, "pk")) || id.equals(Store.string(nudge, "title"))) {
                nudge.addProperty("read", true);
                return Reply.ok(nudge(nudge));
            }
        }
        throw ApiError.notFound();
    }

    /** Unviewed notifications of the caller in the active community. */
    static Reply notificationsCount(Call call) {
        JsonObject me = call.me();
        int active = Store.integer(me, "active_community", 0);
        int count = 0;
        for (JsonObject n : call.store.rows("notifications")) {
            if (Store.integer(n, "user_id", 0) == call.myPk() && Store.integer(n, "community_id", active) == active
                    && !Store.bool(n, "viewed")) count++;
        }
        return Reply.ok(count);
    }

    /** Marks the caller's notifications of `community_id` (else of the active community) viewed. */
    static Reply markAllNotificationsRead(Call call) {
        JsonObject me = call.me();
        Integer community = call.queryInt("community_id");
        int target = community != null ? community : Store.integer(me, "active_community", 0);
        for (JsonObject n : call.store.rows("notifications")) {
            if (Store.integer(n, "user_id", 0) == call.myPk() && Store.integer(n, "community_id", target) == target) {
                n.addProperty("viewed", true);
            }
        }
        return Reply.ok(new JsonObject());
    }

    /** Unread direct messages to the caller, in `community_id` when given, from users not blocked. */
    static Reply unreadDirectMessages(Call call) {
        JsonObject me = call.me();
        Integer community = call.queryInt("community_id");
        int count = 0;
        for (JsonObject dm : call.store.rows("direct_messages")) {
            if (Store.integer(dm, "recipient_id", 0) != call.myPk() || Store.bool(dm, "read")) continue;
            if (community != null && Store.integer(dm, "community_id", community) != community) continue;
            if (Store.containsInt(me, "blocked", Store.integer(dm, "sender_id", 0))) continue;
            count++;
        }
        return Reply.ok(count);
    }

    /**
     * Home's timely content, as `{content_type: "post", post}` items: events starting within two
     * weeks and not over yet, and polls still open, from rafts of the active community that the
     * caller belongs to or that are open and listed; soonest first.
     */
    static Reply timelyContent(Call call) {
        JsonObject me = call.me();
        int active = Store.integer(me, "active_community", 0);
        long now = System.currentTimeMillis();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : call.store.rows("posts")) {
            JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
            if (raft == null || Store.integer(raft, "community_id", 0) != active) continue;
            boolean member = Views.rank(raft, call.myPk()) != null;
            boolean listed = "OPEN".equals(Store.string(raft, "membership")) && Store.bool(raft, "visible_search_and_explore");
            if (!member && !listed) continue;
            if (Store.containsInt(me, "blocked", Store.integer(post, "author_id", 0))) continue;
            Long when = timelyDate(post, now);
            if (when != null) found.add(post);
        }
        found.sort(Comparator.comparingLong(p -> timelyDate(p, now)));
        return Paging.page(call, found, post -> {
            JsonObject item = new JsonObject();
            item.addProperty("content_type", "post");
            item.add("post", Views.post(call.store, post, me));
            return item;
        });
    }

    /** The date a post is timely by (event start or poll end), or null when it isn't timely. */
    private static Long timelyDate(JsonObject post, long now) {
        if (post.has("event")) {
            Date start = Store.parseDate(Store.string(post.getAsJsonObject("event"), "start_date"));
            Date end = Store.parseDate(Store.string(post.getAsJsonObject("event"), "end_date"));
            if (start == null) return null;
            long over = end != null ? end.getTime() : start.getTime();
            return over >= now && start.getTime() <= now + TIMELY_WINDOW ? start.getTime() : null;
        }
        if (post.has("poll")) {
            Date end = Store.parseDate(Store.string(post.getAsJsonObject("poll"), "end_date"));
            return end != null && end.getTime() > now ? end.getTime() : null;
        }
        return null;
    }

    private static boolean forCaller(Call call, JsonObject message) {
        return !message.has("community_id") || Store.containsInt(call.me(), "communities", message.get("community_id").getAsInt());
    }

    private static JsonObject alertMessage(JsonObject message) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "title", "description", "link"}) {
            if (message.has(key)) out.add(key, message.get(key).deepCopy());
        }
        return out;
    }

    private static JsonObject nudge(JsonObject nudge) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"pk", "title", "extra_info"}) {
            if (nudge.has(key)) out.add(key, nudge.get(key).deepCopy());
        }
        return out;
    }
}
