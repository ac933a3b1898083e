/*
 * Opens the guide's Game section with no feature settings and checks that the game screen shows
 * its three tabs in order: Leaderboard, My Progress, Rules.
 */
package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.game.GameFixture.openEvent;
import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Waits for background work started by the game screen so it cannot run into the next test.
     */
    @After
    public void awaitTheGameScreensTasks() {
        TestSupport.awaitBackgroundTasks();
    }

    @Test
    public void theGuidesGameEntryOpensATabPerGameFragment() {
        openEvent(null);
        GameActivity game = TestSupport.openSection("Game", GameActivity.class);
        TabLayout tabs = game.findViewById(R.id.game_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Leaderboard", tabs.getTabAt(0).getText().toString());
        assertEquals("My Progress", tabs.getTabAt(1).getText().toString());
        assertEquals("Rules", tabs.getTabAt(2).getText().toString());
    }
}
