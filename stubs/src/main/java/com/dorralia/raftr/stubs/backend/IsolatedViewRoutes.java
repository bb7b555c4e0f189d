// Stand-in for the app's backend, which can't be had here: what a post's own screen loads.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

/** One post and one raft, as the isolated view of a post (post, event, poll or list) loads them. */
final class IsolatedViewRoutes {

    private IsolatedViewRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/post/{pk}/", IsolatedViewRoutes::post)
                .add("GET", "/api/raft/{pk}/", IsolatedViewRoutes::raft);
    }

    /** A post the caller can see: of a raft they belong to, or of an open and listed one. */
    static Reply post(Call call) {
        JsonObject post = call.store.get("posts", call.pathInt("pk"));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
        return Reply.ok(Views.post(call.store, post, call.me()));
    }

    /** A raft of one of the caller's communities. */
    static Reply raft(Call call) {
        JsonObject raft = call.store.get("rafts", call.pathInt("pk"));
        if (!Store.containsInt(call.me(), "communities", Store.integer(raft, "community_id", 0))) throw ApiError.notFound();
        return Reply.ok(Views.raft(call.store, raft, call.me()));
    }
}
