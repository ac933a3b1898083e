/*
 * Uploads the actions stored for one event and player to the game server, then removes the ones
 * the server confirms. It reads the rows from player_actions, oldest first, and sends them
 * together in one POST to the player's "actions" URL. Each uuid listed under "accepted" in the
 * reply is deleted. Rows the reply leaves out stay stored, as do all rows when the request or the
 * reply fails, so a later call sends them again.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends a player's stored actions to the game server; the ones it took leave game.db. */
public class PlayerActions {

    private static final String TAG = PlayerActions.class.getSimpleName();

    private final String eventOid;
    private final String playerUuid;
    private final String accessToken;

    public PlayerActions(String eventOid, String playerUuid, String accessToken) {
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        this.accessToken = accessToken;
    }

    /** Blocking; the actions stay stored when the server cannot be had. */
    public void processStoredPlayerActions() {
        // Both values filter the query, so without them there is no set of rows to send.
        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(playerUuid)) {
            return;
        }
        ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
        Uri actionsUri = GameContentProvider.getUri("player_actions");
        JSONArray actions = new JSONArray();
        // Rows written by PlayerAction.store have the fixed-width UTC form, so sorting the text of
        // triggered_at puts them in time order.
        try (Cursor rows = cr.query(actionsUri, new String[]{"uuid", "trigger_name", "triggered_at"},
                "event_oid = ? AND player_uuid = ?", new String[]{eventOid, playerUuid}, "triggered_at")) {
            // The query may return null, which is treated as no rows.
            while (rows != null && rows.moveToNext()) {
                actions.put(new JSONObject().put("uuid", rows.getString(0)).put("trigger_name", rows.getString(1))
                        .put("triggered_at", rows.getString(2)));
            }
        } catch (JSONException | RuntimeException e) {
            // A failed read sends nothing and drops whatever was already collected, so no partial
            // batch is posted.
            CCLogger.error(TAG, "processStoredPlayerActions", "cannot read the stored actions", e);
            return;
        }
        if (actions.length() == 0) {
            return;
        }
        // The reply stays null when the body cannot be built, and then no row is deleted.
        JSONObject reply = null;
        try {
            reply = Player.replyOf(CompassHttpClient.getInstance().synchronousPost(
                    Player.serverUrl(eventOid, playerUuid, accessToken, "actions"), new JSONObject().put("player_actions", actions)));
        } catch (JSONException e) {
            CCLogger.error(TAG, "processStoredPlayerActions", "cannot build the request", e);
        }
        // optJSONArray gives null when "accepted" is missing or is not an array, so such a reply
        // deletes nothing.
        JSONArray accepted = reply == null ? null : reply.optJSONArray("accepted");
        for (int i = 0; accepted != null && i < accepted.length(); i++) {
            // One delete per accepted uuid; a uuid that matches no stored row deletes nothing.
            cr.delete(actionsUri, "event_oid = ? AND uuid = ?", new String[]{eventOid, accepted.optString(i)});
        }
    }
}
