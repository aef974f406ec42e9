/*
 * Part of the replacement server in stubs/server (test sources only): the servers the library
 * (dorrarix.*) calls at a base URL its caller passes. Served on every port of the server; the
 * library's plain-http clients (Notifier, PromoNotifier, WhitelistChecker, NewVersionNotifier)
 * reach it on port 80, e.g. http://updates.example/promo.json; the cloud-preferences client on
 * port 8080 or 80, e.g. base URL https://api.service.example:8080/.
 *
 *   PUT  /api/v1/store/<id>?now=<client millis>  body [changeset...]  → {"data":{...},"timestamp":t}
 *        each changeset {"clear":bool,"add":{key:value},"remove":{key:null},"t":millis} is applied
 *        in order; t is moved to the server's clock by (server now - now); timestamp is the
 *        latest change
 *   GET  /api/v1/store/<id>                                           → {"data":{...},"timestamp":t}
 *   POST /api/v1/pubsub?gcm=<registration id>                         → {"gcm":id}, recorded
 *   GET  /promo.json          PromoNotifier's item promoting a catalogue app
 *   GET  /whitelist.txt       the allow-list's e-mail addresses, one a line, encrypted as
 *                             SimpleCrypto.decrypt(seed, text) reads it: AES/ECB/PKCS5Padding with
 *                             the first 16 bytes of SHA-256(seed) as key, ciphertext in hex
 *   GET  /hd-update-v2.json   NewVersionNotifier.UpdateResult's fields
 * Stores belong to the account of the sign-in token (401 without one).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Account;
import stubserver.StubServer.Store;

final class LibraryEndpoints {

    private LibraryEndpoints() {
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = StubServer.query(exchange);
        if (method.equals("GET") && path.equals("/promo.json")) {
            StubServer.sendJson(exchange, 200, promo());
            return;
        }
        if (method.equals("GET") && path.equals("/whitelist.txt")) {
            String text = encrypt(StubServer.whitelistSeed, String.join("\n", StubServer.whitelist));
            StubServer.send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (method.equals("GET") && path.equals("/hd-update-v2.json")) {
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("latestVersionCode", StubServer.latestVersionCode);
            update.put("latestVersionName", StubServer.latestVersionName);
            update.put("requiredVersionCode", StubServer.requiredVersionCode);
            update.put("notes", StubServer.versionNotes);
            StubServer.sendJson(exchange, 200, update);
            return;
        }

        Account account = StubServer.account(exchange);
        if (account == null) {
            StubServer.sendJson(exchange, 401, StubServer.error("no valid sign-in token"));
            return;
        }
        if (method.equals("POST") && path.equals("/api/v1/pubsub") && query.containsKey("gcm")) {
            StubServer.registrations.put(query.get("gcm"), StubServer.accountName(account));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("gcm", query.get("gcm"));
            StubServer.sendJson(exchange, 200, reply);
            return;
        }
        if (!path.startsWith("/api/v1/store/") || !(method.equals("GET") || method.equals("PUT"))) {
            StubServer.sendJson(exchange, 404, StubServer.error("not found: " + method + " " + path));
            return;
        }
        String storeId = StubServer.decode(path.substring("/api/v1/store/".length()));
        String key = StubServer.accountName(account) + "/" + storeId;
        Store store = StubServer.stores.get(key);
        if (store == null) {
            store = new Store();
            StubServer.stores.put(key, store);
        }
        if (method.equals("PUT")) {
            long skew = query.containsKey("now") ? System.currentTimeMillis() - Long.parseLong(query.get("now")) : 0;
            for (Object item : (List<Object>) Json.parse(StubServer.body(exchange))) {
                Map<String, Object> changeset = (Map<String, Object>) item;
                if (Boolean.TRUE.equals(changeset.get("clear"))) {
                    store.data.clear();
                }
                if (changeset.get("add") != null) {
                    store.data.putAll((Map<String, Object>) changeset.get("add"));
                }
                if (changeset.get("remove") != null) {
                    store.data.keySet().removeAll(((Map<String, Object>) changeset.get("remove")).keySet());
                }
                long time = changeset.get("t") == null ? System.currentTimeMillis()
                        : Catalogue.number(changeset.get("t")).longValue() + skew;
                store.timestamp = Math.max(store.timestamp, time);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", store.data);
        reply.put("timestamp", store.timestamp);
        StubServer.sendJson(exchange, 200, reply);
    }

    /** The promo item in PromoNotifier's keys, made from the catalogue app it promotes. */
    private static Map<String, Object> promo() {
        Catalogue.App app = StubServer.catalogue.byPackage(StubServer.promoPackage);
        Map<String, Object> promo = new LinkedHashMap<>();
        promo.put("id", StubServer.promoId);
        promo.put("live", StubServer.promoLive);
        promo.put("developerOnly", false);
        promo.put("minVersion", 0);
        promo.put("rolloutRandom", 0);
        promo.put("englishOnly", false);
        promo.put("packageName", app.packageName);
        promo.put("title", app.name);
        promo.put("image", "http://play.google.com/icon/" + app.packageName + ".png");
        promo.put("link", "https://play.google.com/store/apps/details?id=" + app.packageName);
        Map<String, Object> promoted = new LinkedHashMap<>();
        promoted.put("package_name", app.packageName);
        promoted.put("app_name", app.name);
        promoted.put("developer_name", app.developer);
        promoted.put("price", app.price());
        promo.put("app", promoted);
        return promo;
    }

    private static String encrypt(String seed, String text) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
