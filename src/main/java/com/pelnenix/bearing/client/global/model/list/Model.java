/*
 * Abstract list data source with a load state; subclasses supply counts and items and call
 * didStartLoad and didFinishLoad around a load. The state moves from needsReload to loading to
 * loaded and is written to and read from a Parcel by name.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

/** The data of a list screen, loaded in the background. */
public abstract class Model<T> {

    public enum ModelState { needsReload, loading, loaded }

    /**
     * Volatile so a state set on the loading thread is seen by the UI thread without locking.
     */
    private volatile ModelState state = ModelState.needsReload;

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract void loadWithMore(boolean forceFirstPage);

    public abstract boolean hasMore();

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public ModelState getState() {
        return state;
    }

    protected void didStartLoad() {
        state = ModelState.loading;
    }

    protected void didFinishLoad() {
        state = ModelState.loaded;
    }

    protected void readFromParcel(Parcel in) {
        // valueOf throws on any name that is not a constant, so the parcel must come from
        // writeToParcel.
        state = ModelState.valueOf(in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
    }
}
