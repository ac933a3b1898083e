/*
 * Finds an image view in a row, picks its source from two JSON keys, and asks a ListBitmapHandler
 * for a drawable sized by the view's layout width and height.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import org.json.JSONObject;

/** Shows a row's image: its local path, else its URL; a row with neither shows no image. */
public class RemoteImageBinder {

    private final int imageViewId;
    private final String pathKey;
    private final String urlKey;

    public RemoteImageBinder(int imageViewId, String pathKey, String urlKey) {
        this.imageViewId = imageViewId;
        this.pathKey = pathKey;
        this.urlKey = urlKey;
    }

    public void bind(View row, JSONObject item, ListBitmapHandler bitmapHandler) {
        ImageView image = row.findViewById(imageViewId);
        // A row layout without this image view is left untouched.
        if (image == null) {
            return;
        }
        String source = item.optString(pathKey, "");
        if (TextUtils.isEmpty(source)) {
            source = item.optString(urlKey, "");
        }
        // Shown or hidden on every bind, because the row view may be recycled from a row with a
        // different image.
        image.setVisibility(TextUtils.isEmpty(source) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(source) && bitmapHandler != null) {
            // Layout params may hold the MATCH_PARENT or WRAP_CONTENT constants instead of pixels,
            // and those go into the load request unchanged.
            ViewGroup.LayoutParams size = image.getLayoutParams();
            image.setImageDrawable(bitmapHandler.load(new SizedLoadable(source, size.width, size.height), image, null));
        }
    }
}
