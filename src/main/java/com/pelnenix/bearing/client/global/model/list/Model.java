package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The data of a list screen, loaded in the background; listeners hear when a load finishes (main thread). */
public abstract class Model<T> {

    public enum ModelState { needsReload, loading, loaded }

    public interface ModelListener {
        void modelDidFinishLoad(Model<?> model);
    }

    private volatile ModelState state = ModelState.needsReload;
    private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();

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

    public void addListener(ModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    protected void didStartLoad() {
        state = ModelState.loading;
    }

    protected void didFinishLoad() {
        state = ModelState.loaded;
        for (ModelListener listener : listeners) {
            listener.modelDidFinishLoad(this);
        }
    }

    protected void readFromParcel(Parcel in) {
        state = ModelState.valueOf(in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
    }
}
