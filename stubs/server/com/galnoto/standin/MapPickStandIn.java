// Stand-in for the app's server and the store's detail pages, which are outside programs: a small
// server on the JDK's HTTP server that serves the map in stubs/server/mapdata.json, keeps users'
// pins and messages in memory, and logs each request on standard output.
package com.galnoto.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class MapPickStandIn {
    public static final String DATA_FILE = "stubs/server/mapdata.json";
    private static final String ICON_HOST_KEY = "ic";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final int mVersion, mRows, mCols;
    private final Map<String, String> mCategories;
    private final List<Map<String, Object>> mApps;
    private final Map<String, Map<String, Object>> mAppsById = new HashMap<String, Map<String, Object>>();

    private final Map<String, Map<String, Object>> mPinsByUser = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, List<Map<String, Object>>> mMessagesByUser = new HashMap<String, List<Map<String, Object>>>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer mServer;
    private volatile CountDownLatch mGate = new CountDownLatch(0);

    @SuppressWarnings("unchecked")
    public MapPickStandIn(File data_file) throws IOException {
        Map<String, Object> data = mMapper.readValue(data_file, Map.class);
        mVersion = (Integer) data.get("version");
        mRows = (Integer) data.get("rows");
        mCols = (Integer) data.get("cols");
        mCategories = (Map<String, String>) data.get("categories");
        mApps = (List<Map<String, Object>>) data.get("apps");
        for (Map<String, Object> app : mApps)
            mAppsById.put((String) app.get("i"), app);
    }

    /** Starts on 127.0.0.1 at the given port (0 for a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null)
            mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int version() {
        return mVersion;
    }

    /** Requests wait, as on a network that has not answered yet, until release. */
    public void hold() {
        mGate = new CountDownLatch(1);
    }

    public void release() {
        mGate.countDown();
    }

    /** Every request so far, as "METHOD path?query body". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            mGate.await();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = readAll(ex.getRequestBody());
            String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body);
            mRequests.add(line);
            System.out.println("[stand-in] " + line);

            Map<String, String> params = parseForm(query);
            params.putAll(parseForm(body));
            if (path.equals("/app")) {
                serveEmbedding(ex, params);
            } else if (path.startsWith("/statics/")) {
                serveMapImage(ex, path);
            } else if (path.startsWith("/icons/")) {
                serveIcon(ex, path);
            } else if (path.equals("/store/apps/details")) {
                serveStorePage(ex, params.get("id"));
            } else if (path.equals("/msg")) {
                serveMessaging(ex, params);
            } else if (path.equals("/scl")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void serveEmbedding(HttpExchange ex, Map<String, String> params) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if (String.valueOf(mVersion).equals(params.get("ver"))) {
            reply.put("v", "k");
        } else {
            reply.put("lv", mVersion);
            reply.put("n_r", mRows);
            reply.put("n_c", mCols);
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> app : mApps) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                for (String key : new String[] { "r", "c", "i", "n", "a", "e", "d", "o", "g", "p" })
                    item.put(key, app.get(key));
                String folder = Boolean.TRUE.equals(app.get("broken_icon")) ? "/icons/missing/" : "/icons/";
                item.put("u", ICON_HOST_KEY + folder + app.get("i") + ".png");
                items.add(item);
            }
            reply.put("i_a", items);
            reply.put("h_d", Collections.singletonMap(ICON_HOST_KEY, "127.0.0.1:" + mServer.getAddress().getPort()));
            reply.put("c_d", mCategories);
        }
        send(ex, 200, "application/octet-stream", deflate(mMapper.writeValueAsBytes(reply)));
    }

    /**
     * /statics/{main version}/dga_{size}.jpg, the main version being the composite one without its
     * last digit: the map drawn as one plain colour per category.
     */
    private void serveMapImage(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[2].equals(String.valueOf(mVersion / 10))
                || !parts[3].matches("(dga|dhl)_\\d+\\.jpg")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int size = Integer.parseInt(parts[3].substring(4, parts[3].length() - 4));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x24, 0x28));
        g.fillRect(0, 0, size, size);
        for (Map<String, Object> app : mApps) {
            int r = (Integer) app.get("r"), c = (Integer) app.get("c");
            g.setColor(categoryColour((String) app.get("g")));
            g.fillRect(c * size / mCols, r * size / mRows, size / mCols, size / mRows);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    /** /icons/{app id}.png: a plain square in the app's category colour; /icons/missing/ fails. */
    private void serveIcon(HttpExchange ex, String path) throws IOException {
        String name = path.substring("/icons/".length());
        Map<String, Object> app = mAppsById.get(name.replaceFirst("\\.png$", ""));
        if (app == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(categoryColour((String) app.get("g")));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** The details page, in the markup that GooglePlayScraper reads. */
    private void serveStorePage(HttpExchange ex, String app_id) throws IOException {
        Map<String, Object> app = app_id == null ? null : mAppsById.get(app_id);
        if (app == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String creator = html((String) app.get("e"));
        StringBuilder page = new StringBuilder();
        page.append("<html><head><title>").append(html((String) app.get("n"))).append("</title></head><body>\n");
        page.append("<img class=\"cover-image\" src=\"").append(baseUrl()).append("/icons/").append(app_id)
                .append(".png\" alt=\"Cover art\" aria-hidden=\"true\" itemprop=\"image\">\n");
        page.append("<div class=\"document-title\" itemprop=\"name\"> <div>").append(html((String) app.get("n")))
                .append("</div> </div>\n");
        page.append("<a class=\"document-subtitle primary\" href=\"/store/apps/developer?id=").append(creator)
                .append("\"> <span itemprop=\"name\">").append(creator)
                .append("</span> </a> <div class=\"document-subtitle\">").append("</div>\n");
        page.append("<span itemprop=\"genre\">").append(html(mCategories.get(app.get("g")))).append("</span>\n");
        page.append("<meta content=\"").append(app.get("p")).append("\" itemprop=\"price\">\n");
        page.append("<div class=\"score\">").append(app.get("a")).append("</div>\n");
        page.append("<meta content=\"").append(String.format("%,d", app.get("o"))).append("\" itemprop=\"ratingCount\">\n");
        int installs = (Integer) app.get("d");
        page.append("<div class=\"content\" itemprop=\"numDownloads\"> ").append(String.format("%,d", installs))
                .append(" - ").append(String.format("%,d", installs * 5)).append(" </div>\n");
        String description = (String) app.get("desc");
        if (description != null && !description.isEmpty())
            page.append("<div class=\"id-app-orig-desc\">").append(html(description))
                    .append("</div> <div class=\"id-app-translated-desc\"></div>\n");
        page.append("</body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private void serveMessaging(HttpExchange ex, Map<String, String> params) throws IOException {
        String act = params.get("act");
        String version = params.get("ver");
        synchronized (this) {
            if ("pps".equals(act)) {
                Map<String, Object> share = mMapper.readValue(params.get("pps"), Map.class);
                mPinsByUser.put((String) share.get("u"), (Map<String, Object>) share.get("p"));
            } else if ("gps".equals(act)) {
                List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
                for (Map.Entry<String, Map<String, Object>> e : mPinsByUser.entrySet()) {
                    if (e.getKey().equals(params.get("ui")) || !String.valueOf(e.getValue().get("v")).equals(version))
                        continue;
                    Map<String, Object> one = new LinkedHashMap<String, Object>();
                    one.put("u", e.getKey());
                    one.put("p", e.getValue());
                    reply.add(one);
                }
                sendList(ex, reply);
                return;
            } else if ("pm".equals(act)) {
                Map<String, Object> message = mMapper.readValue(params.get("pm"), Map.class);
                String from = (String) message.get("u");
                Map<String, Object> pins = mPinsByUser.get(from);
                if (pins == null)
                    pins = new LinkedHashMap<String, Object>(Map.of("v", mVersion, "rc", new ArrayList<Object>()));
                for (Map<String, Object> to : (List<Map<String, Object>>) message.get("to")) {
                    Map<String, Object> kept = new LinkedHashMap<String, Object>();
                    kept.put("fr", from);
                    kept.put("ty", message.get("ty"));
                    for (String key : new String[] { "wi", "ki", "li" })
                        if (message.containsKey(key))
                            kept.put(key, message.get(key));
                    kept.put("ts", (int) (System.currentTimeMillis() / 60000));
                    kept.put("p", pins);
                    messagesOf((String) to.get("u")).add(kept);
                }
            } else if ("gm".equals(act)) {
                sendList(ex, messagesOf(params.get("ui")));
                return;
            } else if ("pmr".equals(act)) {
                Map<String, Object> read = mMapper.readValue(params.get("pmr"), Map.class);
                messagesOf((String) read.get("u")).removeIf(m -> m.get("fr").equals(read.get("fr"))
                        && m.get("ty").equals(read.get("ty")) && m.get("ts").equals(read.get("ts")));
            } else {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
        }
        send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private List<Map<String, Object>> messagesOf(String user) {
        List<Map<String, Object>> list = mMessagesByUser.get(user);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            mMessagesByUser.put(user, list);
        }
        return list;
    }

    /** A zlib JSON array; nothing at all when the list is empty, as the app reads "none". */
    private void sendList(HttpExchange ex, List<Map<String, Object>> list) throws IOException {
        send(ex, 200, "application/octet-stream", list.isEmpty() ? new byte[0] : deflate(mMapper.writeValueAsBytes(list)));
    }

    private static Color categoryColour(String category) {
        int h = category == null ? 0 : category.hashCode();
        return Color.getHSBColor((h & 0xff) / 255f, 0.6f, 0.85f);
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream zip = new DeflaterOutputStream(out);
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    /** Runs the stand-in alone: java ... MapPickStandIn [port]. */
    public static void main(String[] args) throws IOException {
        MapPickStandIn stand_in = new MapPickStandIn(new File(DATA_FILE));
        int port = stand_in.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[stand-in] listening on http://127.0.0.1:" + port);
    }
}
