// Stand-in for the app's backend, which can't be had here: what the composers send.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The fields of posts as the composers send them (POST and PATCH served by [EventRoutes]), the media uploaded first (GIFs by URL, videos,
 * files; images through [ImageRoutes]) and the stand-ins of the GIF and photo searches the
 * pickers run, over the seeded "gifs" and "photos". An uploaded file is kept by name and size; its URL points at this server.
 * Announcements: the tags of a raft, how many the caller may still send that day, and sending one
 * with an existing post.
 */
final class ComposerRoutes {

    /** Announcements one user may schedule for one day. */
    static final int ANNOUNCEMENTS_PER_DAY = 3;

    private ComposerRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/image/giphy/", ComposerRoutes::giphy)
                .add("POST", "/api/video/", call -> upload(call, "videos", "video"))
                .add("POST", "/api/attachment/", call -> upload(call, "attachments", "file"))
                .add("GET", "/v1/gifs/search", ComposerRoutes::gifs)
                .add("GET", "/v1/search", call -> photos(call, call.query("query")))
                .add("GET", "/v1/curated", call -> photos(call, null))
                .add("GET", "/api/tag/", ComposerRoutes::tags)
                .add("GET", "/api/announcement/remaining/", ComposerRoutes::remainingAnnouncements)
                .add("POST", "/api/announcement/", ComposerRoutes::announce);
    }

    /**
     * The post fields of a body (PostBody) that [EventRoutes] creates a post or an edit from: a
     * post needs a title or a text unless it reposts; announcements in the body are kept with it.
     */
    static void fillCreated(Call call, JsonObject post) {
        fill(call, post);
        if (!post.has("event") && !post.has("repost_id") && blank(post, "title") && blank(post, "text")) {
            throw ApiError.badRequest("A post needs a title or a text.");
        }
    }

    static void announcements(Call call, JsonObject post) {
        if (call.body.has("announcements") && call.body.get("announcements").isJsonArray()) {
            for (JsonElement a : call.body.getAsJsonArray("announcements")) addAnnouncement(call, post, a.getAsJsonObject());
        }
    }

    /** An edit: the raft may change to another the author may post in. */
    static void fillEdited(Call call, JsonObject post) {
        Integer raftPk = call.body.has("raft_id") && !call.body.get("raft_id").isJsonNull() ? call.body.get("raft_id").getAsInt() : null;
        if (raftPk != null && raftPk != Store.integer(post, "raft_id", 0)) {
            JsonObject raft = call.store.get("rafts", raftPk);
            mayPost(raft, call.myPk(), post.has("event") ? "events_allowed_status" : "posts_allowed_status");
            post.add("raft_id", raft.get("pk"));
        }
        fill(call, post);
        post.addProperty("edited", Store.formatDate(new Date()));
    }

    /**
     * Members of the raft post where its posts (events: [status] "events_allowed_status") are open
     * to all (status 1), else its leaders.
     */
    static void mayPost(JsonObject raft, int me, String status) {
        if (Views.rank(raft, me) == null) throw ApiError.notMember();
        if (Store.containsInt(raft, "restricted_users", me)) throw ApiError.forbidden("You are restricted in this raft.");
        if (Store.bool(raft, "frozen")) throw ApiError.detail(403, "E4033", "This raft is frozen");
        if (Store.integer(raft, status, 0) != 1 && !Views.isRaftAdmin(raft, me)) {
            throw ApiError.forbidden("Only the raft's leaders post here.");
        }
    }

    /** Copies the fields the body gives onto the post, the uploaded media looked up by pk. */
    private static void fill(Call call, JsonObject post) {
        JsonObject body = call.body;
        for (String key : new String[]{"title", "text", "published_timestamp"}) {
            if (body.has(key)) post.add(key, body.get(key).deepCopy());
        }
        if (body.has("topic_ids")) post.add("topic_ids", ints(body, "topic_ids"));
        if (body.has("image_ids")) {
            JsonArray images = new JsonArray();
            for (JsonElement id : ints(body, "image_ids")) images.add(media(call, "images", id.getAsInt()));
            post.add("images", images);
        }
        if (body.has("video_id")) {
            if (body.get("video_id").isJsonNull()) post.remove("video");
            else post.add("video", media(call, "videos", body.get("video_id").getAsInt()));
        }
        if (body.has("attachment_ids")) {
            JsonArray files = new JsonArray();
            for (JsonElement id : ints(body, "attachment_ids")) files.add(media(call, "attachments", id.getAsInt()));
            post.add("attachments", files);
        }
        if (body.has("crossposted_raft_ids")) {
            JsonArray rafts = ints(body, "crossposted_raft_ids");
            for (JsonElement r : rafts) {
                if (Views.rank(call.store.get("rafts", r.getAsInt()), call.myPk()) == null) throw ApiError.notMember();
            }
            post.add("crossposted_raft_ids", rafts);
        }
        if (body.has("repost_id") && !body.get("repost_id").isJsonNull()) {
            JsonObject original = call.store.get("posts", body.get("repost_id").getAsInt());
            JsonObject raft = call.store.find("rafts", Store.integer(original, "raft_id", 0));
            if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
            post.add("repost_id", original.get("pk"));
        }
    }

    /** An uploaded image, video or file of the caller, as the post shows it. */
    static JsonObject media(Call call, String kind, int pk) {
        JsonObject row = call.store.get(kind, pk);
        if (Store.integer(row, "owner_id", 0) != call.myPk()) throw ApiError.notFound();
        JsonObject out = row.deepCopy();
        out.remove("owner_id");
        return out;
    }

    /** A multipart upload of a video or file: the part [part] becomes a row of [kind] owned by the caller. */
    static Reply upload(Call call, String kind, String part) {
        int me = call.myPk();
        JsonElement file = call.body.get(part);
        if (file == null || !file.isJsonObject()) throw ApiError.badRequest("\"" + part + "\" must be a file.");
        String name = Store.string(file.getAsJsonObject(), "filename");
        JsonObject row = new JsonObject();
        int pk = CommentRoutes.nextPk(call.store.rows(kind));
        row.addProperty("pk", pk);
        row.addProperty("owner_id", me);
        String url = call.store.baseUrl() + "/media/" + kind + "/" + pk + "/" + name;
        row.addProperty("url", url);
        if (kind.equals("attachments")) {
            row.addProperty("name", name);
        } else {
            row.addProperty("download_url", url);
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", url + ".jpg");
            row.add("thumbnail", thumbnail);
        }
        row.add("size", file.getAsJsonObject().get("size"));
        call.store.rows(kind).add(row);
        JsonObject out = row.deepCopy();
        out.remove("owner_id");
        return Reply.created(out);
    }

    /** Body {url}: a GIF from the GIF search, kept as one of the caller's images. */
    static Reply giphy(Call call) {
        int me = call.myPk();
        String url = call.bodyString("url");
        if (url == null || url.isBlank()) throw ApiError.badRequest("\"url\" is required.");
        JsonObject row = new JsonObject();
        row.addProperty("pk", CommentRoutes.nextPk(call.store.rows("images")));
        row.addProperty("owner_id", me);
        row.addProperty("url", url);
        row.addProperty("width", 0);
        row.addProperty("height", 0);
        call.store.rows("images").add(row);
        JsonObject out = row.deepCopy();
        out.remove("owner_id");
        return Reply.created(out);
    }

    /** The GIF search: `q` in a seeded GIF's title, as `{data: [{title, images: {original: {url}}}]}`. */
    static Reply gifs(Call call) {
        String q = call.query("q");
        int limit = call.queryInt("limit") == null ? 25 : call.queryInt("limit");
        JsonArray data = new JsonArray();
        for (JsonObject gif : call.store.rows("gifs")) {
            if (data.size() >= limit) break;
            if (q != null && !contains(gif, "title", q)) continue;
            JsonObject original = new JsonObject();
            original.add("url", gif.get("url"));
            JsonObject images = new JsonObject();
            images.add("original", original);
            JsonObject out = new JsonObject();
            out.add("title", gif.get("title"));
            out.add("images", images);
            data.add(out);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.ok(body);
    }

    /** The photo search (`query` in a seeded photo's description) or, without one, every photo; `page`, `per_page`. */
    static Reply photos(Call call, String query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject photo : call.store.rows("photos")) {
            if (query == null || contains(photo, "alt", query)) found.add(photo);
        }
        int page = call.queryInt("page") == null ? 1 : Math.max(1, call.queryInt("page"));
        int perPage = call.queryInt("per_page") == null ? 15 : Math.max(1, call.queryInt("per_page"));
        int from = Math.min((page - 1) * perPage, found.size());
        int to = Math.min(from + perPage, found.size());
        JsonArray photos = new JsonArray();
        for (JsonObject photo : found.subList(from, to)) photos.add(photo.deepCopy());
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.add("photos", photos);
        body.addProperty("next_page", to < found.size() ? call.store.baseUrl() + call.path + "?page=" + (page + 1) : null);
        return Reply.ok(body);
    }

    /** The tags of a raft the caller leads, matching `search`. */
    static Reply tags(Call call) {
        JsonObject raft = call.store.get("rafts", call.queryInt("raft_id") == null ? 0 : call.queryInt("raft_id"));
        if (!Views.isRaftAdmin(raft, call.myPk())) throw ApiError.forbidden("Only the raft's leaders send announcements.");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject tag : call.store.rows("tags")) {
            if (Store.integer(tag, "raft_id", 0) == raft.get("pk").getAsInt() && (search == null || contains(tag, "name", search))) found.add(tag);
        }
        return Paging.page(call, found, tag -> {
            JsonObject out = new JsonObject();
            out.add("pk", tag.get("pk"));
            out.add("name", tag.get("name"));
            return out;
        });
    }

    /** How many more announcements the caller may schedule on the day (UTC) of `notification_date`. */
    static Reply remainingAnnouncements(Call call) {
        String date = call.query("notification_date");
        if (date == null || date.length() < 10) throw ApiError.badRequest("\"notification_date\" is required.");
        return Reply.ok(Math.max(0, ANNOUNCEMENTS_PER_DAY - sentOn(call, call.myPk(), date.substring(0, 10))));
    }

    /** Body SharePostAnnouncementBody: an announcement of an existing post, by a leader of its raft. */
    static Reply announce(Call call) {
        JsonObject post = call.store.find("posts", "pk", call.bodyString("post_id"));
        if (post == null) throw ApiError.notFound();
        JsonObject announcement = addAnnouncement(call, post, call.body);
        JsonObject out = announcement.deepCopy();
        out.remove("author_id");
        return Reply.created(out);
    }

    private static JsonObject addAnnouncement(Call call, JsonObject post, JsonObject body) {
        int me = call.myPk();
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft == null || !Views.isRaftAdmin(raft, me)) throw ApiError.forbidden("Only the raft's leaders send announcements.");
        String text = Store.string(body, "text");
        String date = Store.string(body, "notification_date");
        if (text == null || text.isBlank()) throw ApiError.badRequest("An announcement needs a text.");
        if (date == null || Store.parseDate(date) == null) throw ApiError.badRequest("\"notification_date\" is required.");
        if (sentOn(call, me, date.substring(0, 10)) >= ANNOUNCEMENTS_PER_DAY) throw ApiError.forbidden("No announcements left for that day.");
        JsonObject announcement = new JsonObject();
        announcement.addProperty("pk", CommentRoutes.nextPk(call.store.rows("announcements")));
        announcement.add("post_id", post.get("pk"));
        announcement.addProperty("author_id", me);
        announcement.addProperty("text", text);
        announcement.addProperty("notification_date", date);
        for (String key : Set.of("online_users_only", "recipients_ids", "tags_ids")) {
            if (body.has(key) && !body.get(key).isJsonNull()) announcement.add(key, body.get(key).deepCopy());
        }
        call.store.rows("announcements").add(announcement);
        return announcement;
    }

    private static int sentOn(Call call, int userPk, String day) {
        int count = 0;
        for (JsonObject a : call.store.rows("announcements")) {
            if (Store.integer(a, "author_id", 0) == userPk && Store.string(a, "notification_date").startsWith(day)) count++;
        }
        return count;
    }

    /**
     * The parts of a multipart body as one JSON object: each field by its name, each file as
     * {filename, size, content_type}.
     */
    static JsonObject multipart(FullHttpRequest request) {
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
        JsonObject body = new JsonObject();
        try {
            for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                if (data instanceof FileUpload file) {
                    JsonObject out = new JsonObject();
                    out.addProperty("filename", file.getFilename());
                    out.addProperty("size", file.length());
                    out.addProperty("content_type", file.getContentType());
                    body.add(file.getName(), out);
                } else if (data instanceof Attribute attribute) {
                    body.addProperty(attribute.getName(), attribute.getValue());
                }
            }
        } catch (IOException e) {
            throw ApiError.badRequest("Unreadable upload.");
        } finally {
            decoder.destroy();
        }
        return body;
    }

    private static JsonArray ints(JsonObject body, String key) {
        JsonArray out = new JsonArray();
        JsonElement value = body.get(key);
        if (value != null && value.isJsonArray()) for (JsonElement e : value.getAsJsonArray()) out.add(e.getAsInt());
        return out;
    }

    private static boolean blank(JsonObject row, String key) {
        String value = Store.string(row, key);
        return value == null || value.isBlank();
    }

    private static boolean contains(JsonObject row, String key, String part) {
        String value = Store.string(row, key);
        return value != null && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
