/*
 * Checks the receiver of the app's SCREENSHOT broadcast. The "screenshot_mode" extra is always
 * stored in preferences. When a "screenshot_nx_url" extra is also sent, and event E1 was set up
 * first, the event guide screen is started carrying that URL both as its data and as the
 * "nx_url_to_open_next" extra.
 */
package com.pelnenix.bearing.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventdirectory.controller.StartTestData;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotReceiverTest {

    @Test
    public void storesScreenshotModeAndOpensTheDownloadedEventAtItsUrl() {
        StartTestData.holdEvent("E1", "Harbour Expo", true, false);
        String nxUrl = "nx://detail?eventOid=E1&oid=L1";
        // setPackage limits delivery to the app's own package, so the app's receiver gets the
        // broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelnenix.bearing.SCREENSHOT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("screenshot_mode", true).putExtra("screenshot_nx_url", nxUrl));
        Intent[] started = new Intent[1];
        // The screen is started asynchronously, so the test polls. The lambda fills started[0]
        // from the next started activity, and the first check keeps an intent already found from
        // being replaced on a later poll.
        TestSupport.await(() -> started[0] != null || (started[0] = StartTestData.nextStartedActivity()) != null);
        assertEquals(EventGuideController.class.getName(), started[0].getComponent().getClassName());
        assertEquals(nxUrl, started[0].getDataString());
        assertEquals(nxUrl, started[0].getStringExtra("nx_url_to_open_next"));
        assertTrue(PreferencesHelper.getIsScreenshotMode());
    }

    @Test
    public void aBroadcastWithoutAUrlOnlyStoresTheMode() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelnenix.bearing.SCREENSHOT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("screenshot_mode", true));
        // Drains the main looper so the queued broadcast has been handled before the assertions
        // run.
        ShadowLooper.idleMainLooper();
        assertTrue(PreferencesHelper.getIsScreenshotMode());
        // No started activity shows that a broadcast without a URL opens nothing.
        assertNull(StartTestData.nextStartedActivity());
    }
}
