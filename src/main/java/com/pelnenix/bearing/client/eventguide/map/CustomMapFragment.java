/*
 * Shows a stored map's image, found by the "oid" argument, in a LoadableImageView built in code.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

/** An image map (argument "oid"): the map's picture, as large as the screen. */
public class CustomMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoadableImageView image = new LoadableImageView(inflater.getContext());
        Map map = SyncObject.findFirstByOid(Map.class, getArguments() == null ? null : getArguments().getString("oid"));
        // Without a map or an image URL, the view is returned empty.
        if (map != null && map.getImageUrl() != null) {
            image.setContentDescription(map.getName());
            image.setBitmapHandler(new BitmapHandlerFactory(requireActivity()).getBitmapHandler());
            // The screen width is used for both sides, so a 1080-pixel-wide screen asks for a 1080
            // by 1080 image.
            int size = getResources().getDisplayMetrics().widthPixels;
            image.setLoadable(new SizedLoadable(map.getImageUrl(), size, size));
        }
        return image;
    }
}
