// Stand-in for the app's backend, which can't be had here: events, their series, interest, registration and feedback.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Posts as the composers send them (an event post carries an `event`), kept with the caller as
 * author. An event with `recurrences` (iCalendar DTSTART/RRULE lines) is the parent of a series:
 * its occurrences are further posts whose event names it as `recurrence_parent_pk`. Also the
 * interest in an event, registration, feedback after it, the wallet pass the attendee shows, the
 * places events take place at, and the milestones the app reports (which may award a badge).
 */
final class EventRoutes {

    /** Event keys the store keeps for itself; the app sees the viewer's relation instead. */
    private static final Set<String> EVENT_INTERNAL = Set.of("registered_by");
    /** Event keys a composer may send; the dates move an occurrence with its series. */
    private static final List<String> EVENT_FIELDS = List.of(
            "title", "text", "is_all_day", "hosted_by", "location", "video_conference_url", "ticketing_url",
            "checkin_allowed", "checkout_allowed", "admin_checkin_allowed", "manual_checkin_allowed",
            "qrscan_checkin_allowed", "location_checkin_allowed", "admin_checkout_allowed",
            "manual_checkout_allowed", "qrscan_checkout_allowed", "automatic_checkout_allowed", "timezone");
    private static final List<String> EVENT_DATES = List.of(
            "start_date", "end_date", "checkin_open_time", "checkin_close_time", "checkout_open_time", "checkout_close_time");
    /** Occurrences made for a rule that sets neither COUNT nor UNTIL. */
    private static final int DEFAULT_OCCURRENCES = 6;
    private static final int MAX_OCCURRENCES = 52;

