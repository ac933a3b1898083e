package com.pelnenix.bearing.client.util.resource.loadable;

/** Something a bitmap handler can load: a drawable resource, a file or a URL. */
public interface ILoadable {

    /** The drawable resource id; 0 or less when the loadable is not a resource. */
    int getId();

    /** Whether there is something to load now. */
    boolean exists();
}
