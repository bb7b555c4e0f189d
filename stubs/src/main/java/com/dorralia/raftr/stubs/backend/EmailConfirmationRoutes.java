// Stand-in for the app's backend, which can't be had here: the link of the confirmation mail.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonObject;

/**
 * What the user's browser opens from the email confirmation mail. The mails the backend "sends" are
 * rows {pk, to, kind, code, link} of table "outbox"; kind "email_confirmation" links to
 * `<base url>/api/user/confirm_email/<code>/`.
 */
final class EmailConfirmationRoutes {

    private EmailConfirmationRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/user/confirm_email/{code}/", EmailConfirmationRoutes::confirm);
    }

    /**
     * Marks the mail's address confirmed on its user (`"email_confirmed": true`) and tells the
     * "/users" sockets waiting on that address (`update` with `validated`).
     */
    static Reply confirm(Call call) {
        JsonObject mail = null;
        for (JsonObject row : call.store.rows("outbox")) {
            if ("email_confirmation".equals(Store.string(row, "kind")) && call.params.get("code").equals(Store.string(row, "code"))) mail = row;
        }
        if (mail == null) throw ApiError.notFound();
        String email = Store.string(mail, "to");
        JsonObject user = call.store.userByEmail(email);
        if (user == null) throw ApiError.notFound();
        user.addProperty("email_confirmed", true);
        call.sockets.emailConfirmed(email);
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("email_confirmed", true);
        return Reply.ok(body);
    }
}
