/*
 * Checks that EventCache entries survive a new instance except the one flagged downloading, and
 * that removed or unknown oids come back null.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {

    @Test
    public void addGetRemoveAndRestoreFromSettings() throws Exception {
        Field instance = EventCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance field makes the next getInstance build a new cache, as
        // after a restart, and that cache has to reload what was added earlier.
        instance.set(null, null);
        EventCache cache = EventCache.getInstance();
        cache.addEventToCache(new JSONObject("{\"oid\":\"E1\",\"name\":\"Expo\"}"), "queued");
        cache.addEventToCache(new JSONObject("{\"oid\":\"E2\",\"name\":\"Fair\"}"), "queued");
        cache.addEventToCache(new JSONObject("{\"oid\":\"E3\"}"), "downloading");
        cache.removeEventFromCache("E2");
        // Before the reset, E3 is still held with its downloading flag.
        assertEquals("downloading", cache.getCachedEvent("E3").getString("flag"));

        instance.set(null, null);
        EventCache restored = EventCache.getInstance();
        assertEquals("Expo", restored.getCachedEvent("E1").getString("name"));
        assertNull(restored.getCachedEvent("E2"));
        // the download that mark stood for ended with the earlier process
        assertNull(restored.getCachedEvent("E3"));
        // An empty oid matches no entry.
        assertNull(restored.getCachedEvent(""));
    }
}
