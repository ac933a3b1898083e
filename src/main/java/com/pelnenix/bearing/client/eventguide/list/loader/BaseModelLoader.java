/*
 * A Loader that caches its last result and redelivers it on restart. It closes any Closeable
 * result once that result is replaced, cancelled or reset, so subclasses only supply
 * loadInBackground.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.Closeable;
import java.io.IOException;

/** Loads, in the background, what its model describes; keeps the result and closes results it replaces. */
public abstract class BaseModelLoader<D> extends AsyncTaskLoader<D> {

    protected final Object model;
    private D result;

    public BaseModelLoader(Context context, Object model) {
        super(context);
        this.model = model;
    }

    /** Whether this loader loads what that model describes. */
    public boolean isUsingModel(Object other) {
        // Identity is checked first, so two null models count as the same.
        return model == other || (model != null && model.equals(other));
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // Loads again when content changed while stopped or when nothing is cached; otherwise the
        // cached result is only redelivered.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        D old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Delivering the same object again must not close it.
        if (old != data) {
            close(old);
        }
    }

    @Override
    public void onCanceled(D data) {
        // A cancelled load's data never reaches result, so it is closed here.
        close(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        close(result);
        result = null;
    }

    private static void close(Object data) {
        if (data instanceof Closeable) {
            try {
                ((Closeable) data).close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }
}
