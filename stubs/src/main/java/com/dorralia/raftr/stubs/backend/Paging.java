// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Cuts a list into `{count, links: {next}, result: [...]}` pages by the `page` and `limit` query. */
final class Paging {

    static final int DEFAULT_LIMIT = 20;

    private Paging() {
    }

    static <T> Reply page(Call call, List<T> items, Function<T, JsonElement> render) {
        Integer pageParam = call.queryInt("page");
        Integer limitParam = call.queryInt("limit");
        int page = pageParam == null || pageParam < 1 ? 1 : pageParam;
        int limit = limitParam == null || limitParam < 1 ? DEFAULT_LIMIT : limitParam;
        int from = Math.min((page - 1) * limit, items.size());
        int to = Math.min(from + limit, items.size());

        JsonArray result = new JsonArray();
        for (T item : items.subList(from, to)) result.add(render.apply(item));
        JsonObject links = new JsonObject();
        links.add("next", null);
        if (to < items.size()) links.addProperty("next", nextUrl(call, page + 1));
        JsonObject body = new JsonObject();
        body.addProperty("count", items.size());
        body.add("links", links);
        body.add("result", result);
        if (call.query.getOrDefault("related", List.of()).contains("topic")) body.add("related", relatedTopics(result));
        return Reply.ok(body);
    }

    /** With `related=topic`: `{topic: {pk: topic}}` for the topics of the page's posts and rafts. */
    private static JsonObject relatedTopics(JsonArray result) {
        JsonObject topics = new JsonObject();
        for (JsonElement item : result) {
            if (!item.isJsonObject()) continue;
            JsonObject row = item.getAsJsonObject();
            if (row.has("topics")) for (JsonElement t : row.getAsJsonArray("topics")) topics.add(t.getAsJsonObject().get("pk").getAsString(), t);
            if (row.has("topic") && row.get("topic").isJsonObject()) topics.add(row.getAsJsonObject("topic").get("pk").getAsString(), row.get("topic"));
        }
        JsonObject related = new JsonObject();
        related.add("topic", topics);
        return related;
    }

    private static String nextUrl(Call call, int nextPage) {
        StringBuilder url = new StringBuilder(call.store.baseUrl()).append(call.path).append("?page=").append(nextPage);
        for (Map.Entry<String, List<String>> entry : call.query.entrySet()) {
            if (entry.getKey().equals("page")) continue;
            for (String value : entry.getValue()) {
                url.append('&').append(encode(entry.getKey())).append('=').append(encode(value));
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
