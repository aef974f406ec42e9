/*
 * Part of the replacement server in stubs/server (test sources only): the app's backend, reached
 * at https://api.service.example:8080 and https://api.stats-service.example:8080. Each account's
 * watched apps are kept in memory; app data comes from the catalogue. It is also the billing side:
 * no account has a subscription, and the buy page ends in buy_failure.
 *
 *   GET  /api/v1/user/apps/watched?time_offset=&time_interval=   {"apps":[App...]}
 *   GET  /api/v1/user/apps                                       {"apps":[App...]} (the same list)
 *   GET  /api/v1/user/apps/quicklist                             {"app_ids":[id...]}
 *   POST /api/v1/user/apps/watch {"package_name":p}              App; 409 if watched, 404 if unknown
 *   POST /api/v1/user/apps/unwatch/<id>?time_offset=             {"apps":[...]} left; 404 if not watched
 *   POST /api/v1/user/apps/reorder {"app_ids":[...]}             {"apps":[...]} in that order
 *   POST /api/v1/user/apps/update {"app_ids":[...],"app_notifies":[...]}  order and notify flags
 *   GET  /api/v1/charts/<type>/?time_offset=&offset=&limit=      {"apps":[...]} best rank first
 *   GET  /api/v1/apps/<package>?time_offset=&time_interval=      App with its history
 *   GET  /api/v1/user/subscription                               {"user_id","active":false,"max_watched"}
 *   GET  /subscribe/buy?uid=                                     redirect to /subscribe/buy_failure
 * History keeps one rating and one rank per type for each time_interval (default a day).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Account;
import stubserver.StubServer.Watched;

final class Backend {

    private Backend() {
    }

    static void handle(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> query = StubServer.query(exchange);
        long now = System.currentTimeMillis();
        long offset = StubServer.offsetMillis(query.get("time_offset"));
        long interval = StubServer.intParam(query, "time_interval", 86400) * 1000L;
        if (interval <= 0) {
            interval = Catalogue.DAY;
        }

        if (method.equals("GET") && path.startsWith("/api/v1/charts/")) {
            String type = StubServer.decode(path.substring("/api/v1/charts/".length()).replaceAll("/+$", ""));
            List<Catalogue.App> chart = StubServer.catalogue.chart(type);
            if (chart == null) {
                StubServer.sendJson(exchange, 404, StubServer.error("unknown chart: " + type));
                return;
            }
            int from = Math.min(StubServer.intParam(query, "offset", 0), chart.size());
            int to = Math.min(from + StubServer.intParam(query, "limit", 20), chart.size());
            Account account = StubServer.account(exchange);
            List<Object> apps = new ArrayList<>();
            for (int i = from; i < to; i++) {
                Watched watched = account == null ? null : find(account, chart.get(i).id);
                apps.add(StubServer.catalogue.appJson(chart.get(i), now, offset, interval, i,
                        watched == null || watched.notify));
            }
            StubServer.sendJson(exchange, 200, object("apps", apps));
            return;
        }
        if (method.equals("GET") && path.startsWith("/api/v1/apps/")) {
            String packageName = StubServer.decode(path.substring("/api/v1/apps/".length()));
            Catalogue.App app = StubServer.catalogue.byPackage(packageName);
            if (app == null) {
                StubServer.sendJson(exchange, 404, StubServer.error("unknown app: " + packageName));
                return;
            }
            Account account = StubServer.account(exchange);
            Watched watched = account == null ? null : find(account, app.id);
            int sequence = watched == null ? 0 : account.watched.indexOf(watched);
            StubServer.sendJson(exchange, 200, StubServer.catalogue.appJson(app, now, offset, interval, sequence,
                    watched == null || watched.notify));
            return;
        }
        if (method.equals("GET") && path.equals("/subscribe/buy")) {
            // No payment can be made here: the page ends where the app looks for buy_failure.
            String uid = query.getOrDefault("uid", "");
            exchange.getResponseHeaders().set("Location", "/subscribe/buy_failure?uid=" + uid);
            StubServer.send(exchange, 302, "text/html; charset=utf-8", new byte[0]);
            return;
        }
        if (method.equals("GET") && path.equals("/subscribe/buy_failure")) {
            String page = "<html><head><title>Subscription</title></head><body>"
                    + "<p>The payment was not completed. No subscription was bought.</p></body></html>";
            StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.startsWith("/api/v1/user/")) {
            StubServer.sendJson(exchange, 404, StubServer.error("not found: " + path));
            return;
        }

        Account account = StubServer.account(exchange);
        if (account == null) {
            StubServer.sendJson(exchange, 401, StubServer.error("no valid sign-in token"));
            return;
        }
        if (method.equals("GET") && (path.equals("/api/v1/user/apps/watched") || path.equals("/api/v1/user/apps"))) {
            StubServer.sendJson(exchange, 200, object("apps", watchedApps(account, now, offset, interval)));
        } else if (method.equals("GET") && path.equals("/api/v1/user/apps/quicklist")) {
            List<Object> ids = new ArrayList<>();
            for (Watched watched : account.watched) {
                ids.add(watched.appId);
            }
            StubServer.sendJson(exchange, 200, object("app_ids", ids));
        } else if (method.equals("GET") && path.equals("/api/v1/user/subscription")) {
            Map<String, Object> subscription = new LinkedHashMap<>();
            subscription.put("user_id", account.userId);
            subscription.put("active", false);
            subscription.put("max_watched", StubServer.maxWatched);
            StubServer.sendJson(exchange, 200, subscription);
        } else if (method.equals("POST") && path.equals("/api/v1/user/apps/watch")) {
            Object packageName = Json.parseObject(StubServer.body(exchange)).get("package_name");
            Catalogue.App app = StubServer.catalogue.byPackage(String.valueOf(packageName));
            if (app == null) {
                StubServer.sendJson(exchange, 404, StubServer.error("unknown app: " + packageName));
            } else if (find(account, app.id) != null) {
                StubServer.sendJson(exchange, 409, StubServer.error("already watched: " + packageName));
            } else {
                account.watched.add(new Watched(app.id));
                StubServer.sendJson(exchange, 200, StubServer.catalogue.appJson(app, now, offset, interval,
                        account.watched.size() - 1, true));
            }
        } else if (method.equals("POST") && path.startsWith("/api/v1/user/apps/unwatch/")) {
            int appId = Integer.parseInt(path.substring("/api/v1/user/apps/unwatch/".length()));
            Watched watched = find(account, appId);
            if (watched == null) {
                StubServer.sendJson(exchange, 404, StubServer.error("not watched: " + appId));
            } else {
                account.watched.remove(watched);
                StubServer.sendJson(exchange, 200, object("apps", watchedApps(account, now, offset, interval)));
            }
        } else if (method.equals("POST")
                && (path.equals("/api/v1/user/apps/reorder") || path.equals("/api/v1/user/apps/update"))) {
            Map<String, Object> body = Json.parseObject(StubServer.body(exchange));
            List<?> ids = (List<?>) body.get("app_ids");
            List<?> notifies = (List<?>) body.get("app_notifies");
            // The listed apps come first, in the order given; watched apps not listed keep their
            // order after them.
            List<Watched> ordered = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.size(); i++) {
                Watched watched = find(account, Catalogue.number(ids.get(i)).intValue());
                if (watched != null && !ordered.contains(watched)) {
                    if (notifies != null && i < notifies.size()) {
                        watched.notify = Boolean.TRUE.equals(notifies.get(i));
                    }
                    ordered.add(watched);
                }
            }
            for (Watched watched : account.watched) {
                if (!ordered.contains(watched)) {
                    ordered.add(watched);
                }
            }
            account.watched.clear();
            account.watched.addAll(ordered);
            StubServer.sendJson(exchange, 200, object("apps", watchedApps(account, now, offset, interval)));
        } else {
            StubServer.sendJson(exchange, 404, StubServer.error("not found: " + method + " " + path));
        }
    }

    private static List<Object> watchedApps(Account account, long now, long offset, long interval) {
        List<Object> apps = new ArrayList<>();
        for (int i = 0; i < account.watched.size(); i++) {
            Watched watched = account.watched.get(i);
            apps.add(StubServer.catalogue.appJson(StubServer.catalogue.byId(watched.appId), now, offset, interval,
                    i, watched.notify));
        }
        return apps;
    }

    private static Watched find(Account account, int appId) {
        for (Watched watched : account.watched) {
            if (watched.appId == appId) {
                return watched;
            }
        }
        return null;
    }

    private static Map<String, Object> object(String key, Object value) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put(key, value);
        return object;
    }
}
