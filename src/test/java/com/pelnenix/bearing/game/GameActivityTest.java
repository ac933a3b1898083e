package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.TestSupport.await;
import static com.pelnenix.bearing.game.GameFixture.count;
import static com.pelnenix.bearing.game.GameFixture.openEvent;
import static com.pelnenix.bearing.game.GameFixture.resolver;
import static com.pelnenix.bearing.game.GameFixture.storePlayer;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void theGuidesGameEntryOpensATabPerGameFragment() {
        openEvent(null);
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        ListView sections = guide.findViewById(android.R.id.list);
        for (int i = 0; i < sections.getCount(); i++) {
            if ("Game".equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        Intent intent = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.resolveActivity(guide.getPackageManager()).getClassName());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        TabLayout tabs = game.findViewById(R.id.game_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Leaderboard", tabs.getTabAt(0).getText().toString());
        assertEquals("My Progress", tabs.getTabAt(1).getText().toString());
        assertEquals("Rules", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void aRegisteredPlayerActionIsStoredForTheActiveEventsPlayer() {
        openEvent(null);
        storePlayer("T1", 0, 0, false);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        activity.registerPlayerAction(PlayerAction.TriggerName.VIEW_ACTIVITY_FEED);
        await(() -> count("player_actions") == 1);
        try (Cursor row = resolver().query(GameContentProvider.getUri("player_actions"), new String[]{"player_uuid", "trigger_name"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("P1", row.getString(0));
            assertEquals("view_activity_feed", row.getString(1));
        }
    }
}
