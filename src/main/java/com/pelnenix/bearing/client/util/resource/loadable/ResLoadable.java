/*
 * Wraps a drawable resource id; only a positive id counts as something to load.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/** A drawable resource of the app. */
public class ResLoadable implements ILoadable {

    private final int res;

    public ResLoadable(int res) {
        this.res = res;
    }

    @Override
    public int getId() {
        return res;
    }

    @Override
    public boolean exists() {
        return res > 0;
    }
}
