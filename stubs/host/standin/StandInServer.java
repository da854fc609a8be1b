// Stand-in for the app's backend and Klipy's GIF API: a small local HTTP server for tests and the
// start command. It is not the real servers; it answers from the data files next to this file.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

    /** One request as it arrived. params holds the query and any form body, URL-decoded. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Recorded(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override public String toString() { return method + " " + path + " " + params; }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** What /maker/sync and /maker/sync_invalid answer as "result"; anything else than "success" gives no url. */
    public volatile String syncResult = "success";

    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final JsonObject catalogue;
    private final JsonArray packs;
    private HttpServer server;
    private ExecutorService executor;

    private StandInServer() throws IOException {
        catalogue = readData("klipy-catalogue.json").getAsJsonObject();
        packs = readData("packs.json").getAsJsonArray();
    }

    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.executor = Executors.newFixedThreadPool(4);
            s.server.setExecutor(s.executor);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Recorded> requests() { return new ArrayList<>(requests); }

    public List<Recorded> requests(String path) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : requests) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    public byte[] upload(String packId) { return uploads.get(packId); }

    private static JsonElement readData(String name) throws IOException {
        File f = new File(System.getProperty("user.dir"), "stubs/host/standin/" + name);
        return JsonParser.parseString(Files.readString(f.toPath()));
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (method.equals("POST") && type != null && type.contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            requests.add(new Recorded(method, path, params, body));
            route(ex, method, path, params, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, "{}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> p, byte[] body) throws IOException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.startsWith("/v2/")) {
            String key = p.get("key");
            // Any non-empty key is accepted here, whatever its value, while the real GIF API also
            // turns away keys it does not know.
            if (key == null || key.isEmpty()) {
                json(ex, 401, "{\"error\":\"missing key\"}");
            } else if (path.equals("/v2/search")) {
                json(ex, 200, search(p));
            } else if (path.equals("/v2/categories")) {
                json(ex, 200, categories());
            } else if (path.equals("/v2/registershare")) {
                json(ex, 200, "{}");
            } else {
                notFound(ex);
            }
        } else if (get && path.startsWith("/media/") && path.endsWith(".gif")) {
            // The bytes served are a single solid-colour frame sized from the catalogue entry, not
            // real animated GIF content as the real media host serves.
            byte[] gif = gif(path.substring(7, path.length() - 4));
            if (gif == null) notFound(ex); else send(ex, 200, "image/gif", gif);
        } else if ((post && (path.equals("/log_gif_search") || path.equals("/log_video_conversion")))
                || (get && path.equals("/log"))) {
            json(ex, 200, "{\"result\":\"success\"}");
        } else if (post && (path.equals("/maker/sync") || path.equals("/maker/sync_invalid"))) {
            JsonObject o = new JsonObject();
            String result = syncResult;
            o.addProperty("result", result);
            if ("success".equals(result)) o.addProperty("url", baseUrl() + "/upload/" + p.getOrDefault("pack_id", ""));
            json(ex, 200, GSON.toJson(o));
        } else if (method.equals("PUT") && path.startsWith("/upload/") && path.length() > 8) {
            uploads.put(path.substring(8), body);
            json(ex, 200, "{}");
        } else if (get && path.startsWith("/packs/") && path.endsWith(".zip")) {
            byte[] zip = packZip(path.substring(7, path.length() - 4));
            if (zip == null) notFound(ex); else send(ex, 200, "application/zip", zip);
        } else {
            notFound(ex);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, "{\"error\":\"not found\"}");
    }

    // ---- Klipy ----

    private List<JsonObject> matching(String q) {
        List<JsonObject> out = new ArrayList<>();
        String[] words = q == null ? new String[0] : q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonElement e : catalogue.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            String text = (item.get("title").getAsString() + " " + item.get("tags")).toLowerCase(Locale.ROOT);
            for (String w : words) {
                if (!w.isEmpty() && text.contains(w)) {
                    out.add(item);
                    break;
                }
            }
        }
        return out;
    }

    private String search(Map<String, String> p) {
        List<JsonObject> found = matching(p.get("q"));
        int pos = Math.max(0, parseInt(p.get("pos")));
        int limit = parseInt(p.get("limit"));
        if (limit <= 0) limit = found.size();
        JsonArray results = new JsonArray();
        int end = Math.min(found.size(), pos + limit);
        for (int i = pos; i < end; i++) {
            JsonObject item = found.get(i);
            String id = item.get("id").getAsString();
            int w = item.get("width").getAsInt(), h = item.get("height").getAsInt();
            JsonObject formats = new JsonObject();
            formats.add("gif", media(baseUrl() + "/media/" + id + ".gif", w, h));
            formats.add("tinygif", media(baseUrl() + "/media/" + id + "-tiny.gif", w / 2, h / 2));
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("title", item.get("title").getAsString());
            r.add("media_formats", formats);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("next", end < found.size() ? String.valueOf(end) : "");
        return GSON.toJson(o);
    }

    private static JsonObject media(String url, int w, int h) {
        JsonObject m = new JsonObject();
        m.addProperty("url", url);
        m.add("dims", GSON.toJsonTree(new int[]{w, h}));
        return m;
    }

    private String categories() {
        JsonArray tags = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("themes")) {
            JsonObject theme = e.getAsJsonObject();
            String term = theme.get("searchterm").getAsString();
            List<JsonObject> found = matching(term);
            JsonObject t = new JsonObject();
            t.addProperty("name", theme.get("name").getAsString());
            t.addProperty("searchterm", term);
            t.addProperty("image", found.isEmpty() ? "" : baseUrl() + "/media/" + found.get(0).get("id").getAsString() + "-tiny.gif");
            tags.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("tags", tags);
        return GSON.toJson(o);
    }

    private byte[] gif(String name) throws IOException {
        boolean tiny = name.endsWith("-tiny");
        String id = tiny ? name.substring(0, name.length() - 5) : name;
        for (JsonElement e : catalogue.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("id").getAsString().equals(id)) {
                int d = tiny ? 2 : 1;
                return image(item.get("width").getAsInt() / d, item.get("height").getAsInt() / d, colourOf(id), false, "gif");
            }
        }
        return null;
    }

    // ---- packs ----

    private byte[] packZip(String id) throws IOException {
        JsonObject contents = null;
        for (JsonElement e : packs) {
            if (e.getAsJsonObject().get("identifier").getAsString().equals(id)) contents = e.getAsJsonObject().deepCopy();
        }
        if (contents == null) return null;
        // packs.json holds contents.json's fields, with sticker_emojis (one emoji per sticker) for the stickers.
        JsonArray emojis = contents.remove("sticker_emojis").getAsJsonArray();
        JsonArray stickers = new JsonArray();
        for (int i = 1; i <= emojis.size(); i++) {
            JsonObject s = new JsonObject();
            s.addProperty("image_file", String.format("%02d.png", i));
            s.add("emojis", GSON.toJsonTree(new String[]{emojis.get(i - 1).getAsString()}));
            stickers.add(s);
        }
        contents.add("stickers", stickers);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntry(zip, "contents.json", GSON.toJson(contents).getBytes(StandardCharsets.UTF_8));
            addEntry(zip, "tray.png", image(96, 96, colourOf(id), true, "png"));
            for (int i = 1; i <= emojis.size(); i++) {
                addEntry(zip, String.format("%02d.png", i), image(512, 512, colourOf(id + i), true, "png"));
            }
        }
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    // ---- images ----

    private static Color colourOf(String s) {
        int h = s.hashCode();
        return new Color(64 + ((h >> 16) & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + (h & 0x7f));
    }

    /** A solid colour, for PNGs on a transparent ground with a filled circle. */
    private static byte[] image(int w, int h, Color c, boolean circle, String format) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h),
                circle ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        if (circle) g.fillOval(w / 16, h / 16, w - w / 8, h - h / 8); else g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no ImageIO writer for " + format);
        return out.toByteArray();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) { // null, empty or not a number
            return 0;
        }
    }
}
