/*
 * Shared setup for the game tests. The tests call openEvent first, then add rows to the game
 * tables through GameContentProvider with row or storePlayer. They mirror players on a stub hub
 * with hubPlayer. Every stored row carries event_oid E1, and count and the tests' queries filter
 * on it.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The game tests' event E1, its player P1 (token T1) in game.db and on the hub, and the game screen. */
final class GameFixture {

    private GameFixture() {
    }

    /** Opens and selects event E1 (features: the app's "features" setting, or null). */
    static void openEvent(String features) {
        StorageManager.getInstance().openEventDatabase("E1");
        if (features != null) {
            SettingsHelper.saveAppSettingValueForName(features, "features");
        }
        Event event = new Event();
        event.setOid("E1");
        Event.setSelectedEvent(event);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Stores a row of a game table, from column/value pairs, for event E1. */
    static void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("event_oid", "E1");
        // Pairs alternate column and value, and every value is stored as text, so score 1250
        // becomes "1250". An odd number of arguments throws on pairs[i + 1], and a pair naming
        // event_oid replaces E1.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver().insert(GameContentProvider.getUri(table), values);
    }

    /**
     * Always stores player P1. player_visible is 1 only for a positive rank: rank 0 stores 0 and
     * rank 3 stores 1.
     */
    static void storePlayer(String token, long score, int rank, boolean optedOut) {
        row("player", "uuid", "P1", "anonymous_access_token", token, "score", score, "rank", rank,
                "visible", 1, "player_visible", rank > 0 ? 1 : 0, "game_opt_out", optedOut ? 1 : 0);
    }

    /**
     * The access token is "T" plus the uuid after its first character, so P1 gets T1, matching the
     * token given to storePlayer. The JSONObject from hub.put is returned so a caller can add
     * fields to it.
     */
    static JSONObject hubPlayer(HubServer hub, String uuid, String name, long score) throws Exception {
        return hub.put("game_players", new JSONObject().put("oid", uuid).put("event_oid", "E1").put("name", name)
                .put("score", score).put("access_token", "T" + uuid.substring(1)));
    }

    static int count(String table) {
        Uri uri = GameContentProvider.getUri(table);
        // Counts only E1's rows; try-with-resources closes the cursor.
        try (android.database.Cursor rows = resolver().query(uri, null, "event_oid = ?", new String[]{"E1"}, null)) {
            return rows.getCount();
        }
    }

    static GameActivity openGame() {
        // setup() carries the activity through create, start and resume, as the tests need its tab
        // fragments to exist on return.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Returns the first fragment of the given type held by the activity's fragment manager.
     * Throwing AssertionError makes a missing tab fail the test.
     */
    static <T extends Fragment> T tab(GameActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " tab");
    }
}
