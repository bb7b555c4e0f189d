// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/** Login, reactivation, login options, logout and the FCM push tokens. */
final class AuthRoutes {

    private AuthRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/user/login/", AuthRoutes::login)
                .add("POST", "/api/user/reactivate/", AuthRoutes::reactivate)
                .add("GET", "/api/user/login_options/", AuthRoutes::loginOptions)
                .add("POST", "/api/user/logout/", AuthRoutes::logout)
                .add("POST", "/api/user/fcm_token/", AuthRoutes::addFcmToken)
                .add("DELETE", "/api/user/fcm_token/", AuthRoutes::deleteFcmToken);
    }

    /** Body {email (or username), password}: answers {token, profile}; a wrong pair is a 403. */
    static Reply login(Call call) {
        return session(call, checkedUser(call));
    }

    /** Body {email, password}: lifts a suspension or a pending deletion, then answers like login. */
    static Reply reactivate(Call call) {
        JsonObject user = checkedUser(call);
        user.addProperty("account_status", "active");
        user.remove("deletion_date");
        return session(call, user);
    }

    private static JsonObject checkedUser(Call call) {
        String email = call.bodyString("email") != null ? call.bodyString("email") : call.bodyString("username");
        String password = call.bodyString("password");
        if (email == null || password == null) throw ApiError.badRequest("Email and password are required.");
        JsonObject user = call.store.userByEmail(email);
        if (user == null || !password.equals(Store.string(user, "password"))
                || "deleted".equals(Store.string(user, "account_status"))) {
            throw ApiError.forbidden("Unable to log in with provided credentials.");
        }
        return user;
    }

    private static Reply session(Call call, JsonObject user) {
        JsonObject body = new JsonObject();
        body.addProperty("token", call.store.newToken(user.get("pk").getAsInt()));
        body.add("profile", Views.profile(call.store, user, user));
        return Reply.ok(body);
    }

    /**
     * What the login screen offers for an email: whether the account exists, its status, and the
     * community (the user's home one, else the one owning the email domain) with its SSO setting.
     */
    static Reply loginOptions(Call call) {
        String email = call.query("email");
        if (email == null) throw ApiError.badRequest("\"email\" is required.");
        JsonObject user = call.store.userByEmail(email);
        JsonObject community = null;
        if (user != null) community = call.store.find("communities", Store.integer(user, "home_community", 0));
        if (community == null) community = communityForDomain(call.store, email);

        JsonObject options = new JsonObject();
        options.addProperty("exists", user != null);
        if (community != null) {
            options.add("community", Views.community(community));
            options.addProperty("sso_enabled", Store.bool(community, "sso_enabled"));
        } else {
            options.addProperty("sso_enabled", false);
        }
        if (user != null) {
            String status = Store.string(user, "account_status");
            options.addProperty("account_status", status == null ? "active" : status);
            options.addProperty("deleted", "deleted".equals(status));
            String deletion = Store.string(user, "deletion_date");
            if (deletion != null) {
                Date date = Store.parseDate(deletion);
                long days = date == null ? 0 : TimeUnit.MILLISECONDS.toDays(date.getTime() - System.currentTimeMillis());
                options.addProperty("remaining_days_for_deletion", Math.max(0, days));
            }
        } else {
            options.addProperty("deleted", false);
        }
        return Reply.ok(options);
    }

    static Reply logout(Call call) {
        call.me();
        call.store.dropToken(call.token);
        return Reply.noContent();
    }

    /** Body {token, bundle_id}: keeps the device token on the user. */
    static Reply addFcmToken(Call call) {
        JsonObject user = call.me();
        String token = call.bodyString("token");
        if (token == null) throw ApiError.badRequest("\"token\" is required.");
        removeFcmToken(user, token);
        JsonObject device = new JsonObject();
        device.addProperty("token", token);
        device.addProperty("bundle_id", call.bodyString("bundle_id"));
        if (!user.has("fcm_tokens")) user.add("fcm_tokens", new JsonArray());
        user.getAsJsonArray("fcm_tokens").add(device);
        return Reply.created(device.deepCopy());
    }

    static Reply deleteFcmToken(Call call) {
        removeFcmToken(call.me(), call.bodyString("token"));
        return Reply.noContent();
    }

    private static void removeFcmToken(JsonObject user, String token) {
        if (!user.has("fcm_tokens")) return;
        Iterator<JsonElement> devices = user.getAsJsonArray("fcm_tokens").iterator();
        while (devices.hasNext()) {
            String held = Store.string(devices.next().getAsJsonObject(), "token");
            if (token == null || token.equals(held)) devices.remove();
        }
    }

    static JsonObject communityForDomain(Store store, String email) {
        int at = email.lastIndexOf('@');
        if (at < 0) return null;
        String domain = email.substring(at + 1).toLowerCase();
        for (JsonObject community : store.rows("communities")) {
            for (String d : CommunityRoutes.strings(community, "email_domains")) {
                if (d.equalsIgnoreCase(domain)) return community;
            }
        }
        return null;
    }
}
