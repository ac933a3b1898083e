/*
 * Builds the handler lazily on the first call and returns that same instance afterwards. The local
 * provider is added before the remote one, so resources and files are served without any network
 * work.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

/** Makes, once, the bitmap handler of a screen (an AViewController): resources and files first, then URLs. */
public class BitmapHandlerFactory {

    private final FragmentActivity activity;
    private ListBitmapHandler handler;

    public BitmapHandlerFactory(FragmentActivity activity) {
        this.activity = activity;
    }

    public ILoadableHandler getBitmapHandler() {
        if (handler == null) {
            // The first call throws ClassCastException unless the activity is an AViewController.
            AViewController controller = (AViewController) activity;
            handler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
            // The remote provider also takes the controller's shared cache when its activity is an
            // AViewController, so both providers fill one cache.
            handler.addProvider(new LocalLoadableProvider(controller, controller.getSharedBitmapsCache()));
            handler.addProvider(new RemoteLoadableProvider(activity));
        }
        return handler;
    }
}
