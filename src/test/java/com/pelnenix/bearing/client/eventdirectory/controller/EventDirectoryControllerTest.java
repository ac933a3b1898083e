/*
 * Robolectric tests of EventDirectoryController that build scenarios with StartTestData and, when
 * needed, the hub on loopback. They cover listing and searching downloaded events, dropping a
 * preview event at a user poll, the notification permission request, and the search landing when
 * nothing is downloaded. They also cover the startup task's progress dialog, a deep link selecting
 * an event, and an nx URL opening its target. Tests that use the hub store it in a field so that
 * stopHub stops it after each test.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import static com.pelnenix.bearing.client.eventdirectory.controller.StartTestData.find;
import static com.pelnenix.bearing.client.eventdirectory.controller.StartTestData.holdEvent;
import static com.pelnenix.bearing.client.eventdirectory.controller.StartTestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EventDirectoryControllerTest {

    /**
     * Assigned only by tests that start the hub; it stays null otherwise, and stopHub then does
     * nothing.
     */
    private HubServer hub;

    @After
    public void stopHub() {
        if (hub != null) {
            hub.stop();
        }
    }

    private static EventDirectoryController launch(Intent intent) {
        return StartTestData.launchDirectory(intent);
    }

    @Test
    public void listsDownloadedEventsAndSearchNarrowsThem() {
        // Tests that do not exercise startup call this before launching. The startup test omits it
        // and sees the progress dialog instead.
        StartTestData.startupDone();
        // E1 and E2 pass true, false and are listed, while E3 passes false, true and is not, so
        // the list starts with two rows.
        holdEvent("E1", "Harbour Expo", true, false);
        holdEvent("E2", "Design Summit", true, false);
        holdEvent("E3", "Harbour Retreat", false, true);
        EventDirectoryController activity = launch(new Intent());
        View root = activity.getWindow().getDecorView();
        TestSupport.await(() -> rows(root) == 2);
        // With at least one listed event, the search landing stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.directory_search_landing).getVisibility());

        activity.expandSearchView();
        SearchView search = find(root, SearchView.class, v -> true);
        // The row count is 2 both before and after this "harbour" query, so the wait also requires
        // a submitted search to know that the query was applied.
        search.setQuery("harbour", true);
        TestSupport.await(() -> rows(root) == 2 && activity.getSearchParcel().getSubmittedSearch().length() > 0);
        // "expo" leaves one row, so the lowercase query matches the title-case name "Harbour
        // Expo".
        search.setQuery("expo", true);
        TestSupport.await(() -> rows(root) == 1);

        // The toolbar holding the expanded search view is found and collapsed, which must restore
        // both rows and clear the submitted search.
        find(root, Toolbar.class, v -> v.hasExpandedActionView()).collapseActionView();
        TestSupport.await(() -> rows(root) == 2);
        assertEquals("", activity.getSearchParcel().getSubmittedSearch().toString());
    }

    @Test
    public void aPreviewEventTheUserNoLongerHasLeavesTheListAtTheNextUserPoll() throws Exception {
        hub = TestSupport.startHub();
        StartTestData.startupDone();
        TestSupport.signIn("U1");
        // The hub's copy of U1 carries the access token and lists E1 as a preview event.
        JSONObject user = new JSONObject().put("oid", "U1").put("access_token", "token-U1").put("preview_event_oids", new JSONArray().put("E1"));
        hub.put("users", user);
        holdEvent("E1", "Preview Expo", true, false);
        // Marks every held event as a preview directly in the app database.
        StorageManager.getInstance().getAppDatabase().execSQL("UPDATE events SET is_preview = 1");
        EventDirectoryController activity = launch(new Intent());
        View root = activity.getWindow().getDecorView();
        TestSupport.await(() -> rows(root) == 1);

        // put changes the same JSONObject, now with an empty preview list, and hands it to the hub
        // again.
        hub.put("users", user.put("preview_event_oids", new JSONArray()));
        // Advances the main looper's clock by a minute, so that the scheduled user poll runs and
        // no longer finds E1 as a preview event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestSupport.await(() -> rows(root) == 0);
    }

    @Test
    public void asksToAllowNotificationsUntilAllowed() {
        StartTestData.startupDone();
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, new Intent()).setup().get();
        // The plain buildActivity launch must ask for POST_NOTIFICATIONS.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second screen, started through StartTestData.launchDirectory, must make no permission
        // request.
        assertEquals(null, shadowOf(launch(new Intent())).getLastRequestedPermission());
    }

    @Test
    public void withNoDownloadedEventTheSearchLandingShows() {
        StartTestData.startupDone();
        // Only an event that is not listed is held, so the list is empty and the landing button
        // has to appear.
        holdEvent("E3", "Harbour Retreat", false, true);
        EventDirectoryController activity = launch(new Intent());
        TestSupport.await(() -> activity.findViewById(R.id.directory_search_landing_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.directory_search_landing).getVisibility());
    }

    @Test
    public void startupTaskShowsProgressUntilFinished() throws Exception {
        hub = TestSupport.startHub();
        // The hub's event names data center eu, and the data center record gives its URL, which is
        // checked further down.
        hub.put("events", new JSONObject().put("oid", "H1").put("name", "Hub Event").put("access_code", "X").put("data_center", "eu"));
        hub.put("data_centers", new JSONObject().put("oid", "eu").put("url", "http://eu.hub.test/"));
        // startupDone is not called here, so a startup task is still needed before the launch.
        assertTrue(StartupService.startupTaskNeeded());
        EventDirectoryController activity = launch(new Intent());
        // The progress dialog must already be present right after launch.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag") != null);
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any recorded service intent that is not StartupService; if none is found, work
        // ends up null.
        while (work != null && !StartupService.class.getName().equals(work.getComponent().getClassName())) {
            work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Runs the service by hand, because Robolectric only records started services.
        Robolectric.buildService(StartupService.class, work).create().startCommand(0, 1);
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag") == null);
        // Startup must have stored the hub's event locally under oid H1.
        assertEquals("Hub Event", Event.findFirstByOid(Event.class, "H1").getName());
        assertTrue(!StartupService.startupTaskNeeded());
        HostProviderManager.setCurrentDataCenter(PreferencesHelper.getEventDataCenter("H1"));
        // The data center saved for H1 must map to the URL given on the hub.
        assertEquals("http://eu.hub.test/", HostProviderManager.getBaseUrl());
        // Resets the shared data center setting, so that other tests see the default.
        HostProviderManager.resetDataCenterToDefault();
    }

    @Test
    public void eventOidDataSelectsTheEventAndStartsItsSplash() {
        StartTestData.startupDone();
        holdEvent("E1", "Harbour Expo", true, false);
        // A VIEW intent whose data carries event_oid E1 must select that event instead of showing
        // the list.
        EventDirectoryController activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nx://directory?event_oid=E1")));
        TestSupport.await(activity::isFinishing);
        Intent splash = StartTestData.nextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        // The splash gets the event as a Parcelable extra.
        assertEquals("E1", ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("E1", Event.getSelectedEventOid());
    }

    @Test
    public void nxUrlToOpenNextStartsItsTarget() {
        StartTestData.startupDone();
        Bundle extra = new Bundle();
        extra.putString("from", "push");
        // The URL is passed in the nx_url_to_open_next extra, with a bundle under
        // com.pelnenix.extraData.
        launch(new Intent().putExtra("nx_url_to_open_next", "nx://detail?oid=S1").putExtra("com.pelnenix.extraData", extra));
        Intent next = StartTestData.nextStartedActivity();
        assertEquals(DetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // The oid comes from the URL's query, while "from" is copied from the extra bundle.
        assertEquals("S1", next.getStringExtra("oid"));
        assertEquals("push", next.getStringExtra("from"));
        // Exactly one activity must be started, so the queue is empty after the first one.
        assertNull(StartTestData.nextStartedActivity());
    }
}
