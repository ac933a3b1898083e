package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's player in an event's game: the event's row of game.db's player table, and its copy on the
 * game server (v3/game/events/&lt;event&gt;/players/&lt;uuid&gt;, authenticated by the player's access token).
 */
public class Player {

    private static final String TAG = Player.class.getSimpleName();
    private static Player currentPlayer;
    private static Context loadedIn;

    private final String eventOid;
    private final String uuid;
    private final String accessToken;
    private final long score;
    private final int rank;
    private final boolean visible;
    private final boolean visibleOnLeaderboard;
    private final boolean optedOut;

    private Player(Cursor row) {
        eventOid = row.getString(row.getColumnIndexOrThrow("event_oid"));
        uuid = row.getString(row.getColumnIndexOrThrow("uuid"));
        accessToken = row.getString(row.getColumnIndexOrThrow("anonymous_access_token"));
        score = row.getLong(row.getColumnIndexOrThrow("score"));
        rank = row.getInt(row.getColumnIndexOrThrow("rank"));
        visible = row.getInt(row.getColumnIndexOrThrow("visible")) != 0;
        visibleOnLeaderboard = row.getInt(row.getColumnIndexOrThrow("player_visible")) != 0;
        optedOut = row.getInt(row.getColumnIndexOrThrow("game_opt_out")) != 0;
    }

    /** Reads the event's player from game.db and keeps it as the current player; null when there is none. */
    public static Player loadCurrentPlayer(ContentResolver cr, String eventOid) {
        Player player = null;
        try (Cursor row = cr.query(GameContentProvider.getUri("player"), null, "event_oid = ?", new String[]{eventOid}, null)) {
            if (row != null && row.moveToFirst()) {
                player = new Player(row);
            }
        } catch (RuntimeException e) {
            // game.db has no tables while the "game" feature is off
            CCLogger.error(TAG, "loadCurrentPlayer", "cannot read the player of event " + eventOid, e);
        }
        synchronized (Player.class) {
            currentPlayer = player;
            loadedIn = ApplicationDelegate.getContext();
        }
        return player;
    }

    /** The player that loadCurrentPlayer read last. */
    public static synchronized Player getCurrentPlayer() {
        return loadedIn == ApplicationDelegate.getContext() ? currentPlayer : null;
    }

    /**
     * Stores the settings, then pushes them to the game server (blocking). A push that fails leaves them
     * marked as changed, for the next try; the current player is re-read either way.
     */
    public void update(ContentResolver cr, boolean visible, boolean optedOut) {
        ContentValues values = new ContentValues();
        values.put("visible", visible);
        values.put("game_opt_out", optedOut);
        store(cr, values);
        JSONObject reply = null;
        try {
            JSONObject settings = new JSONObject().put("visible", visible).put("game_opt_out", optedOut);
            reply = replyOf(CompassHttpClient.getInstance().synchronousPut(serverUrl(eventOid, uuid, accessToken, null),
                    new JSONObject().put("player", settings)));
        } catch (JSONException e) {
            CCLogger.error(TAG, "update", "cannot build the settings", e);
        }
        boolean pushed = reply != null && reply.optJSONObject("player") != null;
        if (pushed) {
            store(cr, fromServer(reply.optJSONObject("player")));
        }
        PreferencesHelper.setPlayerSettingsUpdated(eventOid, !pushed);
        loadCurrentPlayer(cr, eventOid);
    }

    /**
     * Fetches the player and its progress from the game server (blocking) and stores them; returns the
     * stored player, as it was when the server cannot be reached.
     */
    public Player reloadPlayer(ContentResolver cr, String eventOid) {
        JSONObject reply = replyOf(CompassHttpClient.getInstance().synchronousGet(serverUrl(eventOid, uuid, accessToken, null)));
        JSONObject player = reply == null ? null : reply.optJSONObject("player");
        if (player != null) {
            store(cr, fromServer(player));
            JSONArray progress = reply.optJSONArray("progress");
            ContentValues[] rows = new ContentValues[progress == null ? 0 : progress.length()];
            for (int i = 0; i < rows.length; i++) {
                JSONObject item = progress.optJSONObject(i);
                rows[i] = new ContentValues();
                rows[i].put("event_oid", eventOid);
                rows[i].put("player_uuid", uuid);
                rows[i].put("achievement_uid", item.optString("achievement_uid"));
                rows[i].put("trigger_name", item.optString("trigger_name"));
                rows[i].put("total", item.optInt("total"));
                rows[i].put("completed", item.optInt("completed"));
            }
            Uri progressUri = GameContentProvider.getUri("player_progress");
            cr.delete(progressUri, "event_oid = ? AND player_uuid = ?", new String[]{eventOid, uuid});
            cr.bulkInsert(progressUri, rows);
        }
        return loadCurrentPlayer(cr, eventOid);
    }

    private void store(ContentResolver cr, ContentValues values) {
        cr.update(GameContentProvider.getUri("player"), values, "event_oid = ?", new String[]{eventOid});
    }

    /** The columns of the server's player: ranked players are the ones on the leaderboard. */
    private static ContentValues fromServer(JSONObject player) {
        ContentValues values = new ContentValues();
        values.put("score", player.optLong("score"));
        values.put("rank", player.has("rank") ? player.optInt("rank") : null);
        values.put("player_visible", player.has("rank"));
        values.put("visible", player.optBoolean("visible"));
        values.put("game_opt_out", player.optBoolean("game_opt_out"));
        return values;
    }

    /** The game server's URL of the player (tail: a path below it), with its access token. */
    public static String serverUrl(String eventOid, String uuid, String accessToken, String tail) {
        return new CompassUriBuilder()
                .appendEncodedPath("v3/game/events/" + Uri.encode(eventOid) + "/players/" + Uri.encode(uuid) + (tail == null ? "" : "/" + tail))
                .appendQueryParameter("access_token", accessToken).toString();
    }

    /** The JSON object a request answered, or null when it failed. */
    public static JSONObject replyOf(CompassHttpResult result) {
        if (result.getError() != null) {
            CCLogger.warn(TAG, "replyOf", "game server: " + result.getError().getMessage());
            return null;
        }
        return result.getJSONObject();
    }

    public String getUUID() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getScore() {
        return score;
    }

    /** The place on the leaderboard (0 when not ranked). */
    public int getRank() {
        return rank;
    }

    /** The player's own setting: whether to show on the leaderboard. */
    public boolean isVisible() {
        return visible;
    }

    /** Whether the game server last had the player on the leaderboard. */
    public boolean isVisibleOnLeaderboard() {
        return visibleOnLeaderboard;
    }

    public boolean isOptedOut() {
        return optedOut;
    }
}
