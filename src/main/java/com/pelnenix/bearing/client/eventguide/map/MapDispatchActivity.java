package com.pelnenix.bearing.client.eventguide.map;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.Hashtable;

/**
 * Activity to handle several intents and route them to the appropriate map fragment
 */
public class MapDispatchActivity extends GuideActivity {
    private static final String TAG = MapDispatchActivity.class.getSimpleName();
    static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;
    String[] locationOids;
    String oid;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        parseParameters();

        // Intents whose data host is the geo-map host find the map in the background. All others
        // open at once from the oid or location extras parsed above.
        if (getIntent().getData() != null && getString(R.string.cc_data_host_geo_map).equals(getIntent().getData().getHost())) {
            openGeoMap();
        } else {
            openMap();
        }
    }

    /**
     * Looks up the first map of the GEO type in the background and opens it.
     */
    private void openGeoMap() {
        new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... params) {
                return SyncObject.findFirstByField(Map.class,"map_type", Map.MapType.GEO.toString());
            }

            @Override
            protected void onPostExecute(Map map) {
                super.onPostExecute(map);

                // With no GEO map stored, nothing is opened and no error toast is shown.
                if (map == null) {
                    return;
                }

                // Setting oid first makes openMap load this map by oid and skip the location
                // fallback.
                oid = map.getOid();
                openMap();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the map for the current oid, or for the first location when no oid is set
     */
    private void openMap() {
        Map map;
        try {
            // Without an oid, the first location decides the map. Its oid is kept so the fragment
            // arguments carry it.
            if (oid == null) {
                if (locationOids == null) throw new NoLocationException(null);
                map = getMapForLocation(locationOids[0]);
                oid = map.getOid();
            } else map = getMapForOid(oid);
        } catch (NoLocationException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.no_locations_no_map));
            return;
        } catch (NoMapException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.map_not_found));
            return;
        }

        // The resolved oid overwrites any oid extra, so the fragment always receives the oid of
        // the map actually loaded.
        Bundle mapArgs = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mapArgs.putString("oid", oid);

        Map.MapType mapType = map.getType();

        // Only IMAGE and GEO have a fragment. Any other type is reported as not found.
        if (mapType == Map.MapType.IMAGE || mapType == Map.MapType.GEO) {
            navigateWithoutBackstack(getSupportFragmentManager(), mapArgs, mapType);
        } else {
            dismissWithErrorMessage(getString(R.string.map_not_found));
        }
    }

    /**
     * Fragment transaction to change the map displayed and not affect the backstack
     *
     * @param manager FragmentManager for the current fragment transaction.
     */
    protected void navigateWithoutBackstack(FragmentManager manager, Bundle args, Map.MapType mapType) {
        // Popping the top back-stack entry and committing without addToBackStack keeps map
        // switches out of Back navigation. Once the state is saved (a lookup ending after the screen
        // stopped) the pop is skipped and the commit allows state loss, so the map still opens.
        if (!manager.isStateSaved()) manager.popBackStack();

        // A null type falls back to GEO.
        if (null == mapType) mapType = DEFAULT_MODE;
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment nextFragment;
        if (Map.MapType.GEO == mapType) {
            nextFragment = new GeoMapFragment();
        } else {
            nextFragment = new CustomMapFragment();
        }

        nextFragment.setArguments(args);
        transaction.replace(R.id.container, nextFragment, "centerFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Get a Map instance associtated with a particular oid.
     *
     * @param oid     Oid of map to be matched
     * @return Map instance that matches oid passed
     */
    public static Map getMapForOid(String oid) throws NoMapException {
        Map map = Map.findFirstByOid(Map.class, oid);
        if (map == null) throw new NoMapException(oid);
        return map;
    }

    /**
     * Get the map that is associated with a specific Location object.
     *
     * @param locationOid Oid of the location which contains the map id
     * @return the Map object that is associated with the location object oid passed in.
     */
    public static Map getMapForLocation(String locationOid) throws NoLocationException, NoMapException {
        Location location = Location.findFirstByOid(Location.class, locationOid);
        if (location == null) throw new NoLocationException(locationOid);
        // A location whose map is missing raises NoMapException naming the map oid, not the
        // location oid.
        return getMapForOid(location.getMapOid());
    }

    static class NoLocationException extends Exception {
        NoLocationException(String oid) {
            super(String.format("No location with oid = %s found", oid));
        }
    }

    static class NoMapException extends Exception {
        NoMapException(String oid) {
            super(String.format("No map with oid = %s found", oid));
        }
    }

    protected void parseParameters() {
        Bundle initialArgs = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // Query parameters from the data URI are copied in only when no oid extra is present. They
        // overwrite extras that have the same key.
        if (TextUtils.isEmpty(initialArgs.getString("oid"))) {
            Hashtable<String, String> queryParameters = NavigatorUrl
                    .parseQueryParameters(getIntent().getDataString());
            for (String key : queryParameters.keySet()) {
                initialArgs.putString(key, queryParameters.get(key));
            }
        }

        if (initialArgs.containsKey("locationOids")) {
            locationOids = initialArgs.getStringArray("locationOids");
            // locationOids may arrive as a string array or as one string, as from a query
            // parameter. A single value is wrapped in a one-element array.
            if (locationOids == null)
                locationOids = new String[] { initialArgs.getString("locationOids") };
        }

        oid = initialArgs.getString("oid");
    }

    protected void dismissWithErrorMessage(String errorMessage) {
        CCLogger.error(TAG, "onCreate " + errorMessage);
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        // Shown at the top of the screen, offset 20 pixels down from the edge.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
        finish();
    }
}
