package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/** What a provider asks of the handler it serves. */
public interface IProviderCallback {

    /** The bitmap shown while the loadable is not there yet (a pending image's fallback, else the default). */
    Bitmap getDefaultBitmap(Context context, ILoadable loadable);

    /** Turns a bitmap that arrives later into the drawable set on the target view. */
    IDrawableProcessor getDefaultProcessor();

    /** While paused, providers start no new downloads. */
    boolean isPaused();
}
