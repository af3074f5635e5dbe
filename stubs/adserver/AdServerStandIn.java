/*
 * STAND-IN for the ad network's server, which cannot be had here. It is not that service:
 * a small HTTP server on 127.0.0.1 that answers the paths the ad SDK (com.valvalix.mean)
 * calls, by path whatever the host, so that the SDK's code runs. The JVM's
 * http.proxyHost/http.proxyPort point at it (startAsProxy); what it hands out (pictures,
 * downloads, pages) is addressed as http://localhost:PORT/..., which the JVM asks directly.
 *
 * It keeps a small catalogue of ads, hands the banner ads out in turn, serves the offer wall
 * as a plain page, records each stat report by device (imei), ad and step, and credits the
 * points of a step the first time a device reports an ad installed or activated.
 *
 * Alone: java stubs/adserver/AdServerStandIn.java PORT [PACKAGE=VERSION]
 * With PACKAGE=VERSION, a connect from PACKAGE at an older app_version is told of VERSION.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class AdServerStandIn {

    /** One ad of the catalogue; clickEvent 1 opens a page, 2 downloads an app. */
    static final class Ad {
        final int id;
        final String appName;
        final String packageName;
        final int clickEvent;
        final int installPoint;
        final int activePoint;
        final Color color;

        Ad(int id, String appName, String packageName, int clickEvent, int installPoint, int activePoint, Color color) {
            this.id = id;
            this.appName = appName;
            this.packageName = packageName;
            this.clickEvent = clickEvent;
            this.installPoint = installPoint;
            this.activePoint = activePoint;
            this.color = color;
        }
    }

    private static final List<Ad> CATALOGUE = List.of(
            new Ad(101, "NewsDaily", "com.example.newsdaily", 1, 0, 0, new Color(0x1E, 0x5A, 0xA8)),
            new Ad(102, "SpeedChess", "com.example.speedchess", 2, 30, 20, new Color(0xC0, 0x39, 0x2B)),
            new Ad(201, "StarFarm", "com.example.starfarm", 2, 50, 25, new Color(0x27, 0xAE, 0x60)),
            new Ad(202, "WordHunt", "com.example.wordhunt", 2, 40, 10, new Color(0x8E, 0x44, 0xAD)));

    private final HttpServer server;
    private final String base;
    private final String updatePackage;
    private final String updateVersion;
    private final List<String> reports = new ArrayList<String>();
    private final Set<String> credited = new HashSet<String>();
    private int turn;

    /** update is PACKAGE=VERSION, or null for no update notice. */
    public AdServerStandIn(int port, String update) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        String[] parts = update == null ? new String[0] : update.split("=", 2);
        updatePackage = parts.length == 2 ? parts[0] : null;
        updateVersion = parts.length == 2 ? parts[1] : null;
    }

    /** Starts on a free port and points this JVM's HTTP proxy settings at it. */
    public static AdServerStandIn startAsProxy(String update) throws IOException {
        AdServerStandIn standIn = new AdServerStandIn(0, update);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether a device reported this step (displayed, clicked, downloaded, installed, actived) of the ad. */
    public synchronized boolean reported(String step, int adId) {
        for (String report : reports) {
            if (report.startsWith(step.toLowerCase() + " " + adId + " ")) {
                return true;
            }
        }
        return false;
    }

    /** The offer as the wall's page hands it to wallboard.dispatch('download', ...). */
    public String offer(int adId) {
        return offerJson(find(adId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parse(uri.getRawQuery());
        try {
            if (path.equals("/api/sdk/connect")) {
                send(exchange, "application/json", connect(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/sdk/ad/get")) {
                send(exchange, "application/json", nextAd().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/sdk/wallboard")) {
                send(exchange, "text/html; charset=utf-8", wall().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/sdk/stat/") || path.startsWith("/api/sdk/wallboard/stat/")) {
                String step = path.substring(path.lastIndexOf('/') + 1);
                send(exchange, "application/json", stat(step, query).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/picture/")) {
                send(exchange, "image/png", picture(find(number(path))));
            } else if (path.startsWith("/download/")) {
                String name = path.substring("/download/".length());
                send(exchange, "application/vnd.android.package-archive",
                        ("placeholder package " + name + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/page/")) {
                Ad ad = find(number(path));
                send(exchange, "text/html; charset=utf-8", ("<html><body><h1>" + ad.appName
                        + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private String connect(Map<String, String> query) {
        String data = "";
        String version = query.get("app_version");
        if (updatePackage != null && updatePackage.equals(query.get("package_name")) && version != null
                && compareVersions(updateVersion, version) > 0) {
            data = "\"update_app_name\":\"" + updatePackage + "\",\"update_url\":\"" + base + "/download/"
                    + updatePackage + "-" + updateVersion + ".apk\"";
        }
        return "{\"state\":\"success\",\"data\":{" + data + "}}";
    }

    private synchronized String nextAd() {
        List<Ad> banners = new ArrayList<Ad>();
        for (Ad ad : CATALOGUE) {
            if (ad.id < 200) {
                banners.add(ad);
            }
        }
        Ad ad = banners.get(turn++ % banners.size());
        String target = ad.clickEvent == 1 ? base + "/page/" + ad.id : base + "/download/" + ad.appName + ".apk";
        return "{\"state\":\"success\",\"data\":{\"picture_url\":\"" + base + "/picture/" + ad.id + ".png\","
                + "\"target_url\":\"" + target + "\",\"app_name\":\"" + ad.appName + "\",\"ad_id\":" + ad.id
                + ",\"layout_format\":1,\"click_event\":" + ad.clickEvent + ",\"track_id\":\"t" + ad.id
                + "\",\"package_name\":\"" + ad.packageName + "\"}}";
    }

    private String wall() {
        StringBuilder offers = new StringBuilder();
        StringBuilder rows = new StringBuilder();
        for (Ad ad : CATALOGUE) {
            if (ad.id < 200) {
                continue;
            }
            offers.append(offers.length() == 0 ? "" : ",").append('"').append(ad.id).append("\":").append(offerJson(ad));
            rows.append("<p>").append(ad.appName).append(" +").append(ad.installPoint + ad.activePoint)
                    .append(" <button id=\"b").append(ad.id)
                    .append("\" onclick=\"wallboard.dispatch('download', JSON.stringify(offers['")
                    .append(ad.id).append("']))\">下载</button></p>\n");
        }
        return "<html><head><meta charset=\"utf-8\"><script>\nvar offers = {" + offers + "};\n"
                + "function updateState(id, state) { document.getElementById('b' + id).innerHTML = "
                + "['下载', '已安装', '安装', '下载中'][state]; }\n"
                + "window.onload = function () { var states = JSON.parse(wallboard.dispatch('checkstate', "
                + "JSON.stringify(offers))); for (var id in states) updateState(id, states[id].state); };\n"
                + "</script></head><body>\n" + rows
                + "<button onclick=\"wallboard.dispatch('backPage1', '{}')\">返回</button>\n</body></html>\n";
    }

    private String offerJson(Ad ad) {
        return "{\"download_url\":\"" + base + "/download/" + ad.appName + ".apk\",\"app_name\":\"" + ad.appName
                + "\",\"package_name\":\"" + ad.packageName + "\",\"ad_id\":" + ad.id + ",\"point\":"
                + (ad.installPoint + ad.activePoint) + ",\"steps_point\":{\"install\":" + ad.installPoint
                + ",\"active\":[" + ad.activePoint + "]},\"page_level\":1}";
    }

    private synchronized String stat(String step, Map<String, String> query) {
        step = step.toLowerCase();
        Ad ad;
        try {
            ad = find(Integer.parseInt(String.valueOf(query.get("ad_id"))));
        } catch (IllegalArgumentException e) {
            return "{\"state\":\"error\",\"data\":{\"return_point\":\"false\",\"point\":0},\"message\":\"unknown ad\"}";
        }
        String device = query.get("imei");
        reports.add(step + " " + ad.id + " " + device);
        int point = step.equals("installed") ? ad.installPoint : step.equals("actived") ? ad.activePoint : 0;
        boolean first = point > 0 && credited.add(step + " " + ad.id + " " + device);
        return "{\"state\":\"success\",\"data\":{\"return_point\":\"" + first + "\",\"point\":" + point + "}}";
    }

    private static Ad find(int id) {
        for (Ad ad : CATALOGUE) {
            if (ad.id == id) {
                return ad;
            }
        }
        throw new IllegalArgumentException("no ad " + id);
    }

    private static int number(String path) {
        return Integer.parseInt(path.replaceAll("\\D", ""));
    }

    private static byte[] picture(Ad ad) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(ad.color);
        graphics.fillRect(0, 0, 320, 50);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServerStandIn standIn = new AdServerStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("ad server stand-in on " + standIn.base);
    }
}
