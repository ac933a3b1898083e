package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Creates one loader (id {@link #getLoaderID()}) in a screen's LoaderManager and hands what it
 * loads to the callback. Parcelled without its context and callback: {@link #attach} them again.
 */
public abstract class BaseLoaderHandler implements LoaderManager.LoaderCallbacks<Object>, Parcelable {

    private Context context;
    private FTSCallback callback;

    public BaseLoaderHandler(Context context, FTSCallback callback) {
        attach(context, callback);
    }

    /** Reads nothing: subclasses write and read their own state. */
    protected BaseLoaderHandler(Parcel in) {
    }

    public void attach(Context context, FTSCallback callback) {
        this.context = context == null ? null : context.getApplicationContext();
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    /** Whether the running loader can be kept (it loads what this handler would). */
    public abstract boolean restoreLoader(BaseModelLoader loader);

    public abstract int getLoaderID();

    @Override
    public abstract Loader onCreateLoader(int id, Bundle args);

    /** Starts the loader, keeping a running one that {@link #restoreLoader} accepts. */
    public void initLoader(LoaderManager loaderManager) {
        Loader<Object> running = loaderManager.getLoader(getLoaderID());
        if (running instanceof BaseModelLoader && !restoreLoader((BaseModelLoader) running)) {
            loaderManager.restartLoader(getLoaderID(), null, this);
        } else {
            loaderManager.initLoader(getLoaderID(), null, this);
        }
    }

    public void restartLoader(LoaderManager loaderManager) {
        loaderManager.restartLoader(getLoaderID(), null, this);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (callback != null) {
            callback.onLoadFinished(this, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        if (callback != null) {
            callback.onLoadFinished(this, null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
