// Stand-in for the app's backend, which can't be had here: content lists, their items and tasks.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content lists ("content_lists": {pk, owner_id, list_type, title, text, image, video}) that a list
 * post names by `contentlist_id`, and their entries ("list_items"): items, tasks (deadline,
 * reminder, `completed_by` per user), people (typed in, or a member's profile) and places (an
 * address from a place id). The list's owner adds, edits and removes entries; whoever may see the
 * list's post reads it and marks its tasks done for themselves.
 */
final class ListItemRoutes {

    private static final String[] ITEM_FIELDS = {
            "title", "name", "description", "url", "prefix", "email", "phone", "person_title", "department",
            "social_media", "address_title", "is_task", "task_deadline", "task_reminder_date"};

    private ListItemRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/contentlist/", ListItemRoutes::createList)
                .add("PATCH", "/api/contentlist/{pk}/", ListItemRoutes::updateList)
                .add("GET", "/api/listitem/", ListItemRoutes::items)
                .add("POST", "/api/listitem/", ListItemRoutes::create)
                .add("GET", "/api/listitem/{pk}/", call -> Reply.ok(item(call.store, readable(call, call.pathInt("pk")), call.myPk())))
                .add("PATCH", "/api/listitem/{pk}/", ListItemRoutes::edit)
                .add("DELETE", "/api/listitem/{pk}/", ListItemRoutes::delete)
                .add("POST", "/api/listitem/{pk}/complete/", ListItemRoutes::complete)
                .add("DELETE", "/api/listitem/{pk}/complete/", ListItemRoutes::complete)
                .add("GET", "/api/listitem/{pk}/members/", ListItemRoutes::members);
    }

    /**
     * The list of a post being created (EventRoutes' create calls it after the post's own
     * fields): body `contentlist_id`, a list of the caller's.
     */
    static void fillPost(Call call, JsonObject post) {
        if (!call.body.has("contentlist_id") || call.body.get("contentlist_id").isJsonNull()) return;
        JsonObject list = call.store.get("content_lists", call.body.get("contentlist_id").getAsInt());
        checkOwner(call, list);
        post.add("contentlist_id", list.get("pk"));
        post.addProperty("post_type", "list");
    }

    /** Body {list_type}: a new, empty list of the caller, which a list post then names. */
    static Reply createList(Call call) {
        JsonObject list = new JsonObject();
        list.addProperty("pk", CommentRoutes.nextPk(call.store.rows("content_lists")));
        list.addProperty("owner_id", call.myPk());
        list.addProperty("list_type", Store.integer(call.body, "list_type", 1));
        call.store.rows("content_lists").add(list);
        return Reply.created(contentList(call.store, list, call.myPk()));
    }

    /** Body {title, text, image_id, video_id}: the owner saves the list's own fields. */
    static Reply updateList(Call call) {
        JsonObject list = call.store.get("content_lists", call.pathInt("pk"));
        checkOwner(call, list);
        for (String key : new String[]{"title", "text", "icon_emoji"}) if (call.body.has(key)) list.add(key, call.body.get(key).deepCopy());
        media(call, list, "image_id", "images", "image");
        media(call, list, "video_id", "videos", "video");
        return Reply.ok(contentList(call.store, list, call.myPk()));
    }

    /**
     * The entries of `contentlist_id`, in the order added. Filters: `listitem_type` (ITEM,
     * LOCATION, USER), `tasks` (1 only tasks, 0 none), `completed` (1 or 0, by the caller).
     */
    static Reply items(Call call) {
        Integer listPk = call.queryInt("contentlist_id");
        if (listPk == null) throw ApiError.badRequest("\"contentlist_id\" is required.");
        JsonObject list = readableList(call, listPk);
        String type = call.query("listitem_type");
        Integer tasks = call.queryInt("tasks");
        Integer completed = call.queryInt("completed");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : entries(call.store, list.get("pk").getAsInt())) {
            if (type != null && !type.equals(Store.string(item, "item_type"))) continue;
            if (tasks != null && Store.bool(item, "is_task") != (tasks == 1)) continue;
            if (completed != null && Store.containsInt(item, "completed_by", call.myPk()) != (completed == 1)) continue;
            found.add(item);
        }
        return Paging.page(call, found, item -> item(call.store, item, call.myPk()));
    }

    /** Body CreateListItemBody: the list's owner adds an entry. */
    static Reply create(Call call) {
        JsonObject list = call.store.find("content_lists", Store.integer(call.body, "contentlist_id", 0));
        if (list == null) throw ApiError.badRequest("\"contentlist_id\" is required.");
        checkOwner(call, list);
        JsonObject item = new JsonObject();
        item.addProperty("pk", CommentRoutes.nextPk(call.store.rows("list_items")));
        item.add("contentlist_id", list.get("pk"));
        item.addProperty("item_type", "ITEM");
        fill(call, item);
        String title = Store.string(item, "title") != null ? Store.string(item, "title") : Store.string(item, "name");
        if ((title == null || title.isBlank()) && !item.has("object_pk")) throw ApiError.badRequest("An item needs a title.");
        call.store.rows("list_items").add(item);
        return Reply.created(item(call.store, item, call.myPk()));
    }

    static Reply edit(Call call) {
        JsonObject item = call.store.get("list_items", call.pathInt("pk"));
        checkOwner(call, call.store.get("content_lists", Store.integer(item, "contentlist_id", 0)));
        fill(call, item);
        return Reply.ok(item(call.store, item, call.myPk()));
    }

    static Reply delete(Call call) {
        JsonObject item = call.store.get("list_items", call.pathInt("pk"));
        checkOwner(call, call.store.get("content_lists", Store.integer(item, "contentlist_id", 0)));
        call.store.rows("list_items").remove(item);
        return Reply.noContent();
    }

    /** POST marks a task done for the caller, DELETE undoes it. */
    static Reply complete(Call call) {
        JsonObject item = readable(call, call.pathInt("pk"));
        if (!Store.bool(item, "is_task")) throw ApiError.badRequest("Only a task is completed.");
        if (call.method.equals("POST")) Store.addInt(item, "completed_by", call.myPk());
        else Store.removeInt(item, "completed_by", call.myPk());
        return Reply.ok(item(call.store, item, call.myPk()));
    }

    /** The members of the list's raft who did (`completed=1`) or did not complete the task, by `search` in the name. */
    static Reply members(Call call) {
        JsonObject item = readable(call, call.pathInt("pk"));
        JsonObject raft = raftOf(call.store, Store.integer(item, "contentlist_id", 0));
        boolean completed = call.flag("completed");
        String search = call.query("search");
        List<JsonObject> found = new ArrayList<>();
        JsonObject members = raft == null ? null : raft.getAsJsonObject("members");
        if (members != null) for (String key : members.keySet()) {
            JsonObject user = call.store.find("users", Integer.parseInt(key));
            if (user == null || Store.containsInt(item, "completed_by", Integer.parseInt(key)) != completed) continue;
            if (search != null && !Views.fullName(user).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            found.add(user);
        }
        return Paging.page(call, found, user -> Views.profile(call.store, user, call.me()));
    }

    /** The list as its post shows it: its fields and how many entries, tasks and places it holds. */
    static JsonObject contentList(Store store, JsonObject list, int viewer) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"pk", "list_type", "title", "text", "icon_emoji", "image", "video"}) {
            if (list.has(key)) out.add(key, list.get(key).deepCopy());
        }
        List<JsonObject> entries = entries(store, list.get("pk").getAsInt());
        int tasks = 0;
        int places = 0;
        for (JsonObject item : entries) {
            if (Store.bool(item, "is_task")) tasks++;
            if ("LOCATION".equals(Store.string(item, "item_type"))) places++;
        }
        out.addProperty("item_count", entries.size());
        out.addProperty("task_count", tasks);
        out.addProperty("location_count", places);
        JsonArray items = new JsonArray();
        for (JsonObject item : entries.subList(0, Math.min(3, entries.size()))) items.add(item(store, item, viewer));
        out.add("items", items);
        return out;
    }

    /** An entry for the viewer; a member's entry shows that member's name and photo. */
    static JsonObject item(Store store, JsonObject item, int viewer) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) if (!e.getKey().equals("completed_by")) out.add(e.getKey(), e.getValue().deepCopy());
        out.addProperty("is_completed_by_me", Store.containsInt(item, "completed_by", viewer));
        JsonObject user = store.find("users", Store.integer(item, "object_pk", 0));
        if (user != null) {
            out.addProperty("content_type", "USER");
            JsonObject profile = new JsonObject();
            profile.add("id", user.get("pk"));
            out.add("content_object", profile);
            out.addProperty("name", Views.fullName(user));
            out.add("image", Views.avatar(user));
        }
        return out;
    }

    /** Copies the body's fields onto an entry: media by pk, a member by `profile_id`, an address by `google_place_id`. */
    private static void fill(Call call, JsonObject item) {
        for (String key : ITEM_FIELDS) if (call.body.has(key)) item.add(key, call.body.get(key).deepCopy());
        if (call.body.has("item_type") && !call.body.get("item_type").isJsonNull()) item.add("item_type", call.body.get("item_type"));
        media(call, item, "image_id", "images", "image");
        media(call, item, "video_id", "videos", "video");
        Integer profile = call.body.has("profile_id") && !call.body.get("profile_id").isJsonNull() ? call.body.get("profile_id").getAsInt() : null;
        if (profile != null) {
            item.addProperty("object_pk", call.store.get("users", profile).get("pk").getAsInt());
            item.addProperty("item_type", "USER");
        }
        String placeId = call.bodyString("google_place_id");
        if (placeId != null) item.add("address", place(call, placeId));
    }

    private static void media(Call call, JsonObject row, String idKey, String kind, String key) {
        if (!call.body.has(idKey)) return;
        if (call.body.get(idKey).isJsonNull()) {
            row.remove(key);
            return;
        }
        JsonObject media = call.store.get(kind, call.body.get(idKey).getAsInt());
        JsonObject out = new JsonObject();
        out.add("pk", media.get("pk"));
        out.add("url", media.get("url"));
        row.add(key, out);
    }

    private static JsonObject place(Call call, String placeId) {
        call.me();
        if (placeId == null) throw ApiError.badRequest("\"google_place_id\" is required.");
        return RaftRoutes.place(call.store, placeId);
    }

    private static List<JsonObject> entries(Store store, int listPk) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : store.rows("list_items")) if (Store.integer(item, "contentlist_id", 0) == listPk) found.add(item);
        return found;
    }

    private static void checkOwner(Call call, JsonObject list) {
        if (Store.integer(list, "owner_id", 0) != call.myPk()) throw ApiError.forbidden("Only the list's author changes it.");
    }

    /** The raft of the post that shows the list, or null while no post names it. */
    private static JsonObject raftOf(Store store, int listPk) {
        for (JsonObject post : store.rows("posts")) {
            if (Store.integer(post, "contentlist_id", 0) == listPk) return store.find("rafts", Store.integer(post, "raft_id", 0));
        }
        return null;
    }

    /** A list its owner reads, or one whose post's raft the caller may see; 404 otherwise. */
    private static JsonObject readableList(Call call, int listPk) {
        JsonObject list = call.store.get("content_lists", listPk);
        if (Store.integer(list, "owner_id", 0) == call.myPk()) return list;
        JsonObject raft = raftOf(call.store, listPk);
        if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
        return list;
    }

    private static JsonObject readable(Call call, int itemPk) {
        JsonObject item = call.store.get("list_items", itemPk);
        readableList(call, Store.integer(item, "contentlist_id", 0));
        return item;
    }
}
