package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the main looper, the hub stand-in, a signed-in user and the guide's sections. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (at most about twenty seconds). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Waits until AsyncTask's pool is idle with no task run since the last look (the looper may start one),
     * so that a screen's late write can't reach the next test's database.
     */
    public static void awaitBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AtomicLong lastCompleted = new AtomicLong(-1);
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && lastCompleted.getAndSet(pool.getCompletedTaskCount()) == pool.getCompletedTaskCount());
    }

    /** Starts the hub stand-in on a free port and points the app at it. */
    public static HubServer startHub() throws Exception {
        HubServer hub = HubServer.start(0);
        PreferencesHelper.setHubBaseUrl(hub.getBaseUrl());
        return hub;
    }

    public static void signIn(String oid) {
        try {
            User.signIn(new JSONObject().put("oid", oid).put("first_name", "Ann").put("last_name", "Lee"), "token-" + oid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the guide, taps the section of that title and starts the screen it opens, which must be of that class. */
    public static <T extends Activity> T openSection(String title, Class<T> screen) {
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        ListView sections = guide.findViewById(android.R.id.list);
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        Intent intent = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(screen.getName(), intent.resolveActivity(guide.getPackageManager()).getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
