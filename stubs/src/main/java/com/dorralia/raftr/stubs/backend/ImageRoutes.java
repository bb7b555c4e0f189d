// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

/** Image uploads: each keeps an image row {pk, url} whose pk a profile, raft or post may then name. */
final class ImageRoutes {

    private ImageRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/image/", ImageRoutes::upload);
    }

    /** A multipart upload of one image by a signed-in user; answers {pk, url}. */
    static Reply upload(Call call) {
        JsonObject image = new JsonObject();
        int pk = CommentRoutes.nextPk(call.store.rows("images"));
        image.addProperty("pk", pk);
        image.addProperty("url", call.store.baseUrl() + "/media/images/" + pk + ".jpg");
        image.add("owner_id", call.me().get("pk"));
        call.store.rows("images").add(image);
        return Reply.created(image.deepCopy());
    }
}
