/*
 * Drives the leaderboard tab against a stub hub holding three players. It checks the listed rows,
 * the refetch after a user-update broadcast, and the empty states for a disabled game, a needed
 * login and no server answer. Each call to leaderboard() opens a fresh game activity and keeps it
 * in the activity field for string lookups and started intents.
 */
package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.TestSupport.await;
import static com.pelnenix.bearing.game.GameFixture.hubPlayer;
import static com.pelnenix.bearing.game.GameFixture.openEvent;
import static com.pelnenix.bearing.game.GameFixture.openGame;
import static com.pelnenix.bearing.game.GameFixture.storePlayer;
import static com.pelnenix.bearing.game.GameFixture.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    private HubServer hub;
    private GameActivity activity;

    @Before
    public void startHub() throws Exception {
        hub = TestSupport.startHub();
        hubPlayer(hub, "P1", "Ann", 30);
        hubPlayer(hub, "P2", "Bo", 50);
        // P3 has the top score, 90, but is marked not visible, so the expected rows never include
        // Cy.
        hubPlayer(hub, "P3", "Cy", 90).put("visible", false);
    }

    @After
    public void stopHub() {
        // Background tasks finish before the hub stops, so none of them reaches a stopped server.
        TestSupport.awaitBackgroundTasks();
        hub.stop();
    }

    private View leaderboard() {
        activity = openGame();
        return tab(activity, LeaderboardFragment.class).requireView();
    }

    /**
     * Returns the text of the list child at the given position, or null while that child is not
     * laid out, which lets await poll on it.
     */
    private static String row(View view, int index) {
        RecyclerView list = view.findViewById(R.id.leaderboard_view);
        View row = list.getChildAt(index);
        return row == null ? null : ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Returns the empty-state description only while the empty view is visible, and null
     * otherwise.
     */
    private static String emptyState(View view) {
        View empty = view.findViewById(android.R.id.empty);
        return empty.getVisibility() != View.VISIBLE ? null
                : ((TextView) empty.findViewById(R.id.empty_list_description)).getText().toString();
    }

    @Test
    public void showsTheTopPlayersAndTheOwnRowThenRefetchesWhenTheUserIsUpdated() throws Exception {
        openEvent(null);
        // The stored player P1 matches hub player Ann with score 30 and rank 2. The own row is
        // expected after the two visible top rows, at index 2.
        storePlayer("T1", 30, 2, false);
        View view = leaderboard();
        await(() -> "2. Ann (you)".equals(row(view, 2)));
        assertEquals("1. Bo", row(view, 0));
        assertEquals("2. Ann", row(view, 1));

        // Raising Ann's hub score to 70 puts her above Bo's 50. The userUpdated broadcast must
        // trigger a refetch that shows her first and her own row as rank 1.
        hub.get("game_players", "P1").put("score", 70);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        await(() -> "1. Ann".equals(row(view, 0)));
        assertEquals("1. Ann (you)", row(view, 2));
    }

    @Test
    public void anOptedOutOrMissingPlayerSeesTheGameDisabled() {
        openEvent(null);
        // No player row is stored, so the game shows as disabled.
        View missing = leaderboard();
        String disabled = activity.getString(R.string.game_disabled);
        await(() -> disabled.equals(emptyState(missing)));

        // Stores rank 0 with the opt-out flag. A new activity is opened for this second case, and
        // the list itself must be hidden.
        storePlayer("T1", 30, 0, true);
        View optedOut = leaderboard();
        await(() -> disabled.equals(emptyState(optedOut)));
        assertEquals(View.GONE, optedOut.findViewById(R.id.leaderboard_view).getVisibility());
    }

    @Test
    public void pushesChangedPlayerSettingsBeforeReadingTheLeaderboard() {
        openEvent(null);
        storePlayer("T1", 30, 2, true);
        // The settings-updated flag makes the screen send the stored opt-out to the hub first, and
        // the flag must be cleared afterwards.
        PreferencesHelper.setPlayerSettingsUpdated("E1", true);
        View view = leaderboard();
        await(() -> hub.get("game_players", "P1").optBoolean("game_opt_out"));
        await(() -> activity.getString(R.string.game_disabled).equals(emptyState(view)));
        assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated("E1"));
    }

    @Test
    public void asksToLogInWhenThePrivacyFeatureIsOnAndNobodyIsLoggedIn() {
        openEvent("{\"attendee_directory_privacy_client\": true}");
        storePlayer("T1", 30, 2, false);
        View view = leaderboard();
        await(() -> activity.getString(R.string.game_login_prompt_message).equals(emptyState(view)));

        view.findViewById(R.id.empty_list_action).performClick();
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("nx://login", login.getDataString());
    }

    @Test
    public void showsTheOfflineStateWithoutAnAnswerFromTheServer() {
        openEvent(null);
        storePlayer("T1", 30, 2, false);
        // Stopping the hub before the tab opens leaves the fetch without an answer: the offline
        // message shows and no adapter is set.
        hub.stop();
        View view = leaderboard();
        await(() -> activity.getString(R.string.leaderboard_offline_message).equals(emptyState(view)));
        assertTrue(((RecyclerView) view.findViewById(R.id.leaderboard_view)).getAdapter() == null);
    }
}
