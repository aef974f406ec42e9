/*
 * Part of the replacement server in stubs/server (test sources only): the Play Store pages of the
 * catalogue's apps on play.google.com (http port 80, https port 443), in the HTML shapes that
 * HtmlHelper's XPaths read, and the icons and install charts the pages and the backend point at.
 *
 *   /store/apps/details?id=<package>                              app details, 404 if unknown
 *   /store/search?q=&c=apps&start=&num=                           apps matching every word of q
 *   /store/apps/collection/<name>?start=&num=                     topselling_paid, topselling_free,
 *         topselling_new_paid, topselling_new_free, topgrossing, featured, tablet_featured
 *   /store/apps/category/<CODE>/collection/topselling_{paid,free}?start=&num=
 *   /icon/<package>.png, /chart/<package>.png                     drawn from the catalogue
 * Lists are paged by start and num (default 0 and 24); a page past the end has no cards.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class StorePages {

    private StorePages() {
    }

    static void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        Catalogue catalogue = StubServer.catalogue;
        if (path.startsWith("/icon/") || path.startsWith("/chart/")) {
            String name = path.substring(path.indexOf('/', 1) + 1).replaceAll("\\.png$", "");
            Catalogue.App app = catalogue.byPackage(name);
            if (app == null) {
                page(exchange, 404, "Not found", "<p>No such image.</p>");
            } else {
                StubServer.send(exchange, 200, "image/png", path.startsWith("/icon/") ? icon(app) : chart(app));
            }
            return;
        }
        if (path.equals("/store/apps/details")) {
            Catalogue.App app = catalogue.byPackage(query.getOrDefault("id", ""));
            if (app == null) {
                page(exchange, 404, "Not Found", "<p>We're sorry, the requested URL was not found on this server.</p>");
            } else {
                page(exchange, 200, app.name, details(app));
            }
            return;
        }
        List<Catalogue.App> list = null;
        String title = null;
        if (path.equals("/store/search")) {
            list = catalogue.search(query.getOrDefault("q", ""));
            title = "Search";
        } else if (path.startsWith("/store/apps/collection/")) {
            String name = path.substring("/store/apps/collection/".length());
            list = name.equals("featured") || name.equals("tablet_featured") ? catalogue.featured()
                    : catalogue.chart(chartType(name, null));
            title = name;
        } else if (path.matches("/store/apps/category/[^/]+/collection/[^/]+")) {
            String[] parts = path.split("/");
            list = catalogue.chart(chartType(parts[6], parts[4]));
            title = parts[4] + " " + parts[6];
        }
        if (list == null) {
            page(exchange, 404, "Not Found", "<p>We're sorry, the requested URL was not found on this server.</p>");
            return;
        }
        int start = Math.min(StubServer.intParam(query, "start", 0), list.size());
        int end = Math.min(start + StubServer.intParam(query, "num", 24), list.size());
        StringBuilder cards = new StringBuilder("<div class=\"id-card-list card-list two-cards\">\n");
        for (Catalogue.App app : list.subList(start, end)) {
            String link = "/store/apps/details?id=" + app.packageName;
            cards.append("<div class=\"card no-rationale square-cover apps small\"")
                    .append(" data-short-classes=\"card no-rationale square-cover apps tiny\">\n")
                    .append(" <div class=\"cover\"><a href=\"").append(link).append("\">")
                    .append("<img class=\"cover-image\" src=\"//play.google.com/icon/").append(app.packageName)
                    .append(".png\" alt=\"").append(escape(app.name)).append("\"></a></div>\n")
                    .append(" <div class=\"details\"><a class=\"title\" href=\"").append(link)
                    .append("\" title=\"").append(escape(app.name)).append("\">").append(escape(app.name))
                    .append("</a><div class=\"subtitle-container\"><a class=\"subtitle\" title=\"")
                    .append(escape(app.developer)).append("\">").append(escape(app.developer))
                    .append("</a><span class=\"display-price\">").append(displayPrice(app)).append("</span></div></div>\n")
                    .append("</div>\n");
        }
        cards.append("</div>\n");
        page(exchange, 200, title, cards.toString());
    }

    /** The backend's chart type for a collection name, within a category when one is given. */
    private static String chartType(String collection, String category) {
        String paid = collection.endsWith("_paid") ? "paid" : "free";
        if (category != null) {
            return collection.startsWith("topselling_") ? "category:" + paid + ":" + category.toLowerCase(Locale.ROOT) : "";
        }
        switch (collection) {
            case "topselling_paid":
            case "topselling_free":
                return "overall:" + paid;
            case "topselling_new_paid":
            case "topselling_new_free":
                return "new:" + paid;
            case "topgrossing":
                return "grossing";
            default:
                return "";
        }
    }

    private static String details(Catalogue.App app) {
        long now = System.currentTimeMillis();
        int[] votes = app.votes(0);
        int total = 0;
        int weighted = 0;
        for (int star = 0; star < 5; star++) {
            total += votes[star];
            weighted += (star + 1) * votes[star];
        }
        StringBuilder html = new StringBuilder();
        html.append("<meta itemprop=\"price\" content=\"").append(displayPrice(app)).append("\">\n");
        if (app.topDeveloper) {
            html.append("<meta itemprop=\"topDeveloperBadgeUrl\" content=\"//play.google.com/badge/top-developer.png\">\n");
        }
        if (app.editorsChoice) {
            html.append("<meta itemprop=\"editorsChoiceBadgeUrl\" content=\"//play.google.com/badge/editors-choice.png\">\n");
        }
        html.append("<div class=\"details-wrapper apps\">\n")
                .append("<div class=\"cover-container\"><img class=\"cover-image\" src=\"//play.google.com/icon/")
                .append(app.packageName).append(".png\" alt=\"Cover art\"></div>\n")
                .append("<div class=\"info-container\">\n")
                .append("<h1 class=\"document-title\"><div>").append(escape(app.name)).append("</div></h1>\n")
                .append("<a class=\"document-subtitle primary\" href=\"/store/apps/developer?id=")
                .append(URLEncoder.encode(app.developer, StandardCharsets.UTF_8)).append("\"><span itemprop=\"name\">").append(escape(app.developer))
                .append("</span></a>\n")
                .append("<a class=\"document-subtitle category\" href=\"/store/apps/category/").append(app.category)
                .append("\"><span itemprop=\"genre\">").append(escape(app.genre)).append("</span></a>\n");
        if (app.inAppPurchase) {
            html.append("<div class=\"inapp-msg\">Offers in-app purchases</div>\n");
        }
        html.append("</div>\n</div>\n")
                .append("<div class=\"details-section description simple contains-text-link apps-secondary-color\">")
                .append("<div class=\"id-app-orig-desc\">").append(escape(app.description)).append("</div></div>\n")
                .append("<div class=\"details-section reviews\">\n")
                .append("<div class=\"score-container\"><div class=\"score\">")
                .append(String.format(Locale.US, "%.1f", total == 0 ? 0.0 : weighted / (double) total))
                .append("</div></div>\n")
                .append("<div class=\"reviews-stats\"><span class=\"reviews-num\">").append(thousands(total))
                .append("</span></div>\n")
                .append("<div class=\"rating-histogram\">\n");
        for (int star = 4; star >= 0; star--) {
            html.append("<div class=\"rating-bar-container ").append(Catalogue.STARS[star])
                    .append("\"><span class=\"bar-number\">").append(thousands(votes[star])).append("</span></div>\n");
        }
        html.append("</div>\n</div>\n")
                .append("<div class=\"details-section metadata\">\n")
                .append("<div class=\"content\" itemprop=\"datePublished\">")
                .append(Catalogue.pageDate(now, app.versionDay())).append("</div>\n")
                .append("<div class=\"content\" itemprop=\"numDownloads\">").append(thousands(app.installsLow))
                .append(" - ").append(thousands(app.installsHigh)).append("</div>\n")
                .append("<div class=\"content\" itemprop=\"softwareVersion\"> ").append(escape(app.version()))
                .append(" </div>\n")
                .append("<div class=\"normalized-daily-installs-chart\"><img src=\"//play.google.com/chart/")
                .append(app.packageName).append(".png\"></div>\n")
                .append("</div>\n");
        return html.toString();
    }

    private static String displayPrice(Catalogue.App app) {
        // Prices are always shown in dollars with two decimals, where Google Play shows the
        // buyer's local currency.
        return app.isPaid() ? String.format(Locale.US, "$%.2f", app.price()) : "Free";
    }

    private static String thousands(long number) {
        return String.format(Locale.US, "%,d", number);
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>" + escape(title)
                + " - Google Play</title></head>\n<body>\n" + body + "</body></html>\n";
        StubServer.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** A square in the app's colour. */
    private static byte[] icon(Catalogue.App app) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(app.color));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        return png(image);
    }

    /** Bars of the new votes of each day in the catalogue, oldest on the left. */
    private static byte[] chart(Catalogue.App app) throws IOException {
        int days = app.days();
        int[] daily = new int[days];
        int max = 1;
        for (int day = 0; day < days; day++) {
            for (int star = 0; star < 5; star++) {
                daily[day] += app.dailyVotes[star][day];
            }
            max = Math.max(max, daily[day]);
        }
        BufferedImage image = new BufferedImage(days * 8, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.decode(app.color));
        for (int day = 0; day < days; day++) {
            int height = daily[day] * 58 / max;
            graphics.fillRect(day * 8 + 1, 60 - height, 6, height);
        }
        graphics.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
