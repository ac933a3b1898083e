/*
 * Tests the event content provider against the database opened for E1. Insert, update, a batch of
 * inserts, query and delete all work on E1's group-restrictions path. A URI for E2, whose database
 * is not open, yields null or zero results.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

    /**
     * Builds the values for one group-restriction row on the banners table.
     */
    private static ContentValues restriction(String oid, String group) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("group_oid", group);
        values.put("entity_table_name", "banners");
        return values;
    }

    @Test
    public void readsAndWritesTheOpenEventDatabaseOnly() throws Exception {
        StorageManager.getInstance().openEventDatabase("E1");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = EventContentProvider.buildEntityUri("E1", "group-restrictions").build();

        // Insert returns the table URI with the new oid appended.
        assertEquals(Uri.withAppendedPath(uri, "R1"), resolver.insert(uri, restriction("R1", "G1")));
        ContentValues moved = new ContentValues();
        moved.put("group_oid", "G2");
        assertEquals(1, resolver.update(uri, moved, "oid = ?", new String[]{"R1"}));

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(uri).withValues(restriction("R2", "G1")).build());
        batch.add(ContentProviderOperation.newInsert(uri).withValues(restriction("R3", "G1")).build());
        // Counting notified URIs around the batch shows that the two inserts raise a single change
        // notification.
        int notifiedBefore = Shadows.shadowOf(resolver).getNotifiedUris().size();
        assertEquals(2, resolver.applyBatch(EventContentProvider.AUTHORITY, batch).length);
        assertEquals(notifiedBefore + 1, Shadows.shadowOf(resolver).getNotifiedUris().size());

        // Sorting by oid puts R1 first, whose group was moved to G2.
        try (Cursor cursor = resolver.query(uri, new String[]{"group_oid"}, null, null, "oid")) {
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("G2", cursor.getString(0));
        }
        // Only R2 and R3 still have G1.
        assertEquals(2, resolver.delete(uri, "group_oid = ?", new String[]{"G1"}));

        Uri other = EventContentProvider.buildEntityUri("E2", "group-restrictions").build();
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(0, resolver.delete(other, null, null));
        // A batch aimed at E2 yields an empty result array rather than one result per operation.
        assertEquals(0, resolver.applyBatch(EventContentProvider.AUTHORITY, new ArrayList<>(java.util.Collections.singletonList(
                ContentProviderOperation.newDelete(other).build()))).length);
    }
}
