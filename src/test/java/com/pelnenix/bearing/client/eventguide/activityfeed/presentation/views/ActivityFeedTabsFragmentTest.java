package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.controller.GuideFragmentActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTabsFragmentTest {

    /**
     * Only the tests that need the stub server set this field; the others leave it null, which is
     * why stopHub checks it.
     */
    private HubServer hub;

    @Before
    public void openEvent() throws Exception {
        Event.setSelectedEvent(new JSONObject().put("oid", "E1").put("name", "Expo"));
        StorageManager.getInstance().openEventDatabase("E1");
    }

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    private static ActivityController<GuideFragmentActivity> openFeed() {
        // setup() runs the activity up to resumed, so the pager and button exist when the
        // controller is returned.
        return Robolectric.buildActivity(GuideFragmentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nx://activity-feed"))).setup();
    }

    @Test
    public void showsOnlyTheFeedTabAndItsButtonPostsToTheFeed() throws Exception {
        // The hub is running and the user signed in before the feed opens, so the post goes to the
        // stub and carries the user's name.
        hub = TestSupport.startHub();
        TestSupport.signIn("U1");
        GuideFragmentActivity activity = openFeed().get();
        ViewPager pager = activity.findViewById(R.id.activity_feed_pager);
        // With no extra features the pager holds only the feed page and the tab strip is gone.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_feed_tabs).getVisibility());
        View fab = activity.findViewById(R.id.list_floating_action_button);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // The button opens a dialog with a text field; its positive button sends the post.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.activity_feed_post_input)).setText("Great keynote!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView feed = pager.findViewById(R.id.recycler_view);
        TestSupport.await(() -> feed.getAdapter().getItemCount() == 1);
        // A RecyclerView creates child views only on layout, so measuring and laying it out lets
        // the test read the first row.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        assertEquals("Great keynote!", ((TextView) feed.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Ann Lee", ((TextView) feed.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        // The hub stub holds exactly one stored post, so the dialog sent it once.
        assertEquals(1, hub.all("feed_posts").size());
    }

    @Test
    public void addsTheSocialWallWithTheFeatureAndRemembersTheLastTab() throws Exception {
        // The social_wall feature flag adds a second page titled Social Wall.
        EventSetting.saveSettingValueForName("{\"social_wall\": true}", "features");
        ActivityController<GuideFragmentActivity> controller = openFeed();
        ViewPager pager = controller.get().findViewById(R.id.activity_feed_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Social Wall", pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        // On the Social Wall page the post button is not visible.
        TestSupport.await(() -> controller.get().findViewById(R.id.list_floating_action_button).getVisibility() != View.VISIBLE);
        // Pausing and stopping writes the current page index, here "1", into the event setting,
        // and the next opening reads it to start on that page.
        controller.pause().stop();
        TestSupport.await(() -> "1".equals(EventSetting.settingValueForName("lastTabViewedInEventCompass")));

        ViewPager reopened = openFeed().get().findViewById(R.id.activity_feed_pager);
        assertEquals(1, reopened.getCurrentItem());
    }

    @Test
    public void whereTheEventRequiresLoginOnlyASignedInUserGetsThePostButton() {
        // With activity_feed_require_login set, a screen opened before sign-in hides the button
        // and one opened after it shows the button.
        EventSetting.saveSettingValueForName("{\"activity_feed_require_login\": true}", "features");
        View fab = openFeed().get().findViewById(R.id.list_floating_action_button);
        TestSupport.await(() -> fab.getVisibility() != View.VISIBLE);
        TestSupport.signIn("U1");
        // A new screen is opened because the first one was built while signed out.
        View signedIn = openFeed().get().findViewById(R.id.list_floating_action_button);
        TestSupport.await(() -> signedIn.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aUserBlockedFromSharingGetsNoPostButton() {
        // The blocked flag alone hides the button, with no login requirement set.
        EventSetting.saveSettingValueForName("true", "user_blocked_from_sharing");
        View fab = openFeed().get().findViewById(R.id.list_floating_action_button);
        TestSupport.await(() -> fab.getVisibility() != View.VISIBLE);
        assertTrue(fab.getVisibility() != View.VISIBLE);
    }
}
