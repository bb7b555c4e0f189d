// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The caller's notifications: the list with its filters, the categories to filter by, a click on one; a test push and the troubleshooting report. */
final class NotificationRoutes {

    private NotificationRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/notification/", NotificationRoutes::list)
                .add("GET", "/api/notification/categories/", NotificationRoutes::categories)
                .add("POST", "/api/notification/{pk}/click/", NotificationRoutes::click)
                .add("POST", "/api/user/fcm_token/test/", NotificationRoutes::testPush)
                .add("POST", "/api/notification/troubleshoot_report/", NotificationRoutes::report);
    }

    /**
     * Newest first; `community_id` and `preference_category_id` (a category to filter by, the uid of
     * the notification's preference category) narrow the list when given.
     */
    static Reply list(Call call) {
        call.me();
        Integer community = call.queryInt("community_id");
        String category = call.query("preference_category_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : call.store.rows("notifications")) {
            if (Store.integer(n, "user_id", 0) != call.myPk()) continue;
            if (community != null && Store.integer(n, "community_id", 0) != community) continue;
            JsonObject kind = call.store.find("preference_categories", "pk", Store.string(n, "preference_category_id"));
            if (category != null && (kind == null || !category.equals(Store.string(kind, "uid")))) continue;
            found.add(n);
        }
        found.sort(Comparator.comparing((JsonObject n) -> Store.parseDate(Store.string(n, "created"))).reversed());
        return Paging.page(call, found, n -> notification(call, n));
    }

    static Reply categories(Call call) {
        call.me();
        JsonArray out = new JsonArray();
        for (JsonObject c : call.store.rows("notification_categories")) out.add(c.deepCopy());
        return Reply.ok(out);
    }

    /** The caller opened one of their notifications: it counts as clicked and viewed. */
    static Reply click(Call call) {
        JsonObject n = call.store.get("notifications", call.pathInt("pk"));
        if (Store.integer(n, "user_id", 0) != call.myPk()) throw ApiError.notFound();
        n.addProperty("clicked", true);
        n.addProperty("viewed", true);
        return Reply.ok(notification(call, n));
    }

    /**
     * Body {t}: a test notification for the device with that push token. No push service can be
     * reached here: the push is kept in the outbox, whence a test hands it to the device.
     */
    static Reply testPush(Call call) {
        JsonObject me = call.me();
        String token = call.bodyString("t");
        if (token == null || token.isBlank()) throw ApiError.badRequest("No device token.");
        JsonObject data = new JsonObject();
        data.addProperty("pk", 0);
        data.addProperty("message", "<strong>Test</strong> . Notifications reach " + Store.string(me, "first_name") + "'s device.");
        data.addProperty("url", "");
        data.addProperty("notification_type_name", "test_notification");
        JsonObject push = new JsonObject();
        push.addProperty("pk", CommentRoutes.nextPk(call.store.rows("outbox")));
        push.addProperty("kind", "push");
        push.addProperty("to", token);
        push.addProperty("data", data.toString());
        call.store.rows("outbox").add(push);
        return Reply.ok(new JsonObject());
    }

    /** The results of the troubleshooting checks, kept for the support team. */
    static Reply report(Call call) {
        call.me();
        JsonObject report = call.body.deepCopy();
        report.addProperty("pk", CommentRoutes.nextPk(call.store.rows("outbox")));
        report.addProperty("kind", "troubleshoot_report");
        report.addProperty("from_id", call.myPk());
        call.store.rows("outbox").add(report);
        return Reply.created(new JsonObject());
    }

    private static JsonObject notification(Call call, JsonObject n) {
        JsonObject out = n.deepCopy();
        out.remove("user_id");
        out.addProperty("click_url", call.store.baseUrl() + "/api/notification/" + Store.integer(n, "pk", 0) + "/click/");
        return out;
    }
}
