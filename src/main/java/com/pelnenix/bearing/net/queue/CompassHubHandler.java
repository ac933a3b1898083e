package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/** Sends the user's items to the hub. */
public class CompassHubHandler {

    /**
     * PUTs the item's syncable JSON to the URL. Synchronous sends block the calling (worker) thread
     * and then report to the callback on the main thread.
     */
    public void doUpdate(String url, CompassItem item, HttpClientResultCallback callback, boolean synchronous) {
        if (!synchronous) {
            CompassHttpClient.getInstance().put(url, item.getSyncable(), callback);
            return;
        }
        CompassHttpClient.deliver(CompassHttpClient.getInstance().synchronousPut(url, item.getSyncable()), callback);
    }
}
