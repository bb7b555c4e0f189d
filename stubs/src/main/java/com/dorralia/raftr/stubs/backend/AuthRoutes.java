// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Sign-up, login (with password or with a code sent to a phone), reactivation, login options,
 * password reset, logout and the FCM push tokens. What the backend "sends" (mail, SMS) is kept as
 * rows {pk, to, kind, code, link} of table "outbox".
 */
final class AuthRoutes {

    private AuthRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/user/", AuthRoutes::signUp)
                .add("POST", "/api/user/login/", AuthRoutes::login)
                .add("POST", "/api/user/login_phone/", AuthRoutes::loginWithPhone)
                .add("POST", "/api/user/reset_password/", AuthRoutes::resetPassword)
                .add("POST", "/api/phone/send_code/", AuthRoutes::sendPhoneCode)
                .add("POST", "/api/phone/verify_code/", AuthRoutes::verifyPhoneCode)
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

    /**
     * Body {first_name, last_name, class_year, email, password, registration_code, community,
     * persona, phone}: keeps a new account in the community, its email not yet confirmed, mails
     * the confirmation link and gives it the onboarding nudge. The email must be new and, without
     * the community's registration code, of one of its domains on a community open to sign-up.
     */
    static Reply signUp(Call call) {
        JsonObject errors = new JsonObject();
        for (String key : new String[]{"first_name", "last_name", "email", "password"}) {
            if (call.bodyString(key) == null || call.bodyString(key).isBlank()) errors.add(key, messages("This field may not be blank."));
        }
        String email = call.bodyString("email");
        if (email != null && call.store.userByEmail(email) != null) errors.add("email", messages("A user with this email already exists."));
        if (errors.size() > 0) throw new ApiError(400, errors);

        JsonObject community = call.store.get("communities", Store.integer(call.body, "community", 0));
        String code = call.bodyString("registration_code");
        if (code != null) {
            if (!CommunityRoutes.strings(community, "registration_codes").contains(code)) throw ApiError.badRequest("Invalid registration code.");
        } else if (!Store.bool(community, "account_creation") || communityForDomain(call.store, email) != community) {
            throw ApiError.forbidden("This email can't sign up to " + Store.string(community, "display_name") + ".");
        }
        int pk = CommentRoutes.nextPk(call.store.rows("users"));
        int communityPk = community.get("pk").getAsInt();
        JsonObject user = new JsonObject();
        user.addProperty("pk", pk);
        user.addProperty("email", email.trim().toLowerCase());
        user.addProperty("password", call.bodyString("password"));
        user.addProperty("first_name", call.bodyString("first_name").trim());
        user.addProperty("last_name", call.bodyString("last_name").trim());
        user.addProperty("analytics_id", "u-" + pk);
        String year = call.bodyString("class_year");
        if (year != null && year.matches("\\d+")) user.addProperty("graduation_year", Integer.parseInt(year));
        JsonArray phones = new JsonArray();
        String phone = call.bodyString("phone");
        if (phone != null) {
            JsonObject number = new JsonObject();
            int phonePk = 0;
            for (JsonObject other : call.store.rows("users")) {
                for (JsonElement held : other.has("phones") ? other.getAsJsonArray("phones") : new JsonArray()) {
                    phonePk = Math.max(phonePk, Store.integer(held.getAsJsonObject(), "pk", 0));
                }
            }
            number.addProperty("pk", phonePk + 1);
            number.addProperty("number", phone);
            number.addProperty("type", "mobile");
            number.addProperty("is_verified", codeChecked(call.store, phone));
            phones.add(number);
        }
        user.add("phones", phones);
        JsonArray communities = new JsonArray();
        communities.add(communityPk);
        user.add("communities", communities);
        user.addProperty("active_community", communityPk);
        user.addProperty("home_community", communityPk);
        if (call.body.has("persona") && !call.body.get("persona").isJsonNull()) user.addProperty("persona_id", call.body.get("persona").getAsInt());
        for (String list : new String[]{"following", "blocked", "unviewed_tooltips"}) user.add(list, new JsonArray());
        user.addProperty("account_status", "active");
        user.addProperty("email_confirmed", false);
        user.addProperty("read_only", false);
        call.store.rows("users").add(user);

        JsonObject nudge = new JsonObject();
        nudge.addProperty("pk", CommentRoutes.nextPk(call.store.rows("nudges")));
        nudge.addProperty("user_id", pk);
        nudge.addProperty("title", "onboarding");
        nudge.addProperty("read", false);
        call.store.rows("nudges").add(nudge);

        String confirmation = newCode(call.store, 20);
        send(call.store, email, "email_confirmation", confirmation, call.store.baseUrl() + "/api/user/confirm_email/" + confirmation + "/");
        return Reply.created(Views.profile(call.store, user, user));
    }

