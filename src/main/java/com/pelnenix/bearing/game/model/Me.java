package com.pelnenix.bearing.game.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The user's own entry of the leaderboard ("me"). */
public class Me extends LeaderboardPlayer {

    private Me(JSONObject json) throws JSONException {
        super(json);
    }

    public static Me loadForLeaderboard(JSONObject me) throws JSONException {
        return new Me(me);
    }
}
