/*
 * Stand-in for the program's map web service: the hosts maps.example, site.example and
 * maps-home.example under /GoogleMaps/, which MapDownloadPanel, MapDownloader and MarkersUploader
 * call. It is a separate program, not part of the application's build; it runs on this machine:
 *
 *     java stubs/mapserver/MapServer.java [port]        (default port 80, as the program's URLs name none)
 *
 * and the program reaches it through the JVM setting -Djdk.net.hosts.file=stubs/hosts.
 *
 *   GET  /GoogleMaps/index.php?sid=S[&u=1][&lon=&lat=&z=&t=&w=&h=]  page to choose a map (form filled from
 *                                                      the query, else the sid's saved choice); lists the
 *                                                      sid's uploaded position points when u=1
 *   POST /GoogleMaps/index.php (the page's form)       stores the choice for the sid ("save map")
 *   POST /GoogleMaps/downloadMap.php (sid)             the chosen map as XML, or <error>text</error>
 *   GET|POST /GoogleMaps/tile.php?t=&z=&x=&y=          one 256-pixel tile as PNG: plain fill and graticule
 *   POST /GoogleMaps/saveMarkers.php (sid, markers)    stores the <pms> document and answers OK
 *
 * Maps use spherical Mercator tiling (world of 256 * 2^zoom pixels, 256-pixel tiles). Choices and
 * markers are kept in memory per session id. Query values of a GET are taken as sent (the program
 * does not encode its sid in the link); form bodies are URL-decoded.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapServer {
    static final String[] TYPES = {"Map", "Satellite", "Hybrid", "Terrain"};
    static final Color[] FILLS = {new Color(242, 239, 233), new Color(48, 78, 56), new Color(72, 98, 78), new Color(224, 216, 188)};
    static final Color[] LINES = {new Color(90, 110, 190), new Color(235, 235, 130), new Color(255, 255, 255), new Color(150, 105, 60)};
    static final double[] STEPS = {30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 0.00005};
    static final double EARTH_RADIUS = 6371000; // metres
    /** per sid: the chosen map {lon, lat, zoom, type, width, height}, and the uploaded <pms> document */
    static final Map<String, double[]> choices = new ConcurrentHashMap<>();
    static final Map<String, String> markers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/GoogleMaps/", MapServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Map service stand-in listening on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/GoogleMaps/".length());
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery(), false);
            Map<String, String> f = post ? params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), true) : new HashMap<>();
            if (name.equals("index.php") || name.isEmpty()) page(ex, post ? f : q, post);
            else if (name.equals("downloadMap.php")) download(ex, f.get("sid"));
            else if (name.equals("tile.php")) tile(ex, q);
            else if (name.equals("saveMarkers.php")) send(ex, 200, "text/plain", saveMarkers(f.get("sid"), f.get("markers")));
            else send(ex, 404, "text/plain", "Not found: " + name);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "Bad request: " + e);
        }
    }

    static Map<String, String> params(String s, boolean decode) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(decode ? URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8) : pair.substring(0, i),
                             decode ? URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8) : pair.substring(i + 1));
        }
        return m;
    }

    // Spherical Mercator: longitude/latitude <-> world pixels at a zoom
    static double size(int z) { return 256 * Math.pow(2, z); }
    static double worldX(double lon, int z) { return (lon + 180) / 360 * size(z); }
    static double worldY(double lat, int z) { double s = Math.sin(Math.toRadians(lat)); return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size(z); }
    static double lon(double x, int z) { return x / size(z) * 360 - 180; }
    static double lat(double y, int z) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size(z))))); }
    static double norm(double lon) { return lon - 360 * Math.floor((lon + 180) / 360); }
    static String fmt(double v) { return String.format(Locale.ROOT, "%.8f", v); }

    /** World pixel of the map's top left corner: the chosen centre lies in pixel (width/2, height/2). */
    static long[] origin(double[] c) {
        int z = (int) c[2];
        return new long[] {(long) Math.floor(worldX(c[0], z)) - (long) c[4] / 2, (long) Math.floor(worldY(c[1], z)) - (long) c[5] / 2};
    }

    /** The tiles covering the map: {left, top, tile x, tile y}; x wraps round the world, rows beyond the poles are left out. */
    static List<long[]> tiles(double[] c) {
        int z = (int) c[2];
        long[] o = origin(c);
        long n = 1L << z;
        List<long[]> l = new ArrayList<>();
        for (long ty = Math.floorDiv(o[1], 256); ty <= Math.floorDiv(o[1] + (long) c[5] - 1, 256); ty++)
            for (long tx = Math.floorDiv(o[0], 256); tx <= Math.floorDiv(o[0] + (long) c[4] - 1, 256); tx++)
                if (ty >= 0 && ty < n) l.add(new long[] {tx * 256 - o[0], ty * 256 - o[1], Math.floorMod(tx, n), ty});
        return l;
    }

    static String tileQuery(double[] c, long[] t, String amp) {
        return "?t=" + (int) c[3] + amp + "z=" + (int) c[2] + amp + "x=" + t[2] + amp + "y=" + t[3];
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    static void download(HttpExchange ex, String sid) throws IOException {
        double[] c = sid == null ? null : choices.get(sid);
        if (c == null) {
            send(ex, 200, "text/xml", "<error>No map has been saved for this session: choose a map on the homepage and click \"save map\" first.</error>");
            return;
        }
        int z = (int) c[2], w = (int) c[4], h = (int) c[5];
        long[] o = origin(c);
        double neLat = lat(o[1], z), neLon = lon(o[0] + w, z), swLat = lat(o[1] + h, z), swLon = lon(o[0], z);
        StringBuilder x = new StringBuilder("<map><mapWidth>").append(w).append("</mapWidth><mapHeight>").append(h)
            .append("</mapHeight><mapCenterLon>").append(fmt(norm(lon(o[0] + w / 2 + 0.5, z))))
            .append("</mapCenterLon><mapCenterLat>").append(fmt(lat(o[1] + h / 2 + 0.5, z)))
            .append("</mapCenterLat><mapZoom>").append(z).append("</mapZoom><mapTypeIndex>").append((int) c[3])
            .append("</mapTypeIndex><mapDst>").append(String.format(Locale.ROOT, "%.3f", distance(neLat, neLon, swLat, swLon)))
            .append("</mapDst><mapNELat>").append(fmt(neLat)).append("</mapNELat><mapNELon>").append(fmt(norm(neLon)))
            .append("</mapNELon><mapSWLat>").append(fmt(swLat)).append("</mapSWLat><mapSWLon>").append(fmt(norm(swLon)))
            .append("</mapSWLon><tiles>");
        String host = ex.getRequestHeaders().getFirst("Host");
        String src = "http://" + (host != null ? host : "maps.example") + "/GoogleMaps/tile.php";
        for (long[] t : tiles(c))
            x.append("<img><left>").append(t[0]).append("</left><top>").append(t[1]).append("</top><src>")
             .append(src).append(tileQuery(c, t, "&amp;")).append("</src></img>");
        send(ex, 200, "text/xml", x.append("</tiles></map>").toString());
    }

    static void tile(HttpExchange ex, Map<String, String> q) throws IOException {
        int t = Integer.parseInt(q.get("t")), z = Integer.parseInt(q.get("z"));
        long tx = Long.parseLong(q.get("x")), ty = Long.parseLong(q.get("y"));
        if (t < 0 || t >= TYPES.length || z < 0 || z > 22 || tx < 0 || ty < 0 || tx >= 1L << z || ty >= 1L << z) {
            send(ex, 404, "text/plain", "No such tile");
            return;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(FILLS[t]);
        g.fillRect(0, 0, 256, 256);
        g.setColor(LINES[t]);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        double step = STEPS[0]; // finest step keeping meridians at least 64 pixels apart
        for (double s : STEPS) if (s * size(z) / 360 >= 64) step = s;
        double x0 = tx * 256.0, y0 = ty * 256.0;
        for (long k = (long) Math.ceil(lon(x0, z) / step); k * step < lon(x0 + 256, z); k++) {
            int x = (int) Math.floor(worldX(k * step, z) - x0);
            g.drawLine(x, 0, x, 255);
            g.drawString(label(k * step), x + 2, 12);
        }
        for (long k = (long) Math.ceil(lat(y0 + 256, z) / step); k * step <= lat(y0, z); k++) {
            int y = (int) Math.floor(worldY(k * step, z) - y0);
            g.drawLine(0, y, 255, y);
            g.drawString(label(k * step), 2, y - 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    static String label(double v) {
        return BigDecimal.valueOf(Math.round(v * 1e5) / 1e5).stripTrailingZeros().toPlainString();
    }

    static Document xml(String s) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s)));
    }

    static String saveMarkers(String sid, String pms) {
        if (sid == null || sid.isEmpty()) return "Error: no session id (sid) received.";
        try {
            if (!xml(pms).getDocumentElement().getTagName().equals("pms")) return "Error: the position points are no <pms> document.";
        } catch (Exception e) {
            return "Error: the position points could not be read: " + e.getMessage();
        }
        markers.put(sid, pms);
        return "OK";
    }

    /** The uploaded position points of a sid as {lat, lon}. */
    static List<double[]> points(String sid) {
        List<double[]> l = new ArrayList<>();
        try {
            NodeList pms = xml(markers.get(sid)).getElementsByTagName("pm");
            for (int i = 0; i < pms.getLength(); i++) {
                Element e = (Element) pms.item(i);
                l.add(new double[] {Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon"))});
            }
        } catch (Exception e) {
            // none uploaded (or unreadable)
        }
        return l;
    }

    /** A choice from the form or query values, or null when one is missing or out of range. */
    static double[] choice(Map<String, String> p) {
        try {
            double[] c = {Double.parseDouble(p.get("lon").trim()), Double.parseDouble(p.get("lat").trim()), Integer.parseInt(p.get("z").trim()),
                          Integer.parseInt(p.get("t").trim()), Integer.parseInt(p.get("w").trim()), Integer.parseInt(p.get("h").trim())};
            return Math.abs(c[0]) <= 180 && Math.abs(c[1]) <= 85 && c[2] >= 0 && c[2] <= 20 && c[3] >= 0 && c[3] < TYPES.length
                && c[4] >= 16 && c[4] <= 4096 && c[5] >= 16 && c[5] <= 4096 ? c : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A 640 x 480 map around the points, at the highest zoom that shows them all. */
    static double[] fit(List<double[]> pts) {
        if (pts.isEmpty()) return new double[] {0, 0, 2, 0, 640, 480};
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] m : pts) {
            minLat = Math.min(minLat, m[0]); maxLat = Math.max(maxLat, m[0]);
            minLon = Math.min(minLon, m[1]); maxLon = Math.max(maxLon, m[1]);
        }
        int z = 18;
        while (z > 0 && (worldX(maxLon, z) - worldX(minLon, z) > 600 || worldY(minLat, z) - worldY(maxLat, z) > 440)) z--;
        return new double[] {(minLon + maxLon) / 2, lat((worldY(minLat, z) + worldY(maxLat, z)) / 2, z), z, 0, 640, 480};
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String input(String name, String value) {
        return "<input name=\"" + name + "\" size=\"14\" value=\"" + esc(value) + "\">";
    }

    static void page(HttpExchange ex, Map<String, String> p, boolean save) throws IOException {
        String sid = p.getOrDefault("sid", ""), msg = "";
        boolean u = "1".equals(p.get("u"));
        List<double[]> pts = u ? points(sid) : new ArrayList<>();
        double[] form = choice(p);
        if (save && sid.isEmpty()) msg = "Error: this page was opened without a session id (sid); open it from the program.";
        else if (save && form == null) msg = "Error: check the values (longitude -180..180, latitude -85..85, zoom 0..20, width and height 16..4096 pixels).";
        else if (save) {
            choices.put(sid, form);
            msg = "Map saved. Return to the program and click \"Download map\".";
        }
        double[] c = form != null ? form : choices.containsKey(sid) ? choices.get(sid) : fit(pts);
        int z = (int) c[2];
        long[] o = origin(c);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Choose a map</title></head><body><h1>Choose your map</h1>");
        if (!msg.isEmpty()) b.append("<p><b>").append(esc(msg)).append("</b></p>");
        b.append("<form method=\"post\" action=\"index.php\"><input type=\"hidden\" name=\"sid\" value=\"").append(esc(sid))
         .append("\"><input type=\"hidden\" name=\"u\" value=\"").append(u ? "1" : "").append("\"><p>Centre longitude ")
         .append(input("lon", fmt(c[0]))).append(" latitude ").append(input("lat", fmt(c[1]))).append(" (decimal degrees)</p><p>Zoom ")
         .append(input("z", "" + z)).append(" Map type <select name=\"t\">");
        for (int i = 0; i < TYPES.length; i++)
            b.append("<option value=\"").append(i).append(i == (int) c[3] ? "\" selected>" : "\">").append(TYPES[i]).append("</option>");
        b.append("</select></p><p>Width ").append(input("w", "" + (int) c[4])).append(" height ").append(input("h", "" + (int) c[5]))
         .append(" pixels</p><p><input type=\"submit\" value=\"save map\"></p></form><div style=\"position:relative;overflow:hidden;background:#000;width:")
         .append((int) c[4]).append("px;height:").append((int) c[5]).append("px\">");
        for (long[] t : tiles(c))
            b.append("<img alt=\"\" src=\"tile.php").append(tileQuery(c, t, "&amp;")).append("\" style=\"position:absolute;left:")
             .append(t[0]).append("px;top:").append(t[1]).append("px\">");
        for (double[] m : pts)
            b.append("<div style=\"position:absolute;width:7px;height:7px;background:red;left:").append(Math.round(worldX(m[1], z) - o[0] - 3))
             .append("px;top:").append(Math.round(worldY(m[0], z) - o[1] - 3)).append("px\"></div>");
        b.append("</div>");
        if (u) {
            b.append("<h2>Position points</h2><table border=\"1\"><tr><th>Latitude</th><th>Longitude</th></tr>");
            for (double[] m : pts) b.append("<tr><td>").append(m[0]).append("</td><td>").append(m[1]).append("</td></tr>");
            b.append("</table>");
        }
        send(ex, 200, "text/html", b.append("</body></html>").toString());
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
