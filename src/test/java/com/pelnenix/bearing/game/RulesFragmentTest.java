/*
 * Checks the Learn more button on the Rules tab. It opens the detail screen for the page with oid
 * game-rules when that page is stored, and starts nothing otherwise.
 */
package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.TestSupport.await;
import static com.pelnenix.bearing.game.GameFixture.openEvent;
import static com.pelnenix.bearing.game.GameFixture.openGame;
import static com.pelnenix.bearing.game.GameFixture.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RulesFragmentTest {

    @After
    public void awaitTheGameScreensTasks() {
        TestSupport.awaitBackgroundTasks();
    }

    /**
     * Opens the game and switches the pager to its third page, the Rules tab. It idles the main
     * looper so the change is processed before the button is clicked, and returns the shadow that
     * records started activities.
     */
    private static ShadowActivity clickLearnMore() {
        GameActivity activity = openGame();
        ((ViewPager) activity.findViewById(R.id.game_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        tab(activity, RulesFragment.class).requireView().findViewById(R.id.learn_more_button).performClick();
        return Shadows.shadowOf(activity);
    }

    @Test
    public void learnMoreOpensTheRulesPage() {
        openEvent(null);
        ContentValues page = new ContentValues();
        page.put("oid", "game-rules");
        page.put("name", "How to play");
        // The rules page is written straight into the event database's pages table, with the name
        // expected as the detail title.
        StorageManager.getInstance().getWritableDatabase().insert("pages", null, page);
        ShadowActivity rules = clickLearnMore();
        // The started intent is awaited rather than read at once after the click.
        await(() -> rules.peekNextStartedActivity() != null);
        Intent started = rules.getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        assertEquals("game-rules", started.getStringExtra("oid"));
        assertEquals("How to play", started.getStringExtra("title"));
    }

    @Test
    public void learnMoreDoesNothingWithoutTheRulesPage() throws Exception {
        openEvent(null);
        ShadowActivity rules = clickLearnMore();
        // With nothing to wait for, the test idles the looper for about 400 ms (20 rounds of 20
        // ms) before checking that no activity was started.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(rules.getNextStartedActivity());
    }
}
