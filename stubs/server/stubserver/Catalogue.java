/*
 * Part of the replacement server in stubs/server (test sources only): reads stubs/catalogue.json
 * and computes from it everything the backend and the Play Store pages answer: an app's JSON with
 * its history, the charts in rank order, search and featured lists. Dates in the catalogue are
 * days before today; they become timestamps counted back from the moment of the request, so
 * today's items always exist.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

final class Catalogue {

    static final long DAY = 24L * 3600 * 1000;
    /** Rank types as the app's RankType codes them, in the catalogue's key names. */
    static final String[] RANK_TYPES = {null, "overall", "category", "new", "grossing"};
    static final String[] STARS = {"one", "two", "three", "four", "five"};

    static final class App {
        int id;
        String packageName, name, developer, description, genre, category, color;
        long installsLow, installsHigh;
        boolean topDeveloper, editorsChoice, featured, inAppPurchase;
        /** Per rank type code 1..4: rank per day, oldest first, last is today. */
        int[][] rankings = new int[5][];
        int[] votesBefore = new int[5];
        /** Per star: new votes per day, oldest first, last is today. */
        int[][] dailyVotes = new int[5][];
        List<Map<String, Object>> prices, versions, events;

        int days() {
            return dailyVotes[0].length;
        }

        int rank(int type, int daysAgo) {
            int[] ranks = rankings[type];
            return ranks == null || daysAgo >= ranks.length ? -1 : ranks[ranks.length - 1 - daysAgo];
        }

        /** Star totals (one..five) held at the end of the day daysAgo. */
        int[] votes(int daysAgo) {
            int[] votes = votesBefore.clone();
            for (int star = 0; star < 5; star++) {
                for (int i = 0; i < days() - daysAgo; i++) {
                    votes[star] += dailyVotes[star][i];
                }
            }
            return votes;
        }

        /** The entry of prices/versions in force on the day daysAgo (the latest one not after it). */
        Map<String, Object> inForce(List<Map<String, Object>> entries, int daysAgo) {
            Map<String, Object> found = null;
            for (Map<String, Object> entry : entries) {
                int day = number(entry.get("day")).intValue();
                if (day >= daysAgo && (found == null || day < number(found.get("day")).intValue())) {
                    found = entry;
                }
            }
            return found;
        }

        double price() {
            Map<String, Object> entry = inForce(prices, 0);
            return entry == null ? 0 : number(entry.get("price")).doubleValue();
        }

        boolean isPaid() {
            return price() > 0;
        }

        String version() {
            Map<String, Object> entry = inForce(versions, 0);
            return entry == null ? "Varies" : (String) entry.get("version");
        }

        int versionDay() {
            Map<String, Object> entry = inForce(versions, 0);
            return entry == null ? days() - 1 : number(entry.get("day")).intValue();
        }
    }

    final List<App> apps = new ArrayList<>();
    /** Account name → the ids of the apps it watches when it first calls. */
    final Map<String, List<Object>> accounts;

    @SuppressWarnings("unchecked")
    Catalogue(Path file) throws IOException {
        Map<String, Object> root = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        accounts = (Map<String, List<Object>>) (Map<String, ?>) root.get("accounts");
        for (Object item : (List<Object>) root.get("apps")) {
            Map<String, Object> json = (Map<String, Object>) item;
            App app = new App();
            app.id = number(json.get("id")).intValue();
            app.packageName = (String) json.get("package");
            app.name = (String) json.get("name");
            app.developer = (String) json.get("developer");
            app.description = (String) json.get("description");
            app.genre = (String) json.get("genre");
            app.category = (String) json.get("category");
            app.color = (String) json.get("color");
            List<Object> installs = (List<Object>) json.get("installs");
            app.installsLow = number(installs.get(0)).longValue();
            app.installsHigh = number(installs.get(1)).longValue();
            app.topDeveloper = Boolean.TRUE.equals(json.get("top_developer"));
            app.editorsChoice = Boolean.TRUE.equals(json.get("editors_choice"));
            app.featured = Boolean.TRUE.equals(json.get("featured"));
            app.inAppPurchase = Boolean.TRUE.equals(json.get("in_app_purchase"));
            Map<String, Object> rankings = (Map<String, Object>) json.get("rankings");
            for (int type = 1; type < RANK_TYPES.length; type++) {
                app.rankings[type] = ints(rankings.get(RANK_TYPES[type]));
            }
            Map<String, Object> ratings = (Map<String, Object>) json.get("ratings");
            app.votesBefore = ints(ratings.get("before"));
            for (int star = 0; star < 5; star++) {
                app.dailyVotes[star] = ints(ratings.get(STARS[star]));
            }
            app.prices = (List<Map<String, Object>>) (List<?>) json.get("prices");
            app.versions = (List<Map<String, Object>>) (List<?>) json.get("versions");
            app.events = (List<Map<String, Object>>) (List<?>) json.get("events");
            apps.add(app);
        }
    }

    App byPackage(String packageName) {
        for (App app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    App byId(int id) {
        for (App app : apps) {
            if (app.id == id) {
                return app;
            }
        }
        return null;
    }

    /**
     * A chart by the backend's type name: overall:paid, overall:free, grossing, new:paid, new:free,
     * category:paid:<code>, category:free:<code>. Apps ranked today, best first; null for an
     * unknown type.
     */
    List<App> chart(String type) {
        String[] parts = type.split(":");
        int rankType;
        switch (parts[0]) {
            case "overall": rankType = 1; break;
            case "category": rankType = 2; break;
            case "new": rankType = 3; break;
            case "grossing": rankType = 4; break;
            default: return null;
        }
        if (rankType == 4 ? parts.length != 1 : parts.length != (rankType == 2 ? 3 : 2)) {
            return null;
        }
        List<App> chart = new ArrayList<>();
        for (App app : apps) {
            boolean inChart = app.rank(rankType, 0) != -1;
            if (rankType != 4) {
                inChart &= app.isPaid() == parts[1].equals("paid");
            }
            if (rankType == 2) {
                inChart &= app.category.equalsIgnoreCase(parts[2]);
            }
            if (inChart) {
                chart.add(app);
            }
        }
        chart.sort(Comparator.comparingInt(app -> app.rank(rankType, 0)));
        return chart;
    }

    List<App> featured() {
        List<App> featured = new ArrayList<>();
        for (App app : apps) {
            if (app.featured) {
                featured.add(app);
            }
        }
        return featured;
    }

    /** Apps whose name, developer or package name holds every word of the query, in any case. */
    List<App> search(String query) {
        List<App> found = new ArrayList<>();
        for (App app : apps) {
            String text = (app.name + " " + app.developer + " " + app.packageName).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches) {
                found.add(app);
            }
        }
        return found;
    }

    /**
     * The app as the backend sends it, with its history. Ratings and each rank type keep one
     * snapshot (the newest) per time_interval, the intervals counted in the caller's local time.
     */
    Map<String, Object> appJson(App app, long now, long offsetMillis, long intervalMillis, int sequence,
            boolean notify) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", app.id);
        json.put("package_name", app.packageName);
        json.put("app_name", app.name);
        json.put("developer_name", app.developer);
        json.put("version", app.version());
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        format.setTimeZone(new SimpleTimeZone((int) offsetMillis, "local"));
        json.put("updated_date", format.format(new Date(now - app.versionDay() * DAY)));
        json.put("sequence", sequence);
        json.put("icon_url", "http://play.google.com/icon/" + app.packageName + ".png");
        json.put("top_developer", app.topDeveloper);
        json.put("editors_choice", app.editorsChoice);
        json.put("featured_app", app.featured);
        json.put("category", app.genre);
        json.put("category_ranking", app.rank(2, 0));
        json.put("overall_ranking", app.rank(1, 0));
        json.put("installation", app.installsLow + " - " + app.installsHigh);
        json.put("chart_url", "http://play.google.com/chart/" + app.packageName + ".png");
        json.put("price", app.price());
        json.put("in_app_purchase", app.inAppPurchase);
        json.put("notify", notify);

        List<Object> ratings = new ArrayList<>();
        Set<Long> buckets = new HashSet<>();
        for (int daysAgo = 0; daysAgo < app.days(); daysAgo++) {
            long time = now - daysAgo * DAY;
            if (!buckets.add(Math.floorDiv(time + offsetMillis, intervalMillis))) {
                continue;
            }
            int[] votes = app.votes(daysAgo);
            int total = 0;
            int weighted = 0;
            Map<String, Object> rating = item(app, 0, daysAgo, time);
            for (int star = 0; star < 5; star++) {
                rating.put(STARS[star] + "star_votes", votes[star]);
                total += votes[star];
                weighted += (star + 1) * votes[star];
            }
            rating.put("average_votes", total);
            rating.put("average_rating", total == 0 ? 0.0 : Math.round(weighted * 100.0 / total) / 100.0);
            ratings.add(rating);
        }
        json.put("ratings", ratings);

        List<Object> rankings = new ArrayList<>();
        for (int type = 1; type < RANK_TYPES.length; type++) {
            int[] ranks = app.rankings[type];
            if (ranks == null || Arrays.stream(ranks).allMatch(rank -> rank == -1)) {
                continue;
            }
            buckets.clear();
            for (int daysAgo = 0; daysAgo < ranks.length; daysAgo++) {
                long time = now - daysAgo * DAY;
                if (buckets.add(Math.floorDiv(time + offsetMillis, intervalMillis))) {
                    Map<String, Object> ranking = item(app, type, daysAgo, time);
                    ranking.put("rank_type", type);
                    ranking.put("rank", app.rank(type, daysAgo));
                    rankings.add(ranking);
                }
            }
        }
        json.put("rankings", rankings);

        List<Object> events = new ArrayList<>();
        for (int i = 0; i < app.events.size(); i++) {
            Map<String, Object> source = app.events.get(i);
            Map<String, Object> event = item(app, 5, i, now - number(source.get("day")).intValue() * DAY);
            event.put("event_type", source.get("type"));
            event.put("event_category", source.get("category"));
            event.put("event_text", source.get("text"));
            events.add(event);
        }
        json.put("events", events);

        List<Object> prices = new ArrayList<>();
        for (int i = 0; i < app.prices.size(); i++) {
            Map<String, Object> source = app.prices.get(i);
            Map<String, Object> price = item(app, 6, i, now - number(source.get("day")).intValue() * DAY);
            price.put("price", source.get("price"));
            prices.add(price);
        }
        json.put("prices", prices);

        List<Object> versions = new ArrayList<>();
        for (int i = 0; i < app.versions.size(); i++) {
            Map<String, Object> source = app.versions.get(i);
            long time = now - number(source.get("day")).intValue() * DAY;
            Map<String, Object> version = item(app, 7, i, time);
            version.put("version", source.get("version"));
            version.put("updated_date", time);
            versions.add(version);
        }
        json.put("versions", versions);
        return json;
    }

    /**
     * A history entry with an id unique across apps (the app keeps them under one primary key):
     * app id, kind (0 rating, 1-4 rank type, 5 event, 6 price, 7 version) and index.
     */
    private static Map<String, Object> item(App app, int kind, int index, long time) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", app.id * 100000 + kind * 10000 + index);
        item.put("app_id", app.id);
        item.put("timestamp", time);
        return item;
    }

    /** The date a page shows for a day before today, e.g. "March 5, 2015". */
    static String pageDate(long now, int daysAgo) {
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        return format.format(new Date(now - daysAgo * DAY));
    }

    static Number number(Object value) {
        return (Number) value;
    }

    private static int[] ints(Object list) {
        List<?> values = (List<?>) list;
        int[] ints = new int[values.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = number(values.get(i)).intValue();
        }
        return ints;
    }
}
