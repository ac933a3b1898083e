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
 * The hub stand-in. Requests go through a routing table (method + path prefix → handler); its
 * endpoints are added with {@link #route}. Held data: JSON records by collection and oid, and files by path.
 *
 * <pre>
 * GET|HEAD /files/&lt;path&gt;              a held file; "Range: bytes=N-[M]" → 206 and that part
 * POST /uploads                         multipart: field "key" + part "file" → held as file &lt;key&gt;
 * POST /v3/photos                       {"photo":{caption, entity_type, entity_oid}} → reserved photo,
 *                                       "_upload_form" {target, key} and "_finish_form" {target}
 * PUT  /v3/photos/&lt;oid&gt;[/finish]       merges "photo"; finish needs the upload and makes the thumbnail
 *                                       /files/thumbs/&lt;oid&gt;.jpg in the background (404 until it is ready)
 * POST /v3/ratings                      {"rating":{entity_table_name, entity_record_oid, rating 1..5}}, one per entity
 * PUT  /v3/contacts/&lt;oid&gt;/accept|ignore   a pending contact request
 * PUT  /v3/compass_items/&lt;oid&gt;      merges the user's item; "is_deleted" marks it "_deleted" for the sync
 * GET  /v3/sync/&lt;collection&gt;?since=&amp;oid=&amp;event_oid=&amp;owner_oid=   {"records": those matching the given
 *                                       fields and changed ("updated_at", ms) after since (0: all), "now"}
 * GET  /v3/sync/database/&lt;eventOid&gt;     the "databases" record {oid, version, file} as {version,
 *                                       big_sync_url: its /files/ URL}; 404 when none
 * POST /v3/messaging/channels            {"user_oids":[...]} → {"channel":{channel, user_oids, blocked_by}}, the
 *                                       one of exactly these users (201 when it is made)
 * GET  /v3/messaging/channels?user_oid=  {"channels":[...]} the user takes part in
 * PUT  /v3/messaging/channels/&lt;channel&gt;/block   {"user_oid", "blocked": true|false}: a member (un)blocks it
 * POST /v3/messaging/carbon_copies       {text, sender_id, sender_name, receiver_id, receiver_name, sent_at}
 * the game server, under /v3/game/events/&lt;event&gt;/players/&lt;uuid&gt; ?access_token= (the player's):
 * GET  ...                              {"player", "progress": [{achievement_uid, trigger_name, total, completed}]}
 * GET  .../leaderboard                  {"players": top ten ranked, "me"}; ranked: visible and not opted out
 * PUT  ...                              {"player":{visible, game_opt_out}} → the player's settings
 * POST .../actions                      {"player_actions":[{uuid, trigger_name, triggered_at}]} → "accepted" uuids
 *   held: "game_players" (oid = uuid; event_oid, access_token, name, score, visible, game_opt_out) and
 *   "game_rule_actions" (event_oid, achievement_uid, trigger_name, times, points)
 * PUT  /v3/schedule_items/&lt;oid&gt;           {"schedule_item":{name or entity_record_oid, status, ...}} → held (status
 *                                       "deleted" keeps it as removed)
 * PUT  /v3/schedule_item_invitees/&lt;oid&gt;   {"invitee":{schedule_item_oid, ident, state PENDING|ACCEPTED|DECLINED}}
 * PUT  /v3/sessions/&lt;oid&gt;/register|unregister   {"ident"}: the held session's "registrants"; 409 when its
 *                                       "capacity" (if any) is reached
 * GET  /v3/events                       {"events": [...], "data_centers": {name: hub url}} the directory (no codes,
 *                                       secrets or content)
 * POST /v3/events/&lt;oid&gt;/access         {"code"} → {"event_secret"} when it is the event's access_code, else 403
 * GET  /v3/events/&lt;oid&gt;/download[?secret=]  {"event", "tables": {table: [rows]}}; a private event needs its secret
 * POST /v3/sessions                     {"email", "password"} of a held user → {"user", "access_token"}, else 401
 * GET  /v3/users/me?access_token=       {"user"} holding that token, else 401
 * PUT  /v3/push_subscriptions/&lt;token&gt;  {"event_oids": [...]} replaces the events a push token takes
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
        route("PUT", "/v3/contacts/", this::answerContact);
        route("POST", "/v3/analytics", this::recordAnalytics);
        route("PUT", "/v3/compass_items/", this::putCompassItem);
        route("GET", "/v3/sync/", this::syncChanges);
        route("GET", "/v3/sync/database/", this::syncDatabase);
        route("POST", "/v3/messaging/channels", this::requestChannel);
        route("GET", "/v3/messaging/channels", this::listChannels);
        route("PUT", "/v3/messaging/channels/", this::blockChannel);
        route("POST", "/v3/messaging/carbon_copies", this::carbonCopy);
        route("GET", "/v3/game/events/", this::gameGet);
        route("PUT", "/v3/game/events/", this::gamePut);
        route("POST", "/v3/game/events/", this::gamePost);
        route("PUT", "/v3/schedule_items/", this::putScheduleItem);
        route("PUT", "/v3/schedule_item_invitees/", this::putInvitee);
        route("PUT", "/v3/sessions/", this::registerForSession);
        route("GET", "/v3/events", this::listEvents);
        route("GET", "/v3/events/", this::downloadEvent);
        route("POST", "/v3/events/", this::checkEventAccess);
        route("POST", "/v3/sessions", this::signIn);
        route("GET", "/v3/users/me", this::currentUser);
        route("PUT", "/v3/push_subscriptions/", this::putPushSubscription);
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
            contact.put("state", state).put("updated_at", System.currentTimeMillis());
            ex.send(200, new JSONObject().put("contact", contact));
        }
    }

    /** Merges the sent fields into the user's item of the path's oid; one sent deleted is "_deleted" to the down-sync. */
    private void putCompassItem(HubExchange ex) throws IOException, JSONException {
        JSONObject sent = ex.json();
        if (ex.rest().isEmpty()) {
            ex.error(404, "an item needs an oid");
            return;
        }
        JSONObject item = get("compass_items", ex.rest());
        item = item != null ? item : put("compass_items", new JSONObject().put("oid", ex.rest()));
        sent.remove("oid");
        synchronized (item) {
            for (String key : names(sent)) {
                item.put(key, sent.get(key));
            }
            item.put("_deleted", item.optBoolean("is_deleted")).put("updated_at", System.currentTimeMillis());
        }
        ex.send(200, new JSONObject().put("compass_item", item));
    }

    /** The collection's records that match the query's fields and changed after "since". */
    private void syncChanges(HubExchange ex) throws IOException, JSONException {
        String since = ex.query("since");
        long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        JSONArray records = new JSONArray();
        for (JSONObject record : all(ex.rest())) {
            boolean matches = after == 0 || record.optLong("updated_at") > after;
            for (String field : new String[]{"oid", "event_oid", "owner_oid"}) {
                matches &= ex.query(field) == null || ex.query(field).equals(record.optString(field));
            }
            if (matches) {
                records.put(record);
            }
        }
        ex.send(200, new JSONObject().put("records", records).put("now", System.currentTimeMillis()));
    }

    private void syncDatabase(HubExchange ex) throws IOException, JSONException {
        JSONObject database = get("databases", ex.rest());
        if (database == null) {
            ex.error(404, "no database for event " + ex.rest());
        } else {
            ex.send(200, new JSONObject().put("version", database.getLong("version"))
                    .put("big_sync_url", ex.baseUrl() + "/files/" + database.getString("file")));
        }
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

    private static java.util.Set<String> strings(JSONArray array) throws JSONException {
        java.util.Set<String> set = new java.util.TreeSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    /** The messaging channel of exactly these users, made when there is none. */
    private synchronized void requestChannel(HubExchange ex) throws IOException, JSONException {
        java.util.Set<String> users = strings(ex.json().optJSONArray("user_oids"));
        if (users.size() < 2) {
            ex.error(422, "a channel needs user_oids of at least two users");
            return;
        }
        for (JSONObject channel : all("messaging_channels")) {
            if (strings(channel.getJSONArray("user_oids")).equals(users)) {
                ex.send(200, new JSONObject().put("channel", channel));
                return;
            }
        }
        JSONObject channel = put("messaging_channels", new JSONObject().put("user_oids", new JSONArray(users))
                .put("blocked_by", new JSONArray()));
        ex.send(201, new JSONObject().put("channel", channel.put("channel", channel.getString("oid"))));
    }

    private void listChannels(HubExchange ex) throws IOException, JSONException {
        String user = ex.query("user_oid");
        if (user == null || user.isEmpty()) {
            ex.error(422, "user_oid is required");
            return;
        }
        JSONArray found = new JSONArray();
        for (JSONObject channel : all("messaging_channels")) {
            if (strings(channel.getJSONArray("user_oids")).contains(user)) {
                found.put(channel);
            }
        }
        ex.send(200, new JSONObject().put("channels", found));
    }

    /** A member of the channel blocks it ("blocked": true) or lifts the block. */
    private void blockChannel(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject channel = path.length == 2 && "block".equals(path[1]) ? get("messaging_channels", path[0]) : null;
        JSONObject sent = ex.json();
        String user = sent.optString("user_oid");
        if (channel == null) {
            ex.error(404, "no channel " + ex.rest());
            return;
        }
        synchronized (channel) {
            if (!strings(channel.getJSONArray("user_oids")).contains(user)) {
                ex.error(403, user + " is not in channel " + path[0]);
                return;
            }
            java.util.Set<String> blockers = strings(channel.getJSONArray("blocked_by"));
            if (sent.optBoolean("blocked")) {
                blockers.add(user);
            } else {
                blockers.remove(user);
            }
            channel.put("blocked_by", new JSONArray(blockers));
            ex.send(200, new JSONObject().put("channel", channel));
        }
    }

    /** Files the compliance copy of a one-to-one message in "carbon_copies". */
    private void carbonCopy(HubExchange ex) throws IOException, JSONException {
        JSONObject copy = ex.json();
        if (copy.optString("text").isEmpty() || copy.optString("sender_id").isEmpty() || copy.optString("receiver_id").isEmpty()) {
            ex.error(422, "a carbon copy needs text, sender_id and receiver_id");
            return;
        }
        copy.remove("oid");
        ex.send(201, new JSONObject().put("carbon_copy", put("carbon_copies", copy)));
    }

    /** The player of the path &lt;event&gt;/players/&lt;uuid&gt;[/tail] with that access_token; else answers 404/401, null. */
    private JSONObject gamePlayer(HubExchange ex, String tail) throws IOException {
        String[] path = ex.rest().split("/");
        boolean shaped = path.length == (tail == null ? 3 : 4) && "players".equals(path[1]) && (tail == null || tail.equals(path[3]));
        JSONObject player = shaped ? get("game_players", path[2]) : null;
        if (player == null || !path[0].equals(player.optString("event_oid"))) {
            ex.error(404, "no game player at " + ex.rest());
            return null;
        }
        if (!player.optString("access_token").equals(ex.query("access_token"))) {
            ex.error(401, "wrong access token for player " + path[2]);
            return null;
        }
        return player;
    }

    /** The event's visible players who have not opted out, best score first. */
    private List<JSONObject> ranked(String eventOid) {
        List<JSONObject> players = new ArrayList<>();
        for (JSONObject player : all("game_players")) {
            if (eventOid.equals(player.optString("event_oid")) && player.optBoolean("visible", true) && !player.optBoolean("game_opt_out")) {
                players.add(player);
            }
        }
        players.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        return players;
    }

    /** The player as the app gets it; "rank" (1 + the ranked players scoring more) only while ranked. */
    private static JSONObject gameView(JSONObject player, List<JSONObject> ranked) throws JSONException {
        JSONObject view = new JSONObject().put("uuid", player.getString("oid")).put("name", player.optString("name"))
                .put("score", player.optLong("score")).put("visible", player.optBoolean("visible", true))
                .put("game_opt_out", player.optBoolean("game_opt_out"));
        if (ranked.contains(player)) {
            view.put("rank", 1 + ranked.stream().filter(other -> other.optLong("score") > player.optLong("score")).count());
        }
        return view;
    }

    /** The record without the fields only the hub sees. */
    private static JSONObject publicView(JSONObject record, String... hidden) throws JSONException {
        JSONObject view = new JSONObject(record.toString());
        for (String key : hidden) {
            view.remove(key);
        }
        return view;
    }

    private void gameGet(HubExchange ex) throws IOException, JSONException {
        boolean leaderboard = ex.rest().endsWith("/leaderboard");
        JSONObject player = gamePlayer(ex, leaderboard ? "leaderboard" : null);
        if (player == null) {
            return;
        }
        String event = player.getString("event_oid");
        List<JSONObject> ranked = ranked(event);
        if (leaderboard) {
            JSONArray top = new JSONArray();
            for (JSONObject other : ranked.subList(0, Math.min(10, ranked.size()))) {
                top.put(gameView(other, ranked));
            }
            ex.send(200, new JSONObject().put("players", top).put("me", gameView(player, ranked)));
            return;
        }
        JSONArray progress = new JSONArray();
        JSONObject counts = player.optJSONObject("progress");
        for (JSONObject rule : all("game_rule_actions")) {
            if (event.equals(rule.optString("event_oid"))) {
                progress.put(new JSONObject().put("achievement_uid", rule.optString("achievement_uid"))
                        .put("trigger_name", rule.optString("trigger_name")).put("total", rule.optInt("times", 1))
                        .put("completed", counts == null ? 0 : counts.optInt(rule.getString("oid"))));
            }
        }
        ex.send(200, new JSONObject().put("player", gameView(player, ranked)).put("progress", progress));
    }

    private void gamePut(HubExchange ex) throws IOException, JSONException {
        JSONObject player = gamePlayer(ex, null);
        JSONObject sent = player == null ? null : ex.json().optJSONObject("player");
        if (player != null && sent == null) {
            ex.error(422, "a \"player\" object is required");
        } else if (player != null) {
            synchronized (player) {
                for (String key : new String[]{"visible", "game_opt_out"}) {
                    if (sent.has(key)) {
                        player.put(key, sent.getBoolean(key));
                    }
                }
            }
            ex.send(200, new JSONObject().put("player", gameView(player, ranked(player.getString("event_oid")))));
        }
    }

    /**
     * Each action not seen before counts once toward every rule action of its event and trigger still short
     * of its "times", adding that rule action's points to the score (an opted-out player scores nothing).
     */
    private void gamePost(HubExchange ex) throws IOException, JSONException {
        JSONObject player = gamePlayer(ex, "actions");
        JSONArray actions = player == null ? null : ex.json().optJSONArray("player_actions");
        if (player != null && actions == null) {
            ex.error(422, "a \"player_actions\" array is required");
        }
        if (actions == null) {
            return;
        }
        JSONArray accepted = new JSONArray();
        synchronized (player) {
            JSONObject counts = player.optJSONObject("progress") == null ? new JSONObject() : player.getJSONObject("progress");
            player.put("progress", counts);
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                String uuid = action.getString("uuid");
                if (get("game_player_actions", uuid) == null) {
                    put("game_player_actions", new JSONObject(action.toString()).put("oid", uuid).put("player_uuid", player.getString("oid")));
                    for (JSONObject rule : player.optBoolean("game_opt_out") ? List.<JSONObject>of() : all("game_rule_actions")) {
                        String ruleOid = rule.getString("oid");
                        if (rule.optString("event_oid").equals(player.optString("event_oid"))
                                && rule.optString("trigger_name").equals(action.optString("trigger_name"))
                                && counts.optInt(ruleOid) < rule.optInt("times", 1)) {
                            counts.put(ruleOid, counts.optInt(ruleOid) + 1);
                            player.put("score", player.optLong("score") + rule.optLong("points"));
                        }
                    }
                }
                accepted.put(uuid);
            }
        }
        ex.send(200, new JSONObject().put("accepted", accepted).put("player", gameView(player, ranked(player.getString("event_oid")))));
    }

    private void putScheduleItem(HubExchange ex) throws IOException, JSONException {
        JSONObject item = ex.json().optJSONObject("schedule_item");
        if (item == null || ex.rest().isEmpty() || (item.optString("name").isEmpty() && item.optString("entity_record_oid").isEmpty())) {
            ex.error(422, "a schedule item needs a name or an entity_record_oid");
            return;
        }
        ex.send(200, new JSONObject().put("schedule_item", put("schedule_items", item.put("oid", ex.rest()))));
    }

    private void putInvitee(HubExchange ex) throws IOException, JSONException {
        JSONObject invitee = ex.json().optJSONObject("invitee");
        if (invitee == null || ex.rest().isEmpty() || invitee.optString("schedule_item_oid").isEmpty()
                || !List.of("PENDING", "ACCEPTED", "DECLINED").contains(invitee.optString("state"))) {
            ex.error(422, "an invitee needs a schedule_item_oid and a state PENDING, ACCEPTED or DECLINED");
            return;
        }
        ex.send(200, new JSONObject().put("invitee", put("schedule_item_invitees", invitee.put("oid", ex.rest()))));
    }

    /** Registrations of a held session (its "registrants" idents), up to its "capacity" when it has one. */
    private void registerForSession(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject session = path.length == 2 ? get("sessions", path[0]) : null;
        if (session == null || !List.of("register", "unregister").contains(path[1])) {
            ex.error(404, "no session registration " + ex.rest());
            return;
        }
        String ident = ex.json().optString("ident");
        if (ident.isEmpty()) {
            ex.error(422, "a registration needs the user's ident");
            return;
        }
        synchronized (session) {
            JSONArray held = session.optJSONArray("registrants");
            List<Object> registrants = new ArrayList<>();
            for (int i = 0; held != null && i < held.length(); i++) {
                registrants.add(held.get(i));
            }
            boolean registered = registrants.contains(ident);
            if ("register".equals(path[1]) && !registered) {
                int capacity = session.optInt("capacity", 0);
                if (capacity > 0 && registrants.size() >= capacity) {
                    ex.error(409, "session " + path[0] + " is full");
                    return;
                }
                registrants.add(ident);
            } else if ("unregister".equals(path[1])) {
                registrants.remove(ident);
            }
            session.put("registrants", new JSONArray(registrants));
            ex.send(200, new JSONObject().put("session", session));
        }
    }

    private static JSONObject eventView(JSONObject event) throws JSONException {
        return publicView(event, "access_code", "event_secret", "tables");
    }

    private void listEvents(HubExchange ex) throws IOException, JSONException {
        JSONArray events = new JSONArray();
        for (JSONObject event : all("events")) {
            events.put(eventView(event));
        }
        JSONObject dataCenters = new JSONObject();
        for (JSONObject dataCenter : all("data_centers")) {
            dataCenters.put(dataCenter.getString("oid"), dataCenter.optString("url"));
        }
        ex.send(200, new JSONObject().put("events", events).put("data_centers", dataCenters));
    }

    private void downloadEvent(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject event = path.length == 2 && "download".equals(path[1]) ? get("events", path[0]) : null;
        if (event == null) {
            ex.error(404, "no event download " + ex.rest());
        } else if (event.optBoolean("is_private") && !event.optString("event_secret").equals(ex.query("secret"))) {
            ex.error(403, "event " + path[0] + " is private: its secret is required");
        } else {
            ex.send(200, new JSONObject().put("event", eventView(event))
                    .put("tables", event.optJSONObject("tables") == null ? new JSONObject() : event.getJSONObject("tables")));
        }
    }

    private void checkEventAccess(HubExchange ex) throws IOException, JSONException {
        String[] path = ex.rest().split("/");
        JSONObject event = path.length == 2 && "access".equals(path[1]) ? get("events", path[0]) : null;
        String code = ex.json().optString("code").trim();
        if (event == null) {
            ex.error(404, "no event " + ex.rest());
        } else if (code.isEmpty() || !code.equalsIgnoreCase(event.optString("access_code"))) {
            ex.error(403, "wrong access code for event " + path[0]);
        } else {
            ex.send(200, new JSONObject().put("event_oid", path[0]).put("event_secret", event.optString("event_secret")));
        }
    }

    private JSONObject findUser(String field, String value) {
        for (JSONObject user : all("users")) {
            if (value != null && !value.isEmpty() && value.equalsIgnoreCase(user.optString(field))) {
                return user;
            }
        }
        return null;
    }

    private void signIn(HubExchange ex) throws IOException, JSONException {
        JSONObject sent = ex.json();
        JSONObject user = findUser("email", sent.optString("email").trim());
        if (user == null || !user.optString("password").equals(sent.optString("password"))) {
            ex.error(401, "unknown email or wrong password");
            return;
        }
        String token = "token-" + java.util.UUID.randomUUID();
        user.put("access_token", token);
        ex.send(200, new JSONObject().put("user", publicView(user, "password", "access_token")).put("access_token", token));
    }

    private void currentUser(HubExchange ex) throws IOException, JSONException {
        JSONObject user = findUser("access_token", ex.query("access_token"));
        if (user == null) {
            ex.error(401, "access token not accepted");
        } else {
            ex.send(200, new JSONObject().put("user", publicView(user, "password", "access_token")));
        }
    }

    private void putPushSubscription(HubExchange ex) throws IOException, JSONException {
        JSONArray oids = ex.json().optJSONArray("event_oids");
        if (ex.rest().isEmpty() || oids == null) {
            ex.error(422, "a push token and event_oids are required");
            return;
        }
        ex.send(200, put("push_subscriptions", new JSONObject().put("oid", ex.rest()).put("event_oids", oids)));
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
