package com.pelnenix.bearing.game.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A player as the game server's leaderboard lists it: name, score and rank (0 when not ranked). */
public class LeaderboardPlayer {

    private final String name;
    private final long score;
    private final int rank;

    LeaderboardPlayer(JSONObject json) throws JSONException {
        name = json.optString("name");
        score = json.getLong("score");
        rank = json.optInt("rank");
    }

    /** The leaderboard's "players", best first. */
    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray players) throws JSONException {
        List<LeaderboardPlayer> list = new ArrayList<>();
        for (int i = 0; i < players.length(); i++) {
            list.add(new LeaderboardPlayer(players.getJSONObject(i)));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public long getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}
