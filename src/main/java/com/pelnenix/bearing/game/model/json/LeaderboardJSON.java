package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

import org.json.JSONObject;

/** The request for an event's leaderboard, as the event's player sees it. */
public class LeaderboardJSON {

    private final String url;

    private LeaderboardJSON(String url) {
        this.url = url;
    }

    /** The request of the event's stored player; null when the event has no player. */
    public static LeaderboardJSON getLeaderboardJSON(ContentResolver cr, String eventOid) {
        Player player = Player.loadCurrentPlayer(cr, eventOid);
        if (player == null || TextUtils.isEmpty(player.getUUID())) {
            return null;
        }
        return new LeaderboardJSON(Player.serverUrl(eventOid, player.getUUID(), player.getAccessToken(), "leaderboard"));
    }

    /** Blocking: {"players": [top players], "me": {the player}}, or null when the server cannot be had. */
    public JSONObject requestJson() {
        return Player.replyOf(CompassHttpClient.getInstance().synchronousGet(url));
    }
}
