/*
 * Replacement server (stubs/server, test sources only) for the servers the code talks to and that
 * can't be had here. One in-process JDK HttpServer answers, computed from stubs/catalogue.json and
 * the state it keeps:
 *  - port 8080 (https, api.service.example, api.stats-service.example): the app's backend
 *    (Backend) and the cloud-preferences store (LibraryEndpoints);
 *  - port 80 (play.google.com, updates.example) and 443 (https, play.google.com): the Play Store pages
 *    and icons (StorePages), and for the library's callers the promo item (/promo.json), the
 *    encrypted allow-list (/whitelist.txt), NewVersionNotifier's version JSON
 *    (/hd-update-v2.json) and the cloud-preferences store (LibraryEndpoints).
 * Every port serves every path; the list above is where the callers reach them. The host names
 * point here through stubs/hosts (-Djdk.net.hosts.file). Both https ports use one self-signed
 * certificate for all three https host names, target/stub-server/keystore.p12.
 *
 * Accounts are told apart by the Google token the sign-in stand-in gives ("token-" + account
 * name): on GETs in the header the app names "user:pass" (on the wire "user: pass: <pkg>#<token>"),
 * on POST/PUT as the password of Basic auth. A request to an account's data without such a token
 * answers 401.
 *
 * Tests: StubServer.start() (idempotent; also takes over the ports from a server started in
 * another class loader, e.g. another Robolectric sandbox), stop() (unreachable afterwards),
 * reset() (forgets accounts, stores, registrations and restores the defaults), setFailure(status)
 * (every request answers that HTTP status; 0 ends it) and the setters below. main() starts it
 * from the command line (run from the project root, so that stubs/catalogue.json is found).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final int BACKEND_PORT = 8080;
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final String CATALOGUE_FILE = "stubs/catalogue.json";
    static final String KEYSTORE_FILE = "target/stub-server/keystore.p12";
    static final String KEYSTORE_PASSWORD = "changeit";
    /** System property holding the running instance's stop(), seen by every class loader. */
    private static final String RUNNING_KEY = "stubserver.running";
    private static final AutoCloseable STOPPER = StubServer::stop;

    static final Object LOCK = new Object();

    private static List<HttpServer> servers;
    private static ExecutorService executor;

    static Catalogue catalogue;

    /** Account name → the account's data. */
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Account name + "/" + store id → cloud-preferences store. */
    static final Map<String, Store> stores = new HashMap<>();
    /** Push registration id → account name. */
    static final Map<String, String> registrations = new LinkedHashMap<>();
    static int failureStatus;
    static int maxWatched;
    static String whitelistSeed;
    static List<String> whitelist;
    static int promoId;
    static String promoPackage;
    static boolean promoLive;
    static int latestVersionCode;
    static String latestVersionName;
    static int requiredVersionCode;
    static String versionNotes;

    static final class Account {
        final String userId;
        /** Watched apps in the account's order. */
        final List<Watched> watched = new ArrayList<>();

        Account(String userId) {
            this.userId = userId;
        }
    }

    static final class Watched {
        final int appId;
        boolean notify = true;

        Watched(int appId) {
            this.appId = appId;
        }
    }

    static final class Store {
        final Map<String, Object> data = new LinkedHashMap<>();
        long timestamp;
    }

    private StubServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on ports " + BACKEND_PORT + ", " + HTTP_PORT + " and " + HTTPS_PORT);
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (servers != null) {
            return;
        }
        try {
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof AutoCloseable) {
                ((AutoCloseable) other).close();
            }
            catalogue = new Catalogue(Paths.get(CATALOGUE_FILE));
            reset();
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            HttpsServer backend = HttpsServer.create(new InetSocketAddress(BACKEND_PORT), 0);
            backend.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpsServer https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers = Arrays.asList(backend, HttpServer.create(new InetSocketAddress(HTTP_PORT), 0), https);
            for (HttpServer server : servers) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(executor);
                server.start();
            }
            System.getProperties().put(RUNNING_KEY, STOPPER);
        } catch (Exception e) {
            stop();
            throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (servers != null) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            servers = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        System.getProperties().remove(RUNNING_KEY, STOPPER);
    }

    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            stores.clear();
            registrations.clear();
            failureStatus = 0;
            maxWatched = 5;
            whitelistSeed = "allow-list seed";
            whitelist = new ArrayList<>();
            promoId = 1;
            promoPackage = catalogue.apps.get(0).packageName;
            promoLive = true;
            latestVersionCode = 1;
            latestVersionName = "1.0";
            requiredVersionCode = 1;
            versionNotes = "";
        }
    }

    /** Every request answers this HTTP status with no body; 0 serves normally again. */
    public static void setFailure(int status) {
        synchronized (LOCK) {
            failureStatus = status;
        }
    }

    /** The number of apps an account without a subscription may watch (default 5). */
    public static void setMaxWatched(int max) {
        synchronized (LOCK) {
            maxWatched = max;
        }
    }

    /** The e-mail addresses of the allow-list and the seed it is encrypted with. */
    public static void setWhitelist(String seed, String... emails) {
        synchronized (LOCK) {
            whitelistSeed = seed;
            whitelist = new ArrayList<>(Arrays.asList(emails));
        }
    }

    /** The promo item: its id, the catalogue app it promotes, and whether it is live. */
    public static void setPromo(int id, String packageName, boolean live) {
        synchronized (LOCK) {
            promoId = id;
            promoPackage = packageName;
            promoLive = live;
        }
    }

    public static void setLatestVersion(int versionCode, String versionName, int requiredCode, String notes) {
        synchronized (LOCK) {
            latestVersionCode = versionCode;
            latestVersionName = versionName;
            requiredVersionCode = requiredCode;
            versionNotes = notes;
        }
    }

    /** The package names an account watches, in its order. */
    public static List<String> watchedPackages(String accountName) {
        synchronized (LOCK) {
            List<String> packages = new ArrayList<>();
            Account account = accounts.get(accountName);
            if (account != null) {
                for (Watched watched : account.watched) {
                    packages.add(catalogue.byId(watched.appId).packageName);
                }
            }
            return packages;
        }
    }

    /** The package names an account watches with notifications on, in its order. */
    public static List<String> notifiedPackages(String accountName) {
        synchronized (LOCK) {
            List<String> packages = new ArrayList<>();
            Account account = accounts.get(accountName);
            if (account != null) {
                for (Watched watched : account.watched) {
                    if (watched.notify) {
                        packages.add(catalogue.byId(watched.appId).packageName);
                    }
                }
            }
            return packages;
        }
    }

    /** Push registration ids sent to /api/v1/pubsub, with the account that sent each. */
    public static Map<String, String> registrations() {
        synchronized (LOCK) {
            return new LinkedHashMap<>(registrations);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (LOCK) {
                String path = exchange.getRequestURI().getRawPath();
                if (failureStatus != 0) {
                    send(exchange, failureStatus, "text/plain", new byte[0]);
                } else if (path.startsWith("/api/v1/store/") || path.equals("/api/v1/pubsub")
                        || path.equals("/promo.json") || path.equals("/whitelist.txt")
                        || path.equals("/hd-update-v2.json")) {
                    LibraryEndpoints.handle(exchange, path);
                } else if (path.startsWith("/api/v1/") || path.startsWith("/subscribe/")) {
                    Backend.handle(exchange, path);
                } else if (path.startsWith("/store/") || path.startsWith("/icon/") || path.startsWith("/chart/")) {
                    StorePages.handle(exchange, path);
                } else {
                    sendJson(exchange, 404, error("not found: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The account a request is made for, from the sign-in token; null when there is none. Of
     * several Authorization headers the last counts.
     */
    static Account account(HttpExchange exchange) {
        String token = null;
        String user = exchange.getRequestHeaders().getFirst("user");
        List<String> authorizations = exchange.getRequestHeaders().get("Authorization");
        if (user != null && user.startsWith("pass:")) {
            String value = user.substring("pass:".length()).trim();
            token = value.substring(value.indexOf('#') + 1);
        } else if (authorizations != null && authorizations.get(authorizations.size() - 1).startsWith("Basic ")) {
            String basic = authorizations.get(authorizations.size() - 1).substring("Basic ".length()).trim();
            String credentials = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
            token = credentials.substring(credentials.indexOf(':') + 1);
        }
        if (token == null || !token.startsWith("token-") || token.length() == "token-".length()) {
            return null;
        }
        String name = token.substring("token-".length());
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account(String.valueOf(1000 + accounts.size() + 1));
            accounts.put(name, account);
            for (Object id : catalogue.accounts.getOrDefault(name, new ArrayList<>())) {
                account.watched.add(new Watched(((Number) id).intValue()));
            }
        }
        return account;
    }

    static String accountName(Account account) {
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (entry.getValue() == account) {
                return entry.getKey();
            }
        }
        return null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    /**
     * The caller's time_offset as milliseconds east of UTC. Read as "+05:30", "GMT-0800", "GMT+5"
     * or a plain number of hours, minutes, seconds or milliseconds (told apart by size); absent
     * means 0.
     */
    static long offsetMillis(String offset) {
        String text = offset == null ? "" : offset.trim();
        boolean named = text.startsWith("GMT") || text.startsWith("UTC");
        text = named ? text.substring(3) : text;
        if (text.isEmpty()) {
            return 0;
        }
        if (named || text.contains(":")) {
            int sign = text.startsWith("-") ? -1 : 1;
            String[] parts = text.replaceFirst("^[+-]", "").split(":");
            String hours = parts[0];
            String minutes = parts.length > 1 ? parts[1] : "0";
            if (parts.length == 1 && hours.length() > 2) {
                minutes = hours.substring(hours.length() - 2);
                hours = hours.substring(0, hours.length() - 2);
            }
            return sign * (Integer.parseInt(hours) * 3600000L + Integer.parseInt(minutes) * 60000L);
        }
        long number = (long) Double.parseDouble(text);
        long size = Math.abs(number);
        return size > 14 * 3600 ? number : size > 14 * 60 ? number * 1000 : size > 14 ? number * 60000 : number * 3600000;
    }

    /** The request body as text; the app's clients write their bodies in UTF-8. */
    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", message);
        return error;
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Gzips the body when the request accepts gzip, as the app's JSON clients ask. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The self-signed certificate for the https host names, which prepare-android.sh makes before
     * any test JVM starts (the JVM reads surefire's javax.net.ssl.trustStore once).
     */
    public static SSLContext sslContext() throws Exception {
        File file = new File(KEYSTORE_FILE);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