    private EventRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/post/", EventRoutes::create)
                .add("PATCH", "/api/post/{pk}/", EventRoutes::update)
                .add("POST", "/api/location/", EventRoutes::location)
                .add("POST", "/api/post/{pk}/interest/", EventRoutes::interest)
                .add("DELETE", "/api/post/{pk}/interest/", EventRoutes::interest)
                .add("GET", "/api/post/{pk}/interested/", EventRoutes::interested)
                .add("POST", "/api/event/{pk}/register/", EventRoutes::register)
                .add("DELETE", "/api/event/{pk}/register/", EventRoutes::register)
                .add("POST", "/api/event/{pk}/feedback/", EventRoutes::feedback)
                .add("GET", "/api/user/me/google_wallet_pass/", EventRoutes::walletPass)
                .add("POST", "/api/userevent/", EventRoutes::userEvent);
    }

    /**
     * Body as PostBody: `raft_id` (a raft the caller belongs to whose posts, or for an event whose
     * events, are allowed to all or to admins only) or `chatroom_id` (a room the caller is in),
     * `title`, `text`, `topic_ids`, `image_ids`, `video_id`, `attachment_ids`, `repost_id`,
     * `crossposted_raft_ids` and `announcements` ([ComposerRoutes]), a poll's `poll` ([PollRoutes]),
     * a list's `contentlist_id` ([ListItemRoutes]), and for an event `event` with
     * its dates, place, links and check-in rules.
     */
    static Reply create(Call call) {
        JsonObject me = call.me();
        int myPk = call.myPk();
        JsonObject event = call.body.has("event") && call.body.get("event").isJsonObject() ? call.body.getAsJsonObject("event") : null;
        Integer raftPk = intOrNull(call.body, "raft_id");
        Integer roomPk = intOrNull(call.body, "chatroom_id");
        JsonObject raft = raftPk == null ? null : call.store.find("rafts", raftPk);
        JsonObject room = roomPk == null ? null : call.store.find("chatrooms", roomPk);
        if (raft != null) {
            ComposerRoutes.mayPost(raft, myPk, event != null ? "events_allowed_status" : "posts_allowed_status");
        } else if (room != null) {
            if (!Store.containsInt(room, "members", myPk)) throw ApiError.notMember();
        } else {
            throw ApiError.badRequest("A post needs a raft or a chat room.");
        }
        String title = call.bodyString("title");
        if ((title == null || title.isBlank()) && event != null) throw ApiError.badRequest("An event needs a title.");

        JsonObject post = new JsonObject();
        int pk = CommentRoutes.nextPk(call.store.rows("posts"));
        post.addProperty("pk", pk);
        if (raft != null) post.add("raft_id", raft.get("pk"));
        else post.add("chatroom_id", room.get("pk"));
        post.addProperty("author_id", myPk);
        post.addProperty("created", Store.formatDate(new Date()));
        post.addProperty("post_type", event != null ? "event" : "post");
        post.addProperty("socket_room", "post_" + pk);
        post.add("interested_by", new JsonArray());
        if (event != null) {
            JsonObject stored = new JsonObject();
            stored.addProperty("pk", nextEventPk(call.store));
            applyEvent(call.store, stored, event, true);
            checkDates(stored);
            post.add("event", stored);
        }
        ComposerRoutes.fillCreated(call, post);
        PollRoutes.fillPost(call, post);
        ListItemRoutes.fillPost(call, post);
        call.store.rows("posts").add(post);
        ComposerRoutes.announcements(call, post);
        if (room != null) PostActionRoutes.postMessage(call.store, room, myPk, post);
        if (event != null && recurrences(post.getAsJsonObject("event")) != null) expand(call.store, post);
        return Reply.created(Views.post(call.store, post, me));
    }

    /**
     * The author edits a post. An event's changes apply to it alone, or with `edit_parent_recurrence`
     * to every occurrence of its series (each keeps its own dates), or with `event.promote_to_parent`
     * to it and the occurrences after it, which become a series of their own and move as it moved.
     * Edits of a series' parent apply to the whole series; a changed rule makes its occurrences anew.
     */
    static Reply update(Call call) {
        JsonObject me = call.me();
        JsonObject post = call.store.get("posts", call.pathInt("pk"));
        if (!canSee(call.store, post, call.myPk())) throw ApiError.notFound();
        if (Store.integer(post, "author_id", 0) != call.myPk()) throw ApiError.forbidden("Only the author edits a post.");
        ComposerRoutes.fillEdited(call, post);
        JsonElement sent = call.body.get("event");
        if (sent == null || !sent.isJsonObject() || !post.has("event")) return Reply.ok(Views.post(call.store, post, me));

        JsonObject changes = sent.getAsJsonObject();
        JsonObject event = post.getAsJsonObject("event");
        Integer parentPk = intOrNull(event, "recurrence_parent_pk");
        String oldRule = recurrences(event);
        long shift = shift(event, changes);
        List<JsonObject> series = parentPk == null && oldRule != null ? occurrences(call.store, event.get("pk").getAsInt()) : List.of();
        boolean promote = Store.bool(changes, "promote_to_parent") && parentPk != null;
        boolean all = Store.bool(call.body, "edit_parent_recurrence") && parentPk != null;

        applyEvent(call.store, event, changes, true);
        checkDates(event);
        if (promote) {
            // This occurrence heads the occurrences after it, which move as it moved.
            JsonObject parent = parentPost(call.store, parentPk);
            long start = startOf(event) - shift;
            event.remove("recurrence_parent_pk");
            event.remove("recurrence_parent_post_pk");
            for (JsonObject other : occurrences(call.store, parentPk)) {
                JsonObject otherEvent = other.getAsJsonObject("event");
                if (other == post || startOf(otherEvent) <= start) continue;
                reparent(otherEvent, event, post);
                applyEvent(call.store, otherEvent, changes, false);
                move(otherEvent, shift);
                applyTexts(other, post);
            }
            if (parent != null) trimRule(parent.getAsJsonObject("event"), start);
        } else if (all) {
            JsonObject parent = parentPost(call.store, parentPk);
            List<JsonObject> others = new ArrayList<>(occurrences(call.store, parentPk));
            if (parent != null) others.add(parent);
            for (JsonObject other : others) {
                if (other == post) continue;
                applyEvent(call.store, other.getAsJsonObject("event"), changes, false);
                applyTexts(other, post);
            }
        } else if (parentPk == null && oldRule != null) {
            if (!oldRule.equals(recurrences(event))) {
                call.store.rows("posts").removeAll(series);
                if (recurrences(event) != null) expand(call.store, post);
            } else {
                for (JsonObject other : series) {
                    JsonObject otherEvent = other.getAsJsonObject("event");
                    applyEvent(call.store, otherEvent, changes, false);
                    move(otherEvent, shift);
                    applyTexts(other, post);
                }
            }
        } else if (parentPk == null && recurrences(event) != null) {
            expand(call.store, post);
        }
        return Reply.ok(Views.post(call.store, post, me));
    }

    /** Body {google_place_id}: the place as a location {pk, name, address, latitude, longitude, geo}, kept once per place. */
    static Reply location(Call call) {
        call.me();
        String placeId = call.bodyString("google_place_id");
        if (placeId == null) throw ApiError.badRequest("google_place_id is required.");
        return Reply.ok(location(call.store, placeId).deepCopy());
    }

    /** The stored location of a place, kept on first use; 404 for an unknown place. */
    static JsonObject location(Store store, String placeId) {
        JsonObject known = store.find("locations", "google_place_id", placeId);
        if (known != null) return known;
        if (store.find("community_locations", "id", placeId) != null) return RaftRoutes.place(store, placeId);
        JsonObject place = null;
        for (JsonElement p : places()) if (placeId.equals(Store.string(p.getAsJsonObject(), "id"))) place = p.getAsJsonObject();
        if (place == null) throw ApiError.notFound();
        JsonObject location = new JsonObject();
        location.addProperty("pk", CommentRoutes.nextPk(store.rows("locations")));
        location.add("name", place.get("name"));
        location.add("address", place.get("address"));
        location.add("latitude", place.get("lat"));
        location.add("longitude", place.get("lng"));
        location.addProperty("google_place_id", placeId);
        location.add("geo", geo(place.get("lat").getAsDouble(), place.get("lng").getAsDouble()));
        store.rows("locations").add(location);
        return location;
    }

    /** POST marks the caller interested in an event they can see, DELETE takes it back; answers the post. */
    static Reply interest(Call call) {
        JsonObject post = call.store.get("posts", call.pathInt("pk"));
        if (!canSee(call.store, post, call.myPk())) throw ApiError.notFound();
        if (!post.has("event")) throw ApiError.badRequest("Only events take interest.");
        if (call.method.equals("POST")) Store.addInt(post, "interested_by", call.myPk());
        else Store.removeInt(post, "interested_by", call.myPk());
        return Reply.ok(Views.post(call.store, post, call.me()));
    }

    /** Who is interested in the post, `search` in their names, paged, without those blocked either way. */
    static Reply interested(Call call) {
        JsonObject me = call.me();
        JsonObject post = call.store.get("posts", call.pathInt("pk"));
        if (!canSee(call.store, post, call.myPk())) throw ApiError.notFound();
        List<JsonObject> found = new ArrayList<>();
        for (int userPk : Store.ints(post, "interested_by")) {
            JsonObject user = call.store.find("users", userPk);
            if (user != null && named(user, call.query("search")) && !blocked(me, user)) found.add(user);
        }
        return Paging.page(call, found, user -> Views.profile(call.store, user, me));
    }

    /** POST registers the caller for an event that takes registration, until its check-in closes; DELETE unregisters. */
    static Reply register(Call call) {
        JsonObject post = CheckInRoutes.eventPost(call);
        JsonObject event = post.getAsJsonObject("event");
        if (call.method.equals("DELETE")) {
            Store.removeInt(event, "registered_by", call.myPk());
            return Reply.noContent();
        }
        if (!Store.bool(event, "registration_allowed")) throw ApiError.badRequest("This event doesn't take registration.");
        Date close = parse(Store.string(event, event.has("checkin_close_time") ? "checkin_close_time" : "end_date"));
        if (close != null && new Date().after(close)) throw ApiError.badRequest("Registration is closed.");
        Store.addInt(event, "registered_by", call.myPk());
        return Reply.noContent();
    }

    /**
     * Body {rating, comment}, once per attendee, after the event ended, for an event that asks for
     * feedback: a rating of 1 to 5 (satisfaction and rating kinds), or a comment alone.
     */
    static Reply feedback(Call call) {
        JsonObject post = CheckInRoutes.eventPost(call);
        JsonObject event = post.getAsJsonObject("event");
        int me = call.myPk();
        if (!Store.bool(event, "feedback_allowed")) throw ApiError.badRequest("This event doesn't ask for feedback.");
        Date end = parse(Store.string(event, "end_date"));
        if (end != null && new Date().before(end)) throw ApiError.badRequest("Feedback opens when the event ends.");
        if (feedbackOf(call.store, event, me) != null) throw ApiError.badRequest("You already gave feedback.");
        Integer rating = intOrNull(call.body, "rating");
        String comment = call.bodyString("comment");
        if (rating != null && (rating < 1 || rating > 5)) throw ApiError.badRequest("A rating is from 1 to 5.");
        if (rating == null && (comment == null || comment.isBlank())) throw ApiError.badRequest("Feedback needs a rating or a comment.");
        JsonObject row = new JsonObject();
        row.add("event_id", event.get("pk"));
        row.addProperty("user_id", me);
        if (rating != null) row.addProperty("rating", rating);
        if (comment != null) row.addProperty("comment", comment);
        row.addProperty("created", Store.formatDate(new Date()));
        call.store.rows("event_feedback").add(row);
        return Reply.created(row.deepCopy());
    }

    /** The caller's pass: a token of their own that stays the same, and where the wallet would open it. */
    static Reply walletPass(Call call) {
        JsonObject me = call.me();
        if (!me.has("pass_token")) me.addProperty("pass_token", "RP-" + me.get("pk").getAsString() + "-" + Integer.toHexString(me.hashCode() & 0xffff).toUpperCase(Locale.ROOT));
        JsonObject pass = new JsonObject();
        pass.add("token", me.get("pass_token"));
        pass.addProperty("url", call.store.baseUrl() + "/pass/" + me.get("pass_token").getAsString());
        return Reply.ok(pass);
    }

    /**
     * Body {event, raft_id, chatroom_id}: a milestone of the caller, kept. A badge awarded for that
     * milestone that the caller doesn't hold yet is awarded now, and `extra_info.is_awarded` says so.
     */
    static Reply userEvent(Call call) {
        int me = call.myPk();
        String name = call.bodyString("event");
        if (name == null) throw ApiError.badRequest("event is required.");
        JsonObject row = new JsonObject();
        row.addProperty("user_id", me);
        row.addProperty("event", name);
        for (String key : new String[]{"raft_id", "chatroom_id"}) if (call.body.has(key)) row.add(key, call.body.get(key));
        row.addProperty("created", Store.formatDate(new Date()));
        call.store.rows("user_events").add(row);
        boolean awarded = false;
        for (JsonObject badge : call.store.rows("badges")) {
            if (name.equals(Store.string(badge, "awarded_for")) && !Store.containsInt(badge, "awarded_to", me)) {
                Store.addInt(badge, "awarded_to", me);
                awarded = true;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("event", name);
        JsonObject extra = new JsonObject();
        extra.addProperty("is_awarded", awarded);
        out.add("extra_info", extra);
        return Reply.created(out);
    }

    /** The event of a post as [viewer] sees it: registered or not, feedback given or not, a series or not. */
    static JsonObject event(Store store, JsonObject post, JsonObject viewer) {
        JsonObject event = post.getAsJsonObject("event");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : event.entrySet()) {
            if (!EVENT_INTERNAL.contains(e.getKey())) out.add(e.getKey(), e.getValue().deepCopy());
        }
        int viewerPk = viewer == null ? 0 : viewer.get("pk").getAsInt();
        out.addProperty("is_registered", Store.containsInt(event, "registered_by", viewerPk));
        out.addProperty("feedback_submitted", feedbackOf(store, event, viewerPk) != null);
        out.addProperty("recurring", recurrences(event) != null);
        if (out.has("location") && out.get("location").isJsonObject()) {
            JsonObject place = out.getAsJsonObject("location");
            if (!place.has("geo") && place.has("latitude") && place.has("longitude")) {
                place.add("geo", geo(place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()));
            }
        }
        return out;
    }

    /** Whether the user may see the post: of a raft they belong to or an open listed one, or of a room they are in. */
    static boolean canSee(Store store, JsonObject post, int userPk) {
        JsonObject raft = store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft != null) return PostRoutes.visible(raft, userPk);
        JsonObject room = store.find("chatrooms", Store.integer(post, "chatroom_id", 0));
        return room != null && Store.containsInt(room, "members", userPk);
    }

    // region helpers

    /**
     * Copies the sent event fields onto [event]: with [withDates] also its dates and rule. A location
     * names a place by `google_place_id` (made by POST /api/location/) and is kept whole.
     */
    private static void applyEvent(Store store, JsonObject event, JsonObject sent, boolean withDates) {
        for (String key : EVENT_FIELDS) {
            if (!sent.has(key)) continue;
            if (key.equals("location")) {
                JsonElement place = sent.get(key);
                String placeId = place.isJsonObject() ? Store.string(place.getAsJsonObject(), "google_place_id") : null;
                JsonObject location = placeId == null ? null : store.find("locations", "google_place_id", placeId);
                if (place.isJsonNull()) event.remove(key);
                else if (location != null) event.add(key, location.deepCopy());
                continue;
            }
            if (sent.get(key).isJsonNull()) event.remove(key);
            else event.add(key, sent.get(key).deepCopy());
        }
        if (!withDates) return;
        for (String key : EVENT_DATES) if (sent.has(key)) event.add(key, sent.get(key).deepCopy());
        if (sent.has("recurrences")) {
            if (sent.get("recurrences").isJsonNull()) event.remove("recurrences");
            else event.add("recurrences", sent.get("recurrences"));
        }
    }

    private static void checkDates(JsonObject event) {
        Date start = parse(Store.string(event, "start_date"));
        Date end = parse(Store.string(event, "end_date"));
        if (start == null) throw ApiError.badRequest("An event needs a start date.");
        if (end != null && end.before(start)) throw ApiError.badRequest("An event ends after it starts.");
    }

    /** The title and text of the series' edited post on [other] as well. */
    private static void applyTexts(JsonObject other, JsonObject post) {
        for (String key : new String[]{"title", "text", "topic_ids", "images"}) if (post.has(key)) other.add(key, post.get(key).deepCopy());
    }

    /** Makes the occurrences of the series that [post]'s event heads, one post each, after the first. */
    private static void expand(Store store, JsonObject post) {
        JsonObject event = post.getAsJsonObject("event");
        String rule = recurrences(event);
        Map<String, String> parts = new HashMap<>();
        for (String line : rule.split("\\R")) {
            if (!line.startsWith("RRULE:")) continue;
            for (String part : line.substring(6).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) parts.put(part.substring(0, eq).toUpperCase(Locale.ROOT), part.substring(eq + 1));
            }
        }
        String freq = parts.getOrDefault("FREQ", "DAILY");
        int interval = Math.max(1, parseInt(parts.get("INTERVAL"), 1));
        int count = Math.min(MAX_OCCURRENCES, parseInt(parts.get("COUNT"), parts.containsKey("UNTIL") ? MAX_OCCURRENCES : DEFAULT_OCCURRENCES));
        Long until = parts.containsKey("UNTIL") ? untilOf(parts.get("UNTIL")) : null;
        ZonedDateTime first = ZonedDateTime.ofInstant(new Date(startOf(event)).toInstant(), ZoneOffset.UTC);
        for (int i = 1; i < count; i++) {
            ZonedDateTime next = switch (freq) {
                case "WEEKLY" -> first.plusWeeks((long) i * interval);
                case "MONTHLY" -> monthly(first, i * interval, parts.get("BYDAY"));
                case "YEARLY" -> first.plusYears((long) i * interval);
                default -> first.plusDays((long) i * interval);
            };
            if (next == null) continue;
            long shift = next.toInstant().toEpochMilli() - startOf(event);
            if (until != null && startOf(event) + shift > until) break;
            JsonObject occurrence = post.deepCopy();
            int pk = CommentRoutes.nextPk(store.rows("posts"));
            occurrence.addProperty("pk", pk);
            occurrence.addProperty("socket_room", "post_" + pk);
            occurrence.add("interested_by", new JsonArray());
            JsonObject occurrenceEvent = occurrence.getAsJsonObject("event");
            occurrenceEvent.addProperty("pk", nextEventPk(store));
            occurrenceEvent.remove("registered_by");
            reparent(occurrenceEvent, event, post);
            move(occurrenceEvent, shift);
            store.rows("posts").add(occurrence);
        }
    }

    /** The [months]th month after [first], on the same weekday of the month when BYDAY names one (none when that month lacks it). */
    private static ZonedDateTime monthly(ZonedDateTime first, int months, String byDay) {
        ZonedDateTime month = first.withDayOfMonth(1).plusMonths(months);
        if (byDay == null || !byDay.matches("-?\\d[A-Z]{2}")) return first.plusMonths(months);
        int nth = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
        DayOfWeek day = switch (byDay.substring(byDay.length() - 2)) {
            case "MO" -> DayOfWeek.MONDAY;
            case "TU" -> DayOfWeek.TUESDAY;
            case "WE" -> DayOfWeek.WEDNESDAY;
            case "TH" -> DayOfWeek.THURSDAY;
            case "FR" -> DayOfWeek.FRIDAY;
            case "SA" -> DayOfWeek.SATURDAY;
            default -> DayOfWeek.SUNDAY;
        };
        ZonedDateTime date = month.with(TemporalAdjusters.dayOfWeekInMonth(nth, day));
        return date.getMonth() == month.getMonth() ? date : null;
    }

    private static void reparent(JsonObject occurrenceEvent, JsonObject parentEvent, JsonObject parentPost) {
        occurrenceEvent.add("recurrence_parent_pk", parentEvent.get("pk"));
        occurrenceEvent.add("recurrence_parent_post_pk", parentPost.get("pk"));
        occurrenceEvent.add("recurrences", parentEvent.get("recurrences"));
    }

    /** Ends [event]'s rule before [start], where the series was split. */
    private static void trimRule(JsonObject event, long start) {
        String rule = recurrences(event);
        if (rule == null) return;
        String until = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .format(ZonedDateTime.ofInstant(new Date(start - 1000).toInstant(), ZoneOffset.UTC));
        event.addProperty("recurrences", rule.replaceAll(";(COUNT|UNTIL)=[^;\\n]*", "").replaceFirst("(RRULE:[^\\n]*)", "$1;UNTIL=" + until));
    }

    /** Every date of [event] [shift] milliseconds later. */
    private static void move(JsonObject event, long shift) {
        if (shift == 0) return;
        for (String key : EVENT_DATES) {
            Date date = parse(Store.string(event, key));
            if (date != null) event.addProperty(key, Store.formatDate(new Date(date.getTime() + shift)));
        }
    }

    /** How far the sent start moves [event]'s start. */
    private static long shift(JsonObject event, JsonObject changes) {
        Date sent = parse(Store.string(changes, "start_date"));
        return sent == null ? 0 : sent.getTime() - startOf(event);
    }

    private static List<JsonObject> occurrences(Store store, int parentEventPk) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : store.rows("posts")) {
            if (post.has("event") && Store.integer(post.getAsJsonObject("event"), "recurrence_parent_pk", 0) == parentEventPk) found.add(post);
        }
        return found;
    }

    private static JsonObject parentPost(Store store, int parentEventPk) {
        for (JsonObject post : store.rows("posts")) {
            if (post.has("event") && Store.integer(post.getAsJsonObject("event"), "pk", 0) == parentEventPk) return post;
        }
        return null;
    }

    private static String recurrences(JsonObject event) {
        String rule = Store.string(event, "recurrences");
        return rule == null || rule.isBlank() ? null : rule;
    }

    private static long startOf(JsonObject event) {
        Date start = parse(Store.string(event, "start_date"));
        return start == null ? 0 : start.getTime();
    }

    private static Long untilOf(String value) {
        try {
            String digits = value.replaceAll("[^0-9T]", "");
            LocalDateTime time = digits.contains("T")
                    ? LocalDateTime.parse(digits, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                    : LocalDate.parse(digits, DateTimeFormatter.BASIC_ISO_DATE).atTime(23, 59, 59);
            return time.toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("UNTIL must be an iCalendar date.");
        }
    }

    private static int nextEventPk(Store store) {
        int max = 0;
        for (JsonObject post : store.rows("posts")) if (post.has("event")) max = Math.max(max, Store.integer(post.getAsJsonObject("event"), "pk", 0));
        return max + 1;
    }

    private static JsonObject feedbackOf(Store store, JsonObject event, int userPk) {
        for (JsonObject row : store.rows("event_feedback")) {
            if (Store.integer(row, "event_id", 0) == event.get("pk").getAsInt() && Store.integer(row, "user_id", 0) == userPk) return row;
        }
        return null;
    }

    static boolean named(JsonObject user, String search) {
        return search == null || Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    static boolean blocked(JsonObject me, JsonObject user) {
        return Store.containsInt(me, "blocked", user.get("pk").getAsInt()) || Store.containsInt(user, "blocked", me.get("pk").getAsInt());
    }

    private static JsonObject geo(double latitude, double longitude) {
        JsonObject geo = new JsonObject();
        geo.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(longitude);
        coordinates.add(latitude);
        geo.add("coordinates", coordinates);
        return geo;
    }

    private static JsonArray places() {
        try (InputStreamReader reader = new InputStreamReader(EventRoutes.class.getResourceAsStream("/places.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("places");
        } catch (java.io.IOException | NullPointerException e) {
            return new JsonArray();
        }
    }

    /** A stored date, or null when absent. */
    static Date parse(String value) {
        return value == null ? null : Store.parseDate(value);
    }

    private static Integer intOrNull(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
    // endregion
}
