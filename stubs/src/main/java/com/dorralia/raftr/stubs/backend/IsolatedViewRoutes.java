// Stand-in for the app's backend, which can't be had here: what a post's own screen loads.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

/** One post, as the isolated view of a post (post, event, poll or list) loads it (its raft: RaftRoutes). */
final class IsolatedViewRoutes {

    private IsolatedViewRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/post/{pk}/", IsolatedViewRoutes::post);
    }

    /** A post the caller can see: of a raft they belong to, or of an open and listed one. */
    static Reply post(Call call) {
        JsonObject post = call.store.get("posts", call.pathInt("pk"));
        JsonObject raft = call.store.find("rafts", Store.integer(post, "raft_id", 0));
        if (raft == null || !PostRoutes.visible(raft, call.myPk())) throw ApiError.notFound();
        return Reply.ok(Views.post(call.store, post, call.me()));
    }
}