    /** Body {email}: mails a password reset link to an existing account; 404 for an unknown email. */
    static Reply resetPassword(Call call) {
        JsonObject user = call.store.userByEmail(call.bodyString("email"));
        if (user == null) throw ApiError.notFound();
        String code = newCode(call.store, 20);
        send(call.store, Store.string(user, "email"), "password_reset", code, call.store.baseUrl() + "/api/user/reset_password/" + code + "/");
        return Reply.ok(new JsonObject());
    }

    /** Body {number}: texts a six-digit code to the number. */
    static Reply sendPhoneCode(Call call) {
        String number = call.bodyString("number");
        if (number == null || digits(number).length() < 7) throw ApiError.badRequest("Enter a valid phone number.");
        send(call.store, number, "sms_code", newCode(call.store, 6), null);
        return Reply.ok(new JsonObject());
    }

    /** Body {number, code}: checks the last code texted to the number; a signed-in caller's number becomes verified. */
    static Reply verifyPhoneCode(Call call) {
        useCode(call);
        if (call.user != null) {
            for (JsonElement phone : call.user.has("phones") ? call.user.getAsJsonArray("phones") : new JsonArray()) {
                if (digits(Store.string(phone.getAsJsonObject(), "number")).equals(digits(call.bodyString("number")))) {
                    phone.getAsJsonObject().addProperty("is_verified", true);
                }
            }
        }
        return Reply.ok(new JsonObject());
    }

    /** Body {number, code}: logs in the account whose verified phone got that code. */
    static Reply loginWithPhone(Call call) {
        useCode(call);
        String number = digits(call.bodyString("number"));
        for (JsonObject user : call.store.rows("users")) {
            if ("deleted".equals(Store.string(user, "account_status")) || !user.has("phones")) continue;
            for (JsonElement phone : user.getAsJsonArray("phones")) {
                JsonObject p = phone.getAsJsonObject();
                if (Store.bool(p, "is_verified") && digits(Store.string(p, "number")).equals(number)) return session(call, user);
            }
        }
        throw ApiError.forbidden("No account uses this phone number.");
    }

    /** The last code texted to the body's number must equal the body's code; it can be used once. */
    private static void useCode(Call call) {
        String number = call.bodyString("number");
        JsonObject last = null;
        for (JsonObject row : call.store.rows("outbox")) {
            if ("sms_code".equals(Store.string(row, "kind")) && number != null && digits(Store.string(row, "to")).equals(digits(number))) last = row;
        }
        if (last == null || Store.bool(last, "used") || !Store.string(last, "code").equals(call.bodyString("code"))) {
            throw ApiError.badRequest("Invalid code.");
        }
        last.addProperty("used", true);
    }

    /** True when a code texted to the number was entered. */
    private static boolean codeChecked(Store store, String number) {
        for (JsonObject row : store.rows("outbox")) {
            if ("sms_code".equals(Store.string(row, "kind")) && digits(Store.string(row, "to")).equals(digits(number)) && Store.bool(row, "used")) return true;
        }
        return false;
    }

    /** Keeps what the backend sends in the outbox, as the user would read it. */
    static void send(Store store, String to, String kind, String code, String link) {
        JsonObject message = new JsonObject();
        message.addProperty("pk", CommentRoutes.nextPk(store.rows("outbox")));
        message.addProperty("to", to);
        message.addProperty("kind", kind);
        message.addProperty("code", code);
        if (link != null) message.addProperty("link", link);
        store.rows("outbox").add(message);
    }

    private static String newCode(Store store, int length) {
        StringBuilder code = new StringBuilder();
        String token = store.newToken(0);
        store.dropToken(token);
        for (char c : token.toCharArray()) if (code.length() < length) code.append(length == 6 ? (char) ('0' + c % 10) : c);
        return code.toString();
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    private static JsonArray messages(String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages;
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
