/*
 * Checks a RatingManager bound to session S1: it starts with no rating, reported as -1, and after
 * saving 0 and then 4 it keeps 4, calls back once and leaves one record on the stub hub carrying
 * the session oid.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import static com.pelnenix.bearing.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RatingManagerTest {

    /**
     * Started inside the test and stopped after it.
     */
    private HubServer hub;

    @After
    public void stopHub() {
        hub.stop();
    }

    @Test
    public void savesTheRatingAndPostsItToTheHub() throws Exception {
        hub = TestSupport.startHub();
        StorageManager.getInstance().openEventDatabase("E1");
        RatingManager manager = new RatingManager("sessions", "S1");
        assertEquals(-1, manager.getRating());

        final AtomicInteger posted = new AtomicInteger();
        // The assertions below expect one callback and one hub record in total, so this save of 0
        // must not post.
        manager.saveRating(0, posted::incrementAndGet);
        manager.saveRating(4, posted::incrementAndGet);
        // The post is asynchronous, so the test waits for the callback before checking the hub.
        await(() -> posted.get() == 1);
        assertEquals(4, manager.getRating());
        assertEquals(1, hub.all("ratings").size());
        JSONObject held = hub.all("ratings").get(0);
        assertEquals(4, held.getInt("rating"));
        assertEquals("S1", held.getString("entity_record_oid"));
    }
}
