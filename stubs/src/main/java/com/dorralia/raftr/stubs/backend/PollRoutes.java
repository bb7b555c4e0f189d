// Stand-in for the app's backend, which can't be had here: polls, their options and votes.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A poll lives on its post (`poll`: options `{pk, text, image, author_pk,
 * is_approved}` and `votes`, option pk to voter pks). One vote per user and poll; options that
 * users propose wait for the poll author's approval; voters show only where the poll allows it.
 */
final class PollRoutes {

    private PollRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/poll/{pk}/", PollRoutes::poll)
                .add("POST", "/api/poll/{pk}/custom_option/", PollRoutes::addCustomOption)
                .add("GET", "/api/polloption/", PollRoutes::pendingOptions)
                .add("PATCH", "/api/polloption/{pk}/", PollRoutes::approve)
                .add("DELETE", "/api/polloption/{pk}/", PollRoutes::deleteOption)
                .add("POST", "/api/polloption/{pk}/vote/", PollRoutes::vote)
                .add("DELETE", "/api/polloption/{pk}/vote/", PollRoutes::removeVote)
                .add("GET", "/api/polloption/{pk}/voters/", PollRoutes::voters);
    }

    /**
     * The poll of a post being created (EventRoutes' create calls it after the post's own
     * fields): body `poll` {options [{text, image_id}], end_date, reminder_option,
     * show_voter_names, allow_custom_options, approve_custom_options}; the question is the post's
     * title. Two options at least, each with a text.
     */
    static void fillPost(Call call, JsonObject post) {
        if (!call.body.has("poll") || !call.body.get("poll").isJsonObject()) return;
        JsonObject body = call.body.getAsJsonObject("poll");
        JsonArray options = new JsonArray();
        int optionPk = nextOptionPk(call.store);
        for (JsonElement element : body.has("options") ? body.getAsJsonArray("options") : new JsonArray()) {
            JsonObject given = element.getAsJsonObject();
            String text = Store.string(given, "text");
            if (text == null || text.isBlank()) throw ApiError.badRequest("Every option needs a text.");
            JsonObject option = new JsonObject();
            option.addProperty("pk", optionPk++);
            option.addProperty("text", text.trim());
            if (given.has("image_id") && !given.get("image_id").isJsonNull()) {
                JsonObject image = call.store.get("images", given.get("image_id").getAsInt());
                JsonObject out = new JsonObject();
                out.add("pk", image.get("pk"));
                out.add("url", image.get("url"));
                option.add("image", out);
            }
            option.addProperty("author_pk", call.myPk());
            option.addProperty("is_approved", true);
            options.add(option);
        }
        if (options.size() < 2) throw ApiError.badRequest("A poll needs two options.");
        int pollPk = 0;
        for (Holder holder : all(call.store)) pollPk = Math.max(pollPk, holder.poll.get("pk").getAsInt());
        JsonObject poll = new JsonObject();
        poll.addProperty("pk", pollPk + 1);
        poll.addProperty("title", Store.string(post, "title"));
        poll.addProperty("text", Store.string(post, "text"));
        for (String key : new String[]{"end_date", "reminder_option", "show_voter_names", "allow_custom_options", "approve_custom_options"}) {
            if (body.has(key)) poll.add(key, body.get(key).deepCopy());
        }
        poll.add("options", options);
        poll.add("votes", new JsonObject());
        post.add("poll", poll);
        post.addProperty("post_type", "poll");
    }

    /** The post that holds a poll, with the poll. */
    private record Holder(JsonObject row, JsonObject poll) {
        int authorPk() {
            return Store.integer(row, "author_id", 0);
        }
    }

    static Reply poll(Call call) {
        Holder holder = holder(call, call.pathInt("pk"));
        return Reply.ok(Views.poll(call.store, holder.poll, call.me()));
    }

    /** Body {text, image}: a member proposes an option (and votes for it); 409 when one with that text exists. */
    static Reply addCustomOption(Call call) {
        Holder holder = holder(call, call.pathInt("pk"));
        checkCanVote(call, holder);
        if (!Store.bool(holder.poll, "allow_custom_options")) throw ApiError.forbidden("This poll takes no custom options.");
        String text = call.bodyString("text");
        if (text == null || text.isBlank()) throw ApiError.badRequest("This field may not be blank.");
        for (JsonElement option : holder.poll.getAsJsonArray("options")) {
            String existing = Store.string(option.getAsJsonObject(), "text");
            if (existing != null && existing.trim().toLowerCase(Locale.ROOT).equals(text.trim().toLowerCase(Locale.ROOT))) {
                throw ApiError.detail(409, "E4090", "This option already exists.");
            }
        }
        JsonObject option = new JsonObject();
        option.addProperty("pk", nextOptionPk(call.store));
        option.addProperty("text", text.trim());
        if (call.bodyString("image") != null) {
            JsonObject image = new JsonObject();
            image.addProperty("url", call.bodyString("image"));
            option.add("image", image);
        }
        option.addProperty("author_pk", call.myPk());
        // Options wait for the author's review unless the poll was made without it.
        option.addProperty("is_approved", holder.authorPk() == call.myPk()
                || holder.poll.has("approve_custom_options") && !Store.bool(holder.poll, "approve_custom_options"));
        holder.poll.getAsJsonArray("options").add(option);
        castVote(holder.poll, option.get("pk").getAsInt(), call.myPk());
        return Reply.created(Views.poll(call.store, holder.poll, call.me()));
    }

    /** `?approved=0&poll_id=`: the options of the caller's poll that wait for approval. */
    static Reply pendingOptions(Call call) {
        Integer pollPk = call.queryInt("poll_id");
        if (pollPk == null) throw ApiError.badRequest("\"poll_id\" is required.");
        Holder holder = holder(call, pollPk);
        checkOwner(call, holder);
        boolean approved = !"0".equals(call.query("approved"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement option : holder.poll.getAsJsonArray("options")) {
            if (approved(option.getAsJsonObject()) == approved) found.add(option.getAsJsonObject());
        }
        return Paging.page(call, found, option -> Views.pollOption(call.store, holder.poll, option));
    }

    /** Body {is_approved}: the poll author approves a pending option. */
    static Reply approve(Call call) {
        int optionPk = call.pathInt("pk");
        Holder holder = holderOfOption(call, optionPk);
        checkOwner(call, holder);
        JsonObject option = option(holder.poll, optionPk);
        if (call.bodyString("is_approved") != null) option.addProperty("is_approved", Boolean.parseBoolean(call.bodyString("is_approved")));
        return Reply.ok(Views.pollOption(call.store, holder.poll, option));
    }

    /** The poll author deletes any option, a user their own; its votes go with it. */
    static Reply deleteOption(Call call) {
        int optionPk = call.pathInt("pk");
        Holder holder = holderOfOption(call, optionPk);
        JsonObject option = option(holder.poll, optionPk);
        if (holder.authorPk() != call.myPk() && Store.integer(option, "author_pk", 0) != call.myPk()) {
            throw ApiError.forbidden("You do not have permission to perform this action.");
        }
        holder.poll.getAsJsonArray("options").remove(option);
        if (holder.poll.has("votes")) holder.poll.getAsJsonObject("votes").remove(String.valueOf(optionPk));
        return Reply.noContent();
    }

    /** A member votes for an approved option of an open poll; a vote for another option moves. */
    static Reply vote(Call call) {
        int optionPk = call.pathInt("pk");
        Holder holder = holderOfOption(call, optionPk);
        checkCanVote(call, holder);
        if (!approved(option(holder.poll, optionPk))) throw ApiError.forbidden("This option waits for approval.");
        castVote(holder.poll, optionPk, call.myPk());
        return Reply.created(Views.poll(call.store, holder.poll, call.me()));
    }

    static Reply removeVote(Call call) {
        int optionPk = call.pathInt("pk");
        Holder holder = holderOfOption(call, optionPk);
        checkCanVote(call, holder);
        JsonObject votes = holder.poll.getAsJsonObject("votes");
        if (votes == null || !votes.has(String.valueOf(optionPk))
                || !Store.containsInt(votes, String.valueOf(optionPk), call.myPk())) throw ApiError.notFound();
        Store.removeInt(votes, String.valueOf(optionPk), call.myPk());
        // The app's RxJava client reads a body here (it can't hand on an empty one).
        return Reply.ok(Views.poll(call.store, holder.poll, call.me()));
    }

    /** Who voted for an option: where the poll shows voter names, or to its author. */
    static Reply voters(Call call) {
        int optionPk = call.pathInt("pk");
        Holder holder = holderOfOption(call, optionPk);
        if (!Store.bool(holder.poll, "show_voter_names") && holder.authorPk() != call.myPk()) {
            throw ApiError.forbidden("The voters of this poll are private.");
        }
        List<JsonObject> found = new ArrayList<>();
        JsonObject votes = holder.poll.getAsJsonObject("votes");
        if (votes != null) for (int pk : Store.ints(votes, String.valueOf(optionPk))) {
            JsonObject user = call.store.find("users", pk);
            if (user != null) found.add(user);
        }
        return Paging.page(call, found, user -> Views.profile(call.store, user, call.me()));
    }

    private static void castVote(JsonObject poll, int optionPk, int userPk) {
        if (!poll.has("votes")) poll.add("votes", new JsonObject());
        JsonObject votes = poll.getAsJsonObject("votes");
        for (String key : votes.keySet()) Store.removeInt(votes, key, userPk);
        if (!votes.has(String.valueOf(optionPk))) votes.add(String.valueOf(optionPk), new JsonArray());
        Store.addInt(votes, String.valueOf(optionPk), userPk);
    }

    static boolean approved(JsonObject option) {
        return !option.has("is_approved") || Store.bool(option, "is_approved");
    }

    /** Members of the poll's chat room (else of its raft) vote while it is open. */
    private static void checkCanVote(Call call, Holder holder) {
        JsonObject room = call.store.find("chatrooms", Store.integer(holder.row, "chatroom_id", 0));
        JsonObject raft = call.store.find("rafts", Store.integer(holder.row, "raft_id", 0));
        if (room != null ? !Store.containsInt(room, "members", call.myPk())
                : raft == null || Views.rank(raft, call.myPk()) == null) throw ApiError.notMember();
        Date end = Store.parseDate(Store.string(holder.poll, "end_date"));
        if (end != null && end.getTime() <= System.currentTimeMillis()) throw ApiError.forbidden("This poll is closed.");
    }

    private static void checkOwner(Call call, Holder holder) {
        if (holder.authorPk() != call.myPk()) throw ApiError.forbidden("Only the poll's author may review its options.");
    }

    /** The poll with that pk, on a post the caller can see; 404 otherwise. */
    private static Holder holder(Call call, int pollPk) {
        for (Holder holder : all(call.store)) {
            if (holder.poll.get("pk").getAsInt() == pollPk && visible(call, holder)) return holder;
        }
        throw ApiError.notFound();
    }

    private static Holder holderOfOption(Call call, int optionPk) {
        for (Holder holder : all(call.store)) {
            if (option(holder.poll, optionPk) != null) {
                if (!visible(call, holder)) break;
                return holder;
            }
        }
        throw ApiError.notFound();
    }

    /** A poll of a chat room shows to its members, or to all when the room is public; else as its raft's posts. */
    private static boolean visible(Call call, Holder holder) {
        JsonObject room = call.store.find("chatrooms", Store.integer(holder.row, "chatroom_id", 0));
        if (room != null && Store.containsInt(room, "members", call.myPk())) return true;
        JsonObject raft = call.store.find("rafts", Store.integer(holder.row, "raft_id", room == null ? 0 : Store.integer(room, "raft_id", 0)));
        return (room == null || Store.bool(room, "public")) && raft != null && PostRoutes.visible(raft, call.myPk());
    }

    /** Polls live on posts (a chat poll's message names its post). */
    private static List<Holder> all(Store store) {
        List<Holder> found = new ArrayList<>();
        for (JsonObject row : store.rows("posts")) {
            if (row.has("poll") && row.get("poll").isJsonObject()) found.add(new Holder(row, row.getAsJsonObject("poll")));
        }
        return found;
    }

    private static JsonObject option(JsonObject poll, int optionPk) {
        for (JsonElement option : poll.getAsJsonArray("options")) {
            if (option.getAsJsonObject().get("pk").getAsInt() == optionPk) return option.getAsJsonObject();
        }
        return null;
    }

    /** Option pks are unique over every poll. */
    static int nextOptionPk(Store store) {
        int max = 0;
        for (Holder holder : all(store)) {
            for (JsonElement option : holder.poll.getAsJsonArray("options")) max = Math.max(max, option.getAsJsonObject().get("pk").getAsInt());
        }
        return max + 1;
    }
}
