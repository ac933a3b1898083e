/*
 * Robolectric tests of BannerService's rotation for the selected event. The service shows each
 * visible banner for its own seconds, hides banners restricted to a group the user is not in,
 * keeps its place per event, pauses, and reloads on user, event or banner changes. The delegate
 * records the oid of getNextBanner at each call, or null when there is none, so the shown list is
 * the order of display. The test moves the main looper's clock by hand, so every interval is
 * exact.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerServiceTest {

    private SQLiteDatabaseHolder db;
    /**
     * Oids in the order the delegate was called; null marks a call that had no banner.
     */
    private final List<String> shown = new ArrayList<>();
    private BannerService service;

    @Before
    public void seed() throws Exception {
        Event.setSelectedEvent(new JSONObject().put("oid", "E1"));
        db = StorageManager.getInstance().openEventDatabase("E1");
        banner("B1", 5);
        banner("B2", 10);
        // B3 is tied to group G1 below, so it stays hidden until the user is in that group.
        banner("B3", 5);
        ContentValues restriction = new ContentValues();
        restriction.put("oid", "R1");
        restriction.put("group_oid", "G1");
        restriction.put("entity_table_name", "banners");
        restriction.put("entity_record_oid", "B3");
        db.insert("group_restrictions", null, restriction);
    }

    private void banner(String oid, int seconds) {
        ContentValues row = new ContentValues();
        row.put("oid", oid);
        row.put("image_url", "http://localhost/" + oid + ".png");
        row.put("seconds", seconds);
        db.insert("banners", null, row);
    }

    private ServiceController<BannerService> start() {
        ServiceController<BannerService> controller = Robolectric.buildService(BannerService.class);
        service = controller.get();
        // The delegate is set before create so the first display is recorded, and service is
        // assigned first because the lambda reads it.
        service.setDelegate(() -> shown.add(service.getNextBanner() == null ? null : service.getNextBanner().getOid()));
        controller.create();
        // Returns only once the first banner has been shown.
        TestSupport.await(() -> !shown.isEmpty());
        return controller;
    }

    private static void after(int seconds) {
        // Advances the main looper by that many seconds and runs every task that falls due within
        // them.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void rotatesTheVisibleBannersAtEachIntervalAndResumesAtTheStoredIndex() {
        // With B3 hidden the visible list is B1, B2, so stored index 1 starts on B2.
        PreferencesHelper.setCurrentBannerIndexForEvent("E1", 1);
        ServiceController<BannerService> controller = start();
        after(9);
        after(1);
        after(4);
        after(1);
        // B2 shows for 10 seconds, so nothing changes at 9 and B1 appears at 10; B1 shows for 5,
        // so nothing changes at 4 and B2 appears at 5.
        assertEquals(List.of("B2", "B1", "B2"), shown);
        controller.destroy();
        // Destroying stores the index of the banner on screen, B2 at index 1.
        assertEquals(1, PreferencesHelper.getCurrentBannerIndexForEvent("E1"));
    }

    @Test
    public void pausesAndResumesWithinTheBannersTime() {
        start();
        after(2);
        service.pauseBannerRotation();
        // While the rotation is paused, 30 seconds pass with no change.
        after(30);
        assertEquals(List.of("B1"), shown);
        service.resumeBannerRotation();
        // After resuming, B2 follows within the next 5 seconds.
        after(5);
        assertEquals(List.of("B1", "B2"), shown);
    }

    @Test
    public void reloadsWhenBannersChangeOrTheUserIsUpdated() {
        start();
        ContentValues group = new ContentValues();
        group.put("oid", "G1");
        db.insert("user_groups", null, group);
        // Once the user is in G1, the userUpdated broadcast reloads the banners and B3 becomes
        // visible.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        TestSupport.await(() -> shown.size() == 2);
        after(10);
        after(5);
        // After the reload B2 shows for 10 seconds, then B3 for 5, then the rotation wraps to B1.
        assertEquals(List.of("B1", "B2", "B3", "B1"), shown);

        db.execSQL("DELETE FROM banners");
        ContentValues only = new ContentValues();
        only.put("oid", "B9");
        only.put("image_url", "http://localhost/B9.png");
        // A banner inserted through the content provider is picked up and shown without a manual
        // reload.
        RuntimeEnvironment.getApplication().getContentResolver().insert(EventContentProvider.buildEntityUri("E1", "banners").build(), only);
        TestSupport.await(() -> "B9".equals(shown.get(shown.size() - 1)));
        // This delete goes straight to the database rather than through the provider, and
        // reloadBanners is then called directly.
        db.execSQL("DELETE FROM banners");
        service.reloadBanners();
        TestSupport.await(() -> shown.get(shown.size() - 1) == null);
        // With no banners, the delegate is called again once 60 seconds have passed, and not after
        // 59.
        after(59);
        int before = shown.size();
        after(1);
        assertEquals(before + 1, shown.size());
    }

    @Test
    public void followsTheNewEventsBannersAfterAnEventSwitch() throws Exception {
        start();
        Event.setSelectedEvent(new JSONObject().put("oid", "E2"));
        StorageManager.getInstance().openEventDatabase("E2");
        // The eventDidChange broadcast moves the service to E2, which has no banners yet, so null
        // is shown.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.pelnenix.eventDidChange"));
        TestSupport.await(() -> shown.get(shown.size() - 1) == null);
        ContentValues row = new ContentValues();
        row.put("oid", "B7");
        row.put("image_url", "http://localhost/B7.png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(EventContentProvider.buildEntityUri("E2", "banners").build(), row);
        // A banner added to E2 through the provider is shown, so the service now follows E2's
        // table.
        TestSupport.await(() -> "B7".equals(shown.get(shown.size() - 1)));
    }
}
