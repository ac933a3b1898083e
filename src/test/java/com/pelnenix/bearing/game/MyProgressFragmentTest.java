/*
 * Drives the My Progress tab from rows stored in game.db and, in the last two tests, a stub hub.
 * The first four tests clear the network and check what the tab renders from the stored player,
 * categories, achievements and progress. These checks cover the stats, the achievement list, the
 * logged-out profile and the disabled screen, including after a rotation. The online tests check
 * that stored player actions are sent to the hub, removed locally once accepted, and kept when the
 * token is refused.
 */
package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.TestSupport.await;
import static com.pelnenix.bearing.game.GameFixture.count;
import static com.pelnenix.bearing.game.GameFixture.hubPlayer;
import static com.pelnenix.bearing.game.GameFixture.openEvent;
import static com.pelnenix.bearing.game.GameFixture.openGame;
import static com.pelnenix.bearing.game.GameFixture.resolver;
import static com.pelnenix.bearing.game.GameFixture.row;
import static com.pelnenix.bearing.game.GameFixture.storePlayer;
import static com.pelnenix.bearing.game.GameFixture.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyProgressFragmentTest {

    @After
    public void awaitTheGameScreensTasks() {
        TestSupport.awaitBackgroundTasks();
    }

    /**
     * Sets Robolectric's active network info to null so the app sees no connection.
     */
    private static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens a new game activity and returns the view of its My Progress tab.
     */
    private static View myProgress() {
        return tab(openGame(), MyProgressFragment.class).requireView();
    }

    @Test
    public void showsCategoriesWithAchievementsProgressAndStats() {
        goOffline();
        openEvent(null);
        TestSupport.signIn("U1");
        storePlayer("T1", 1250, 3, false);
        // Categories are stored out of position order. The list is expected in position order, so
        // group 0 is Explore (C1).
        row("categories", "uid", "C2", "name", "Connect", "position", 2);
        row("categories", "uid", "C1", "name", "Explore", "position", 1);
        row("achievements", "uid", "A1", "category_uid", "C1", "name", "Visit a booth", "completion_title", "Done", "points", 10, "position", 1);
        row("achievements", "uid", "A2", "category_uid", "C1", "name", "Rate a session", "completion_title", "Done", "points", 20, "position", 2);
        row("achievements", "uid", "A3", "category_uid", "C2", "name", "Send a message", "completion_title", "Done", "points", 5, "position", 1);
        // A1 is done (1 of 1) and A2 is half done (1 of 2); A3 in C2 has no progress.
        row("player_progress", "player_uuid", "P1", "achievement_uid", "A1", "trigger_name", "visit", "total", 1, "completed", 1);
        row("player_progress", "player_uuid", "P1", "achievement_uid", "A2", "trigger_name", "rate", "total", 2, "completed", 1);

        View view = myProgress();
        // Expects 1 of 3 achievements done and 0 of 2 categories, since neither C1 (A2 unfinished)
        // nor C2 has all its achievements done. The points are grouped as 1,250, and rank 3 is
        // spoken as "Ranked 3rd".
        await(() -> "1/3".equals(text(view, R.id.game_stats_achievements)));
        assertEquals("Ann Lee", text(view, R.id.game_progress_name));
        assertEquals("1,250", text(view, R.id.game_progress_points));
        assertEquals("3", text(view, R.id.game_stats_rank));
        assertEquals("Ranked 3rd", view.findViewById(R.id.game_stats_rank).getContentDescription().toString());
        assertEquals("0/2", text(view, R.id.game_stats_categories));

        // The first group starts expanded; child 1 of group 0 is A2, shown with its progress and
        // points.
        ExpandableListView list = view.findViewById(R.id.game_progress_achievements_list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        View rate = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Rate a session", text(rate, android.R.id.text1));
        assertEquals("1/2 done · 20 points", text(rate, android.R.id.text2));
    }

    @Test
    public void aLoggedOutUserSeesTheDefaultProfileAndTheLoginButton() {
        goOffline();
        openEvent(null);
        // Not signed in: even with stored rank 3, the rank shows "-" and the name is hidden, while
        // the points still show.
        storePlayer("T1", 40, 3, false);
        View view = myProgress();
        await(() -> "40".equals(text(view, R.id.game_progress_points)));
        assertEquals("-", text(view, R.id.game_stats_rank));
        assertEquals(View.GONE, view.findViewById(R.id.game_progress_name).getVisibility());
        await(() -> view.findViewById(R.id.game_progress_login_button).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.game_progress_login_button).performClick();
        Intent login = Shadows.shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals("nx://login", login.getDataString());
    }

    @Test
    public void anOptedOutPlayerGetsTheDisabledScreen() {
        goOffline();
        openEvent(null);
        // Rank 0 with the opt-out flag set gives the disabled content and hides the enabled
        // content.
        storePlayer("T1", 40, 0, true);
        View view = myProgress();
        await(() -> view.findViewById(R.id.game_disabled_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.game_enabled_content).getVisibility());
    }

    @Test
    public void theDisabledScreenStaysAfterARotation() {
        goOffline();
        openEvent(null);
        storePlayer("T1", 40, 0, true);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        await(() -> tab(game.get(), MyProgressFragment.class).requireView()
                .findViewById(R.id.game_disabled_content).getVisibility() == View.VISIBLE);
        // recreate() rebuilds the activity as on a rotation. After background tasks finish, the
        // new fragment must still show the disabled screen.
        game.recreate();
        TestSupport.awaitBackgroundTasks();
        View view = tab(game.get(), MyProgressFragment.class).requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.game_disabled_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.game_enabled_content).getVisibility());
    }

    @Test
    public void onlineTheStoredActionsAreSentAndThePlayerReloaded() throws Exception {
        // The hub is stopped in finally, so a failed assertion does not leave it running.
        HubServer hub = TestSupport.startHub();
        try {
            hubPlayer(hub, "P1", "Ann", 10);
            // A hub rule ties the send_message trigger to achievement A1, with times 3 and points
            // 5.
            hub.put("game_rule_actions", new JSONObject().put("event_oid", "E1").put("achievement_uid", "A1")
                    .put("trigger_name", "send_message").put("times", 3).put("points", 5));
            openEvent(null);
            TestSupport.signIn("U1");
            storePlayer("T1", 10, 1, false);
            row("categories", "uid", "C1", "name", "Connect", "position", 1);
            row("achievements", "uid", "A1", "category_uid", "C1", "name", "Chat", "completion_title", "Done", "points", 15, "position", 1);
            // Two SEND_MESSAGE actions are stored locally before the tab opens.
            PlayerAction.store(resolver(), "E1", PlayerAction.TriggerName.SEND_MESSAGE);
            PlayerAction.store(resolver(), "E1", PlayerAction.TriggerName.SEND_MESSAGE);

            View view = myProgress();
            // The expected 20 matches the hub score of 10 plus 5 for each of the two actions. The
            // hub must also hold 20, the local actions must be gone, and A1 must show 2 of its 3
            // times.
            await(() -> "20".equals(text(view, R.id.game_progress_points)));
            assertEquals(20, hub.get("game_players", "P1").getLong("score"));
            assertEquals(0, count("player_actions"));
            ExpandableListView list = view.findViewById(R.id.game_progress_achievements_list);
            await(() -> text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), android.R.id.text2)
                    .equals("2/3 done · 15 points"));
        } finally {
            hub.stop();
        }
    }

    @Test
    public void actionsTheServerRefusesStayStored() throws Exception {
        HubServer hub = TestSupport.startHub();
        try {
            hubPlayer(hub, "P1", "Ann", 10);
            openEvent(null);
            storePlayer("T1", 10, 1, false);
            PlayerAction.store(resolver(), "E1", PlayerAction.TriggerName.SEND_MESSAGE);
            // Called directly, with the assertions read right after. With the wrong token the
            // action stays stored and the hub records nothing; with T1 it is sent and removed.
            new PlayerActions("E1", "P1", "wrong").processStoredPlayerActions();
            assertEquals(1, count("player_actions"));
            assertEquals(0, hub.all("game_player_actions").size());
            new PlayerActions("E1", "P1", "T1").processStoredPlayerActions();
            assertEquals(0, count("player_actions"));
            assertEquals(1, hub.all("game_player_actions").size());
        } finally {
            hub.stop();
        }
    }
}
