/*
 * Exercises GameContentProvider through the application's ContentResolver. It covers batch
 * inserts, queries, updates and deletes on the achievements table, rollback of a failed batch, the
 * types of update URIs, and the error for an unknown table.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    /**
     * Builds an achievement row for event E1 in category C1; a null name makes the row fail, which
     * the rollback test relies on.
     */
    private static ContentValues achievement(String uid, String name) {
        ContentValues values = new ContentValues();
        values.put("event_oid", "E1");
        values.put("uid", uid);
        values.put("category_uid", "C1");
        values.put("name", name);
        values.put("completion_title", "Done");
        return values;
    }

    /**
     * Counts E1's rows at a URI; try-with-resources closes the cursor.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, "event_oid = ?", new String[]{"E1"}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void bulkInsertQueryUpdateDeleteThroughTheResolver() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri achievements = GameContentProvider.getUri("achievements");
        assertEquals(2, resolver.bulkInsert(achievements, new ContentValues[]{achievement("A1", "First"), achievement("A2", "Second")}));
        assertEquals(2, count(resolver, achievements));
        // Appending "1" to the URI does not narrow the query: both queries count 2 rows.
        assertEquals(2, count(resolver, Uri.withAppendedPath(achievements, "1")));

        ContentValues rename = new ContentValues();
        rename.put("name", "Renamed");
        assertEquals(1, resolver.update(achievements, rename, "uid = ?", new String[]{"A1"}));
        assertEquals(1, resolver.delete(achievements, "uid = ?", new String[]{"A2"}));
        // The third change notification recorded by the resolver is for the achievements URI.
        assertEquals(achievements, Shadows.shadowOf(resolver).getNotifiedUris().get(2).uri);
        // Only A1 is left after the delete, so the first row holds its new name.
        try (Cursor cursor = resolver.query(achievements, new String[]{"name"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Renamed", cursor.getString(0));
        }
    }

    @Test
    public void failedRowRollsTheWholeBatchBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri achievements = GameContentProvider.getUri("achievements");
        try {
            // The second row lacks a name. The exception must leave no rows, so A1 from the same
            // batch is rolled back too.
            resolver.bulkInsert(achievements, new ContentValues[]{achievement("A1", "First"), achievement("A2", null)});
            fail("a row without a name must fail");
        } catch (RuntimeException expected) {
            assertEquals(0, count(resolver, achievements));
        }
    }

    @Test
    public void typesAndUnknownUris() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Update URIs have named types, while the plain player URI has none.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
        ContentValues player = new ContentValues();
        player.put("event_oid", "E1");
        player.put("score", 5);
        resolver.insert(GameContentProvider.getUri("player"), player);
        ContentValues score = new ContentValues();
        score.put("score", 9);
        // The update URI changes the player row without a selection and reports one row.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), score, null, null));
        try {
            // An unknown table name makes the provider throw an IllegalArgumentException whose
            // message contains it.
            resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null);
            fail("unknown uri");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("unknown"));
        }
    }
}
