package com.pelnenix.bearing.client.util.resource.loadable;

/** An image that is still to come (not yet uploaded or synced); its fallback is shown meanwhile. */
public class PendingLoadable implements ILoadable {

    private final ILoadable fallback;

    public PendingLoadable(ILoadable fallback) {
        this.fallback = fallback;
    }

    public ILoadable getFallback() {
        return fallback;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean exists() {
        return false;
    }
}
