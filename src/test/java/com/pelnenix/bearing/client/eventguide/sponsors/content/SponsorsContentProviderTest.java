/*
 * Checks the sponsors content provider. It returns organisations that count as sponsors, together
 * with their sponsorship level, location and main image, and leaves out those hidden by group
 * restrictions. The first test fills the event database directly. The second downloads the event
 * from a stub hub to show that a JSON boolean sponsor flag is stored in a form the provider
 * recognises.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventContentDownloader;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SponsorsContentProviderTest {

    @Test
    public void listsVisibleSponsorsWithLevelLocationAndImage() {
        // Rows are written straight into the event database of E1, which the provider then reads.
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase("E1");
        db.execSQL("INSERT INTO sponsorship_levels (oid, name) VALUES ('L1', 'Gold')");
        db.execSQL("INSERT INTO locations (oid, name) VALUES ('LOC1', 'Hall A')");
        // The is_sponsor values y, t and 1 count as sponsors and n does not. O1's own
        // location_name loses to the name of its joined location.
        db.execSQL("INSERT INTO organizations (oid, organization_name, is_sponsor, sponsorship_level_oid, location_oid, location_name) VALUES "
                + "('O1', 'Acme', 'y', 'L1', 'LOC1', 'ignored'), ('O2', 'Beta', 't', NULL, NULL, 'Booth 9'), "
                + "('O3', 'Gamma', '1', NULL, NULL, NULL), ('O4', 'Plain', 'n', NULL, NULL, NULL), ('O5', 'Hidden', 'y', NULL, NULL, NULL)");
        db.execSQL("INSERT INTO assets (oid, entity_table_name, entity_record_oid, asset_type, asset_url) VALUES "
                + "('A1', 'organizations', 'O1', 'IMAGE_MAIN', 'http://img/acme.png')");
        db.execSQL("INSERT INTO user_groups (oid, name) VALUES ('G1', 'Staff')");
        // O5 is restricted only to G9, which has no user_groups row, and is expected to be hidden.
        // O3 also lists G1, which exists, and stays visible.
        db.execSQL("INSERT INTO group_restrictions (oid, group_oid, entity_table_name, entity_record_oid) VALUES "
                + "('R1', 'G9', 'organizations', 'O5'), ('R2', 'G1', 'organizations', 'O3'), ('R3', 'G9', 'organizations', 'O3')");

        // The projection uses the provider's table aliases, while the returned cursor names its
        // columns organization_name, location_name, sponsorship_level and asset_url. Sorting by
        // name gives Acme, Beta, Gamma.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SponsorsContentProvider.getUri(),
                new String[]{"o.organization_name", "COALESCE(l.name, IFNULL(o.location_name,''))", "s.name", "a.asset_url"},
                null, null, "o.organization_name")) {
            // Plain is not a sponsor and Hidden is restricted, so three rows remain.
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Acme", cursor.getString(cursor.getColumnIndex("organization_name")));
            assertEquals("Hall A", cursor.getString(cursor.getColumnIndex("location_name")));
            assertEquals("Gold", cursor.getString(cursor.getColumnIndex("sponsorship_level")));
            assertEquals("http://img/acme.png", cursor.getString(cursor.getColumnIndex("asset_url")));
            cursor.moveToNext();
            assertEquals("Booth 9", cursor.getString(cursor.getColumnIndex("location_name")));
            cursor.moveToNext();
            assertEquals("Gamma", cursor.getString(cursor.getColumnIndex("organization_name")));
            // Gamma has neither a joined location nor its own location_name, so IFNULL turns the
            // missing value into an empty string.
            assertEquals("", cursor.getString(cursor.getColumnIndex("location_name")));
        }
    }

    @Test
    public void aSponsorDownloadedAsAJsonBooleanIsListed() throws Exception {
        HubServer hub = TestSupport.startHub();
        try {
            JSONArray organizations = new JSONArray()
                    .put(new JSONObject().put("oid", "O1").put("organization_name", "Acme").put("is_sponsor", true))
                    .put(new JSONObject().put("oid", "O2").put("organization_name", "Plain").put("is_sponsor", false));
            hub.put("events", new JSONObject().put("oid", "E1").put("tables", new JSONObject().put("organizations", organizations)));
            // The download is expected to return null. It fills the organizations table from the
            // tables object the hub holds for E1.
            assertNull(EventContentDownloader.download(Event.fromJSON(new JSONObject().put("oid", "E1"))));
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SponsorsContentProvider.getUri(),
                    new String[]{"o.organization_name"}, null, null, null)) {
                // Only the organisation whose flag is true is listed.
                assertEquals(1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("Acme", cursor.getString(0));
            }
        } finally {
            // The hub is stopped in finally, so a failed assertion does not leave it running.
            hub.stop();
        }
    }
}
