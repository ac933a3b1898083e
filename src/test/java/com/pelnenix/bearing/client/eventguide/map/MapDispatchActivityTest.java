/*
 * Drives MapDispatchActivity under Robolectric with different intents and checks which fragment it
 * places under the tag centerFragment, or which toast it shows when no map can be resolved.
 * seedMaps puts an image map M1 and a GEO map M2 into the event database of E1. It puts location
 * L1 on M2 and location L2, which points at a map M9 with no row, into the writable database. open
 * builds and sets up the activity, drains the main looper and returns the center fragment, or null
 * when none was added. The geo-host cases poll with TestSupport.await instead. The last test
 * queues background lookups in a list so it can run them while the activity is stopped or
 * destroyed.
 */
package com.pelnenix.bearing.client.eventguide.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.TestSupport;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDispatchActivityTest {

    @Before
    public void seedMaps() {
        // Maps go to the per-event database opened for E1, while locations go to the writable
        // database; L2 names M9, which has no map row, so a lookup through L2 finds a location but
        // no map.
        StorageManager.getInstance().openEventDatabase("E1").execSQL("INSERT INTO maps (oid, name, map_type, image_url) VALUES "
                + "('M1', 'Floor 1', 'IMAGE', 'file:///nowhere.png'), ('M2', 'City', 'GEO', NULL)");
        StorageManager.getInstance().getWritableDatabase().execSQL("INSERT INTO locations (oid, name, map_oid, latitude, longitude) VALUES "
                + "('L1', 'Hall', 'M2', 1.5, 2.5), ('L2', 'Lost', 'M9', 0, 0)");
    }

    private static Fragment open(Intent intent) {
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, intent).setup().get();
        // Draining the main looper lets fragment transactions posted during setup commit before
        // the tag is looked up; without it the fragment could still be missing.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    private static Intent extras(String key, String value) {
        return new Intent().putExtra(key, value);
    }

    @Test
    public void opensTheMapByOidLocationOrGeoHost() {
        assertTrue(open(extras("oid", "M1")) instanceof CustomMapFragment);
        // Here locationOids is a string array; the activity resolves L1 to its map M2 and passes
        // that oid to the fragment as the argument oid.
        Fragment byLocation = open(new Intent().putExtra("locationOids", new String[]{"L1"}));
        assertTrue(byLocation instanceof GeoMapFragment);
        assertEquals("M2", byLocation.getArguments().getString("oid"));

        // The geo-map URI carries no map oid, and its fragment appears later, so the test polls
        // for it rather than idling the looper once.
        Intent geo = extras("x", "y").setData(Uri.parse("nx://geo-map"));
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, geo).setup().get();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("centerFragment") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GeoMapFragment);
    }

    @Test
    public void unknownLocationOrMapShowsItsErrorAndCloses() {
        // An unknown location L9 gives no fragment and the no-location toast; L2 exists but its
        // map M9 does not, which gives the map-not-found toast instead.
        assertNull(open(extras("locationOids", "L9")));
        assertEquals("This session has no location on a map.", ShadowToast.getTextOfLatestToast());
        assertNull(open(extras("locationOids", "L2")));
        assertEquals("The map could not be found.", ShadowToast.getTextOfLatestToast());
        // An unknown map oid makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(MapDispatchActivity.class, extras("oid", "M9")).setup().get().isFinishing());
    }

    @Test
    public void aLinkWithOnlyItsUriOpensItsMap() {
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("nx://map?oid=M1"))) instanceof CustomMapFragment);
        MapDispatchActivity activity = Robolectric.buildActivity(MapDispatchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nx://geo-map"))).setup().get();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GeoMapFragment);
    }

    @Test
    public void neitherOidNorLocationShowsTheNoLocationError() {
        assertNull(open(extras("x", "y")));
        assertEquals("This session has no location on a map.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGeoLookupEndingAfterTheScreenStoppedOrClosedOpensTheMapOnReturn() {
        List<Runnable> lookups = new ArrayList<>();
        // From here every AsyncTask is added to lookups instead of running, so the test decides
        // when the geo lookups complete.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        Intent geo = extras("x", "y").setData(Uri.parse("nx://geo-map"));
        ActivityController<MapDispatchActivity> stopped = Robolectric.buildActivity(MapDispatchActivity.class, geo).setup();
        // After saveInstanceState and stop, a plain fragment commit would throw; a lookup that
        // finishes now is the case under test.
        stopped.pause().saveInstanceState(new Bundle()).stop();
        // A second activity is fully destroyed before its queued lookup runs; running that lookup
        // must not fail the test.
        Robolectric.buildActivity(MapDispatchActivity.class, geo).setup().pause().stop().destroy();
        for (Runnable lookup : lookups) {
            lookup.run();
        }
        ShadowLooper.idleMainLooper();
        // The geo map is expected only once the stopped activity comes back to the foreground.
        stopped.restart().start().resume();
        assertTrue(stopped.get().getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof GeoMapFragment);
    }
}
