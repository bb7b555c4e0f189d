// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory data: one list of JSON objects per kind ("users", "communities", "rafts", ...), as
 * loaded from the seed, plus the login tokens. Seed strings "now", "now+2d", "now-3h", "now+90m"
 * become dates relative to the load time. Handlers run one at a time (see [Backend]).
 */
public final class Store {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Pattern RELATIVE_DATE = Pattern.compile("now(?:([+-])(\\d+)([dhm]))?");

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String baseUrl = "";

    Store(JsonObject seed) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : entry.getValue().getAsJsonArray()) {
                rows.add(resolveDates(row, now).getAsJsonObject());
            }
            tables.put(entry.getKey(), rows);
        }
    }

    /** The seed [name], with the rows of each part file that its "_parts" list names appended. */
    static Store fromResource(String name) {
        JsonObject seed = readJson(name);
        JsonElement parts = seed.remove("_parts");
        if (parts != null) for (JsonElement part : parts.getAsJsonArray()) {
            for (Map.Entry<String, JsonElement> table : readJson(part.getAsString()).entrySet()) {
                if (!table.getValue().isJsonArray()) continue;
                if (!seed.has(table.getKey())) seed.add(table.getKey(), new JsonArray());
                seed.getAsJsonArray(table.getKey()).addAll(table.getValue().getAsJsonArray());
            }
        }
        return new Store(seed);
    }

    private static JsonObject readJson(String name) {
        InputStream in = Store.class.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("Seed not found on the class path: " + name);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of every row of one kind, as held now (for tests that check what the backend holds). */
    public synchronized JsonArray all(String kind) {
        JsonArray copy = new JsonArray();
        for (JsonObject row : rows(kind)) copy.add(row.deepCopy());
        return copy;
    }

    String baseUrl() {
        return baseUrl;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    List<JsonObject> rows(String kind) {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The row of a kind whose key ("pk" unless given) equals value, or null. */
    JsonObject find(String kind, String key, Object value) {
        String wanted = String.valueOf(value);
        for (JsonObject row : rows(kind)) {
            JsonElement v = row.get(key);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(wanted)) return row;
        }
        return null;
    }

    JsonObject find(String kind, int pk) {
        return find(kind, "pk", pk);
    }

    /** Like [find], but 404 when missing. */
    JsonObject get(String kind, int pk) {
        JsonObject row = find(kind, pk);
        if (row == null) throw ApiError.notFound();
        return row;
    }

    JsonObject userByEmail(String email) {
        if (email == null) return null;
        for (JsonObject user : rows("users")) {
            if (user.get("email").getAsString().equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    String newToken(int userPk) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 20; i++) token.append(String.format("%02x", random.nextInt(256)));
        tokens.put(token.toString(), userPk);
        return token.toString();
    }

    JsonObject userForToken(String token) {
        Integer pk = tokens.get(token);
        return pk == null ? null : find("users", pk);
    }

    void dropToken(String token) {
        tokens.remove(token);
    }

    static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    static Date parseDate(String value) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    // Helpers for JSON arrays of numbers held on rows (members, following, unviewed tooltips...).

    static List<Integer> ints(JsonObject row, String key) {
        List<Integer> values = new ArrayList<>();
        JsonElement array = row.get(key);
        if (array != null && array.isJsonArray()) for (JsonElement e : array.getAsJsonArray()) values.add(e.getAsInt());
        return values;
    }

    static boolean containsInt(JsonObject row, String key, int value) {
        return ints(row, key).contains(value);
    }

    static void addInt(JsonObject row, String key, int value) {
        if (containsInt(row, key, value)) return;
        if (!row.has(key) || !row.get(key).isJsonArray()) row.add(key, new JsonArray());
        row.getAsJsonArray(key).add(value);
    }

    static void removeInt(JsonObject row, String key, int value) {
        JsonElement array = row.get(key);
        if (array != null && array.isJsonArray()) array.getAsJsonArray().remove(new JsonPrimitive(value));
    }

    static String string(JsonObject row, String key) {
        JsonElement v = row.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static int integer(JsonObject row, String key, int fallback) {
        JsonElement v = row.get(key);
        return v == null || v.isJsonNull() ? fallback : v.getAsInt();
    }

    static boolean bool(JsonObject row, String key) {
        JsonElement v = row.get(key);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    private static JsonElement resolveDates(JsonElement element, long now) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), resolveDates(e.getValue(), now));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) copy.add(resolveDates(e, now));
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(element.getAsString());
            if (m.matches()) {
                long offset = 0;
                if (m.group(1) != null) {
                    long amount = Long.parseLong(m.group(2));
                    long unit = switch (m.group(3)) {
                        case "d" -> 86_400_000L;
                        case "h" -> 3_600_000L;
                        default -> 60_000L;
                    };
                    offset = (m.group(1).equals("-") ? -1 : 1) * amount * unit;
                }
                return new JsonPrimitive(formatDate(new Date(now + offset)));
            }
        }
        return element;
    }
}
