// Stand-in for the app's backend, which can't be had here: the campus app's connected systems.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The campus systems ("app_connections") of the caller's active community, and what each holds
 * for the caller's student_id: courses (LMS), the advisor (ADV), student information (SIS) and
 * tuition (FIN) widgets. A system of another community, or of another type, is not found.
 */
final class CampusRoutes {

    private CampusRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/appconnection/", CampusRoutes::connections);
        router.add("GET", "/api/appconnection/{app_id}/courses/", CampusRoutes::courses);
        router.add("GET", "/api/appconnection/{app_id}/advisor_widget/", call -> widget(call, "ADV"));
        router.add("GET", "/api/appconnection/{app_id}/sis_widget/", call -> widget(call, "SIS"));
        router.add("GET", "/api/appconnection/{app_id}/fin_widget/", call -> widget(call, "FIN"));
    }

    static Reply connections(Call call) {
        int community = Store.integer(call.me(), "active_community", 0);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject row : call.store.rows("app_connections")) {
            if (Store.integer(row, "community", -1) == community) mine.add(row);
        }
        return Paging.page(call, mine, row -> {
            JsonObject out = new JsonObject();
            for (String key : List.of("app_id", "type", "name")) out.add(key, row.get(key));
            return out;
        });
    }

    /** `{courses: [...]}`: the caller's courses in this learning system. */
    static Reply courses(Call call) {
        JsonObject connection = connection(call, "LMS");
        String student = Store.string(call.me(), "student_id");
        JsonArray courses = new JsonArray();
        for (JsonObject row : call.store.rows("campus_courses")) {
            if (mine(row, connection, student)) {
                JsonObject course = row.deepCopy();
                for (String key : List.of("pk", "app_id", "student_id")) course.remove(key);
                courses.add(course);
            }
        }
        JsonObject body = new JsonObject();
        body.add("courses", courses);
        return Reply.ok(body);
    }

    /** The caller's widget in this system; 404 when it holds none for their student_id. */
    static Reply widget(Call call, String type) {
        JsonObject connection = connection(call, type);
        String student = Store.string(call.me(), "student_id");
        for (JsonObject row : call.store.rows("campus_widgets")) {
            if (mine(row, connection, student)) return Reply.ok(row.getAsJsonObject("widget").deepCopy());
        }
        throw ApiError.notFound();
    }

    private static JsonObject connection(Call call, String type) {
        JsonObject connection = call.store.find("app_connections", "app_id", call.params.get("app_id"));
        if (connection == null || !type.equals(Store.string(connection, "type"))
                || Store.integer(connection, "community", -1) != Store.integer(call.me(), "active_community", 0)) {
            throw ApiError.notFound();
        }
        return connection;
    }

    private static boolean mine(JsonObject row, JsonObject connection, String student) {
        return student != null && student.equals(Store.string(row, "student_id"))
                && Store.string(connection, "app_id").equals(Store.string(row, "app_id"));
    }
}
