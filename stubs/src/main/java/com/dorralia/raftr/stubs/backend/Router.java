// Stand-in for the app's backend, which can't be had here.
package com.dorralia.raftr.stubs.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method + path pattern routing. Patterns are paths like "/api/user/{pk}/follow/"; a `{name}`
 * segment matches any one segment. Where several patterns match, the one with more literal
 * segments wins, so "/api/user/me/" beats "/api/user/{pk}/".
 */
final class Router {

    interface Handler {
        Reply handle(Call call);
    }

    private record Route(String method, String[] segments, int literals, Handler handler) {
    }

    /** A found route and the values of its `{name}` segments. */
    record Match(Handler handler, Map<String, String> params) {
    }

    private final List<Route> routes = new ArrayList<>();

    Router add(String method, String pattern, Handler handler) {
        String[] segments = split(pattern);
        int literals = 0;
        for (String s : segments) if (!s.startsWith("{")) literals++;
        routes.add(new Route(method, segments, literals, handler));
        routes.sort(Comparator.comparingInt((Route r) -> r.literals).reversed());
        return this;
    }

    /** The route for method and path; 404 when no pattern fits, 405 when only the method differs. */
    Match find(String method, String path) {
        String[] segments = split(path);
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = match(route.segments, segments);
            if (params == null) continue;
            if (route.method.equals(method)) return new Match(route.handler, params);
            pathKnown = true;
        }
        if (pathKnown) throw ApiError.detail(405, "E4050", "Method \"" + method + "\" not allowed.");
        throw ApiError.notFound();
    }

    private static Map<String, String> match(String[] pattern, String[] path) {
        if (pattern.length != path.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            if (p.startsWith("{") && p.endsWith("}")) params.put(p.substring(1, p.length() - 1), path[i]);
            else if (!p.equals(path[i])) return null;
        }
        return params;
    }

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
