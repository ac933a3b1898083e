/*
 * Checks that BeaconRegionsActivity, opened from the guide, lists the beacon triggers of the open
 * event database. It also checks that a refresh re-queries the table and turns off the refresh
 * spinner.
 */
package com.pelnenix.bearing.beacons;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconRegionsActivityTest {

    private static void awaitCount(ListView list, int count) {
        // The adapter can still be null before the screen's first load, so it is checked before
        // its count is read.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    @Test
    public void listsTriggersAndRefreshRequeries() {
        SQLiteDatabaseHolder db = StorageManager.getInstance().openEventDatabase("E1");
        db.execSQL("INSERT INTO beacon_triggers (oid, name, beacon_id_uuid, beacon_id_major, beacon_id_minor) VALUES ('T1', 'Entrance', 'abc', 1, 2)");
        BeaconRegionsActivity activity = TestSupport.openSection("Beacon Regions", BeaconRegionsActivity.class);
        ListView list = activity.getListView();
        awaitCount(list, 1);
        String text = ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString();
        // Expected text: the name, then the indented region oid and the uuid:major:minor beacon
        // id. startsWith leaves any later lines unchecked, and the text itself is the failure
        // message.
        assertTrue(text, text.startsWith("Entrance\n    Region: T1\n    Beacon ID: abc:1:2"));

        // T2 is inserted after the first load, so only a re-query can show it; it has no beacon id
        // columns.
        db.execSQL("INSERT INTO beacon_triggers (oid, name) VALUES ('T2', 'Exit')");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The spinner is turned on first, so that only the refresh's completion can explain it
        // being off afterwards.
        swipe.setRefreshing(true);
        // The private mListener field is read and onRefresh is called directly, as a swipe would,
        // without simulating a touch gesture.
        org.robolectric.util.ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        awaitCount(list, 2);
        assertTrue(!swipe.isRefreshing());
    }
}
