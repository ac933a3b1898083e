package com.pelnenix.bearing.client.eventguide.list.loader;

/** Told the data a loader handler's loader delivered (null once the loader is reset). */
public interface FTSCallback {

    void onLoadFinished(BaseLoaderHandler handler, Object data);
}
