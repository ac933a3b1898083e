/*
 * Stand-in for the app's server (the "hub"), which cannot be had: a small HTTP server on loopback that
 * answers from the data it holds (seeded from stubs/hub-data.json or by the caller), never canned replies.
 */
package com.pelnenix.stubs.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub stand-in. Requests go through a routing table (method + path prefix → handler); a later issue
 * adds its endpoints with {@link #route}. Held data: JSON records by collection and oid, and files by path.
 *
 * <pre>
 * GET|HEAD /files/&lt;path&gt;              a held file; "Range: bytes=N-[M]" → 206 and that part
 * POST /uploads                         multipart: field "key" + part "file" → held as file &lt;key&gt;
 * POST /v3/photos                       {"photo":{caption, entity_type, entity_oid}} → reserved photo,
 *                                       "_upload_form" {target, key} and "_finish_form" {target}
 * PUT  /v3/photos/&lt;oid&gt;[/finish]       merges "photo"; finish needs the upload and makes the thumbnail
 *                                       /files/thumbs/&lt;oid&gt;.jpg in the background (404 until it is ready)
 * POST /v3/ratings                      {"rating":{entity_table_name, entity_record_oid, rating 1..5}}, one per entity
 * GET  /v3/ratings?entity_table_name=&amp;entity_record_oid=
 * GET  /v3/contacts/&lt;oid&gt;, PUT /v3/contacts/&lt;oid&gt;/accept|ignore   a pending contact request
 * POST /v3/feed_posts                   {"feed_post":{event_oid, body, author_name}} → the stored post, with
 *                                       oid and published_at (UTC "yyyy-MM-dd HH:mm:ss")
 * </pre>
 */
public class HubServer {

    /** Answers one request. */
    public interface Handler {
        void handle(HubExchange exchange) throws Exception;
    }

    private record Route(String method, String prefix, Handler handler) {
    }

    private static final Logger LOG = Logger.getLogger(HubServer.class.getName());
    private static final int THUMB_SIDE = 200;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, JSONObject>> collections = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final ExecutorService processing = Executors.newSingleThreadExecutor();
    private final AtomicLong lastOid = new AtomicLong();

    private HubServer(HttpServer server) {
        this.server = server;
        route("GET", "/files/", this::getFile);
        route("HEAD", "/files/", this::getFile);
        route("POST", "/uploads", this::upload);
        route("POST", "/v3/photos", this::reservePhoto);
        route("PUT", "/v3/photos/", this::updatePhoto);
        route("POST", "/v3/ratings", this::postRating);
        route("GET", "/v3/ratings", this::getRating);
        route("GET", "/v3/contacts/", this::getContact);
        route("PUT", "/v3/contacts/", this::answerContact);
        route("POST", "/v3/analytics", this::recordAnalytics);
        route("PUT", "/v3/compass_items/", this::putCompassItem);
        route("POST", "/v3/feed_posts", this::postFeedPost);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts on the loopback port (0: a free one). */
    public static HubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HubServer hub = new HubServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        hub.server.start();
        return hub;
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        processing.shutdownNow();
    }

    /** Adds an endpoint; of the routes matching a request, the longest prefix wins. */
    public HubServer route(String method, String pathPrefix, Handler handler) {
        routes.add(new Route(method, pathPrefix, handler));
        return this;
    }

    /** Loads {"files": {path: text}, "&lt;collection&gt;": [records with "oid"], ...}; "_" keys are notes. */
    public HubServer seed(File json) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        for (String name : names(data)) {
            if (name.startsWith("_")) {
                continue;
            } else if ("files".equals(name)) {
                JSONObject seeded = data.getJSONObject(name);
                for (String path : names(seeded)) {
                    putFile(path, seeded.getString(path).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                JSONArray records = data.getJSONArray(name);
                for (int i = 0; i < records.length(); i++) {
                    put(name, records.getJSONObject(i));
                }
            }
        }
        return this;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** The held file, or null. */
    public byte[] getFile(String path) {
        return files.get(path);
    }

    /** Holds the record under its "oid" (one is given if missing); returns it. */
    public JSONObject put(String collection, JSONObject record) throws JSONException {
        if (record.optString("oid").isEmpty()) {
            record.put("oid", collection + "-" + lastOid.incrementAndGet());
        }
        collections.computeIfAbsent(collection, c -> new ConcurrentHashMap<>()).put(record.getString("oid"), record);
        return record;
    }

    /** Every record held in the collection. */
    public java.util.List<JSONObject> all(String collection) {
        return new java.util.ArrayList<>(collections.getOrDefault(collection, Map.of()).values());
    }

    /** The held record, or null. */
    public JSONObject get(String collection, String oid) {
        Map<String, JSONObject> records = collections.get(collection);
        return records == null || oid == null ? null : records.get(oid);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Route best = null;
        for (Route route : routes) {
            if (route.method().equals(exchange.getRequestMethod()) && path.startsWith(route.prefix())
                    && (best == null || route.prefix().length() > best.prefix().length())) {
                best = route;
            }
        }
        HubExchange hubExchange = new HubExchange(exchange, best == null ? path : path.substring(best.prefix().length()));
        try {
            if (best == null) {
                hubExchange.error(404, "no endpoint for " + exchange.getRequestMethod() + " " + path);
            } else {
                best.handler().handle(hubExchange);
            }
        } catch (JSONException | IllegalArgumentException e) {
            hubExchange.error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            LOG.log(Level.WARNING, exchange.getRequestMethod() + " " + path, e);
            hubExchange.error(500, String.valueOf(e));
        }
    }

    private void getFile(HubExchange ex) throws IOException {
        byte[] data = files.get(ex.rest());
        if (data == null) {
            ex.error(404, "no file " + ex.rest());
            return;
        }
        int from = 0;
        int to = data.length - 1;
        String range = ex.header("Range");
        ex.setHeader("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= data.length) {
                ex.setHeader("Content-Range", "bytes */" + data.length);
                ex.error(416, "range not satisfiable: " + range);
                return;
            }
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? to : (int) Math.min(to, Long.parseLong(m.group(2)));
            ex.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.send(range == null ? 200 : 206, Arrays.copyOfRange(data, from, to + 1), contentType(ex.rest(), data));
    }

    private static String contentType(String path, byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        } else if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        } else if (path.endsWith(".json")) {
            return "application/json";
        }
        return path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
    }

    private void upload(HubExchange ex) throws IOException, JSONException {
        Map<String, Object> parts = ex.multipart();
        if (!(parts.get("key") instanceof String) || !(parts.get("file") instanceof byte[])) {
            ex.error(400, "a \"key\" field and a \"file\" part are required");
            return;
        }
        byte[] data = (byte[]) parts.get("file");
        putFile((String) parts.get("key"), data);
        ex.send(201, new JSONObject().put("key", parts.get("key")).put("size", data.length));
    }

    private void reservePhoto(HubExchange ex) throws IOException, JSONException {
        JSONObject photo = ex.json().optJSONObject("photo");
        if (photo == null || photo.optString("entity_oid").isEmpty()) {
            ex.error(422, "photo.entity_oid is required");
            return;
        }
        photo.remove("oid");
        String oid = put("photos", photo.put("state", "reserved")).getString("oid");
        ex.send(201, new JSONObject()
                .put("photo", photo)
                .put("_upload_form", new JSONObject().put("target", ex.baseUrl() + "/uploads").put("key", "photos/" + oid))
                .put("_finish_form", new JSONObject().put("target", ex.baseUrl() + "/v3/photos/" + oid + "/finish")));
    }

    private void updatePhoto(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject photo = get("photos", path[0]);
        if (photo == null || path.length > 2 || (path.length == 2 && !"finish".equals(path[1]))) {
            ex.error(404, "no photo " + ex.rest());
            return;
        }
        JSONObject sent = ex.json().optJSONObject("photo");
        synchronized (photo) {
            for (String key : sent == null ? List.<String>of() : names(sent)) {
                if (!"oid".equals(key) && !"state".equals(key)) {
                    photo.put(key, sent.get(key));
                }
            }
            if (path.length == 2) {
                final String oid = path[0];
                final byte[] image = files.get("photos/" + oid);
                if (image == null) {
                    ex.error(409, "no image was uploaded for photo " + oid);
                    return;
                }
                photo.put("state", "finished")
                        .put("asset_url", ex.baseUrl() + "/files/photos/" + oid)
                        .put("asset_thumb_url", ex.baseUrl() + "/files/thumbs/" + oid + ".jpg");
                processing.execute(() -> makeThumbnail(oid, image));
            }
            ex.send(200, new JSONObject().put("photo", photo));
        }
    }

    /** Scales the image down to THUMB_SIDE and holds it as a JPEG; the thumbnail URL answers 404 until then. */
    private void makeThumbnail(String oid, byte[] image) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
            if (source == null) {
                LOG.warning("photo " + oid + " is not an image; no thumbnail");
                return;
            }
            double scale = Math.min(1.0, THUMB_SIDE / (double) Math.max(source.getWidth(), source.getHeight()));
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = thumb.createGraphics();
            graphics.drawImage(source, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            putFile("thumbs/" + oid + ".jpg", out.toByteArray());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "thumbnail of photo " + oid, e);
        }
    }

    private JSONObject findRating(String table, String entityOid) {
        Map<String, JSONObject> ratings = collections.getOrDefault("ratings", Map.of());
        for (JSONObject rating : ratings.values()) {
            if (table.equals(rating.optString("entity_table_name")) && entityOid.equals(rating.optString("entity_record_oid"))) {
                return rating;
            }
        }
        return null;
    }

    private synchronized void postRating(HubExchange ex) throws IOException, JSONException {
        JSONObject sent = ex.json().optJSONObject("rating");
        int value = sent == null ? 0 : sent.optInt("rating");
        if (sent == null || sent.optString("entity_table_name").isEmpty() || sent.optString("entity_record_oid").isEmpty()
                || value < 1 || value > 5) {
            ex.error(422, "rating needs entity_table_name, entity_record_oid and a rating of 1 to 5");
            return;
        }
        JSONObject rating = findRating(sent.getString("entity_table_name"), sent.getString("entity_record_oid"));
        boolean created = rating == null;
        if (created) {
            sent.remove("oid");
            rating = put("ratings", sent);
        }
        rating.put("rating", value).put("updated_at", System.currentTimeMillis());
        ex.send(created ? 201 : 200, new JSONObject().put("rating", rating));
    }

    private void getRating(HubExchange ex) throws IOException, JSONException {
        String table = ex.query("entity_table_name");
        String entityOid = ex.query("entity_record_oid");
        JSONObject rating = table == null || entityOid == null ? null : findRating(table, entityOid);
        if (rating == null) {
            ex.error(404, "no rating for " + table + "/" + entityOid);
        } else {
            ex.send(200, new JSONObject().put("rating", rating));
        }
    }

    private void getContact(HubExchange ex) throws IOException, JSONException {
        JSONObject contact = get("contacts", ex.rest());
        if (contact == null) {
            ex.error(404, "no contact " + ex.rest());
        } else {
            ex.send(200, new JSONObject().put("contact", contact));
        }
    }

    /** accept → "accepted", ignore → "ignored"; only a "pending" request can be answered. */
    private void answerContact(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject contact = path.length == 2 ? get("contacts", path[0]) : null;
        String state = path.length != 2 ? null : "accept".equals(path[1]) ? "accepted" : "ignore".equals(path[1]) ? "ignored" : null;
        if (contact == null || state == null) {
            ex.error(404, "no contact request " + ex.rest());
            return;
        }
        synchronized (contact) {
            if (!"pending".equals(contact.optString("state"))) {
                ex.error(409, "contact " + path[0] + " is " + contact.optString("state") + ", not pending");
                return;
            }
            contact.put("state", state);
            ex.send(200, new JSONObject().put("contact", contact));
        }
    }

    /** Stores the user's item under the oid of its path, as sent. */
    private void putCompassItem(HubExchange ex) throws IOException, JSONException {
        JSONObject item = ex.json();
        if (ex.rest().isEmpty()) {
            ex.error(404, "an item needs an oid");
            return;
        }
        item.put("oid", ex.rest());
        ex.send(200, new JSONObject().put("compass_item", put("compass_items", item)));
    }

    /** Holds a post to an event's feed; it needs an event and a text. */
    private void postFeedPost(HubExchange ex) throws IOException, JSONException {
        JSONObject post = ex.json().optJSONObject("feed_post");
        if (post == null || post.optString("event_oid").isEmpty() || post.optString("body").trim().isEmpty()) {
            ex.error(422, "feed_post needs event_oid and body");
            return;
        }
        post.remove("oid");
        post.put("published_at", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)));
        ex.send(201, new JSONObject().put("feed_post", put("feed_posts", post)));
    }

    /** Keeps each reported action, in the order received, in the "analytics" collection. */
    private void recordAnalytics(HubExchange ex) throws IOException, JSONException {
        JSONObject event = ex.json();
        if (event.optString("action").isEmpty()) {
            ex.error(422, "an analytics event needs an action");
            return;
        }
        ex.send(201, put("analytics", event));
    }

    /** java ... HubServer [port, default 8480] [seed file, default stubs/hub-data.json] */
    public static void main(String[] args) throws Exception {
        HubServer hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        File seed = new File(args.length > 1 ? args[1] : "stubs/hub-data.json");
        if (seed.isFile()) {
            hub.seed(seed);
        }
        System.out.println("hub stand-in at " + hub.getBaseUrl() + (seed.isFile() ? ", seeded from " + seed : ""));
    }
}
