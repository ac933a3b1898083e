package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/** Loads images for views. */
public interface ILoadableHandler {

    /**
     * The drawable for the loadable now (null processor: the default one); a target view may get the
     * real image later, once it has been fetched.
     */
    Drawable load(ILoadable loadable, View target, IDrawableProcessor processor);
}
