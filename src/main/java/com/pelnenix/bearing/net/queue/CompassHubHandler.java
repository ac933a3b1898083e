package com.pelnenix.bearing.net.queue;

import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/** Sends the user's items to the hub. */
public class CompassHubHandler {

    /**
     * PUTs the item's syncable JSON to the URL. Synchronous sends block the calling (worker) thread
     * and then report to the callback on the main thread.
     */
    public void doUpdate(String url, CompassItem item, final HttpClientResultCallback callback, boolean synchronous) {
        if (!synchronous) {
            CompassHttpClient.getInstance().put(url, item.getSyncable(), callback);
            return;
        }
        final CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, item.getSyncable());
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result.getError() != null) {
                        callback.didFinishWithError(result.getError());
                    } else {
                        callback.didFinishRequest(result.getStatusCode(), result.getHeaders(),
                                result.getResult() == null ? null : result.getResult().getObject());
                    }
                }
            });
        }
    }
}
