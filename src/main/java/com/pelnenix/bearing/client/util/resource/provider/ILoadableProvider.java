package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/** One source of bitmaps for a bitmap handler. */
public interface ILoadableProvider {

    void setCallback(IProviderCallback callback);

    /**
     * The bitmap for the loadable, or null when this provider does not load that kind. A provider that
     * must fetch it first answers with a stand-in bitmap and later sets the image on the target, if given.
     */
    Bitmap getBitmap(ILoadable loadable, View target);
}
