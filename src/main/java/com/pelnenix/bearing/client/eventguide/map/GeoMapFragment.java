package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A geographic map (argument "oid"). Map tiles come from an outside service that cannot be had here,
 * so the map's places are listed with their coordinates.
 */
public class GeoMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> places = new ArrayList<>();
        String mapOid = getArguments() == null ? null : getArguments().getString("oid");
        for (Location location : SyncObject.findByCriteria(Location.class, "map_oid", java.util.Collections.singletonList(mapOid))) {
            places.add(location.getName() + " (" + location.getLatitude() + ", " + location.getLongitude() + ")");
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, places));
        return list;
    }
}
