/*
 * Robolectric tests of BeaconHistoryActivity. One test seeds the history table directly, opens the
 * screen from the guide and checks the row order and the clear action. The other counts
 * LocalBroadcastManager's receivers to check that the screen registers one receiver and removes it
 * when destroyed.
 */
package com.pelnenix.bearing.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BeaconHistoryActivityTest {

    /**
     * entered may be null; a null Long is stored as SQL NULL, and the screen then shows the row
     * with no entered part.
     */
    private static void row(SQLiteDatabase db, String region, Long entered) {
        ContentValues values = new ContentValues();
        values.put("region", region);
        values.put("entered", entered);
        db.insert("history", null, values);
    }

    private static String rowText(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A fresh row view is built from the adapter, so the text can be read without the ListView
        // laying out its children.
        return ((TextView) adapter.getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsHistoryNewestFirstAndClearEmptiesIt() {
        // Rows are written to BeaconsDatabase before the screen opens, so its first query already
        // sees both of them.
        SQLiteDatabase db = new BeaconsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        row(db, "Hall A", 1_700_000_000_000L);
        row(db, "Hall B", null);

        BeaconHistoryActivity activity = TestSupport.openSection("Beacon History", BeaconHistoryActivity.class);
        ListView list = activity.getListView();
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        // The row with a NULL entered value comes first, and its text has no entered part.
        assertEquals("Region Hall B", rowText(list, 0));
        // Only the prefix is compared, so the formatted time after "entered " is left unchecked.
        assertTrue(rowText(list, 1).startsWith("Region Hall A entered "));

        // Calls the menu handler directly with a fake item carrying button_clear; no menu has to
        // be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.button_clear));
        // Clearing does not empty the list at once, so the test waits for the adapter to reach
        // zero.
        TestSupport.await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aDestroyedScreenStopsListeningForHistoryChanges() {
        // Reads the private mReceivers map of AndroidX's LocalBroadcastManager, which is keyed by
        // receiver, so its size counts the registered receivers.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        int before = receivers.size();
        ActivityController<BeaconHistoryActivity> screen = Robolectric.buildActivity(BeaconHistoryActivity.class).setup();
        // Setting up the screen must add exactly one receiver.
        assertEquals(before + 1, receivers.size());
        screen.destroy();
        // Destroying the screen must bring the count back to the earlier value.
        assertEquals(before, receivers.size());
    }
}
